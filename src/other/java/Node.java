/*
 * Builds a general-purpose game object whose starting fields depend on the type passed to the
 * constructor. Links to other nodes, the drawing context, GameState references and a Vector of
 * items are plain public fields that other code fills in and reads; the constructor only sets
 * defaults. Types 1 and 14 hand the new node to ActionDispatcher for graphic setup. Type 14 also
 * seeds from the clock, runs a step on a new GameState and attaches itself as a child.
 */
import java.util.Vector;

public final class Node
{
    public Buffer buffer;
    public int counter;
    public Token cursor;
    public byte direction;
    public boolean ready;
    public int lifetime;
    public int[] cells;
    public boolean alive;
    public Node next;
    public boolean active;
    public byte mode;
    public short weight;
    public Cell holder;
    public byte kind;
    public int target;
    public Node left, right, partner, leader, prev, owner, nearest, sibling;
    public boolean paused;
    public GameState node;
    public short speed;
    public short cost;
    public short health;
    public short level;
    public Node parent;
    public int timer;
    public short position[], velocity[];
    public Node children[];
    public Context drawable;
    public GameState overlay;
    public GameState texture, icon;
    public boolean locked, hidden;
    public short extra;
    public short slot;
    public Vector items;


    public Node(int type)
    {
        this.kind = (byte)type;

        // Every listed type returns early, so only types outside these cases reach the defaults
        // after the switch.
        switch(type)
        {
            case 0:
                ready = true;
                direction = -1;
                active = true;
                target = -1;
                lifetime = -1;
                mode = 1;
                active = false;
                return;

            case 1:
                ActionDispatcher.initGraphic(this);
                return;

            case 14:
                ActionDispatcher.initGraphic(this);
                // The seed comes from the current clock, so each run differs. The int cast keeps
                // only the low 32 bits of the milliseconds.
                Board.seed(0, (int)System.currentTimeMillis(), ActionDispatcher.current);
                icon = new GameState(31);
                ActionDispatcher.runStep(icon);
                ActionDispatcher.attachChild(this);
                return;

            case 15:
                ready = true;
                direction = -1;
                return;

            case 2:
                ready = true;
                mode = 0;
                // A kind 1 buffer starts as a single zero short and compares by content with other
                // buffers.
                buffer = new Buffer(1);
                weight = 1;
                return;

            case 3:
                ready = true;
                direction = -1;
                return;

            case 4:
                ready = true;
                return;

            case 5:
                ready = true;
                direction = -1;
                mode = -1;
                return;

            case 6:
                ready = true;
                direction = -1;
                active = true;
                return;

            case 7:
                ready = true;
                direction = -1;
                return;

            case 13:
                ready = true;
                direction = -1;
                return;

            case 8:
                ready = true;
                // Type 8 gets a three-element position; every other type leaves position null.
                position = new short[3];
                return;

            case 9:
                ready = true;
                direction = -1;
                return;

            case 10:
                ready = true;
                return;

            case 11:
                ready = true;
                return;

            case 12:
                return;
        }

        // These are the fallthrough defaults: the items Vector starts empty and grows 32 slots at
        // a time.
        lifetime = 65536;
        counter = 0;
        items = new Vector(0, 32);
    }

}
