/**
 * One script node; id groups nodes and next names the following id.
 */
public class GameEvent {
    public short id = -1;
    public short next = -1;
    public byte type = -1;
    public short target = -1;
    public int value = -2;
    public int condition = 0;
    public byte phase = 1;
}
