public final class ExtendedEntity extends Node {
	public int tileX = -1;//X标志
	public int tileY = -1;//Y标志
}
