/*
 * Groups one game object's state into public fields and sets its starting values in a constructor
 * chosen by a type code. Most types only mark the entity done and set state or mode to -1. Types 1
 * and 13 pass the object to GameLogic.setupEntity; type 13 then also records the start time,
 * creates and registers a GameObject buffer and activates itself. Fields no branch touches keep
 * Java defaults for other code to fill in.
 */
import java.util.Vector;

public final class Entity {
    public Chunk body;
    public int index;
    public Slot handler;
    public int[] scores;
    public Vector list;
    public int ticks;
    public GameObject buffer;
    public GameObject canvas;
    public GameObject image;
    public short[] cells;
    public short[] data;
    public Entity[] children;
    public Entity left;
    public Entity right;
    public Entity above;
    public Entity below;
    public Entity prev;
    public Entity next;
    public Entity parent;
    public Entity owner;
    public Entity top;
    public Entity target;
    public int counter;
    public short health;
    public int limit;
    public short score;
    public GameObject sprite;
    public short width;
    public short height;
    public short depth;
    public short priority;
    public short speed;
    public byte type;
    public byte state;
    public byte mode;
    public boolean alive;
    public boolean done;
    public boolean active;
    public boolean visible;
    public boolean dirty;
    public boolean paused;
    public Drawable drawable;
    public Level frame;
    
    public Entity(final int type) {
        super();
        this.type = (byte)type;
        // The switch reads the int argument, not the narrowed byte, so a code such as 300 reaches
        // the default branch while the type field stores it as 44.
        switch (type) {
            case 1: {
                GameLogic.setupEntity(this);
                break;
            }
            case 3: {
                this.done = true;
                this.mode = 0;
                this.body = new Chunk(0);
                this.priority = 1;
                break;
            }
            // Type 12 starts with an empty Vector that grows 32 slots at a time, a zero counter
            // and a limit of 65536.
            case 12: {
                this.limit = 65536;
                this.counter = 0;
                this.list = new Vector(0, 32);
                break;
            }
            case 15: {
                this.done = true;
                this.state = -1;
                this.mode = -1;
                break;
            }
            case 11: {
                // active is set true and then false, so type 11 ends inactive, with index and
                // limit at -1 and mode 1.
                this.done = true;
                this.state = -1;
                this.active = true;
                this.index = -1;
                this.limit = -1;
                this.mode = 1;
                this.active = false;
                break;
            }
            case 6: {
                this.done = true;
                this.data = new short[3];
                break;
            }
            case 9: {
                this.done = true;
                this.state = -1;
                this.active = true;
                break;
            }
            case 13: {
                GameLogic.setupEntity(this);
                // The millisecond clock is narrowed to int, keeping only its low 32 bits, before
                // it is recorded into GameData.scene.
                GameLogic.recordTime(0, (int)System.currentTimeMillis(), GameData.scene);
                this.buffer = new GameObject(56);
                GameData.registerObject(this.buffer);
                // Activation comes last, after setup, the time record and the registered buffer
                // are in place.
                GameLogic.activate(this);
                break;
            }
            case 0: {
                this.done = true;
                break;
            }
            case 2: {
                this.done = true;
                break;
            }
            case 4: {
                this.done = true;
                this.state = -1;
                break;
            }
            case 5: {
                this.done = true;
                this.state = -1;
                break;
            }
            case 7: {
                this.done = true;
                this.state = -1;
                break;
            }
            case 8: {
                // Type 8 changes no field, leaving done false and state 0 at their defaults.
                break;
            }
            case 10: {
                this.done = true;
                break;
            }
            default: {
                this.done = true;
                this.state = -1;
                break;
            }
        }
    }
}
