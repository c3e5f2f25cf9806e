/*
 * Sets up a unit's starting fields from a type code passed to the constructor; fields a case
 * leaves alone keep Java defaults of false, zero and null. Type 10 does the most: it initialises a
 * layout, records the time in Chooser.root, runs Chooser.execute on a new ModelData(65) kept as
 * buffer and registers the unit with BrowserCore.addToList.
 */
import java.util.Vector;

public final class Unit {

    public Unit(int kind) {
	this.type=(byte)kind;

	switch (kind) {
	case 1:
	    this.active = true;
	    this.state = -1;
	    this.hidden = true;
	    break;
	case 2:
	    this.active = true;
	    this.state = -1;
	    this.ammo = -1;
	    break;
	case 3:
	    this.active = true;
	    this.weights = new short[3];
	    break;
	case 0:
	    this.scale = (1 << 16);
	    this.timer = 0;
	    // Vector(0, 32) starts with no capacity and grows by 32 elements each time it fills.
	    this.queue = new Vector<>(0, 32);
	    break;
	case 6:
	    this.active = true;
	    this.state = -1;
	    break;
	case 5:
	    this.active = true;
	    this.state = -1;
	    break;
	case 4:
	    this.active = true;
	    this.state = -1;
	    break;
	case 7:
	    this.active=true;
	    this.state=-1;
	    break;
	case 8:
	    this.active=true;
	    break;
	case 9:
	    this.active=true;
	    break;
	case 10:
	    BrowserCore.initLayout(this);
	    // The cast keeps only the low 32 bits of the millisecond clock, so the stored value wraps
	    // and may be negative.
	    BrowserCore.setIntSlot(0, (int)System.currentTimeMillis(), Chooser.root);
	    this.buffer = new ModelData(65);
	    ModelData chunk = this.buffer;
	    Chooser.execute(chunk);
	    BrowserCore.addToList(this);
	    break;
	case 11:
	    this.active=true;
	    this.state=-1;
	    this.hidden=true;
	    this.timer=-1;
	    this.scale=-1;
	    this.alive=true;
	    // Type 11 sets hidden twice; this later assignment wins, so the unit ends with hidden
	    // false and timer and scale at -1.
	    this.hidden=false;
	    break;
	case 12:
	    this.active=true;
	    break;
	case 13:
	    this.active=true;
	    this.state=-1;
	    break;
	case 14:
	    BrowserCore.initLayout(this);
	    break;
	case 15:
	    break;
	// Any code not listed, such as 16 or a negative number, becomes active with state 0, level 1
	// and a kind-3 Packet.
	default:
	    this.active=true;
	    this.state=0;
	    this.packet=new Packet(3);
	    this.level=1;
	    break;
	}
    }

    public byte type;
    public boolean active;
    public Unit[] children;
    public Unit leader;
    public Unit ally;
    public Unit enemy;
    public Unit previous;
    public Unit next;
    public Unit anchor;
    public Unit bridge;
    public Unit marker;
    public Unit owner;
    public Unit target;
    public ModelData pending;
    public int[] counters;
    public short rank;
    public short health;
    public short slot;
    public short speed;
    public short range;
    public short cooldown;
    public byte phase;
    public boolean paused;
    public short level;
    public short[] weights;
    public int timer;
    public Vector queue;
    public ModelData buffer;
    public ModelData cell;
    public ModelData cache;
    public Drawable sprite;
    public boolean hidden;
    public boolean alive;
    public boolean armed;
    public byte ammo;
    public byte state;
    public int scale;
    public int delay;
    public Board board;
    public short[] stats;
    public boolean visible;
    public Drawable view;
    public Packet packet;
    public int score;
    public boolean moved;
}
