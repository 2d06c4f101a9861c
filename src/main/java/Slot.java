/**
 * Mutable record with public fields; parentIndex defaults to -1, requiredLevel 1.
 */
public final class Slot {
    public short parentIndex = -1;
    public short requiredLevel = 1;
    public byte kind = 1;
    public byte status = 1;
    public byte extra = 0;
    public int count = 0;
    public int bonus = 0;
}
