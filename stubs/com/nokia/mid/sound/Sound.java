/*
 * Stand-in for Nokia's UI API, which no registry serves. The handset's speaker is a device that
 * these machines lack, so this plays nothing: it keeps the tune and its state, playing after
 * play() and stopped after stop() or init().
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_WAV = 1;
    public static final int SOUND_PLAYING = 1;
    private static final int SOUND_STOPPED = 0;

    private byte[] tune;
    private int state;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        tune = data;
        state = SOUND_STOPPED;
    }

    /**
     * Ignores loop and makes no sound. The state stays playing until stop() or init(), whereas a
     * Nokia phone returns it to stopped when the tune ends.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
