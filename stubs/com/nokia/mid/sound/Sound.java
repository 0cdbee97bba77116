// Stand-in for Nokia's com.nokia.mid.sound.Sound (the phone's speaker, a device):
// it keeps the sound's data and play state and makes no audio.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException("type " + type);
        }
        this.data = data;
        this.state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (data == null) {
            throw new IllegalStateException("released");
        }
        state = SOUND_PLAYING;
    }

    public void stop() {
        if (data != null) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
