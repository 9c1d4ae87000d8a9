package unnamed;

//Base object holding sprite and state fields, with an empty update hook
//for subclasses.
public class Actor
{
	public int offsetX;
	public int offsetY;
	public short tile;
	public short height;
	public byte drawFlags;

	public byte kind;
	/**
	 * frameMap and frame start null and nothing in this class sets them. tick does nothing unless
	 * it is overridden.
	 */
	public FrameIndexMap frameMap;
	public Frame frame;
	public byte facing;
	public byte animIndex;
	public byte moveCount;
	public byte layer;
	public byte speed;
	public byte paletteIndex;
	public byte frameTimer;
	public byte animMode;
	public byte frameOffsetX;
	public byte frameOffsetY;
	
	// Update hook; subclasses override it.
	public void tick() { };		//update
}
