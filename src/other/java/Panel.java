// Panel holding frames; kind 1 creates the second frame, kinds other than 1 and 2 the third.
public final class Panel {
    public Frame first;
    public Frame second;
    public Frame third;
    public byte kind;
    public Animation sprite;
    
    public Panel(int kind) {
        this.kind = (byte)kind;
        // The default case is reached for every kind except 1 and 2, even though it is written
        // before case 2.
        switch (kind) {
            case 1:
                second = new Frame(17);
                break;
            default:
                third = new Frame(51);
                break;
            case 2:
                break;
        }
    }
}
