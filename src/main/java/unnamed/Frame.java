package unnamed;

// One animation of a SpriteSheet: its cells hold four shorts each
// (tile, x offset, y offset, delay and state).

public final class Frame {
	public short id;
	public byte loopStart;		//negative: the animation plays once
	public short[] cells;
	public SpriteSheet sheet;
}
