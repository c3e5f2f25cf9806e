/**
 * kind decides which region gets created. Kind 1 creates only the body region, kind 2 creates
 * none, and any other kind creates only the tail region.
 */
public final class Slot {

    public byte kind;
    public VmState headRegion;
    public VmState bodyRegion;
    public VmState tailRegion;

    public Animation frame;
    
    

    public Slot(int kind) {
        this.kind = (byte)kind;
        switch(kind) {
            case 1:
                this.bodyRegion = new VmState(57);
                break;
            case 2:
                break;
            default:
                this.tailRegion = new VmState(57);
                break;
        }
    }
}
