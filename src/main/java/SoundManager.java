/*
 * Static sound registry working on parallel arrays indexed by slot. init sizes the arrays once;
 * load opens a MIDI or AMR resource into the first free slot and records its loop count and a
 * priority byte; play starts a slot only when sound is enabled and the priority rules allow it to
 * displace what is playing. stop, setVolume and release act on one slot index. The current field
 * holds the slot last started and is what new requests are compared against.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    public static boolean enabled = false;
    public static int current = -1;

    /**
     * Stays -1 until init runs, which marks the arrays as not yet allocated.
     */
    private static int capacity = -1;
    private static Object[] players = null;
    /**
     * Per-slot byte: low six bits are the priority level, bit 0x40 allows interrupting an equal
     * level or restarting the same slot.
     */
    public static byte[] flags = null;
    public static byte[] loops = null;

    // 0 = MIDI, 3 = AMR
    private static byte[] types = null;

    public static void init(int capacity) {
        // Only the first call allocates; later calls are ignored, even with a different capacity.
        if (SoundManager.capacity == -1) {
            SoundManager.capacity = capacity;
            players = new Object[SoundManager.capacity];
            flags = new byte[SoundManager.capacity];
            loops = new byte[SoundManager.capacity];
            types = new byte[SoundManager.capacity];
        }
    }

    public static int load(String clip, byte type, int loop, int level, boolean interrupt) {
        int index = -1;
        // The type argument is a separate code from the types array: 0 loads AMR, while 1 and 2
        // both load MIDI; any other value returns -1.
        switch (type) {
            case 0:
                index = loadAmr(clip);
                break;
            case 1:
                index = loadMidi(clip);
                break;
            case 2:
                index = loadMidi(clip);
                break;
            default:
                break;
        }
        if (index != -1) {
            loops[index] = (byte) loop;
            // The level is later read through the 0x3f mask, so only values 0 to 63 keep their
            // meaning.
            flags[index] = (byte) level;
            if (interrupt) {
                flags[index] |= 0x40;
            }
        }
        return index;
    }

    private static int loadMidi(String clip) {
        // The name becomes an absolute resource path, for example "intro" becomes "/intro.mid".
        clip = "/" + clip + ".mid";
        int index;
        if ((index = findFreeSlot()) != -1 && players[index] == null) {
            Player player = null;
            try {
                InputStream stream = clip.getClass().getResourceAsStream(clip);
                player = Manager.createPlayer(stream, "audio/midi");
                // Realizing at load time moves that cost out of play; on any failure the
                // half-built player is closed and the slot stays free.
                player.realize();

                players[index] = player;
                types[index] = 0;
            } catch (Exception exception) {
                if (player != null) {
                    player.close();
                }
                index = -1;
            }
        }
        return index;
    }

    private static int loadAmr(String clip) {
        clip = "/" + clip + ".amr";
        int index;
        if ((index = findFreeSlot()) != -1 && players[index] == null) {
            Player player = null;
            try {
                InputStream stream = clip.getClass().getResourceAsStream(clip);
                player = Manager.createPlayer(stream, "audio/amr");
                player.realize();

                players[index] = player;
                types[index] = 0x3;
            } catch (Exception exception) {
                if (player != null) {
                    player.close();
                }
                index = -1;
            }
        }
        return index;
    }

    public static void releaseAll() {
        for (int i = 0; i < capacity; i++) {
            release(i);
        }
        // After every slot is closed, no slot is playing, so current is reset.
        current = -1;
        System.gc();
    }

    public static void release(int index) {
        if (index >= 0 && players[index] != null) {
            if (types[index] == 0) {
                ((Player) players[index]).close();
            }
            if (types[index] == 3) {
                ((Player) players[index]).close();
            }
            players[index] = null;
            // current is cleared whichever slot was released.
            current = -1;
            System.gc();
        }
    }

    public static boolean play(int index) {
        if (enabled && index >= 0 && players[index] != null) {
            if (types[index] == 0) {
                return startPlayer(index);
            }
            if (types[index] == 0x3) {
                return startPlayer(index);
            }
        }
        return false;
    }

    private static boolean startPlayer(int index) {
        Player currentPlayer = null;
        Player player = (Player) players[index];
        byte currentFlags = 0;
        // With nothing recorded as current, the requested player is compared with itself, so it
        // counts as busy only if it is already started.
        if (SoundManager.current != -1) {
            currentPlayer = (Player) players[SoundManager.current];
            currentFlags = flags[SoundManager.current];
        } else {
            currentPlayer = player;
            currentFlags = flags[index];
        }
        boolean interrupt = (flags[index] & 0x40) != 0;
        byte newLevel = (byte) (flags[index] & 0x3f);
        byte currentLevel = (byte) (currentFlags & 0x3f);
        boolean busy = currentPlayer.getState() == Player.STARTED;
        if (busy) {
            // Example with level 5 playing: a level 3 request is refused; a level 5 request is
            // refused unless it has the 0x40 bit; a level 7 request stops it. The playing slot
            // itself is restarted only with the 0x40 bit.
            boolean refused = index != SoundManager.current && newLevel < currentLevel;
            refused |= !interrupt && (index == SoundManager.current || newLevel == currentLevel);
            if (refused) {
                return false;
            }
        }
        if (busy) {
            try {
                currentPlayer.stop();
            } catch (Exception exception) {
            }
        }
        try {
            // A prefetch failure is ignored; start below will prefetch anyway or throw.
            player.prefetch();
        } catch (Exception exception) {
        }
        try {
            // Under MMAPI a loop count of -1 repeats forever, while 0 makes setLoopCount throw and
            // the method return false.
            player.setLoopCount(loops[index]);
            player.start();

            SoundManager.current = index;
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean stop(int index) {
        if (index >= 0 && players[index] != null) {
            if (types[index] == 0) {
                Player player = (Player) players[index];
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                    // Returns true whether the player was stopped or was not running.
                    return true;
                } catch (MediaException exception) {
                }
            }
            if (types[index] == 0x3) {
                Player player = (Player) players[index];
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                    return true;
                } catch (MediaException exception) {
                    return false;
                }
            }
        }
        return false;
    }

    public static void setVolume(int index, int vol) {
        if (index >= 0 && players[index] != null) {
            Player player = (Player) players[index];
            try {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    // Under MMAPI the level ranges 0 to 100; players without a volume control are
                    // left unchanged.
                    control.setLevel(vol);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns the lowest empty slot, or -1 when all capacity slots are filled.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < capacity; i++) {
            if (players[i] == null) {
                return i;
            }
        }
        return -1;
    }
}
