package javax.a.b;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

/**
 * Makes players for media data.
 */
public final class e {
	/**
	 * @param type the content type; MIDI ("audio/midi") is the one the device plays
	 * @return a player for the data
	 */
	public static b a(InputStream in, String type) throws IOException {
		try {
			return new b(MidiSystem.getSequence(in));
		} catch (InvalidMidiDataException ex) {
			throw new IOException("Cannot play " + type, ex);
		}
	}
}
