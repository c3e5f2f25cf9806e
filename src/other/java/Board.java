/**
 * Stores a kind code; kind 0 gets a tertiary ModelData(14), kind 2 gets none, and any other kind
 * gets a primary ModelData(6).
 */
public final class Board {
    //constructor
    public Board(int kind) {
	this.kind = (byte) kind;
        if (kind != 2) { 
            if (kind != 0) { 
                primary = new ModelData(6);
            } 
            else {
                tertiary = new ModelData(14);  		
	    }
        }
    }

    public byte kind;
    public Sprite handler;
    public ModelData primary;
    public ModelData secondary;
    public ModelData tertiary;
}
