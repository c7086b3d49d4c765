/*
 * Loads five WAV clips from resources into byte buffers at construction and plays them one at a
 * time. Each clip is wrapped in a Sound at a fixed index of sounds. Each play method first calls
 * stopAll, then re-inits its Sound from its own buffer and plays it once. A clip whose load failed
 * leaves a null slot, and its play method then does nothing.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundsEngine {

	/**
	 * Slots by buffer: 0 missedLife, 1 caughtHallowin, 2 newLife, 3 caughtCandy, 4 fanfare; any
	 * slot may be null.
	 */
	Sound[] sounds;

	private InputStream tune;

	private byte[] caughtCandyBytes;
	private byte[] caughtHallowinBytes;
	private byte[] fanfareBytes;
	private byte[] missedLifeBytes;
	private byte[] newLifeBytes;

	/**
	 * Each clip sits in its own try block, so one failed load nulls only that slot and the rest
	 * still load.
	 */
	SoundsEngine() {
		sounds = new Sound[5];

		// One read call fills at most the buffer length and may return fewer bytes; bytes not read
		// stay zero.
		caughtCandyBytes = new byte[30000];
		caughtHallowinBytes = new byte[30000];
		fanfareBytes = new byte[30000];
		missedLifeBytes = new byte[30000];
		// This buffer is 3000 bytes, so read takes at most 3000 bytes from the clip.
		newLifeBytes = new byte[3000];

		try {
			tune = getClass().getResourceAsStream("/Sound6.wav");
			tune.read(caughtCandyBytes, 0, caughtCandyBytes.length);
			tune.close();
			sounds[3] = new Sound(caughtCandyBytes, Sound.FORMAT_WAV);
		}
		catch (OutOfMemoryError err) {
			sounds[3] = null;
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.println("exception");
			sounds[3] = null;
		}

		try {
			tune = getClass().getResourceAsStream("/Sound1.wav");
			tune.read(caughtHallowinBytes, 0, caughtHallowinBytes.length);
			tune.close();
			sounds[1] = new Sound(caughtHallowinBytes, Sound.FORMAT_WAV);
		}
		catch (OutOfMemoryError err) {
			sounds[1] = null;
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.println("exception");
			sounds[1] = null;
		}

		try {
			tune = getClass().getResourceAsStream("/Sound4.wav");
			tune.read(fanfareBytes, 0, fanfareBytes.length);
			tune.close();
			sounds[4] = new Sound(fanfareBytes, Sound.FORMAT_WAV);
		}
		catch (OutOfMemoryError err) {
			sounds[4] = null;
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.println("exception");
			sounds[4] = null;
		}

		try {
			tune = getClass().getResourceAsStream("/Sound0.wav");
			tune.read(missedLifeBytes, 0, missedLifeBytes.length);
			tune.close();
			sounds[0] = new Sound(missedLifeBytes, Sound.FORMAT_WAV);
		}
		catch (OutOfMemoryError err) {
			sounds[0] = null;
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.println("exception");
			sounds[0] = null;
		}

		try {
			tune = getClass().getResourceAsStream("/Sound5.wav");
			tune.read(newLifeBytes, 0, newLifeBytes.length);
			tune.close();
			sounds[2] = new Sound(newLifeBytes, Sound.FORMAT_WAV);
		}
		catch (OutOfMemoryError err) {
			sounds[2] = null;
		}
		catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.println("exception");
			sounds[2] = null;
		}

	}

	void playCaughtSound() {
		// Stopping first keeps two clips from overlapping.
		stopAll();
		if (sounds[3] != null) {
			sounds[3].init(caughtCandyBytes, Sound.FORMAT_WAV);
			sounds[3].play(1);
		}
	}

	void playCaughtHallowinSound() {
		stopAll();
		if (sounds[1] != null) {
			sounds[1].init(caughtHallowinBytes, Sound.FORMAT_WAV);
			sounds[1].play(1);
		}
	}

	void playFanfareSound() {
		stopAll();
		if (sounds[4] != null) {
			sounds[4].init(fanfareBytes, Sound.FORMAT_WAV);
			sounds[4].play(1);
		}
	}

	void playMissedLifeSound() {
		stopAll();
		if (sounds[0] != null) {
			sounds[0].init(missedLifeBytes, Sound.FORMAT_WAV);
			sounds[0].play(1);
		}
	}

	void playNewLifeSound() {
		stopAll();
		if (sounds[2] != null) {
			sounds[2].init(newLifeBytes, Sound.FORMAT_WAV);
			sounds[2].play(1);
		}
	}

	void stopAll() {
		for (int i = 0; i < sounds.length; i++) {
			// The null check skips clips that failed to load; only sounds in SOUND_PLAYING state
			// are stopped.
			if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
				sounds[i].stop();
			}
		}
	}

}
