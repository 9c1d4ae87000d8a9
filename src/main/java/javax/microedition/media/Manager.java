package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

/**
 * Makes players for media data.
 */
public final class Manager {
	/**
	 * @param type the content type; MIDI ("audio/midi") is the one the device plays
	 * @return a player for the data
	 */
	public static Player createPlayer(InputStream in, String type) throws IOException {
		try {
			return new Player(MidiSystem.getSequence(in));
		} catch (InvalidMidiDataException ex) {
			throw new IOException("Cannot play " + type, ex);
		}
	}
}
