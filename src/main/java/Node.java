public class Node {
    public short prevIndex = -1;
    public short nextIndex = -1;
    public byte kind = -1;
    public short group = -1;
    public int seed = -2;
    public int count = 0;
    public byte multiplier = 1;
}
