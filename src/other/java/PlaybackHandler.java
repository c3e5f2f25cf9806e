import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One class serves every kind; which slots and fields mean anything depends only on the
 * constructor and kind that built the instance.
 */
public final class PlaybackHandler implements PlayerListener {
   public short phase;
   /**
    * Slot storage filled right after Game.allocate; in every constructor the slot indices used
    * stay below the second argument passed to allocate, for example kind 2 passes 16 and uses
    * slots 1 and 3 to 15, kind 35 passes 37 and uses up to 36.
    */
   public Object[] slots;
   public byte flags;
   /**
    * Kind 92 starts it at 255; playerUpdate overwrites a channel track's index with the value from
    * Engine.nextState.
    */
   public short index;
   /**
    * Kind 40 sets 255 and kind 80 sets 1; the other constructors leave the default.
    */
   public short mode;
   /**
    * Set to 0 by kinds 2 and 50 and to 1 by kind 28 and the byte-buffer constructor; kind 28 also
    * forces the main object's state to 1.
    */
   public short state;
   /**
    * Only kind 40 writes it, copying mode after mode is set, so it starts at 255.
    */
   public short savedMode;

   /**
    * Dispatches on kind; each branch allocates with its own code and then fills slots, so a kind
    * missing from the switch silently becomes code 98 instead of failing.
    */
   public PlaybackHandler(int kind) {
      switch(kind) {
      case 0:
      case 6:
      case 13:
      case 23:
      case 29:
      case 30:
      case 31:
      case 38:
      case 42:
      case 44:
      case 55:
      case 67:
      case 69:
      case 72:
      case 81:
      case 87:
      case 88:
      case 90:
      case 97:
         // These kinds, most of which have positioned or configured constructors of their own, get
         // an empty code-6 allocation when built through this int-only constructor.
         Game.allocate((short)6, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 1:
         Game.allocate((short)1, 1, 0, -1, 1, 0, 0, -1, this);
         Game.setValue(0, 0, this);
         break;
      case 2: {
         // Kind 2 only holds fixed tables; kind 35 creates one of these and keeps it in its slot
         // 11.
         Game.allocate((short)2, 16, 0, -1, 5, 0, 0, -1, this);
         // The 42-entry arrays match the 42-entry arrays kinds 35 and 48 create.
         this.slots[4] = new int[42];
         this.slots[13] = new int[2][3];
         this.slots[14] = new int[2][3];
         this.slots[8] = new int[42];
         this.slots[11] = new int[6];
         this.slots[3] = new int[5];
         this.slots[15] = new int[5][5][3];
         this.slots[10] = new int[6];
         this.slots[12] = new int[12][5];
         this.slots[9] = new int[42];
         this.slots[1] = new boolean[42][10];
         this.slots[7] = new int[42];
         this.slots[5] = new int[42];
         this.slots[6] = new int[42];
         this.state = 0;
         // fill the 12x5 table in slot 12 row by row
         int rowPos = 0;
         // Sixty values in row-major order, five per row, so row 1 column 0 receives the sixth
         // value, 71, and the last row ends with 13.
         int[] rowValues = new int[]{
            100, 45, 8, 9, 5,
            71, 3, 3, 33, 77,
            67, 85, 49, 86, 49,
            68, 46, 63, 63, 76,
            100, 27, 5, 77, 6,
            7, 39, 77, 38, 100,
            18, 83, 60, 36, 82,
            17, 86, 19, 100, 3,
            31, 3, 29, 62, 62,
            13, 13, 44, 44, 100,
            2, 57, 2, 2, 2,
            90, 11, 61, 19, 13};
         for(int row = 0; row < 12; row++) {
            for(int col = 0; col < 5; col++) {
               ((int[][])this.slots[12])[row][col] = rowValues[rowPos++];
            }
         }

         // the first six values go to slot 13, the next six to slot 14
         int pairPos = 0;
         // pairPos is not reset between the two loops, so slot 13 takes values 0 to 5 and slot 14
         // starts at value 6, making slot 14's [0][0] equal 58.
         int[] pairValues = new int[]{41, 57, 65, 25, 22, 37, 58, 42, 34, 74, 44, 29};
         for(int row = 0; row < 2; row++) {
            for(int col = 0; col < 3; col++) {
               ((int[][])this.slots[13])[row][col] = pairValues[pairPos++];
            }
         }

         for(int row = 0; row < 2; row++) {
            for(int col = 0; col < 3; col++) {
               ((int[][])this.slots[14])[row][col] = pairValues[pairPos++];
            }
         }

         // fill the 5x5x3 table in slot 15
         int cellPos = 0;
         // Seventy-five values for 5 x 5 x 3 cells, filled with the innermost index fastest, so
         // [1][0][0] takes value 15, which is 1.
         int[] cellValues = new int[]{
            2, 1, 0, 5, 6, 0, 10, 11, 0, 16, 0, 0, 18, 19, 0,
            1, 3, 0, 6, 5, 0, 12, 13, 0, 16, 0, 0, 18, 19, 0,
            3, 4, 0, 7, 9, 0, 11, 12, 0, 17, 0, 0, 19, 20, 0,
            2, 4, 0, 5, 7, 0, 10, 12, 0, 17, 0, 0, 19, 20, 0,
            4, 1, 0, 7, 8, 0, 15, 14, 0, 16, 17, 0, 19, 20, 0};
         for(int outer = 0; outer < 5; outer++) {
            for(int middle = 0; middle < 5; middle++) {
               for(int inner = 0; inner < 3; inner++) {
                  ((int[][][])this.slots[15])[outer][middle][inner] = cellValues[cellPos++];
               }
            }
         }
         break;
      }
      case 3:
         Game.allocate((short)3, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 5:
         Game.allocate((short)5, 1, 0, -1, 0, -1, 0, -1, this);
         break;
      case 7:
         Game.allocate((short)7, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 8:
      case 14:
      case 59:
         Game.allocate((short)8, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 9:
         Game.allocate((short)9, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 11:
         Game.allocate((short)11, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 12:
         Game.allocate((short)12, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 16:
         Game.allocate((short)16, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 17:
         Game.allocate((short)17, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 18:
         Game.allocate((short)18, 2, 0, -1, 2, 0, 0, -1, this);
         Game.setValue(0, 28, this);
         break;
      case 20:
         Game.allocate((short)20, 4, 2, 0, 14, 1, 0, -1, this);
         Engine.putInt(7, 6000, this);
         Engine.putInt(12, 5000, this);
         Engine.putInt(6, 7000, this);
         Engine.putInt(8, 20000, this);
         this.phase = 0;
         break;
      case 21:
         Game.allocate((short)21, 3, 0, -1, 1, 0, 0, -1, this);
         // Four handlers plus a parallel int array; this is the slots[1] layout playerUpdate scans
         // as its second group.
         this.slots[1] = new PlaybackHandler[4];
         this.slots[2] = new int[4];
         break;
      case 22:
         Game.allocate((short)22, 0, 0, -1, 0, -1, 0, -1, this);
         // These positions are applied to the object returned by Game.getScreen, not to this one.
         Game.setPosition(20, 5, Game.getScreen());
         Game.setPosition(26, 5, Game.getScreen());
         Game.setPosition(22, 6, Game.getScreen());
         Game.setPosition(23, 6, Game.getScreen());
         Game.setPosition(27, 6, Game.getScreen());
         break;
      case 24: {
         Game.allocate((short)24, 5, 0, -1, 0, -1, 0, -1, this);
         // The worker gets a back-reference to this object through its owner field; kinds 33 and
         // 73 wire their workers the same way.
         Worker worker = new Worker(1);
         this.slots[4] = worker;
         ((Worker)this.slots[4]).owner = this;
         break;
      }
      case 25:
         Game.allocate((short)25, 1, 0, -1, 1, 0, 0, -1, this);
         Game.setValue(0, 0, this);
         break;
      case 26: {
         Game.allocate((short)26, 4, 0, -1, 0, -1, 0, -1, this);
         // Slot layout: 0 NULL path, 1 static, 2 wapstatic, 3 wap; the six-argument Text
         // constructor builds the same layout from given paths.
         Text staticPath = new Text(Engine.text("static"), 0);
         this.slots[1] = staticPath;
         Text wapPath = new Text(Engine.text("wap"), 0);
         this.slots[3] = wapPath;
         Text wapStaticPath = new Text(Engine.text("wapstatic"), 0);
         this.slots[2] = wapStaticPath;
         new Text(Engine.text(""), 0);
         Text nullPath = new Text(Engine.text("NULL"), 0);
         this.slots[0] = nullPath;
         break;
      }
      case 27: {
         Game.allocate((short)27, 3, 0, -1, 0, -1, 0, -1, this);
         this.slots[1] = null;
         this.slots[2] = null;
         Text suffix = new Text(0);
         // The library object goes through the (Text, int) constructor with kind 75, which copies
         // the path and registers itself with Engine.register.
         PlaybackHandler library = new PlaybackHandler(Engine.concat(Engine.text("gamelib"), suffix), 75);
         this.slots[0] = library;
         // Replaces the nulls written just above with a 28-entry handler array and a matching int
         // array.
         this.slots[1] = new PlaybackHandler[28];
         this.slots[2] = new int[28];
         break;
      }
      case 28: {
         Game.allocate((short)28, 2, 0, -1, 0, -1, 0, -1, this);
         // Kind 28 pairs a new kind 52 child with the first channel of the audio object's channel
         // array.
         PlaybackHandler child = new PlaybackHandler(52);
         this.slots[1] = child;
         Channel channel = ((Channel[])Engine.getAudio().slots[1])[0];
         this.slots[0] = channel;
         this.state = 1;
         PlaybackHandler main = Game.getMain();
         // Forces the main object into state 1 as a side effect of creating this kind.
         if(main.state != 1) {
            main.state = 1;
         }
         break;
      }
      case 32:
         Game.allocate((short)32, 1, 0, -1, 1, 0, 0, -1, this);
         Game.setValue(0, 2, this);
         break;
      case 33: {
         Game.allocate((short)33, 3, 0, -1, 5, 0, 0, -1, this);
         this.slots[2] = null;
         Game.setValue(0, 0, this);
         Worker worker = new Worker(1);
         this.slots[1] = worker;
         ((Worker)this.slots[1]).owner = this;
         this.slots[2] = new int[13];
         break;
      }
      case 34:
         Game.allocate((short)34, 1, 0, -1, 0, -1, 0, -1, this);
         break;
      case 35: {
         // Kind 35 allocates 37 slots and fills them with per-player style arrays of 6 and
         // per-cell arrays of 42 before setting defaults.
         Game.allocate((short)35, 37, 8, 0, 25, 1, 0, -1, this);
         this.slots[20] = new PlaybackHandler[6];
         this.slots[28] = new int[6];
         this.slots[31] = new int[42];
         this.slots[32] = new int[42];
         this.slots[30] = new int[6];
         this.slots[23] = new int[6];
         this.slots[24] = new int[6];
         this.slots[21] = new int[3];
         this.slots[25] = new int[2];
         this.slots[4] = new boolean[6];
         this.slots[8] = new boolean[2];
         this.slots[10] = new byte[2];
         this.slots[3] = new boolean[2];
         this.slots[2] = new boolean[2];
         this.slots[7] = new boolean[2];
         this.slots[5] = new boolean[2];
         this.slots[6] = new boolean[2];
         this.slots[36] = new short[44];
         this.slots[35] = new int[6][9];
         this.slots[22] = new int[6];
         this.slots[9] = new boolean[6];
         this.slots[26] = new int[6];
         this.slots[27] = new int[6];
         this.slots[33] = new int[6];
         this.slots[34] = new int[6];
         this.slots[29] = new int[6];
         Engine.putInt(10, 100, this);
         Engine.putShort(4, (short)0, this);
         Engine.putShort(3, (short)0, this);
         Engine.putShort(5, (short)0, this);
         Engine.putShort(6, (short)4, this);
         Engine.putInt(2, -1, this);
         Engine.putInt(8, -1, this);
         Engine.putInt(6, -1, this);
         Engine.putInt(21, -1, this);
         Engine.putShort(7, (short)0, this);
         Engine.putInt(20, -1, this);
         Engine.putInt(3, -1, this);
         Engine.putInt(14, -1, this);
         Engine.putInt(11, -1, this);
         Engine.putShort(2, (short)-1, this);
         // For each of the six entries, slot 26 holds n and slot 27 holds n - 1, so entry 0 gets 0
         // and -1 and entry 5 gets 5 and 4; slot 29 starts at -1 for all.
         for(int n = 0; n < 6; n++) {
            ((PlaybackHandler[])this.slots[20])[n] = null;
            ((int[])this.slots[26])[n] = n;
            ((int[])this.slots[27])[n] = n - 1;
            ((int[])this.slots[33])[n] = 0;
            ((int[])this.slots[34])[n] = 0;
            ((int[])this.slots[29])[n] = -1;
         }
         // Runs after every slot and default above is in place, so resetSlots sees the finished
         // layout.
         Game.resetSlots(this);
         PlaybackHandler tables = new PlaybackHandler(2);
         this.slots[11] = tables;
         break;
      }
      case 36: {
         Game.allocate((short)36, 3, 0, -1, 0, -1, 0, -1, this);
         String text = new String();
         this.slots[1] = text;
         this.slots[0] = null;
         break;
      }
      case 39:
         Game.allocate((short)39, 2, 0, -1, 0, -1, 0, -1, this);
         this.slots[0] = null;
         break;
      case 40: {
         Game.allocate((short)40, 2, 0, -1, 0, -1, 0, -1, this);
         this.slots[1] = null;
         // mode must be 255 before the copy into savedMode below, otherwise savedMode would keep
         // its default.
         this.mode = 255;
         PlaybackHandler list = new PlaybackHandler(21);
         this.slots[0] = list;
         this.savedMode = this.mode;
         // Publishes this object in the root's slot 3 while it is still being built.
         Game.root.slots[3] = this;
         Channel[] channels = new Channel[1];
         // Exactly one channel is created, matching the single channel that playerUpdate's first
         // group scans.
         for(int n = 0; n < 1; n++) {
            channels[n] = new Channel(2);
         }
         this.slots[1] = channels;
         break;
      }
      case 43:
         Game.allocate((short)43, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 45:
         Game.allocate((short)45, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 47:
         Game.allocate((short)47, 2, 0, -1, 0, -1, 0, -1, this);
         break;
      case 48:
         Game.allocate((short)48, 11, 11, 0, 12, 1, 0, -1, this);
         this.slots[2] = new PlaybackHandler[6];
         this.slots[9] = new PlaybackHandler[42];
         this.slots[6] = new Worker[6];
         this.slots[10] = new int[6];
         Engine.putShort(5, (short)-1, this);
         Engine.putShort(6, (short)-1, this);
         Engine.putShort(7, (short)-1, this);
         Engine.putShort(3, (short)-1, this);
         Engine.putInt(4, 1, this);
         break;
      case 49:
         Game.allocate((short)49, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 50:
         Game.allocate((short)50, 6, 0, -1, 6, 0, 0, -1, this);
         this.state = 0;
         break;
      case 52:
         Game.allocate((short)52, 3, 0, -1, 0, -1, 0, -1, this);
         break;
      case 53:
         Game.allocate((short)53, 2, 0, -1, 3, 0, 0, -1, this);
         this.slots[1] = null;
         Game.setValue(1, 15, this);
         break;
      case 54:
         Game.allocate((short)54, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 56:
         Game.allocate((short)56, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 57:
         Game.allocate((short)57, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 58:
         Game.allocate((short)58, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 60:
         Game.allocate((short)60, 2, 0, -1, 3, 0, 0, -1, this);
         this.slots[1] = null;
         Game.setValue(1, 15, this);
         break;
      case 61:
         Game.allocate((short)61, 3, 0, -1, 1, 0, 0, -1, this);
         break;
      case 64:
         Game.allocate((short)64, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 65:
         Game.allocate((short)65, 2, 0, -1, 3, 0, 0, -1, this);
         this.slots[1] = null;
         Game.setValue(1, 15, this);
         break;
      case 66:
         Game.allocate((short)66, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 68:
         Game.allocate((short)68, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 70: {
         Game.allocate((short)70, 2, 0, -1, 0, -1, 0, -1, this);
         Text suffix = new Text(0);
         Text base = new Text(Engine.concat(Engine.text("a"), suffix), 0);
         // Both tracks share the same base path and differ only by the Text made from 1 or 2
         // placed in front; each gets this object's children array and value 3.
         PlaybackHandler firstTrack = new PlaybackHandler(Engine.concat(new Text(1, 0), base), Engine.children(this), 3, 84);
         this.slots[0] = firstTrack;
         PlaybackHandler secondTrack = new PlaybackHandler(Engine.concat(new Text(2, 0), base), Engine.children(this), 3, 84);
         this.slots[1] = secondTrack;
         break;
      }
      case 71:
         Game.allocate((short)71, 2, 0, -1, 3, 0, 0, -1, this);
         this.slots[1] = null;
         Game.setValue(1, 15, this);
         break;
      case 73: {
         Game.allocate((short)73, 4, 0, -1, 3, 0, 0, -1, this);
         this.slots[3] = null;
         this.slots[2] = null;
         Game.setValue(1, -1, this);
         // Slot 2 holds 1 through 6 in order, and slot 3 is a single row of 128 ints.
         this.slots[3] = new int[1][128];
         this.slots[2] = new int[6];
         ((int[])this.slots[2])[0] = 1;
         ((int[])this.slots[2])[1] = 2;
         ((int[])this.slots[2])[2] = 3;
         ((int[])this.slots[2])[3] = 4;
         ((int[])this.slots[2])[4] = 5;
         ((int[])this.slots[2])[5] = 6;
         Worker worker = new Worker(1);
         this.slots[1] = worker;
         ((Worker)this.slots[1]).owner = this;
         break;
      }
      case 74:
         Game.allocate((short)74, 18, 0, -1, 0, -1, 0, -1, this);
         break;
      case 76:
         Game.allocate((short)76, 2, 0, -1, 0, -1, 0, -1, this);
         break;
      case 77:
         Game.allocate((short)77, 2, 0, -1, 3, 0, 0, -1, this);
         this.slots[1] = null;
         Game.setValue(1, 15, this);
         break;
      case 79:
         Game.allocate((short)79, 2, 0, -1, 0, -1, 0, -1, this);
         break;
      case 80:
         Game.allocate((short)80, 1, 0, -1, 2, 0, 0, -1, this);
         this.mode = 1;
         break;
      case 82:
         Game.allocate((short)82, 6, 0, -1, 2, 0, 0, -1, this);
         this.slots[5] = new int[6];
         Game.setValue(1, -1, this);
         // All six entries of slot 5 start at -1.
         for(int n = 0; n < 6; n++) {
            ((int[])this.slots[5])[n] = -1;
         }
         break;
      case 83:
         Game.allocate((short)83, 4, 0, -1, 2, 0, 0, -1, this);
         this.slots[3] = new int[12];
         Game.setValue(0, -1, this);
         break;
      case 85:
         Game.allocate((short)85, 1, 0, -1, 1, 0, 0, -1, this);
         break;
      case 86: {
         Game.allocate((short)86, 5, 0, -1, 6, 0, 0, -1, this);
         this.slots[2] = null;
         this.slots[3] = null;
         Game.setValue(4, 0, this);
         Text buffer = new Text(0);
         this.slots[1] = buffer;
         break;
      }
      case 89:
         Game.allocate((short)89, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 91:
         Game.allocate((short)91, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      case 92:
         Game.allocate((short)92, 2, 0, -1, 0, -1, 0, -1, this);
         this.index = 255;
         break;
      case 93: {
         Game.allocate((short)93, 7, 0, -1, 1, 0, 0, -1, this);
         // A Vector with initial capacity 0 that grows 32 elements at a time.
         Vector vector = new Vector(0, 32);
         this.slots[5] = vector;
         break;
      }
      case 94:
         Game.allocate((short)94, 0, 0, -1, 0, -1, 0, -1, this);
         break;
      default:
         // Any kind not listed above, including negative values, ends up as code 98.
         Game.allocate((short)98, 0, 0, -1, 0, -1, 0, -1, this);
      }

   }

   /**
    * Builds an object placed at x, y; most kinds also set value 3 to 2, kind 31 sets it to 4, and
    * the default kind 69 leaves it unset.
    */
   public PlaybackHandler(int x, int y, int kind) {
      switch(kind) {
      case 0:
      case 30:
      case 88:
         // Kinds 0, 30 and 88 all allocate as code 0, so the distinction between them is lost
         // here.
         Game.allocate((short)0, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 13:
         Game.allocate((short)13, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 23:
         Game.allocate((short)23, 10, 0, -1, 4, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 29:
         Game.allocate((short)29, 11, 0, -1, 6, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         this.slots[10] = null;
         break;
      case 31:
         Game.allocate((short)31, 11, 0, -1, 4, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 4, this);
         break;
      case 38:
      case 44:
         // Kind 44 is allocated as code 38 in this constructor, while the eight-argument
         // constructor allocates code 44.
         Game.allocate((short)38, 10, 0, -1, 4, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 67:
         Game.allocate((short)67, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 72:
         Game.allocate((short)72, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 81:
         Game.allocate((short)81, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 87:
         Game.allocate((short)87, 9, 0, -1, 4, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 90:
         Game.allocate((short)90, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      case 97:
         Game.allocate((short)97, 10, 0, -1, 5, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(3, 2, this);
         break;
      default:
         Game.allocate((short)69, 8, 0, -1, 4, 0, 0, -1, this);
         Game.setPosition(x, y, this);
      }

   }

   /**
    * Always builds a kind 44 object at x, y with value 3 set to 2 and six further values taken
    * from the arguments.
    */
   public PlaybackHandler(int x, int y, int first, int second, int third, int fourth, int fifth, int sixth) {
      Game.allocate((short)44, 10, 0, -1, 10, 0, 0, -1, this);
      Game.setPosition(x, y, this);
      Game.setValue(3, 2, this);
      Game.setValue(9, first, this);
      Game.setValue(6, second, this);
      Game.setValue(7, third, this);
      // The arguments are not mapped in order: fifth goes to value 4, fourth to value 8, sixth to
      // value 5, first to 9, second to 6, third to 7.
      Game.setValue(4, fifth, this);
      Game.setValue(8, fourth, this);
      Game.setValue(5, sixth, this);
   }

   /**
    * Kind 30 allocates as code 30 and every other kind as code 88; both then hand all five ints to
    * Engine.configure.
    */
   public PlaybackHandler(int first, int second, int third, int fourth, int fifth, int kind) {
      if(kind == 30) {
         Game.allocate((short)30, 10, 0, -1, 8, 0, 0, -1, this);
         Engine.configure(first, second, third, fourth, fifth, this);
      } else {
         Game.allocate((short)88, 10, 0, -1, 8, 0, 0, -1, this);
         Engine.configure(first, second, third, fourth, fifth, this);
      }

   }

   /**
    * Kind 42 allocates as code 42 and any other kind as code 55; both set the position, value 4 to
    * value and value 3 to 1.
    */
   public PlaybackHandler(int x, int y, int value, int kind) {
      if(kind == 42) {
         Game.allocate((short)42, 8, 0, -1, 6, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(4, value, this);
         Game.setValue(3, 1, this);
      } else {
         Game.allocate((short)55, 8, 0, -1, 6, 0, 0, -1, this);
         Game.setPosition(x, y, this);
         Game.setValue(4, value, this);
         Game.setValue(3, 1, this);
      }

   }

   /**
    * The second argument is never read; value 0 records size and slot 1 gets a byte array of that
    * length, so a negative size throws NegativeArraySizeException after allocation.
    */
   public PlaybackHandler(int size, int unused) {
      Game.allocate((short)10, 2, 0, -1, 2, 0, 0, -1, this);
      this.slots[1] = null;
      Game.setValue(0, size, this);
      this.state = 1;
      this.slots[1] = new byte[size];
   }

   /**
    * The kind argument is ignored and code 84 is always used; slot 1 keeps the given siblings
    * array and slot 2 a copy of the path.
    */
   private PlaybackHandler(Text path, PlaybackHandler[] siblings, int value, int kind) {
      Game.allocate((short)84, 3, 0, -1, 2, 0, 0, -1, this);
      this.slots[1] = null;
      Text pathCopy = new Text(path, 0);
      this.slots[2] = pathCopy;
      Game.setValue(0, value, this);
      this.slots[1] = siblings;
   }

   /**
    * Allocates as code 14 and leaves the rest to Engine.bind, passing true as its fourth argument.
    */
   public PlaybackHandler(Text path, byte flag, int value) {
      Game.allocate((short)14, 4, 0, -1, 4, 0, 0, -1, this);
      Engine.bind(path, flag, value, true, this);
   }

   /**
    * Allocates as code 46 and leaves the rest to Game.load, passing false as its third argument.
    */
   public PlaybackHandler(Text first, Text second) {
      Game.allocate((short)46, 3, 0, -1, 1, 0, 0, -1, this);
      Game.load(first, second, false, this);
   }

   /**
    * Copies four of the paths into the same slot layout kind 26 uses; config is not read here.
    */
   public PlaybackHandler(Text staticPath, Text wapPath, Text emptyPath, Text nullPath, Text wapStaticPath, Config config) {
      Game.allocate((short)4, 4, 0, -1, 0, -1, 0, -1, this);
      Text staticCopy = new Text(staticPath, 0);
      this.slots[1] = staticCopy;
      Text wapCopy = new Text(wapPath, 0);
      this.slots[3] = wapCopy;
      Text wapStaticCopy = new Text(wapStaticPath, 0);
      this.slots[2] = wapStaticCopy;
      Text nullCopy = new Text(nullPath, 0);
      this.slots[0] = nullCopy;
      new Text(emptyPath, 0);
   }

   /**
    * Kind 59 opens and reads a resource named from path; every other kind allocates as code 75,
    * keeps a copy of path and registers itself with Engine.
    */
   public PlaybackHandler(Text path, int kind) {
      if(kind == 59) {
         Game.allocate((short)59, 4, 0, -1, 5, 0, 0, -1, this);
         this.slots[1] = new byte[4];
         Text name = new Text(0);
         this.slots[2] = name;
         Text target = (Text)this.slots[2];
         // The full name is resource text 46, then path, then resource text 47, and is copied into
         // the Text held in slot 2 before Engine.open reads it.
         Text withSuffix = Engine.concat(path, Engine.resourceText((short)47));
         Text fullPath = Engine.concat(Engine.resourceText((short)46), withSuffix);
         Engine.copy(fullPath, target);
         Engine.open(0, this);
         // The header is read only when slot 3 holds a stream after Engine.open; otherwise values
         // 1 to 4 stay as allocate left them and close is not called.
         if((InputStream)this.slots[3] != null) {
            // Value 1 holds 4096 while the header is read and is replaced by end afterwards.
            Game.setValue(1, 4096, this);
            Game.setValue(4, Engine.readValue(1, this), this);
            // start and end are read in this order, after value 4 and before value 2, so the calls
            // must stay in this sequence.
            int start = Game.readInt(this);
            int end = Game.readInt(this);
            Game.setValue(2, Engine.readValue(2, this) + 8, this);
            // start falls back to end when it is 0 or past end: start 0 and end 120 gives 120,
            // start 200 and end 150 gives 150, start 40 and end 120 keeps 40.
            if(start == 0 || end < start) {
               start = end;
            }

            Game.setValue(4, start, this);
            Game.setValue(1, end, this);
            Game.setValue(3, start, this);
            // The stream is closed only inside this branch, after all header values are stored.
            Engine.close(0, this);
         }
      } else {
         Game.allocate((short)75, 4, 0, -1, 1, 0, 0, -1, this);
         this.slots[3] = null;
         Text pathCopy = new Text(path, 0);
         this.slots[2] = pathCopy;
         Engine.register(this);
      }

   }

   /**
    * Reacts only to end-of-media and stop events; it expects slots[1] to hold a handler array of
    * at least four entries, as kind 21 sets up.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      PlaybackHandler[] handlers = (PlaybackHandler[])this.slots[1];
      if(event != PlayerListener.END_OF_MEDIA && event != PlayerListener.STOPPED) {
         return;
      }

      // group 0 holds the single channel track, group 1 the four handlers of this object
      int[] counts = new int[]{1, 4};
      int groupCount = counts.length;
      // Holds the audio object's monitor for the whole search, so code synchronized on the same
      // object cannot change channels mid-scan.
      synchronized(Engine.getAudio()) {
         // 300 is Player.PREFETCHED, the state a player returns to after it stops or reaches the
         // end of its media; in any other state nothing is done.
         if(player.getState() == 300) {
            for(int group = 0; group < groupCount; group++) {
               for(int n = 0; n < counts[group]; n++) {
                  PlaybackHandler candidate;
                  if(group == 0) {
                     // For the first group the candidate is the handler of the entry that
                     // Game.getEntry finds for channel n.
                     candidate = Game.getEntry(((Channel[])Engine.getAudio().slots[1])[n]).handler;
                  } else {
                     candidate = handlers[n];
                  }

                  // Matches by identity against the candidate's slot 2, so only the handler that
                  // owns this exact player is affected.
                  if(candidate != null && (Player)candidate.slots[2] == player) {
                     Engine.stop(candidate);
                     if(group == 0) {
                        Channel channel = ((Channel[])Engine.getAudio().slots[1])[n];
                        // For a channel match, the track's index is advanced via Engine.nextState,
                        // then Game.update runs, then looping is reapplied to the same track.
                        short nextIndex = Engine.nextState(((Channel[])Engine.getAudio().slots[1])[n].track);
                        PlaybackHandler track = channel.track;
                        track.index = nextIndex;
                        Game.update(track);
                        Channel sameChannel = ((Channel[])Engine.getAudio().slots[1])[n];
                        Game.setLooping(Engine.isLooping(((Channel[])Engine.getAudio().slots[1])[n].track), sameChannel.track);
                     }

                     // Whatever group matched, channel 0's track is replayed if it is set to loop.
                     if(Engine.isLooping(((Channel[])Engine.getAudio().slots[1])[0].track)) {
                        Game.replay(((Channel[])Engine.getAudio().slots[1])[0].track);
                     }

                     // Stops at the first match, so one event affects at most one handler.
                     return;
                  }
               }
            }
         }

         // Reached when the player is not prefetched or no candidate owns it.
         return;
      }
   }
}
