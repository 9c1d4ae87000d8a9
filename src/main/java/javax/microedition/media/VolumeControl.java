package javax.microedition.media;

/**
 * The volume control of a player.
 */
public final class VolumeControl {
	private final Player player;
	int level = 100;

	VolumeControl(Player player) {
		this.player = player;
	}

	/**
	 * @param level the volume, 0 to 100
	 */
	public final void setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		player.applyVolume();
	}
}
