import javax.microedition.lcdui.Canvas;

public final class ActionHandler {
    public static byte[] byteData;
    public static byte[] buffer;
    public static risk app;
    public static byte[] table;
    public static short mode;
    public static risk midlet;
    public static VmState rootState;
    public static GameObject activeObject;
    public static int count;
    public static short[] shortValues;
    public static int[] intValues;
    public static boolean enabled = true;
    public static int[] intData;

    /**
     * Turns a raw key code into an action code, where 0 means no action.
     */
    public static int mapKeyCode(int keyCode, GameCanvas game) {
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 3;
        }
        if (keyCode == -4) {
            return 4;
        }
        if (keyCode == 99999) {
            return 22;
        }
        if (keyCode == 99999) {
            return 23;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == -5) {
            return 20;
        }
        if (keyCode == -6) {
            return 26;
        }
        if (keyCode == -7) {
            return 27;
        }
        // rootState.slots[3] must hold a GameObject. Its active and dirty flags select the letter
        // overlay, and its enabled flag selects the shift step below.
        GameObject manager = (GameObject) rootState.slots[3];
        int action;
        mapped: {
            if (manager.active || manager.dirty) {
                // Upper-case letters are folded to lower case before this lookup
                int lowered = keyCode;
                if (keyCode >= 65 && keyCode <= 90) {
                    lowered = keyCode - 65 + 97;
                }
                // Letter overlay: while either flag is set, some letters and symbols yield the
                // codes the general table gives digits and keypad keys. For example, 'r' gives 8
                // like '1', 'm' gives 7 like '0', and 'u' gives 17 like '*'. A match leaves the
                // labelled block and skips the general table. Any other key, including unlisted
                // letters, falls through to the table with the original unfolded code.
                switch (lowered) {
                    case 39:
                        action = 100;
                        break mapped;
                    case 44:
                        action = 96;
                        break mapped;
                    case 46:
                        action = 95;
                        break mapped;
                    case 47:
                        action = 88;
                        break mapped;
                    case 64:
                        action = 89;
                        break mapped;
                    case 98:
                        action = 15;
                        break mapped;
                    case 101:
                        action = 86;
                        break mapped;
                    case 102:
                        action = 11;
                        break mapped;
                    case 103:
                        action = 12;
                        break mapped;
                    case 104:
                        action = 13;
                        break mapped;
                    case 105:
                        action = 92;
                        break mapped;
                    case 106:
                        action = 18;
                        break mapped;
                    case 107:
                        action = 106;
                        break mapped;
                    case 108:
                        action = 23;
                        break mapped;
                    case 109:
                        action = 7;
                        break mapped;
                    case 110:
                        action = 16;
                        break mapped;
                    case 111:
                        action = 90;
                        break mapped;
                    case 112:
                        action = 98;
                        break mapped;
                    case 113:
                        action = 82;
                        break mapped;
                    case 114:
                        action = 8;
                        break mapped;
                    case 115:
                        action = 84;
                        break mapped;
                    case 116:
                        action = 9;
                        break mapped;
                    case 117:
                        action = 17;
                        break mapped;
                    case 118:
                        action = 14;
                        break mapped;
                    case 119:
                        action = 83;
                        break mapped;
                    case 121:
                        action = 10;
                        break mapped;
                    default:
                        break;
                }
            }
            // These special codes are tested before the table, so they take precedence over any
            // table entry.
            if (keyCode == 99999) {
                action = 121;
            } else if (keyCode == 99998) {
                action = 114;
            } else if (keyCode == 99999) {
                action = 115;
            } else if (keyCode == 99999) {
                action = 115;
            } else if (keyCode == 99999) {
                action = 21;
            } else if (keyCode == 32) {
                action = 81;
            } else {
                // General table over printable ASCII: '0'..'9' give 7..16, 'a'..'z' give 29..54,
                // 'A'..'Z' give 55..80, and space and punctuation give 81..110, except '#' and
                // '*', which give 18 and 17. Anything unlisted, such as 96, gives 0.
                switch (keyCode) {
                    case 8:
                        action = 23;
                        break;
                    case 9:
                        action = 81;
                        break;
                    case 13:
                        action = 121;
                        break;
                    case 32:
                        action = 81;
                        break;
                    case 33:
                        action = 82;
                        break;
                    case 34:
                        action = 83;
                        break;
                    case 35:
                        action = 18;
                        break;
                    case 36:
                        action = 84;
                        break;
                    case 37:
                        action = 85;
                        break;
                    case 38:
                        action = 86;
                        break;
                    case 39:
                        action = 87;
                        break;
                    case 40:
                        action = 88;
                        break;
                    case 41:
                        action = 89;
                        break;
                    case 42:
                        action = 17;
                        break;
                    case 43:
                        action = 90;
                        break;
                    case 44:
                        action = 91;
                        break;
                    case 45:
                        action = 92;
                        break;
                    case 46:
                        action = 93;
                        break;
                    case 47:
                        action = 94;
                        break;
                    case 48:
                        action = 7;
                        break;
                    case 49:
                        action = 8;
                        break;
                    case 50:
                        action = 9;
                        break;
                    case 51:
                        action = 10;
                        break;
                    case 52:
                        action = 11;
                        break;
                    case 53:
                        action = 12;
                        break;
                    case 54:
                        action = 13;
                        break;
                    case 55:
                        action = 14;
                        break;
                    case 56:
                        action = 15;
                        break;
                    case 57:
                        action = 16;
                        break;
                    case 58:
                        action = 95;
                        break;
                    case 59:
                        action = 96;
                        break;
                    case 60:
                        action = 97;
                        break;
                    case 61:
                        action = 98;
                        break;
                    case 62:
                        action = 99;
                        break;
                    case 63:
                        action = 100;
                        break;
                    case 64:
                        action = 101;
                        break;
                    case 65:
                        action = 55;
                        break;
                    case 66:
                        action = 56;
                        break;
                    case 67:
                        action = 57;
                        break;
                    case 68:
                        action = 58;
                        break;
                    case 69:
                        action = 59;
                        break;
                    case 70:
                        action = 60;
                        break;
                    case 71:
                        action = 61;
                        break;
                    case 72:
                        action = 62;
                        break;
                    case 73:
                        action = 63;
                        break;
                    case 74:
                        action = 64;
                        break;
                    case 75:
                        action = 65;
                        break;
                    case 76:
                        action = 66;
                        break;
                    case 77:
                        action = 67;
                        break;
                    case 78:
                        action = 68;
                        break;
                    case 79:
                        action = 69;
                        break;
                    case 80:
                        action = 70;
                        break;
                    case 81:
                        action = 71;
                        break;
                    case 82:
                        action = 72;
                        break;
                    case 83:
                        action = 73;
                        break;
                    case 84:
                        action = 74;
                        break;
                    case 85:
                        action = 75;
                        break;
                    case 86:
                        action = 76;
                        break;
                    case 87:
                        action = 77;
                        break;
                    case 88:
                        action = 78;
                        break;
                    case 89:
                        action = 79;
                        break;
                    case 90:
                        action = 80;
                        break;
                    case 91:
                        action = 102;
                        break;
                    case 92:
                        action = 103;
                        break;
                    case 93:
                        action = 104;
                        break;
                    case 94:
                        action = 105;
                        break;
                    case 95:
                        action = 106;
                        break;
                    case 97:
                        action = 29;
                        break;
                    case 98:
                        action = 30;
                        break;
                    case 99:
                        action = 31;
                        break;
                    case 100:
                        action = 32;
                        break;
                    case 101:
                        action = 33;
                        break;
                    case 102:
                        action = 34;
                        break;
                    case 103:
                        action = 35;
                        break;
                    case 104:
                        action = 36;
                        break;
                    case 105:
                        action = 37;
                        break;
                    case 106:
                        action = 38;
                        break;
                    case 107:
                        action = 39;
                        break;
                    case 108:
                        action = 40;
                        break;
                    case 109:
                        action = 41;
                        break;
                    case 110:
                        action = 42;
                        break;
                    case 111:
                        action = 43;
                        break;
                    case 112:
                        action = 44;
                        break;
                    case 113:
                        action = 45;
                        break;
                    case 114:
                        action = 46;
                        break;
                    case 115:
                        action = 47;
                        break;
                    case 116:
                        action = 48;
                        break;
                    case 117:
                        action = 49;
                        break;
                    case 118:
                        action = 50;
                        break;
                    case 119:
                        action = 51;
                        break;
                    case 120:
                        action = 52;
                        break;
                    case 121:
                        action = 53;
                        break;
                    case 122:
                        action = 54;
                        break;
                    case 123:
                        action = 107;
                        break;
                    case 124:
                        action = 108;
                        break;
                    case 125:
                        action = 109;
                        break;
                    case 126:
                        action = 110;
                        break;
                    default:
                        action = 0;
                        break;
                }
                if (action == 0) {
                    action = 0;
                }
            }
        }
        // While the flag is set, lower-case codes 29..54 become upper-case codes 55..80
        if (manager.enabled) {
            switch (action) {
                case 29:
                    action = 55;
                    break;
                case 30:
                    action = 56;
                    break;
                case 31:
                    action = 57;
                    break;
                case 32:
                    action = 58;
                    break;
                case 33:
                    action = 59;
                    break;
                case 34:
                    action = 60;
                    break;
                case 35:
                    action = 61;
                    break;
                case 36:
                    action = 62;
                    break;
                case 37:
                    action = 63;
                    break;
                case 38:
                    action = 64;
                    break;
                case 39:
                    action = 65;
                    break;
                case 40:
                    action = 66;
                    break;
                case 41:
                    action = 67;
                    break;
                case 42:
                    action = 68;
                    break;
                case 43:
                    action = 69;
                    break;
                case 44:
                    action = 70;
                    break;
                case 45:
                    action = 71;
                    break;
                case 46:
                    action = 72;
                    break;
                case 47:
                    action = 73;
                    break;
                case 48:
                    action = 74;
                    break;
                case 49:
                    action = 75;
                    break;
                case 50:
                    action = 76;
                    break;
                case 51:
                    action = 77;
                    break;
                case 52:
                    action = 78;
                    break;
                case 53:
                    action = 79;
                    break;
                case 54:
                    action = 80;
                    break;
                default:
                    break;
            }
        }
        // A nonzero code from the overlay or the table is final. The checks below only see keys
        // that mapped to 0.
        if (action != 0) {
            return action;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == 48) {
            return 7;
        }
        if (keyCode == 49) {
            return 8;
        }
        if (keyCode == 50) {
            return 9;
        }
        if (keyCode == 51) {
            return 10;
        }
        if (keyCode == 52) {
            return 11;
        }
        if (keyCode == 53) {
            return 12;
        }
        if (keyCode == 54) {
            return 13;
        }
        if (keyCode == 55) {
            return 14;
        }
        if (keyCode == 56) {
            return 15;
        }
        if (keyCode == 57) {
            return 16;
        }
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        // Code 0 returns before getGameAction, which throws IllegalArgumentException for a code
        // that is not a valid key. The catch below turns any such failure into 0.
        if (keyCode == 0) {
            return 0;
        }
        try {
            // Canvas game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. They become this
            // method's 1, 3, 4, 2 and 20, the same codes the raw keys -1 to -5 get at the top.
            switch (((Canvas) game).getGameAction(keyCode)) {
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 2;
                case 8:
                    return 20;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs one round of dice between the armies in state.slots[12] and state.slots[13], writing
     * the sorted dice and tallies into the attacker context. Returns true only when one of the two
     * end checks in the comparison loop fires.
     */
    public static boolean resolveAttack(VmState state) {
        VmState attacker = (VmState) getPlayerSprite().context.slots[6];
        // While short 1 of the attacker context is 0 and shorts 3 and 4 of state differ from slot
        // 13's limit and baseIndex, the state is steered and a command dispatched. No dice are
        // rolled, and the method returns false.
        if (getShortAt(1, attacker) == 0 && (getShortAt(3, state) != ((VmState) state.slots[13]).limit || getShortAt(4, state) != ((VmState) state.slots[13]).baseIndex)) {
            state.limit = 1;
            Actions.steerToward(getSlot8Value(attacker), state);
            setShortAt(0, (short) 1, state);
            dispatchCommand(0, state);
            return false;
        }
        // step goes from 0 to 1 here, so this selection and list insertion happen at most once per
        // state.
        if (Actions.getChildItem(attacker).dirty != 0 && state.step == 0 && getShortAt(1, attacker) == 0) {
            state.step = 1;
            VmState targetState = getLinkedState(attacker);
            setSelected2(true, (GameObject) Actions.getItemAt(99, targetState));
            addToList((GameObject) Actions.getItemAt(100, targetState), getPlayerSprite().items);
        }
        int attackerRolls = getSlot5Value(attacker);
        int defenderRolls = getSlot20Value(attacker);
        int[] attackerDice = new int[3];
        attackerDice[0] = -1;
        attackerDice[1] = -1;
        attackerDice[2] = -1;
        int[] defenderDice = new int[2];
        defenderDice[0] = -1;
        defenderDice[1] = -1;
        Actions.resetSlots(attacker);
        // The attacker uses min(3, rolls) dice. A roll count of 0 or less rolls none and leaves
        // every attacker die at -1, so each comparison below goes to the defender.
        int maxAttack = 3;
        if (attackerRolls < 3) {
            maxAttack = attackerRolls;
        }
        // The defender always rolls at least one die, and rolls two only when its count is above
        // 1.
        int maxDefense = 1;
        if (defenderRolls > 1) {
            maxDefense = 2;
        }
        for (int n = 0; n < maxAttack; n++) {
            attackerDice[n] = randomBetween((short) 1, (short) 6);
        }
        short roll1 = randomBetween((short) 1, (short) 6);
        if (maxDefense == 1) {
            defenderDice[0] = roll1;
        } else {
            short roll2 = randomBetween((short) 1, (short) 6);
            // Two defender dice are stored highest first, which the pairing below relies on.
            if (roll1 > roll2 || roll1 == roll2) {
                defenderDice[0] = roll1;
                defenderDice[1] = roll2;
            } else {
                defenderDice[0] = roll2;
                defenderDice[1] = roll1;
            }
        }
        // Sort the attacker's dice in descending order
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int n = 0; n < maxAttack - 1; n++) {
                if (attackerDice[n + 1] > attackerDice[n]) {
                    int temp = attackerDice[n + 1];
                    attackerDice[n + 1] = attackerDice[n];
                    attackerDice[n] = temp;
                    swapped = true;
                }
            }
        }
        // Only the first maxAttack and maxDefense entries of slots 21 and 25 are written here.
        for (int n = 0; n < maxAttack; n++) {
            ((int[]) attacker.slots[21])[n] = attackerDice[n];
        }
        for (int n = 0; n < maxDefense; n++) {
            ((int[]) attacker.slots[25])[n] = defenderDice[n];
        }
        VmState attackerArmy = (VmState) state.slots[12];
        VmState defenderArmy = (VmState) state.slots[13];
        boolean finished = false;
        // -1 is written before the comparisons. Only the two end branches replace it: with 1 when
        // the attacker stops, and with 0 when the defender does.
        Actions.setFieldThree(-1, attacker);
        // A single attacker die is compared with the defender's highest die only, even when two
        // were rolled.
        if (maxAttack == 1) {
            maxDefense = 1;
        }
        for (int n = 0; n < maxDefense; n++) {
            // Dice are paired highest with highest, then second with second, and a tie goes to the
            // defender. Example: attacker 6, 3 against defender 5, 3 costs the defender one on the
            // first pair and the attacker one on the second.
            if (defenderDice[n] >= attackerDice[n]) {
                Actions.addToCounter((short) -1, attackerArmy);
                // Slots 34 and 35 are tallies indexed by the level count of the pair's winner and
                // loser. Those counts must stay inside both arrays.
                int winnerLevel = getLevelCount(defenderArmy);
                ((int[]) attacker.slots[34])[winnerLevel]++;
                int loserLevel = getLevelCount(attackerArmy);
                ((int[]) attacker.slots[35])[loserLevel]++;
                // The attacker stops when its stat, read after the decrement, is 1, while the
                // defender below stops at 0. The break skips any remaining pair.
                if (getLevelStat(attackerArmy) - 1 == 0) {
                    Actions.setFieldThree(1, attacker);
                    Actions.setByteThree((byte) 1, attacker);
                    finished = true;
                    break;
                }
            } else {
                Actions.addToCounter((short) -1, defenderArmy);
                int winnerLevel = getLevelCount(attackerArmy);
                ((int[]) attacker.slots[34])[winnerLevel]++;
                int loserLevel = getLevelCount(defenderArmy);
                ((int[]) attacker.slots[35])[loserLevel]++;
                if (getLevelStat(defenderArmy) == 0) {
                    Actions.setFieldThree(0, attacker);
                    Actions.setByteThree((byte) 0, attacker);
                    Actions.setArrayValue(getIntAt(1, defenderArmy), 1, attacker);
                    finished = true;
                    break;
                }
                // updateMarks runs only after a defender loss that did not end the round.
                updateMarks(getTarget(attacker).linked);
            }
        }
        // Both armies are reset only when getSlot3Value reads -1 after the comparisons.
        if (getSlot3Value(attacker) == -1) {
            resetState(attackerArmy);
            resetState(defenderArmy);
        }
        return finished;
    }

    // Fixed-point sine; 205887 is pi in 16.16, rescaled to the given precision
    private static int fixedPointSine(int precision, int radians) {
        int k;
        int k2;
        int k3;
        int k4;
        int k5;
        // Every constant is scaled from its 16.16 value by shifting. Below 16 the low bits are
        // dropped, and above 28 the doubled pi in period no longer fits in an int.
        if (precision == 16) {
            k = 205887;
        } else if (precision < 16) {
            k = 205887 >> (16 - precision);
        } else {
            k = 205887 << (precision - 16);
        }
        if (precision == 16) {
            k2 = 205887;
        } else if (precision < 16) {
            k2 = 205887 >> (16 - precision);
        } else {
            k2 = 205887 << (precision - 16);
        }
        int k3Local = k2 >> 1;
        int r = radians;
        if (precision == 16) {
            k3 = 205887;
        } else if (precision < 16) {
            k3 = 205887 >> (16 - precision);
        } else {
            k3 = 205887 << (precision - 16);
        }
        int period = k3 << 1;
        // Reduces the angle into 0..2pi by whole periods, one loop pass per period. A value equal
        // to 2pi is kept as is, and the folding below turns it into 0.
        if (radians < 0) {
            do {
                r += period;
            } while (r < 0);
        } else if (radians > period) {
            do {
                r -= period;
            } while (r > period);
        }
        int sign = 1;
        // Folds r into 0..pi/2 so the polynomial only sees the first quadrant. Above 3pi/2 r
        // becomes 2pi - r, and between pi and 3pi/2 it becomes r - pi; both of these negate the
        // result. Between pi/2 and pi it becomes pi - r and keeps the sign.
        if (r > k) {
            if (r > k + k3Local) {
                r = (k << 1) - r;
                sign = -1;
            } else {
                r -= k;
                sign = -1;
            }
        } else if (r > k3Local) {
            r = k - r;
        }
        // Worked example at precision 16 for pi/2: r = 102943, sq = 161701, term = 1228, then
        // (1228 - 10882) * 161701 >> 16 = -23820, plus 65536 gives 41716, and 41716 * 102943 >> 16
        // = 65526. That is about 0.99985, against 65536 for 1.0.
        int sq = (int) (((long) r * r) >> precision);
        if (precision == 16) {
            k4 = 498;
        } else if (precision < 16) {
            k4 = 498 >> (16 - precision);
        } else {
            k4 = 498 << (precision - 16);
        }
        int term = (int) (((long) k4 * sq) >> precision);
        if (precision == 16) {
            k5 = 10882;
        } else if (precision < 16) {
            k5 = 10882 >> (16 - precision);
        } else {
            k5 = 10882 << (precision - 16);
        }
        // Polynomial approximation r * (1 + sq * (k4 * sq - k5))
        return (int) (((long) ((int) (((long) (term - k5) * sq) >> precision) + (1 << precision)) * r) >> precision) * sign;
    }

    /**
     * Routes key code i according to state.flags and returns whether it was accepted.
     */
    public static boolean processEvent(int i, VmState state) {
        switch (state.flags) {
            case 31: {
                boolean accepted = Actions.checkKeyAccepted(i, state);
                // A rejected code from -130 to -111 is converted to a type and stored, then
                // retried as -103. The retry's result replaces the first.
                if (!accepted && i <= -111 && i >= -130) {
                    VmState target = (VmState) getPlayerSprite().context.slots[15];
                    short type = (short) mapCodeToType(i);
                    Actions.setFlagShort(type);
                    Actions.setFieldD(type, target);
                    accepted = Actions.checkKeyAccepted(-103, state);
                }
                return accepted;
            }
            case 4:
            case 16:
            case 41:
            case 97:
                // These modes ignore state and only ask whether the key is handled.
                return Actions.isKeyHandled(i);
            case 24: {
                boolean pause = false;
                // The pause toggle and the pending check are read before checkKeyAccepted, so they
                // reflect the state before this key is handled. Moving them after the call would
                // act on the state the key itself produced. pause is true only for -80 when not
                // already paused.
                if (i == -80) {
                    pause = !Actions.isPaused();
                }
                boolean vibrate = false;
                if (i == -87) {
                    vibrate = !hasPending(getCachedState());
                }
                boolean accepted = Actions.checkKeyAccepted(i, state);
                VmState settings = (VmState) getPlayerSprite().context.slots[11];
                if (pause) {
                    Actions.setFlagB(0, false, settings);
                }
                if (vibrate) {
                    Actions.vibrateIfEnabled(700);
                }
                return accepted;
            }
            case 10: {
                boolean accepted = Actions.checkKeyAccepted(i, state);
                // For -80 and -81 the first result is discarded and -103 decides.
                if (i == -80 || i == -81) {
                    accepted = Actions.checkKeyAccepted(-103, state);
                }
                return accepted;
            }
            case 92: {
                boolean accepted = false;
                GameObject itemAt = (GameObject) Actions.getItemAt(5, (VmState) state.slots[5]);
                GameObject other = (GameObject) Actions.getItemAt(6, (VmState) state.slots[5]);
                // Code 0 never takes this path. For -77, or a code equal to the depth of item 5 or
                // 6, the block picked by slot 9's score in slot 10's array is copied into the
                // player context. The key is then replaced by the depth of item 4's child, and
                // with item 4's counter at 0 the result stays false.
                if (i != 0 && (i == -77 || i == itemAt.depth || i == other.depth)) {
                    DataBlock target = (DataBlock) ((VmState) getPlayerSprite().context.slots[12]).slots[1];
                    Actions.copyBlock((DataBlock) ((VmState[]) state.slots[10])[((GameObject) state.slots[9]).score].slots[1], target);
                    GameObject itemAt2 = (GameObject) Actions.getItemAt(4, (VmState) state.slots[5]);
                    if (itemAt2.counter > 0) {
                        accepted = Actions.checkKeyAccepted(getChildSprite(itemAt2.score, itemAt2).depth, state);
                    }
                } else {
                    accepted = Actions.checkKeyAccepted(i, state);
                }
                return accepted;
            }
            default:
                return Actions.checkKeyAccepted(i, state);
        }
    }
}
