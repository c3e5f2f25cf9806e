/**
 * Kind 0 leaves all fields null, kind 2 creates only tail as GameState(5), and every other kind
 * creates body as GameState(96).
 */
public final class Cell
{
    public GameState head;
    public GameState tail;
    public byte kind;
    public GameState body;
    public Token decor;

    public Cell(int type)
    {
        kind = (byte)type;

        switch(kind)
        {
            case 0:
                return;

            case 2:
                tail = new GameState(5);
                return;
        }

        body = new GameState(96);
    }
}
