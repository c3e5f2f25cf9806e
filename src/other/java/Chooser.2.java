/**
 * Chooses one decision for a side on a board of 42 territories. Every call first snapshots the
 * board into arrays held in ctx: owner and units per territory, units per owner, and five factor
 * weights. The requested mode then runs the zero-terminated rule lists in ctx.slots[15], and each
 * rule adds weight to candidate territories or moves. The top-weighted ties are kept and one is
 * picked at random, and the answer is written to ctx's int slots (2 source, 3 target, 4 amount).
 * State carries over between calls: mode 1 increments ctx.slots[11] and clears the per-neighbour
 * flags in ctx.slots[1], mode 2 sets those flags and counts its picks in int slot 0, and mode 3
 * reads the target already in int slot 3.
 */
public final class Chooser {
  public static boolean enabled = true;
  public static byte[] buffer;
  public static GameCanvas renderer;
  public static short[] shortTable;
  public static ModelData root;
  public static Object lock;

  /**
   * Works out one decision for {@code side} on the board held in {@code data}. Mode 0 picks a
   * free territory (slot 3), mode 1 spreads {@code budget} units over own territories, mode 2
   * picks a source (slot 2) and an adjacent foreign target (slot 3), mode 3 picks an amount
   * (slot 4) and mode 4 picks a move between connected own territories (slots 2, 3 and 4).
   */
  public static int chooseMove(ModelData data, int mode, int side, int budget, ModelData ctx) {
    // Must run before anything else, because the board scan below and every later lookup reach the
    // board through ctx.slots[2] rather than through data.
    ctx.slots[2] = data;
    // pts is read again only at the end of mode 2, where a successful pick passes it to
    // refreshSlot.
    ModelData pts = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
    // sel chooses which row of the factor table in ctx.slots[12] this call copies into
    // ctx.slots[3].
    int sel = readInt(0, getSlotC(pts));
    // The per-owner totals are added to during the scan below, so they must start at zero on every
    // call; six entries mean owners 0 to 5 are the only valid indices.
    for (int i = 0; i < 6; i++) {
      ((int[]) ctx.slots[10])[i] = 0;
    }
    // slot 8: owner per territory, slot 9: units per territory, slot 10: units per owner
    for (int i = 0; i < 42; i++) {
      // A null child means index i has no territory; it is stored as owner -1 with 0 units, the
      // same values a free territory gets.
      ModelData group = getChild(i, (ModelData) ctx.slots[2]);
      if (group == null) {
        ((int[]) ctx.slots[8])[i] = -1;
        ((int[]) ctx.slots[9])[i] = 0;
      } else {
        int owner = getSlotValue(group);
        int units = BrowserCore.getSlotValue(group);
        ((int[]) ctx.slots[8])[i] = owner;
        ((int[]) ctx.slots[9])[i] = units;
        // Owner -1 marks a free territory and is skipped here, since it is not a valid index into
        // the per-owner totals.
        if (owner != -1) {
          ((int[]) ctx.slots[10])[owner] += units;
        }
      }
    }
    // The row is copied into ctx.slots[3] rather than used in place, so the mode 1 adjustments
    // below change only this call's copy, and the next call starts again from the table row.
    for (int i = 0; i < 5; i++) {
      ((int[]) ctx.slots[3])[i] = ((int[][]) ctx.slots[12])[sel][i];
    }
    // Modes 6 and any unlisted mode return 0; every other branch overwrites this with its own
    // result.
    int score = 0;
    // Resets the two values that mode 1 builds up: this side's call counter in ctx.slots[11] and
    // the running total placed in int slot 1.
    if (mode == 6) {
      ((int[]) ctx.slots[11])[side] = 0;
      BrowserCore.setIntSlot(1, 0, ctx);
    } else if (mode == 0) {
      int[] perOwner = new int[6];
      int[] weight = new int[42];
      int[] list = new int[42];
      // Stays 1 unless some existing territory has owner -1; in that case there is nothing to
      // claim and mode 0 returns 0 without touching int slot 3.
      int noneFree = 1;
      for (int i = 0; i < 42; i++) {
        weight[i] = 0;
        if (!BrowserCore.isMissingEntry(i, ctx) && ((int[]) ctx.slots[8])[i] == -1) {
          noneFree = 0;
        }
      }
      int result;
      if (noneFree != 0) {
        result = 0;
      } else {
        // Each of the five factors drives its own list of rule numbers in ctx.slots[15][i][0],
        // ended by a 0 entry; a factor of 0 switches that whole list off.
        for (int i = 0; i < 5; i++) {
          int factor = ((int[]) ctx.slots[3])[i];
          if (factor != 0) {
            for (int j = 0; ((int[][][]) ctx.slots[15])[i][0][j] != 0; j++) {
              int rule = ((int[][][]) ctx.slots[15])[i][0][j];
              // Rule 1 favours the free members of any region that one owner nearly holds.
              // lastOwner is the owner of the last occupied member in region order, not the owner
              // with the most members, and it is never compared with side.
              if (rule == 1) {
                for (int k = 0; k < BrowserCore.getIntField(9, (ModelData) ctx.slots[2]); k++) {
                  ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[k];
                  int free = 0;
                  int lastOwner = -1;
                  int size = readInt(1, region);
                  for (int l = 0; l < 6; l++) {
                    perOwner[l] = 0;
                  }
                  for (int l = 0; l < size; l++) {
                    int member = ((int[]) region.slots[3])[l];
                    if (((int[]) ctx.slots[8])[member] != -1) {
                      int owner = ((int[]) ctx.slots[8])[member];
                      perOwner[owner]++;
                      lastOwner = owner;
                    } else {
                      free++;
                    }
                  }
                  if (free != 0 && lastOwner != -1) {
                    int held = perOwner[lastOwner];
                    int maxHeld = size - 1;
                    // The threshold drops from size - 1 toward half the region as the factor
                    // grows. With size 6 and factor 50 it is 5 - (5 - 3) * 50 / 100 = 4, so that
                    // owner must hold 4 of the 6; with factor 100 the threshold is 3.
                    if (held >= maxHeld - (maxHeld - size / 2) * factor / 100) {
                      int bonus = factor * 5;
                      for (int l = 0; l < size; l++) {
                        int member = ((int[]) region.slots[3])[l];
                        if (((int[]) ctx.slots[8])[member] == -1) {
                          weight[member] += bonus;
                        }
                      }
                    }
                  }
                }
              } else if (rule == 2) {
                for (int k = 0; k < BrowserCore.getIntField(9, (ModelData) ctx.slots[2]); k++) {
                  ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[k];
                  int free = 0;
                  int others = 0;
                  int mine = 0;
                  int size = readInt(1, region);
                  for (int l = 0; l < size; l++) {
                    int member = ((int[]) region.slots[3])[l];
                    if (((int[]) ctx.slots[8])[member] == -1) {
                      free++;
                    } else if (((int[]) ctx.slots[8])[member] == side) {
                      mine++;
                    } else {
                      others++;
                    }
                  }
                  if (free != 0) {
                    // With factor 60, others 2, mine 1 and free 3, the bonus is 60 - 120 / 4 = 30;
                    // a region full of other owners' territories can push it to 0 or below, so it
                    // is floored at 1.
                    int bonus = factor - factor * others / (mine + free);
                    if (bonus <= 1) {
                      bonus = 1;
                    }
                    for (int l = 0; l < size; l++) {
                      int member = ((int[]) region.slots[3])[l];
                      if (((int[]) ctx.slots[8])[member] == -1) {
                        weight[member] += bonus;
                      }
                    }
                  }
                }
              } else if (rule == 3) {
                int found = 0;
                for (int k = 0; k < 42; k++) {
                  if (BrowserCore.hasNonZeroChild(k, ctx) && ((int[]) ctx.slots[8])[k] == -1) {
                    list[found++] = k;
                  }
                }
                int n = found;
                if (found != 0) {
                  int share = factor / found;
                  while (n-- > 0) {
                    weight[list[n]] += share;
                  }
                }
              } else if (rule == 4) {
                for (int k = 0; k < 42; k++) {
                  if (!BrowserCore.isMissingEntry(k, ctx) && ((int[]) ctx.slots[8])[k] == side) {
                    int found = 0;
                    ModelData territory = getChild(k, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int neighbour = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(neighbour, ctx)
                          && ((int[]) ctx.slots[8])[neighbour] == -1) {
                        list[found++] = neighbour;
                      }
                    }
                    if (found != 0) {
                      int share = factor / found;
                      while (found-- > 0) {
                        weight[list[found]] += share;
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // keep only the territories with the highest weight
        int bestCount = 0;
        // best starts at 1, so territories with weight 0 never qualify. The winners' indices are
        // written back into weight itself; this works because the write index bestCount never
        // passes i, so only entries already read get overwritten.
        int best = 1;
        for (int i = 0; i < 42; i++) {
          if (weight[i] >= best) {
            if (weight[i] > best) {
              best = weight[i];
              bestCount = 0;
            }
            // Ties are all kept. For weights of 3 at index 5, 7 at index 9 and 7 at index 20, the
            // loop ends with bestCount 2, weight[0] = 9 and weight[1] = 20.
            weight[bestCount++] = i;
          }
        }
        if (bestCount > 0) {
          BrowserCore.setIntSlot(3, weight[BrowserCore.moduloRandom(bestCount)], ctx);
        } else {
          // No rule gave any weight, so a free territory is drawn at random until one passes the
          // same test as the scan above. That scan found at least one, so the loop ends.
          do {
            BrowserCore.setIntSlot(3, BrowserCore.moduloRandom(42), ctx);
          } while (BrowserCore.isMissingEntry(readInt(3, ctx), ctx)
              || ((int[]) ctx.slots[8])[readInt(3, ctx)] != -1);
        }
        // Result 1 means int slot 3 now holds the chosen territory.
        result = 1;
      }
      score = result;
    } else if (mode == 1) {
      // A side that keeps getting placement calls after its fifteenth has its factors shifted: 0
      // and 3 rise and 2 and 4 fall, by 5 for each call past 15.
      if (budget > 1) {
        ((int[]) ctx.slots[11])[side]++;
        if (((int[]) ctx.slots[11])[side] > 15) {
          // With the counter at 18, skip is 15, so factor 0 goes from 70 to 85 and factor 4 from
          // 40 to 25. The floor of 10 on factors 2 and 4 also turns a factor of 0 into 10, which
          // switches that row's rules on.
          int skip = (((int[]) ctx.slots[11])[side] - 15) * 5;
          ((int[]) ctx.slots[3])[0] = ((int[]) ctx.slots[3])[0] + skip < 100
              ? ((int[]) ctx.slots[3])[0] + skip
              : 100;
          ((int[]) ctx.slots[3])[2] = ((int[]) ctx.slots[3])[2] - skip > 10
              ? ((int[]) ctx.slots[3])[2] - skip
              : 10;
          ((int[]) ctx.slots[3])[3] = ((int[]) ctx.slots[3])[3] + skip < 100
              ? ((int[]) ctx.slots[3])[3] + skip
              : 100;
          ((int[]) ctx.slots[3])[4] = ((int[]) ctx.slots[3])[4] - skip > 10
              ? ((int[]) ctx.slots[3])[4] - skip
              : 10;
        }
      }
      // remaining is the part of budget not yet given out. need holds how many units each
      // territory asks for, and weight holds its priority.
      int remaining = budget;
      int[] weight = new int[42];
      int[] need = new int[42];
      int[] front = new int[42];
      int[] threat = new int[42];
      int[] inner = new int[42];
      int innerCount = 0;
      int frontCount = 0;
      int[] order = new int[42];
      ModelData me = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      // focus requires both a nonzero ctx.state and a value above 3 from readField22 on the root
      // entry; it switches on the special handling of owner 0 below.
      int focus = ctx.state != 0 && BrowserCore.readField22(me) > 3 ? 1 : 0;
      // ctx.slots[4] receives the units placed on each territory, so it is cleared for all 42
      // before any placement.
      for (int i = 0; i < 42; i++) {
        weight[i] = 0;
        need[i] = 0;
        ((int[]) ctx.slots[4])[i] = 0;
      }
      // split own territories into front ones (foreign neighbours) and inner ones
      for (int i = 0; i < 42; i++) {
        if (((int[]) ctx.slots[8])[i] == side) {
          ModelData territory = getChild(i, (ModelData) ctx.slots[2]);
          // Clears the per-neighbour flags that mode 2 sets on this territory's row, so a new
          // placement round allows every pairing again.
          for (int l = 0; l < readInt(0, territory); l++) {
            ((boolean[][]) ctx.slots[1])[i][l] = false;
          }
          int safe = 1;
          // threat[frontCount] is reset before it is known whether the territory is front. An
          // inner territory's entry is simply overwritten by the next one, so threat[k] always
          // pairs with front[k].
          threat[frontCount] = 0;
          for (int l = 0; l < readInt(0, territory); l++) {
            int neighbour = ((int[]) territory.slots[5])[l];
            if (!BrowserCore.isMissingEntry(neighbour, ctx)
                && ((int[]) ctx.slots[8])[neighbour] != side) {
              // The threat is the total of units on all non-own neighbours; free neighbours count
              // with their 0 units.
              threat[frontCount] += ((int[]) ctx.slots[9])[neighbour];
              safe = 0;
            }
          }
          if (safe != 0) {
            inner[innerCount++] = i;
          } else {
            front[frontCount++] = i;
          }
        }
      }
      // limit is the number of factor rows run further down. It is set to 0 when the focus pass or
      // the region pass should decide on its own.
      int limit = 5;
      // In focus mode a side other than 0 first reinforces its front territories that touch owner
      // 0, and it weighs only owner 0's units next to them.
      if (focus != 0 && side != 0) {
        for (int i = 0; i < frontCount; i++) {
          int t = front[i];
          int own = ((int[]) ctx.slots[9])[t];
          int enemy = 0;
          ModelData territory = getChild(t, (ModelData) ctx.slots[2]);
          for (int l = 0; l < readInt(0, territory); l++) {
            int neighbour = ((int[]) territory.slots[5])[l];
            if (!BrowserCore.isMissingEntry(neighbour, ctx) && ((int[]) ctx.slots[8])[neighbour] == 0) {
              enemy += ((int[]) ctx.slots[9])[neighbour];
            }
          }
          if (enemy > 0) {
            int diff = enemy - own;
            int gap = diff;
            if (diff < 0) {
              gap = -diff;
            }
            int amount;
            int bonus;
            // When the unit gap can be closed with this budget, the territory asks for the whole
            // budget at weight 100, otherwise for 1 unit at weight 12. With own 4, enemy 7 and
            // budget 5 the gap is 3, so need becomes 5.
            if (gap <= budget) {
              amount = budget;
              bonus = 100;
            } else {
              amount = 1;
              bonus = 12;
            }
            weight[t] += bonus;
            need[t] = need[t] > amount ? need[t] : amount;
            // A single owner-0 contact is enough to skip both the region pass and all factor rules
            // below.
            limit = 0;
          }
        }
      }
      // Region pass: for each region it compares the units on own members that touch a non-own
      // territory inside a shared region with the units on the region's non-own members.
      for (int k = 0; k < BrowserCore.getIntField(9, (ModelData) ctx.slots[2]) && limit > 0; k++) {
        ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[k];
        int count = 0;
        int mineSum = 0;
        int otherSum = 0;
        int size = readInt(1, region);
        for (int l = 0; l < size; l++) {
          int member = ((int[]) region.slots[3])[l];
          if (((int[]) ctx.slots[8])[member] == side) {
            int r = 0;
            int border;
            // Searches every region holding member for a neighbour in that same region that side
            // does not own. Regions are searched until one is found, not only the first region
            // that holds member.
            regionLoop:
            while (true) {
              if (r >= BrowserCore.getIntField(9, (ModelData) ctx.slots[2])) {
                border = 0;
                break;
              }
              ModelData other = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[r];
              if (containsValue(member, other)) {
                ModelData territory = getChild(member, (ModelData) ctx.slots[2]);
                for (int n = 0; n < readInt(0, territory); n++) {
                  int neighbour = ((int[]) territory.slots[5])[n];
                  if (containsValue(neighbour, other) && ((int[]) ctx.slots[8])[neighbour] != side) {
                    border = 1;
                    break regionLoop;
                  }
                }
              }
              r++;
            }
            if (border != 0) {
              // Only border members with more than 1 unit add to mineSum, but every border member
              // is still listed as a target.
              if (((int[]) ctx.slots[9])[member] > 1) {
                mineSum += ((int[]) ctx.slots[9])[member];
              }
              order[count++] = member;
            }
          } else {
            otherSum += ((int[]) ctx.slots[9])[member];
          }
        }
        // Fires only when side is outnumbered in the region (mineSum < 2 * otherSum) and the
        // budget would tip it (mineSum + budget > otherSum). That second test also keeps surplus
        // above 0 for the divisions below.
        if (otherSum != 0 && count != 0 && mineSum < otherSum * 2 && mineSum + budget > otherSum) {
          // With mineSum 4, otherSum 6, budget 5 and count 2: surplus 3, each 2, base 50, scaled
          // 50 * 5 / 3 = 83. Both members get +83 weight and a need of at least 2.
          int surplus = mineSum + budget - otherSum;
          int each = surplus / count + 1;
          int base = 100 / each;
          int factor = base > 1 ? base : 1;
          int scaled = factor * budget / surplus;
          int bonus = scaled < 100 ? scaled : 100;
          while (count-- > 0) {
            int t = order[count];
            weight[t] += bonus;
            need[t] = need[t] > each ? need[t] : each;
          }
        }
      }
      // The mode 1 rule lists come from ctx.slots[15][i][1], and only the first limit factor rows
      // are read.
      for (int i = 0; i < limit; i++) {
        int factor = ((int[]) ctx.slots[3])[i];
        if (factor != 0) {
          for (int j = 0; ((int[][][]) ctx.slots[15])[i][1][j] != 0; j++) {
            int rule = ((int[][][]) ctx.slots[15])[i][1][j];
            // Rule 5 compares own strength with double the units of non-own members. Own strength
            // includes own territories outside the region that touch a non-own member, so such a
            // territory may be listed, and weighted, more than once.
            if (rule == 5) {
              for (int k = 0; k < BrowserCore.getIntField(9, (ModelData) ctx.slots[2]); k++) {
                ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[k];
                int count = 0;
                int mineSum = 0;
                int otherSum = 0;
                int size = readInt(1, region);
                for (int l = 0; l < size; l++) {
                  int member = ((int[]) region.slots[3])[l];
                  if (((int[]) ctx.slots[8])[member] == side) {
                    order[count++] = member;
                    mineSum += ((int[]) ctx.slots[9])[member];
                  } else {
                    otherSum += ((int[]) ctx.slots[9])[member] * 2;
                    ModelData territory = getChild(member, (ModelData) ctx.slots[2]);
                    for (int n = 0; n < readInt(0, territory); n++) {
                      int neighbour = ((int[]) territory.slots[5])[n];
                      if (!containsValue(neighbour, region)
                          && !BrowserCore.isMissingEntry(neighbour, ctx)
                          && ((int[]) ctx.slots[8])[neighbour] == side
                          && neighbour != member) {
                        order[count++] = neighbour;
                        mineSum += ((int[]) ctx.slots[9])[neighbour];
                      }
                    }
                  }
                }
                // With otherSum 6, mineSum 2, count 1, factor 50 and budget 5: gap 4, each 5, base
                // 10, scaled 10 * 5 / 4 = 12, and that becomes the bonus.
                int gap = otherSum - mineSum;
                if (gap > 0 && count != 0) {
                  int each = gap / count + 1;
                  int base = factor / each;
                  int scaledBase = base > 1 ? base : 1;
                  int scaled = scaledBase * budget / gap;
                  int bonus = scaled < 100 ? scaled : 100;
                  while (count-- > 0) {
                    int t = order[count];
                    weight[t] += bonus;
                    need[t] = need[t] > each ? need[t] : each;
                  }
                }
              }
            } else if (rule == 6) {
              for (int k = 0; k < frontCount; k++) {
                int t = front[k];
                int ratio = ((int[]) ctx.slots[9])[t] / threat[k];
                int ratioAfter = (((int[]) ctx.slots[9])[t] + budget) / threat[k];
                if (ratio < 3 && ratioAfter >= 3) {
                  int missingUnits = threat[k] * 3 - ((int[]) ctx.slots[9])[t];
                  if (missingUnits > 0) {
                    int base = factor / missingUnits;
                    weight[t] += base > 1 ? base : 1;
                    need[t] = need[t] > missingUnits ? need[t] : missingUnits;
                  }
                }
              }
            } else if (rule == 7) {
              for (int k = 0; k < frontCount; k++) {
                int t = front[k];
                int gap = threat[k] - ((int[]) ctx.slots[9])[t];
                if (gap > 0) {
                  int base = factor / gap;
                  weight[t] += base > 1 ? base : 1;
                  need[t] = need[t] > gap ? need[t] : gap;
                }
              }
            } else if (rule == 8) {
              if (innerCount != 0) {
                int half = budget / 2;
                int total = half > 1 ? half : 1;
                for (int k = 0; k < innerCount; k++) {
                  total += ((int[]) ctx.slots[9])[inner[k]];
                }
                // For inner units of 2, 9 and 1 with budget 4: total 2 + 12 = 14 and average 5.
                // Positions 0 and 2 fall below it, so the bonus is factor / 3 and they ask for 3
                // and 4 units.
                int average = total / innerCount + 1;
                int bonus = 0;
                for (int k = 0; k < innerCount; k++) {
                  if (((int[]) ctx.slots[9])[inner[k]] < average) {
                    bonus = factor / (k + 1);
                  }
                }
                if (bonus != 0) {
                  for (int k = 0; k < innerCount; k++) {
                    int t = inner[k];
                    if (((int[]) ctx.slots[9])[t] < average) {
                      weight[t] += bonus;
                      int gap = average - ((int[]) ctx.slots[9])[t];
                      need[t] = need[t] > gap ? need[t] : gap;
                    }
                  }
                }
              }
            } else if (rule == 9) {
              int count = 0;
              for (int k = 0; k < 42; k++) {
                if (BrowserCore.hasNonZeroChild(k, ctx) && ((int[]) ctx.slots[8])[k] == side
                    && BrowserCore.containsInt(k, front, frontCount)) {
                  order[count++] = k;
                }
              }
              if (count != 0) {
                int half = budget / 2;
                int total = half > 1 ? half : 1;
                for (int k = 0; k < count; k++) {
                  total += ((int[]) ctx.slots[9])[order[k]];
                }
                int average = total / count + 1;
                int bonus = 0;
                for (int k = 0; k < count; k++) {
                  if (((int[]) ctx.slots[9])[order[k]] < average) {
                    bonus = factor / (k + 1);
                  }
                }
                for (int k = 0; k < count; k++) {
                  int t = order[k];
                  if (((int[]) ctx.slots[9])[t] < average) {
                    if (BrowserCore.containsInt(t, front, frontCount)) {
                      weight[t] += bonus;
                    } else {
                      weight[t] += bonus / 2;
                    }
                    int gap = average - ((int[]) ctx.slots[9])[t];
                    need[t] = need[t] > gap ? need[t] : gap;
                  }
                }
                // own neighbours of those territories that are not listed yet
                int nearCount = 0;
                for (int k = 0; k < 42; k++) {
                  if (BrowserCore.hasNonZeroChild(k, ctx) && ((int[]) ctx.slots[8])[k] == side) {
                    ModelData territory = getChild(k, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int neighbour = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(neighbour, ctx)
                          && ((int[]) ctx.slots[8])[neighbour] == side) {
                        int listed = 0;
                        // The set-then-reset pattern stops at the first match, so listed ends as 1
                        // exactly when neighbour is already in the new list.
                        for (int n = 0; n < nearCount && listed == 0; n++) {
                          if (order[n] == neighbour) {
                            listed = 1;
                          } else {
                            listed = 0;
                          }
                        }
                        if (listed == 0) {
                          // Neighbours that pass hasNonZeroChild themselves are left out, since
                          // they belong to the first list.
                          for (int n = 0; n < 42 && listed == 0; n++) {
                            if (BrowserCore.hasNonZeroChild(n, ctx)) {
                              if (n == neighbour) {
                                listed = 1;
                              } else {
                                listed = 0;
                              }
                            }
                          }
                          if (listed == 0) {
                            order[nearCount++] = neighbour;
                          }
                        }
                      }
                    }
                  }
                }
                if (nearCount != 0) {
                  int nearHalf = budget / 2;
                  int nearTotal = nearHalf > 1 ? nearHalf : 1;
                  for (int k = 0; k < nearCount; k++) {
                    nearTotal += ((int[]) ctx.slots[9])[order[k]];
                  }
                  int nearAverage = nearTotal / nearCount + 1;
                  int nearBonus = 0;
                  for (int k = 0; k < nearCount; k++) {
                    if (((int[]) ctx.slots[9])[order[k]] < nearAverage) {
                      nearBonus = factor / (k + 1);
                    }
                  }
                  for (int k = 0; k < nearCount; k++) {
                    int t = order[k];
                    if (((int[]) ctx.slots[9])[t] < nearAverage) {
                      if (BrowserCore.containsInt(t, front, frontCount)) {
                        weight[t] += nearBonus;
                      } else {
                        weight[t] += nearBonus / 2;
                      }
                      int gap = nearAverage - ((int[]) ctx.slots[9])[t];
                      need[t] = need[t] > gap ? need[t] : gap;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // insertion sort by weight, then by need, highest first
      int ranked = 0;
      for (int i = 0; i < 42; i++) {
        int w = weight[i];
        if (w != 0) {
          order[ranked++] = i;
          for (int j = ranked - 2; j >= 0; j--) {
            int prev = order[j];
            if (weight[prev] > w || weight[prev] == w && need[prev] >= need[order[j + 1]]) {
              break;
            }
            int swap = order[j];
            order[j] = order[j + 1];
            order[j + 1] = swap;
          }
        }
      }
      // Territories are served in rank order, and each gets min(need, remaining). Int slot 3 ends
      // holding the last territory served, and int slot 1 accumulates the total placed.
      for (int r = 0; r < ranked && remaining > 0; r++) {
        BrowserCore.setIntSlot(3, order[r], ctx);
        int wanted = need[readInt(3, ctx)];
        int amount;
        if (remaining < wanted) {
          amount = remaining;
        } else {
          amount = wanted;
        }
        ((int[]) ctx.slots[4])[readInt(3, ctx)] = amount;
        BrowserCore.setIntSlot(1, readInt(1, ctx) + amount, ctx);
        remaining -= amount;
      }
      // Any leftover goes out in random chunks to random own territories. This loop never ends
      // unless side owns at least one existing territory.
      while (remaining > 0) {
        int amount = BrowserCore.randomInRange(1, remaining);
        do {
          BrowserCore.setIntSlot(3, BrowserCore.moduloRandom(42), ctx);
        } while (BrowserCore.isMissingEntry(readInt(3, ctx), ctx)
            || ((int[]) ctx.slots[8])[readInt(3, ctx)] != side);
        ((int[]) ctx.slots[4])[readInt(3, ctx)] += amount;
        BrowserCore.setIntSlot(1, readInt(1, ctx) + amount, ctx);
        remaining -= amount;
      }
      // Mode 1 always returns 1. Int slot 0 is reset because mode 2 counts its picks there and
      // compares that count with its caution limits.
      score = 1;
      BrowserCore.setIntSlot(0, 0, ctx);
    } else if (mode == 2) {
      int sourceCount = 0;
      int[] weight = new int[42];
      int[] sources = new int[42];
      int[] targetArmies = new int[42];
      int[] picks = new int[42];
      ModelData meNode = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      int bonus = ctx.state != 0 && BrowserCore.readField22(meNode) > 3 ? 1 : 0;
      for (int i = 0; i < 42; i++) {
        weight[i] = 0;
        targetArmies[i] = 0;
      }
      // targetArmies ends holding the units of every non-own territory next to side; all other
      // entries stay 0, and later tests of > 0 use that to skip non-candidates.
      for (int i = 0; i < 42; i++) {
        if (((int[]) ctx.slots[8])[i] == side) {
          int exposed = 0;
          ModelData territory = getChild(i, (ModelData) ctx.slots[2]);
          for (int l = 0; l < readInt(0, territory); l++) {
            int neighbour = ((int[]) territory.slots[5])[l];
            if (!BrowserCore.isMissingEntry(neighbour, ctx)
                && ((int[]) ctx.slots[8])[neighbour] != side) {
              targetArmies[neighbour] = ((int[]) ctx.slots[9])[neighbour];
              exposed = 1;
            }
          }
          // A source needs a non-own neighbour and at least 2 units, since the units it can commit
          // are counted as units - 1.
          if (exposed != 0 && ((int[]) ctx.slots[9])[i] > 1) {
            sources[sourceCount++] = i;
          }
        }
      }
      int limit = 5;
      // In focus mode a side other than 0 first looks only at owner-0 targets whose pairing is not
      // yet flagged. best starts at -9000, so the first value returned by computeProgress always
      // counts.
      if (bonus != 0 && side != 0) {
        int count = 0;
        int best = -9000;
        for (int k = 0; k < sourceCount; k++) {
          int src = sources[k];
          int attackers = ((int[]) ctx.slots[9])[src] - 1;
          ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
          for (int l = 0; l < readInt(0, territory); l++) {
            int target = ((int[]) territory.slots[5])[l];
            if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                && ((int[]) ctx.slots[8])[target] == 0
                && !((boolean[][]) ctx.slots[1])[src][l] && attackers > 0) {
              int chance = BrowserCore.computeProgress(attackers, targetArmies[target], ctx);
              if (chance >= best) {
                if (chance > best) {
                  count = 0;
                }
                picks[count++] = src;
                best = chance;
              }
            }
          }
        }
        // limit drops to 0 only when at least one source was found. That skips the caution check,
        // the factor rules and the first pass of the final choice.
        while (count-- > 0) {
          weight[picks[count]] += 100;
          limit = 0;
        }
      }
      int result;
      decide:
      {
        if (limit > 0) {
          int factor;
          if (bonus != 0 && side != 0) {
            factor = 2;
          } else {
            factor = 1;
          }
          // Factor 4 caps how many picks are counted per turn in int slot 0. With caution 65 and
          // factor 1 the mode stops at 3 counted picks; at caution 95 it stops at 2. In focus mode
          // factor 2 doubles these limits.
          int caution = ((int[]) ctx.slots[3])[4];
          if (caution >= 90 && readInt(0, ctx) >= 2 * factor
              || caution >= 60 && readInt(0, ctx) >= 3 * factor
              || caution >= 40 && readInt(0, ctx) >= 4 * factor) {
            result = 0;
            break decide;
          }
        }
        int firstMove = readInt(0, ctx) == 0 ? 1 : 0;
        for (int i = 0; i < limit; i++) {
          int factor = ((int[]) ctx.slots[3])[i];
          if (factor != 0) {
            for (int j = 0; ((int[][][]) ctx.slots[15])[i][2][j] != 0; j++) {
              int rule = ((int[][][]) ctx.slots[15])[i][2][j];
              // Rule 10 adds factor to a source for each unflagged target it can take with
              // computeProgress above 50 where taking that target would leave the first region
              // holding it with every other member owned by side.
              if (rule == 10) {
                int hits = 0;
                for (int k = 0; k < sourceCount; k++) {
                  int src = sources[k];
                  int attackers = ((int[]) ctx.slots[9])[src] - 1;
                  ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                  for (int l = 0; l < readInt(0, territory); l++) {
                    int target = ((int[]) territory.slots[5])[l];
                    if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0) {
                      // does taking the target leave its region wholly owned by this side
                      int r = 0;
                      int completes;
                      regionLoop:
                      while (true) {
                        if (r >= BrowserCore.getIntField(9, (ModelData) ctx.slots[2])) {
                          completes = 0;
                          break;
                        }
                        ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[r];
                        if (containsValue(target, region)) {
                          for (int n = 0; n < readInt(1, region); n++) {
                            int member = ((int[]) region.slots[3])[n];
                            if (((int[]) ctx.slots[8])[member] != side && member != target) {
                              completes = 0;
                              break regionLoop;
                            }
                          }
                          completes = 1;
                          break;
                        }
                        r++;
                      }
                      if (completes != 0 && !((boolean[][]) ctx.slots[1])[src][l]
                          && BrowserCore.computeProgress(attackers, targetArmies[target], ctx) > 50) {
                        weight[src] += factor;
                        hits++;
                      }
                    }
                  }
                }
                if (hits > 0) {
                  firstMove = 0;
                }
              } else if (rule == 11) {
                // Rule 11 keeps only the pairs where the source can commit at least as many units
                // as the target holds. Among those it rewards the sources with the highest
                // computeProgress value (at least 1), keeping ties.
                int count = 0;
                int best = 1;
                for (int k = 0; k < sourceCount; k++) {
                  int src = sources[k];
                  int attackers = ((int[]) ctx.slots[9])[src] - 1;
                  ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                  for (int l = 0; l < readInt(0, territory); l++) {
                    int target = ((int[]) territory.slots[5])[l];
                    if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                        && !((boolean[][]) ctx.slots[1])[src][l]
                        && attackers >= targetArmies[target]) {
                      int chance = BrowserCore.computeProgress(attackers, targetArmies[target], ctx);
                      if (chance >= best) {
                        if (chance > best) {
                          count = 0;
                        }
                        picks[count++] = src;
                        best = chance;
                      }
                    }
                  }
                }
                if (count > 0) {
                  firstMove = 0;
                }
                while (count-- > 0) {
                  weight[picks[count]] += factor;
                }
              } else if (rule == 12) {
                // Rule 12 runs only while firstMove is still set. It gives half the factor to the
                // sources with the highest computeProgress value that is still below 40.
                if (firstMove != 0) {
                  int count = 0;
                  int best = 1;
                  for (int k = 0; k < sourceCount; k++) {
                    int src = sources[k];
                    int attackers = ((int[]) ctx.slots[9])[src] - 1;
                    ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int target = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                          && !((boolean[][]) ctx.slots[1])[src][l]) {
                        int chance = BrowserCore.computeProgress(attackers, targetArmies[target], ctx);
                        if (chance < 40 && chance >= best) {
                          if (chance > best) {
                            count = 0;
                          }
                          picks[count++] = src;
                          best = chance;
                        }
                      }
                    }
                  }
                  while (count-- > 0) {
                    weight[picks[count]] += factor / 2;
                  }
                }
              } else if (rule == 13) {
                // Rule 13 adds factor for every unflagged owner-0 target with computeProgress
                // above 50, and only for sides other than 0.
                if (side != 0) {
                  int hits = 0;
                  for (int k = 0; k < sourceCount; k++) {
                    int src = sources[k];
                    int attackers = ((int[]) ctx.slots[9])[src] - 1;
                    ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int target = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                          && ((int[]) ctx.slots[8])[target] == 0
                          && !((boolean[][]) ctx.slots[1])[src][l]
                          && BrowserCore.computeProgress(attackers, targetArmies[target], ctx) > 50) {
                        weight[src] += factor;
                        hits++;
                      }
                    }
                  }
                  if (hits > 0) {
                    firstMove = 0;
                  }
                }
              } else if (rule == 14) {
                // Rule 14 runs the same test as rule 13, so a row listing both counts each such
                // pairing twice.
                if (side != 0) {
                  int hits = 0;
                  for (int k = 0; k < sourceCount; k++) {
                    int src = sources[k];
                    int attackers = ((int[]) ctx.slots[9])[src] - 1;
                    ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int target = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                          && ((int[]) ctx.slots[8])[target] == 0
                          && !((boolean[][]) ctx.slots[1])[src][l]
                          && BrowserCore.computeProgress(attackers, targetArmies[target], ctx) > 50) {
                        weight[src] += factor;
                        hits++;
                      }
                    }
                  }
                  if (hits > 0) {
                    firstMove = 0;
                  }
                }
              } else if (rule == 15) {
                // Rule 15 skips sources whose first containing region passes allSlotsMatch for
                // side. For the rest it rewards the top computeProgress value above 50.
                int count = 0;
                int best = 1;
                for (int k = 0; k < sourceCount; k++) {
                  int src = sources[k];
                  int r = 0;
                  boolean held;
                  while (true) {
                    if (r >= BrowserCore.getIntField(9, (ModelData) ctx.slots[2])) {
                      held = false;
                      break;
                    }
                    ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[r];
                    if (containsValue(src, region)) {
                      held = BrowserCore.allSlotsMatch(side, region);
                      break;
                    }
                    r++;
                  }
                  if (!held) {
                    int attackers = ((int[]) ctx.slots[9])[src] - 1;
                    ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
                    for (int l = 0; l < readInt(0, territory); l++) {
                      int target = ((int[]) territory.slots[5])[l];
                      if (!BrowserCore.isMissingEntry(target, ctx) && targetArmies[target] > 0
                          && !((boolean[][]) ctx.slots[1])[src][l]) {
                        int chance = BrowserCore.computeProgress(attackers, targetArmies[target], ctx);
                        if (chance >= best && chance > 50) {
                          if (chance > best) {
                            count = 0;
                          }
                          picks[count++] = src;
                          best = chance;
                        }
                      }
                    }
                  }
                }
                if (count > 0) {
                  firstMove = 0;
                }
                while (count-- > 0) {
                  weight[picks[count]] += factor;
                }
              }
            }
          }
        }
        // keep only the sources with the highest weight
        int bestCount = 0;
        // Same in-place compaction as in mode 0: weight[0 .. bestCount) receives the indices of
        // the top-weighted sources.
        int topWeight = 1;
        for (int k = 0; k < 42; k++) {
          if (weight[k] >= topWeight) {
            if (weight[k] > topWeight) {
              topWeight = weight[k];
              bestCount = 0;
            }
            weight[bestCount++] = k;
          }
        }
        BrowserCore.setIntSlot(3, -1, ctx);
        BrowserCore.setIntSlot(2, -1, ctx);
        if (bestCount > 0) {
          // First pass, skipped when limit is 0. It takes the first pair in source order with
          // computeProgress above 50, without looking at the ranking or the flags. The target must
          // hold all units of its owner, or have exactly one same-region neighbour not owned by
          // side.
          for (int k = 0; k < sourceCount && limit > 0; k++) {
            int src = sources[k];
            int attackers = ((int[]) ctx.slots[9])[src] - 1;
            ModelData territory = getChild(src, (ModelData) ctx.slots[2]);
            for (int l = 0; l < readInt(0, territory); l++) {
              int target = ((int[]) territory.slots[5])[l];
              if (!BrowserCore.isMissingEntry(target, ctx)) {
                // Example: if the target's owner has 5 units in total and all 5 sit on this
                // target, the region test is skipped.
                if (targetArmies[target] != ((int[]) ctx.slots[10])[((int[]) ctx.slots[8])[target]]) {
                  if (targetArmies[target] <= 0) {
                    continue;
                  }
                  int links = 0;
                  for (int r = 0; r < BrowserCore.getIntField(9, (ModelData) ctx.slots[2]); r++) {
                    ModelData region = ((ModelData[]) ((ModelData) ctx.slots[2]).slots[2])[r];
                    if (containsValue(target, region)) {
                      ModelData targetTerritory = getChild(target, (ModelData) ctx.slots[2]);
                      for (int n = 0; n < readInt(0, targetTerritory); n++) {
                        int neighbour = ((int[]) targetTerritory.slots[5])[n];
                        if (containsValue(neighbour, region) && ((int[]) ctx.slots[8])[neighbour] != side) {
                          links++;
                        }
                      }
                    }
                  }
                  if (links != 1) {
                    continue;
                  }
                }
                if (BrowserCore.computeProgress(attackers, targetArmies[target], ctx) > 50) {
                  BrowserCore.setIntSlot(3, target, ctx);
                  BrowserCore.setIntSlot(2, src, ctx);
                  result = 1;
                  break decide;
                }
              }
            }
          }
          // Fallback: a random top source, then its best unflagged target. When limit is 0, only
          // owner-0 targets qualify.
          BrowserCore.setIntSlot(2, weight[BrowserCore.moduloRandom(bestCount)], ctx);
          int attackers = ((int[]) ctx.slots[9])[readInt(2, ctx)] - 1;
          int count = -1;
          int bestRating = 0;
          ModelData map = (ModelData) ctx.slots[2];
          ModelData territory = getChild(readInt(2, ctx), map);
          for (int l = 0; l < readInt(0, territory); l++) {
            int target = ((int[]) territory.slots[5])[l];
            if (!BrowserCore.isMissingEntry(target, ctx)
                && (limit != 0 || ((int[]) ctx.slots[8])[target] == 0)
                && targetArmies[target] > 0
                && !((boolean[][]) ctx.slots[1])[readInt(2, ctx)][l]) {
              int chance = BrowserCore.computeProgress(attackers, targetArmies[target], ctx);
              int rating = chance;
              // Targets that pass hasNonZeroChild get their rating raised by the larger of factors
              // 2 and 0 as a percentage. A chance of 60 with factors 30 and 50 rates 60 + 60 * 50
              // / 100 = 90.
              if (BrowserCore.hasNonZeroChild(target, ctx)) {
                int boost = ((int[]) ctx.slots[3])[2];
                int other = ((int[]) ctx.slots[3])[0];
                if (boost <= other) {
                  boost = other;
                }
                rating = chance + chance * boost / 100;
              }
              if (rating >= bestRating) {
                // count starts at -1 so that the first qualifying target resets it to 0 even with
                // a rating of 0; without this it would be stored at picks[-1].
                if (rating > bestRating || count == -1) {
                  count = 0;
                }
                picks[count++] = target;
                bestRating = rating;
              }
            }
          }
          if (count > 0) {
            if (bonus != 0) {
              for (int k = 0; k < count; k++) {
                if (((int[]) ctx.slots[8])[picks[k]] == 0) {
                  BrowserCore.setIntSlot(3, picks[k], ctx);
                  break;
                }
              }
              if (readInt(3, ctx) == -1) {
                BrowserCore.setIntSlot(3, picks[BrowserCore.moduloRandom(count)], ctx);
              }
            } else {
              BrowserCore.setIntSlot(3, picks[BrowserCore.moduloRandom(count)], ctx);
            }
          }
        }
        // Flags the chosen source-target pairing so that later calls skip it until mode 1 clears
        // the source's row. The pick is counted in int slot 0 unless firstMove is still set.
        if (readInt(3, ctx) != -1 && readInt(2, ctx) != -1) {
          ModelData map = (ModelData) ctx.slots[2];
          ModelData territory = getChild(readInt(2, ctx), map);
          for (int l = 0; l < readInt(0, territory); l++) {
            if (((int[]) territory.slots[5])[l] == readInt(3, ctx)) {
              ((boolean[][]) ctx.slots[1])[readInt(2, ctx)][l] = true;
            }
          }
          if (firstMove == 0) {
            BrowserCore.setIntSlot(0, readInt(0, ctx) + 1, ctx);
          }
        }
        result = readInt(3, ctx) != -1 && readInt(2, ctx) != -1 ? 1 : 0;
      }
      score = result;
      if (result != 0) {
        refreshSlot(pts);
      }
    } else if (mode == 3) {
      // Mode 3 picks an amount for the target already in int slot 3. Each rule 16 or 17 adds a
      // randomInRange draw between factor - factor / 3 and factor, so factor 60 adds 40 to 60.
      int pushScore = 0;
      int holdScore = 0;
      for (int i = 0; i < 5; i++) {
        int factor = ((int[]) ctx.slots[3])[i];
        if (factor != 0) {
          for (int j = 0; ((int[][][]) ctx.slots[15])[i][3][j] != 0; j++) {
            int rule = ((int[][][]) ctx.slots[15])[i][3][j];
            if (rule == 16) {
              pushScore += BrowserCore.randomInRange(factor - factor / 3, factor);
            } else if (rule == 17) {
              holdScore += BrowserCore.randomInRange(factor - factor / 3, factor);
            }
          }
        }
      }
      BrowserCore.setIntSlot(4, 0, ctx);
      if (pushScore > holdScore) {
        ModelData group = getChild(readInt(3, ctx), (ModelData) ctx.slots[2]);
        for (int l = 0; l < readInt(0, group); l++) {
          int attack = ((int[]) group.slots[5])[l];
          if (!BrowserCore.isMissingEntry(attack, ctx) && ((int[]) ctx.slots[8])[attack] != side) {
            BrowserCore.setIntSlot(4, BrowserCore.randomInRange(budget - budget / 3, budget), ctx);
            break;
          }
        }
      } else if (holdScore > 0) {
        // With budget 9 the hold amount is moduloRandom(3), and the minimum below then raises it
        // to 3.
        int third = budget / 3;
        if (third <= 1) {
          third = 1;
        }
        BrowserCore.setIntSlot(4, BrowserCore.moduloRandom(third), ctx);
      } else {
        BrowserCore.setIntSlot(4, BrowserCore.moduloRandom(budget), ctx);
      }
      // Budgets above 3 get at least 3; smaller budgets are used whole, whatever was drawn.
      if (budget > 3) {
        int amount = readInt(4, ctx);
        if (amount <= 3) {
          amount = 3;
        }
        BrowserCore.setIntSlot(4, amount, ctx);
      } else {
        BrowserCore.setIntSlot(4, budget, ctx);
      }
      score = readInt(4, ctx);
    } else if (mode == 4) {
      ModelData opp = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      // Unlike modes 1 and 2, side != 0 is part of this flag from the start.
      int bonus = ctx.state != 0 && BrowserCore.readField22(opp) > 3 && side != 0 ? 1 : 0;
      int ownedCount = 0;
      // own territories; later reused as the score of each candidate move
      int[] owned = new int[42];
      for (int i = 0; i < 42; i++) {
        if (((int[]) ctx.slots[8])[i] == side) {
          owned[ownedCount++] = i;
        }
      }
      // connected groups of own territories, each closed by -1; slot 7 holds their starts
      int groupCount = 0;
      // 84 entries allow all 42 territories plus a -1 closing each group. Groups are found by a
      // breadth-first fill over own neighbours, and next is the read position in the queue.
      int[] groups = new int[84];
      int used = 0;
      for (int k = 0; k < ownedCount; k++) {
        int seen = 0;
        int start = owned[k];
        // The set-then-reset pattern leaves seen as 1 exactly when start already belongs to an
        // earlier group.
        for (int n = 0; n < used && seen == 0; n++) {
          if (groups[n] == start) {
            seen = 1;
          } else {
            seen = 0;
          }
        }
        if (seen == 0) {
          // Before a new group opens, the previous one is closed with -1 if it has at least two
          // members. A single territory is dropped instead: the count goes down and used rewinds
          // to its start.
          if (used > 0) {
            if (used > ((int[]) ctx.slots[7])[groupCount - 1] + 1) {
              groups[used++] = -1;
            } else {
              groupCount--;
              used = ((int[]) ctx.slots[7])[groupCount];
            }
          }
          int next = used;
          ((int[]) ctx.slots[7])[groupCount++] = used;
          groups[used++] = start;
          while (next < used) {
            ModelData territory = getChild(groups[next++], (ModelData) ctx.slots[2]);
            for (int m = 0; m < readInt(0, territory); m++) {
              int neighbour = ((int[]) territory.slots[5])[m];
              if (!BrowserCore.isMissingEntry(neighbour, ctx) && ((int[]) ctx.slots[8])[neighbour] == side) {
                int known = 0;
                for (int n = 0; n < used && known == 0; n++) {
                  if (groups[n] == neighbour) {
                    known = 1;
                  } else {
                    known = 0;
                  }
                }
                if (known == 0) {
                  groups[used++] = neighbour;
                }
              }
            }
          }
        }
      }
      // Closes or drops the last group by the same rule. The -1 is written without advancing used.
      if (used > ((int[]) ctx.slots[7])[groupCount - 1] + 1) {
        groups[used] = -1;
      } else {
        groupCount--;
      }
      int result;
      if (groupCount == 0) {
        result = 0;
      } else {
        // inside each group move the territories without foreign neighbours to the front;
        // slot 5 counts them, slot 6 counts the rest
        int[] enemyArmies = new int[42];
        // Partitions each group in place. Members whose non-own neighbours hold no units are
        // swapped to the front, so groups[start .. start + slots[5]) are inner members and the
        // next slots[6] entries are front members.
        for (int group = 0; group < groupCount; group++) {
          ((int[]) ctx.slots[5])[group] = 0;
          ((int[]) ctx.slots[6])[group] = 0;
          for (int p = ((int[]) ctx.slots[7])[group]; groups[p] != -1; p++) {
            int t = groups[p];
            enemyArmies[t] = 0;
            ModelData territory = getChild(t, (ModelData) ctx.slots[2]);
            for (int m = 0; m < readInt(0, territory); m++) {
              int neighbour = ((int[]) territory.slots[5])[m];
              if (!BrowserCore.isMissingEntry(neighbour, ctx) && ((int[]) ctx.slots[8])[neighbour] != side) {
                enemyArmies[t] += ((int[]) ctx.slots[9])[neighbour];
              }
            }
            if (enemyArmies[t] == 0) {
              int swap = groups[p];
              // The swap partner sits at or before p, so it has already been handled and the
              // partition stays consistent.
              groups[p] = groups[((int[]) ctx.slots[5])[group] + ((int[]) ctx.slots[7])[group]];
              groups[((int[]) ctx.slots[5])[group] + ((int[]) ctx.slots[7])[group]] = swap;
              ((int[]) ctx.slots[5])[group]++;
            } else {
              ((int[]) ctx.slots[6])[group]++;
            }
          }
        }
        // Candidate moves are kept as parallel entries of targets, sources and amounts.
        // sources[moveCount] and targets[moveCount] serve as scratch until a move is recorded, and
        // owned[] now holds each move's score.
        int moveCount = 0;
        int[] targets = new int[42];
        int[] sources = new int[42];
        int[] amounts = new int[42];
        for (int i = 0; i < 5; i++) {
          int factor = ((int[]) ctx.slots[3])[i];
          if (factor != 0) {
            for (int j = 0; ((int[][][]) ctx.slots[15])[i][4][j] != 0; j++) {
              int rule = ((int[][][]) ctx.slots[15])[i][4][j];
              // Rule 18 moves units from the inner member with the most spare units to the front
              // member with the highest pressure, which is enemy units times 2 (times 1000 for
              // owner-0 targets in bonus mode) minus own units.
              if (rule == 18) {
                for (int group = 0; group < groupCount; group++) {
                  if (((int[]) ctx.slots[5])[group] != 0) {
                    int spare = 0;
                    for (int n = 0; n < ((int[]) ctx.slots[5])[group]; n++) {
                      int t = groups[n + ((int[]) ctx.slots[7])[group]];
                      int movable = ((int[]) ctx.slots[9])[t] - 1;
                      if (movable > spare) {
                        sources[moveCount] = t;
                        spare = movable;
                      }
                    }
                    if (spare != 0) {
                      int pressure = 0;
                      for (int n = 0; n < ((int[]) ctx.slots[6])[group]; n++) {
                        int t = groups[n + ((int[]) ctx.slots[7])[group] + ((int[]) ctx.slots[5])[group]];
                        int mult;
                        if (bonus != 0 && ((int[]) ctx.slots[8])[t] == 0) {
                          mult = 1000;
                        } else {
                          mult = 2;
                        }
                        int rating = enemyArmies[t] * mult - ((int[]) ctx.slots[9])[t];
                        if (rating > pressure) {
                          targets[moveCount] = t;
                          pressure = rating;
                        }
                      }
                      if (pressure != 0) {
                        int amount;
                        if (pressure < spare) {
                          amount = pressure;
                        } else {
                          amount = spare;
                        }
                        amounts[moveCount] = amount;
                        // The amount is at least 1, so the division is safe. Factor 40 with amount
                        // 4 scores 30, while an amount of 1 scores 0. A repeat of the same target,
                        // source and amount adds to the earlier entry's score instead of adding a
                        // new entry.
                        int gain = factor - factor / amounts[moveCount];
                        int prior;
                        for (prior = 0; prior < moveCount; prior++) {
                          if (targets[prior] == targets[moveCount] && sources[prior] == sources[moveCount]
                              && amounts[prior] == amounts[moveCount]) {
                            owned[prior] += gain;
                            break;
                          }
                        }
                        if (prior == moveCount) {
                          owned[moveCount++] = gain;
                        }
                      }
                    }
                  }
                }
              } else if (rule == 19) {
                // Rule 19 moves units between front members. The source is the member, with at
                // least 2 units, whose spare units most exceed the enemy units beside it; it
                // qualifies only if that margin is negative.
                for (int group = 0; group < groupCount; group++) {
                  int lowest = Integer.MAX_VALUE;
                  for (int n = 0; n < ((int[]) ctx.slots[6])[group]; n++) {
                    int t = groups[n + ((int[]) ctx.slots[7])[group] + ((int[]) ctx.slots[5])[group]];
                    int margin = enemyArmies[t] - (((int[]) ctx.slots[9])[t] - 1);
                    if (margin < lowest && ((int[]) ctx.slots[9])[t] > 1) {
                      sources[moveCount] = t;
                      lowest = margin;
                    }
                  }
                  if (lowest < 0) {
                    int pressure = 0;
                    for (int n = 0; n < ((int[]) ctx.slots[6])[group]; n++) {
                      int t = groups[n + ((int[]) ctx.slots[7])[group] + ((int[]) ctx.slots[5])[group]];
                      int mult;
                      if (bonus != 0 && ((int[]) ctx.slots[8])[t] == 0) {
                        mult = 1000;
                      } else {
                        mult = 1;
                      }
                      int rating = enemyArmies[t] * mult - ((int[]) ctx.slots[9])[t];
                      if (rating > pressure && t != sources[moveCount]) {
                        targets[moveCount] = t;
                        pressure = rating;
                      }
                    }
                    if (pressure != 0) {
                      // With a source of 8 units next to 3 enemy units the margin is -4. A target
                      // rated 2 then limits the amount to 2.
                      int amount = -lowest;
                      if (amount >= pressure) {
                        amount = pressure;
                      }
                      amounts[moveCount] = amount;
                      int gain = factor - factor / amounts[moveCount];
                      int prior;
                      for (prior = 0; prior < moveCount; prior++) {
                        if (targets[prior] == targets[moveCount] && sources[prior] == sources[moveCount]
                            && amounts[prior] == amounts[moveCount]) {
                          owned[prior] += gain;
                          break;
                        }
                      }
                      if (prior == moveCount) {
                        owned[moveCount++] = gain;
                      }
                    }
                  }
                }
              } else if (rule == 20) {
                // Rule 20 sends half the units of the front member whose adjacent enemy units most
                // exceed its spare units to the inner member with the most units. Such a source
                // has at least 2 units, so the amount is at least 1.
                for (int group = 0; group < groupCount; group++) {
                  if (((int[]) ctx.slots[5])[group] != 0) {
                    int most = 0;
                    for (int n = 0; n < ((int[]) ctx.slots[5])[group]; n++) {
                      int t = groups[n + ((int[]) ctx.slots[7])[group]];
                      int units = ((int[]) ctx.slots[9])[t];
                      if (units > most) {
                        targets[moveCount] = t;
                        most = units;
                      }
                    }
                    int surplus = 0;
                    for (int n = 0; n < ((int[]) ctx.slots[6])[group]; n++) {
                      int t = groups[n + ((int[]) ctx.slots[7])[group] + ((int[]) ctx.slots[5])[group]];
                      int margin = enemyArmies[t] - (((int[]) ctx.slots[9])[t] - 1);
                      if (margin > surplus && ((int[]) ctx.slots[9])[t] > 1) {
                        sources[moveCount] = t;
                        surplus = margin;
                      }
                    }
                    if (surplus != 0) {
                      amounts[moveCount] = ((int[]) ctx.slots[9])[sources[moveCount]] / 2;
                      int gain = factor - factor / amounts[moveCount];
                      int prior;
                      for (prior = 0; prior < moveCount; prior++) {
                        if (targets[prior] == targets[moveCount] && sources[prior] == sources[moveCount]
                            && amounts[prior] == amounts[moveCount]) {
                          owned[prior] += gain;
                          break;
                        }
                      }
                      if (prior == moveCount) {
                        owned[moveCount++] = gain;
                      }
                    }
                  }
                }
              }
            }
          }
        }
        if (moveCount == 0) {
          result = 0;
        } else {
          // In bonus mode, owner-0 targets are preferred only if at least one candidate has one;
          // otherwise bonus drops to 0 and every candidate competes.
          if (bonus != 0) {
            bonus = 0;
            for (int m = 0; m < moveCount && bonus == 0; m++) {
              if (((int[]) ctx.slots[8])[targets[m]] == 0) {
                bonus = 1;
              } else {
                bonus = 0;
              }
            }
          }
          int bestCount = 0;
          // top starts at 0, so 1-unit moves with a score of 0 still qualify when nothing scores
          // higher. The winners are packed into the front of the parallel arrays.
          int top = 0;
          for (int m = 0; m < moveCount; m++) {
            if (owned[m] >= top && (bonus == 0 || ((int[]) ctx.slots[8])[targets[m]] == 0)) {
              if (owned[m] > top) {
                top = owned[m];
                bestCount = 0;
              }
              targets[bestCount] = targets[m];
              sources[bestCount] = sources[m];
              amounts[bestCount] = amounts[m];
              bestCount++;
            }
          }
          int pick = BrowserCore.moduloRandom(bestCount);
          BrowserCore.setIntSlot(3, targets[pick], ctx);
          BrowserCore.setIntSlot(2, sources[pick], ctx);
          BrowserCore.setIntSlot(4, amounts[pick], ctx);
          // Mode 4 returns the chosen amount, so 0 means no move was found.
          result = readInt(4, ctx);
        }
      }
      score = result;
    }
    return score;
  }
}
