/*
 * Keeps up to 20 Nokia Sound slots and lets only one be the current sound at a time. load fills a
 * slot with WAV or tone data and its priority, and play starts a slot only if the sound now
 * playing does not outrank it. Slot 0 doubles as "no current sound".
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundPlayer {

    /**
     * This class only checks whether it is zero: a value of 0 mutes play and stops the current
     * sound.
     */
    public int volume;
    private GameGraphics parent;
    /**
     * The id of the last sound started. 0 means none, so a sound in slot 0 is never treated as
     * current by the priority check or by isCurrentPlaying.
     */
    public int current;
    /**
     * Priority for each slot, set only by a successful load.
     */
    private byte[] priorities;
    public Sound[] sounds;

    public SoundPlayer(GameGraphics parent) {
        this.volume = 50;
        this.current = 0;
        this.priorities = new byte[20];
        this.sounds = new Sound[20];
        this.parent = parent;
        System.out.println("Init Sound....");
    }

    /**
     * Reloading an id releases the old sound first. On any failure the slot stays empty and its
     * priority is unchanged.
     */
    public final void load(int id, String url, int priority) {
        if(this.sounds[id] != null) {
            this.release(id);
        }

        int type = Sound.FORMAT_TONE;

        try {
            // Only the first six bytes are read to sniff the format. A missing resource makes in
            // null, which the catch handles.
            InputStream in = this.getClass().getResourceAsStream(
                    url.toLowerCase());
            int[] header = new int[6];
            for(int i = 0; i < header.length; ++i) {
                header[i] = in.read();
            }
            in.close();
            // a RIFF header marks a WAV file
            if(header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
                type = Sound.FORMAT_WAV;
            }

            // The full data is read again through the parent and decoded as WAV or tone according
            // to the sniffed header.
            byte[] data = this.parent.readFile(url);
            this.sounds[id] = new Sound(data, type);
            System.out.println("Load Successful - " + id);
        } catch (Exception e) {
            System.out.println("NoSound " + url + " " + e.toString() + " >> "
                    + this.sounds[id]);
            return;
        }

        this.priorities[id] = (byte) priority;
    }

    public final boolean isPlaying(int id) {
        // Reports true only for the current id while its Sound is in the playing state.
        return this.sounds[id] == null ? false
                : (id == this.current ? this.sounds[id].getState() == Sound.SOUND_PLAYING
                        : false);
    }

    private boolean isCurrentPlaying() {
        return this.current != 0 ? this.isPlaying(this.current) : false;
    }

    /**
     * Stops the sound, so it stops being current, and then frees it and clears the slot.
     */
    public final void release(int id) {
        Sound snd;
        if((snd = this.sounds[id]) != null) {
            this.stop(id);
            snd.release();
            this.sounds[id] = null;
        }

    }

    public final void stop(int id) {
        Sound snd;
        if((snd = this.sounds[id]) != null) {
            if(this.current == id) {
                this.current = 0;
            }

            snd.stop();
        }

    }

    /**
     * Returns true if the sound started. A playing sound with a strictly higher priority blocks
     * it, while equal priority lets the new sound interrupt it: current 5 versus new 5 stops the
     * current one.
     */
    public final boolean play(int id, int repeat) {
        Sound snd;
        if((snd = this.sounds[id]) == null) {
            return false;
        } else {

            if(this.volume == 0) {
                if(this.isCurrentPlaying()) {
                    this.stop(this.current);
                }

                this.current = 0;
                return false;
            } else {

                // a playing sound of higher priority is not interrupted
                if(this.current > 0 && this.current != id
                        && this.isPlaying(this.current)) {
                    if(this.priorities[this.current] > this.priorities[id]) {
                        return false;
                    }

                    this.stop(this.current);
                    this.current = 0;
                }

                // Replaying the current id restarts it from a stopped state.
                if(id == this.current) {
                    this.stop(id);
                }

                try {

                    // A negative repeat count is clamped to 0 before it is passed to Sound.play.
                    if(repeat < 0) {
                        repeat = 0;
                    }

                    snd.play(repeat);
                    this.current = id;
                    System.out.println("Play Successful - " + id);
                    return true;
                } catch (Exception e) {
                    this.current = 0;
                    return false;
                }
            }
        }
    }
}
