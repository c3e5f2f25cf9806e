/**
 * Tagged value. kind picks the equality rule, and it is also the start of the chain that equals
 * follows through ActionHandler.scratchBytes2.
 */
public final class Buffer
{
	/**
	 * Every constructor narrows kind to a byte before doing anything else; equals compares
	 * contents only when it is 0 and uses identity for every other value.
	 */
	public byte kind;

	public short[] shorts;
	public int[] values;

	public int size;
	public int count;

	public Buffer(byte value, int kind) {
		this.kind = (byte) kind;
		ActionHandler.appendNumber(value, this);
	}
	
	public Buffer(short value, int kind) {
		this.kind = (byte) kind;
		ActionHandler.appendNumber(value, this);
	}
	
	public Buffer(Buffer b, int start, int end, int kind) {
		this.kind = (byte) kind;
		Actions.replaceData(b.shorts, start, end, this);
	}
	
	public Buffer(Buffer b, int kind) {
		this.kind = (byte) kind;
		// Copies b.shorts from index 0 up to its zero terminator, so any data after the first zero
		// in b is left out.
		Actions.replaceData(b.shorts, 0, Actions.lengthOfZeroTerminated(b.shorts), this);
	}
	
	/**
	 * value is the length of the values array, and 0 leaves values null; initialCapacity is only
	 * stored in size, and no storage is allocated for it.
	 */
	public Buffer(int value, int initialCapacity, int kind) {
		this.kind = (byte) kind;
		this.values = null;
		size = initialCapacity;
		if(value != 0) this.values = new int[value];
	}
	
	public Buffer(short[] shorts, int kind) {
		this.kind = (byte) kind;
		Actions.replaceData(shorts, 0, Actions.lengthOfZeroTerminated(shorts), this);
	}
	
	/**
	 * Kind 0 gets its contents from a one-element zero array with the range 0 to 0, which gives it
	 * no characters; every other kind starts with null values and size 32.
	 */
	public Buffer(int kind) {
		this.kind = (byte) kind;
		
		switch(kind) {
			default:
				values = null;
				size = 32;
			break;
			case 0:
				Actions.replaceData(new short[] { 0 }, 0, 0, this);
			break;
		}
	}
	
	public Buffer(int value, int kind) {
		this.kind = (byte) kind;
		ActionHandler.appendNumber(value, this);
	}
	
	public final boolean equals(Object o) {
	
	   	switch(this.kind)
			{
			default:
		 		return super.equals(o);
			 case 0:
			   if(o instanceof Buffer)
					{
					 // follow the kind chain: 0 means comparable, -1 means not
					 kind_switch_loop:
					 for(byte i = ((Buffer) o).kind; ; i = ActionHandler.scratchBytes2[i])
							{
					 		 switch(i)
								{
								case 0:
								  break kind_switch_loop;
								default:
								  if(i != -1) break;
								  return false;
								}
							}

					 return ActionHandler.sameString((Buffer) o, this);
					}
			}

		 // Reached only for kind 0 when o is not a Buffer, which includes a null o.
		 return false;
	
	}
}
