import java.util.Vector;

/**
 * GameState - a node of the game's state tree.
 *
 * mode - selects how the constructor sets up the node
 */
public final class GameState {

    // === Tree links ===
    public GameState parent;
    public GameState child;
    public GameState next;
    public GameState sibling;
    public GameState above;
    public GameState below;
    public GameState previous;
    public GameState source;
    public GameState target;
    public GameState backup;
    public GameState cursor;
    public GameState[] children;

    // === State ===
    public byte mode;
    public byte state;
    public byte selected;
    public byte phase;
    public boolean active;
    public boolean dirty;
    public boolean ready;
    public boolean paused;
    public boolean enabled;
    public boolean locked;
    public boolean finished;

    // === Render state ===
    public Animation layer;
    public Tile view;
    public VmState panel;
    public VmState cards;
    public VmState hand;
    public VmState records;
    public Slot setup;
    public short posX, posY;
    public short level;
    public short score;
    public short anchor;
    public short cost;
    public short flags;

    // === Animation ===
    public int stage;
    public int timer;

    public short[] counters;
    public short[] modifiers;
    public int[] tallies;
    public Buffer record;

    // === Traversal ===
    public int delay;
    public Vector queue;
    public int round;

    /**
     * Configures the node according to its mode.
     */
    public GameState(int kind) {
        this.mode = (byte) kind;
        int kind_local = kind;

        switch (kind_local) {
        case 5:
            Actions.setupGame(this);
            return;

        case 3:
            Actions.markDirty(this);
            // The view's pair, copied when the game's cursor steers (Actions.steerToNode).
            this.counters = new short[2];
            return;

        case 6:
            this.enabled = true;
            this.active = true;
            return;

        // active and state end as false and -1 here, even though active is first set true.
        case 9:
            this.enabled = true;
            this.active = true;
            this.phase = -1;
            this.state = -1;
            this.active = false;
            return;

        case 11:
            this.enabled = true;
            this.active = true;
            this.phase = -1;
            this.finished = true;
            return;

        case 16:
            this.enabled = true;
            this.active = true;
            this.counters = new short[3];
            return;

        case 4:
            return;

        // finished ends false and state 1; stage and timer start at -1.
        case 12:
            this.enabled = true;
            this.active = true;
            this.phase = -1;
            this.finished = true;
            this.stage = -1;
            this.timer = -1;
            this.state = 1;
            this.finished = false;
            return;

        case 0:
            this.enabled = true;
            this.active = true;
            this.tallies = new int[1];
            return;

        case 1:
            this.enabled = true;
            this.active = true;
            return;

        case 13:
            this.tallies = new int[12];
            return;

        case 10:
            Actions.initNode(this);
            return;

        case 8:
            this.enabled = true;
            this.active = true;
            this.state = 0;
            this.record = new Buffer(0);
            this.flags = 1;
            return;

        // Root setup: the clock starts from the current time, then the 19 model slots get dealt cards,
        // and this node is linked to the current state's sibling. The order matters because
        // dealing needs the frame.
        case 15:
            Actions.setupGame(this);
            Actions.setIntAtZero(0, (int) System.currentTimeMillis(), ActionHandler.activeUnit);
            cards = new VmState(52);
            Actions.step(cards);
            ActionHandler.addToList(this, ActionHandler.getPlayerSprite().sibling);
            return;

        case 7:
            Actions.markDirty(this);
            return;

        case 18:
            this.tallies = new int[12];
            return;

        case 17:
            Actions.initNode(this);
            this.counters = null;
            return;

        case 14:
            this.enabled = true;
            this.active = true;
            this.phase = -1;
            return;

        // Kind 2 and any kind above 18 take the default setup: enabled, active and phase -1.
        default:
            this.enabled = true;
            this.active = true;
            this.phase = -1;
        }
    }

}
