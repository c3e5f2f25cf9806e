/*
 * Sets up an actor from its type code in a single constructor switch that covers every type from 0
 * to 15. Any other value falls to the default branch, which registers the actor with Engine: it
 * initialises the actor, stores the current time in Engine.activeNode, then creates a GameScene
 * region, adds it, and finally adds the actor. Types 11 and 15 are handed to Util.prepareActor,
 * and type 1 only to Engine.initActor. The remaining types set only a few fields, and most of them
 * mark the actor persistent.
 */
import java.util.Vector;

public final class Actor {

	public Actor prev;
    public Actor next;

    public Actor head;
    public Actor tail;
    public Actor spawn;
    public Actor cursor;
    public Actor link;

    public Actor parent;
    public Actor owner;
    public Actor target;

    public Actor[] children;

    public GameScene region;
    public GameScene shape;
    public GameScene anim;
    public GameScene effect;

    public Vector items;

    public Buffer buffer;

    public Sprite sprite;
    public int[] palette;

    public Frame frame;
    public Slot slot;

    public short[] bounds;
    public short[] position;

    /**
     * Holds the constructor argument narrowed to a byte, while the switch runs on the full int.
     * For example, type 256 is stored as 0 but still takes the default branch.
     */
    public byte type;
    public byte state;
    public byte direction;

    public int depth;

    public int counter;
    public int delay;
    public int tick;

    public short width;
    public short health;
    public short speed;
    public short damage;
    public short level;
    public short score;
    public short lifetime;

    public boolean persistent;
    public boolean visible;
    public boolean active;
    public boolean paused;
    public boolean blocked;
    public boolean locked;

    public Actor(int type) {
        this.type = (byte) type;
        switch(type) {
            default: {
                Engine.initActor(this);
                // The cast keeps only the low 32 bits of the millisecond clock, so the stored
                // value wraps and can be negative.
                Engine.putValue(0, (int) System.currentTimeMillis(), Engine.activeNode);
                // The region is created and added to Engine before the actor itself is added.
                this.region = new GameScene(12);
                Engine.addScene(this.region);
                Engine.addActor(this);
                return;
            }
            case 15: {
                Util.prepareActor(this);
                return;
            }
            case 14: {
                this.persistent = true;
                this.direction = 0;
                this.buffer = new Buffer(0);
                this.score = 1;
                return;
            }
      
            case 12: {
                return;
            }
            case 11: {
                Util.prepareActor(this);
                return;
            }
       
            case 9: {
                this.persistent = true;
                this.state = -1;
                this.active = true;
                return;
            }
            case 8: {
                this.persistent = true;
                return;
            }
            case 7: {
                // Type 7 starts with depth 65536 and an empty Vector whose initial capacity is 0
                // and which grows in steps of 32.
                this.depth = 65536;
                this.counter = 0;
                this.items = new Vector(0, 32);
                return;
            }
       
            case 5: {
                this.persistent = true;
                this.state = -1;
                this.active = true;
                this.delay = -1;
                this.depth = -1;
                this.direction = 1;
                // active is set to true and then to false, so a type 5 actor always ends inactive;
                // its delay and depth both start at -1.
                this.active = false;
                return;
            }
         
            case 13: {
                this.persistent = true;
                this.state = -1;
                return;
            }
            case 4: {
                this.persistent = true;
                this.state = -1;
                this.direction = -1;
                return;
            }
     
            // Types 2 and 0 share the same setup: persistent, with state -1.
            case 2:
            case 0: {
                this.persistent = true;
                this.state = -1;
                return;
            }
            case 1: {
            	Engine.initActor(this);
                return;
            }
            case 10: {
                this.persistent = true;
                // Type 10 gets a three-element position array whose entries all start at 0.
                this.position = new short[3];
                return;
            }
            case 6:
            case 3: {
                this.persistent = true;
                return;
            }
        }
    }
}
