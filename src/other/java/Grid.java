/**
 * Holds grid data tagged with a one-byte type. Each constructor stores the type first, then fills
 * shorts, values or count directly or through BattleAnimator and ActorLifecycle helpers. Equality
 * compares content only for type 1 grids; every other type falls back to Object identity.
 */
public final class Grid
{
	public short[] shorts;
	public Grid(int size, int mode)
	{
		type = (byte)mode;
		BattleAnimator.appendInt(size, this);
	}

	public final boolean equals(Object param)
	{
		// For type 1, the argument must be a Grid whose type chain reaches 1.
		if (type != 1)
			return super.equals(param);
		else if (param instanceof Grid)
		{
			byte type_ = ((Grid)param).type;
			byte[] superLUT = BattleAnimator.dataBytes;
			// follow the type chain until it reaches type 1 or ends at -1
			for (;;)
			{
				boolean result_ = false;
				if (type_ != 1)
				{
					if (type_ != -1)
					{
						// Each step replaces the type with its entry in BattleAnimator.dataBytes.
						type_ = superLUT[type_];
						continue;
					}
				}
				else
					result_ = true;

				if (result_)
					break;

				return false;
			}

			// Only an argument whose chain reached 1 gets here; BattleAnimator.equalsData then
			// decides by content.
			return BattleAnimator.equalsData((Grid)param, this);
		}

		return false;
	}

	public Grid(int type_)
	{
		type = (byte)type_;
		switch (type_)
		{
			// Type 1 starts from a one-element array holding 0; any other type leaves values null
			// with count 32.
			case 1:
				short[] A = new short[1];
				A[0] = 0;
				ActorLifecycle.copyInto(A, 0, 0, this);

			return;
			default:
				values = null;
				count = 32;
		}
	}

	public Grid(short value, int dest)
	{
		type = (byte)dest;
		BattleAnimator.initFromShort(value, this);
	}

	public Grid(short[] ary, int mode)
	{
		type = (byte)mode;
		ActorLifecycle.copyInto(ary, 0, ActorLifecycle.arrayLength(ary), this);
	}

	public Grid(byte value, int dest)
	{
		type = (byte)dest;
		BattleAnimator.initFromByte(value, this);
	}

	public Grid(int count_, int count, int type_)
	{
		type = (byte)type_;
		values = null;
		this.count = count;
		// A zero count_ leaves values null instead of allocating an empty array.
		if (count_ != 0)
			values = new int[count_];
	}

	public Grid(Grid param, int dest, int src, int len)
	{
		type = (byte)len;
		ActorLifecycle.copyInto(param.shorts, dest, src, this);
	}

	public Grid(Grid param, int mode)
	{
		type = (byte)mode;
		ActorLifecycle.copyInto(param.shorts, 0, ActorLifecycle.arrayLength(param.shorts), this);
	}

	public byte type;
	public int count;
	public int[] values;
	public int size;
}
