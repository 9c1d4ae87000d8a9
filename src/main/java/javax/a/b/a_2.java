package javax.a.b;

/**
 * The volume control of a player.
 */
public final class a_2 {
	private final b player;
	int level = 100;

	a_2(b player) {
		this.player = player;
	}

	/**
	 * @param level the volume, 0 to 100
	 */
	public final void a(int level) {
		this.level = Math.max(0, Math.min(100, level));
		player.applyVolume();
	}
}
