/**
 * Creates at most one list by type: 0 gets listB (76), 1 gets none, any other gets listC (44).
 */
public final class ObjectPool
{
	public byte type;
	public Asset state;
	public SceneData listA;
	public SceneData listB;
	public SceneData listC;

	public ObjectPool(int type)
	{
		this.type = (byte)type;
		switch(type)
		{
			case 1:
			return;			
			default:
				listC = new SceneData(44);
			return;
			case 0:
				listB = new SceneData(76);
			return;
		}
	}
}
