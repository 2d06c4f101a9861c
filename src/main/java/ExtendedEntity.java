public final class ExtendedEntity extends GameEvent {
	public int x = -1;//X标志
	public int y = -1;//Y标志
}
