package javax.microedition.media;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * A MIDI player. It plays through a sequencer and, where the machine has one, the synthesizer; a
 * machine without sound plays silently and still keeps the state, loops and level.
 */
public final class Player {
	private static final int CLOSED = 0, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

	private final Sequence sequence;
	private final VolumeControl volume = new VolumeControl(this);
	private Sequencer sequencer;
	private Synthesizer synthesizer;
	private int loopCount = 1;
	private int state = REALIZED;

	Player(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the control of that name ("VolumeControl"), or null
	 */
	public final Object getControl(String name) {
		return "VolumeControl".equals(name) ? volume : null;
	}

	/**
	 * @param count times to play, -1 for endless
	 */
	public final void setLoopCount(int count) {
		loopCount = count;
		if (sequencer != null) {
			sequencer.setLoopCount(count < 0 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
		}
	}

	/**
	 * Get ready to play: open the sequencer and the synthesizer.
	 */
	public final void prefetch() {
		if (state >= PREFETCHED) {
			return;
		}
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequencer.setSequence(sequence);
			setLoopCount(loopCount);
		} catch (Exception ex) {
			sequencer = null;
		}
		try {
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			if (sequencer != null) {
				sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
			}
		} catch (MidiUnavailableException ex) {
			// no sound device: play silently
			synthesizer = null;
		}
		state = PREFETCHED;
		applyVolume();
	}

	public final void start() {
		prefetch();
		if (sequencer != null) {
			sequencer.start();
		}
		state = STARTED;
	}

	public final void stop() {
		if (state != STARTED) {
			return;
		}
		if (sequencer != null) {
			sequencer.stop();
		}
		state = PREFETCHED;
	}

	/**
	 * Free the sequencer and the synthesizer.
	 */
	public final void deallocate() {
		stop();
		if (sequencer != null) {
			sequencer.close();
			sequencer = null;
		}
		if (synthesizer != null) {
			synthesizer.close();
			synthesizer = null;
		}
		if (state != CLOSED) {
			state = REALIZED;
		}
	}

	public final void close() {
		deallocate();
		state = CLOSED;
	}

	/**
	 * @return 0 closed, 200 realized, 300 ready, 400 playing
	 */
	public final int getState() {
		return state;
	}

	// The level reaches the synthesizer as the channel volume of every channel.
	final void applyVolume() {
		if (synthesizer == null) {
			return;
		}
		for (MidiChannel channel : synthesizer.getChannels()) {
			if (channel != null) {
				channel.controlChange(7, volume.level * 127 / 100);
			}
		}
	}
}
