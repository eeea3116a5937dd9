/*
 * Turns key bits into per-update key state. Each updateInput call takes the current keys either
 * from heldKeys or, while a script plays, from the front entry of scriptQueue. It then derives the
 * keys newly pressed since the previous call and any quick repeat of the same press. startPlayback
 * queues a script such as one from the per-level table that loadScripts reads, and during playback
 * mapGameKey returns 0 for device codes. The query methods only read what the latest updateInput
 * left, so they reflect the frame once it has run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Static per-frame key state: held, newly pressed, and a repeat press of the same keys within 5
 * frames; keys come either from heldKeys or from a queued script.
 */
public final class KeyInput
{
    private static int keyState;
    private static int pressedKeys;
    private static int repeatKeys;
    /**
     * Holds the mask of the last press that could start a repeat. It is cleared once a repeat
     * fires, so a third quick press starts a new pair instead of repeating again.
     */
    private static int lastPressed;

    private static int frameCounter;

    public static int heldKeys;
    private static int[] keyBuffer = new int[6];

    /**
     * A flat list of decimal strings whose first four always form the entry being played. Counts
     * are changed in place by replacing their string.
     */
    private static Vector scriptQueue = new Vector();
    private static boolean scripted = false;


    public static final void reset()
    {
        keyState    = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressed = 0;
        frameCounter = 0;
        heldKeys = 0;
        for (int i = 0; i < 6; i++)
        {
            keyBuffer[i] = 0;
        }
    }

    public static final void updateInput()
    {
        int keys;
        int repeats;
        int remaining;

        if (scripted)
        {
            if (scriptQueue.size() == 0)
            {
                scripted = false;
                if (Game.state == 8)
                {
                    Game.setState(Game.state);
                }
                // Returning here skips the edge and repeat logic, so pressedKeys and repeatKeys
                // keep their previous values and frameCounter does not advance.
                return;
            }

            // Entry: [logical key, mode, hold frames, repeats]
            // mode 2 clears the key's held state first so it registers as a new press
            int holdFrames = Integer.parseInt((String) scriptQueue.elementAt(2));

            int mode = Integer.parseInt((String) scriptQueue.elementAt(1));
            repeats = Integer.parseInt((String) scriptQueue.elementAt(3));
            int logicalKey = Integer.parseInt((String) scriptQueue.elementAt(0));

            // An unknown logical key gives -1, which sets every bit of keys.
            int bit = keyToMask(logicalKey);
            keys = bit;
            // This runs on every update of the entry, so a mode 2 key shows in pressedKeys on each
            // frame it is held, not only the first.
            if (mode == 2)
            {
                keyState &= ~bit; // clear before setting (one-shot press)
            }
            // Example: entry [0, 1, 2, 0] holds mask 16 for two updates, with hold going 2 then 1
            // and the key pressed only on the first. On the third update hold is 0, keys is empty,
            // and the four strings are removed.
            if (holdFrames == 0)
            {
                keys &= ~bit; // clear (released)
                if (repeats > 0)
                {
                    // While hold is 0 and repeats remain, each update clears all key state,
                    // heldKeys included, and counts repeats down by one without reporting any
                    // keys.
                    reset();
                    remaining = repeats - 1;
                    scriptQueue.removeElementAt(3);
                    scriptQueue.insertElementAt(String.valueOf(remaining), 3);
                    return;
                }
                scriptQueue.removeElementAt(3);
                scriptQueue.removeElementAt(2);
                scriptQueue.removeElementAt(1);
                scriptQueue.removeElementAt(0);
            } else if (holdFrames > 0)
            {
                remaining = holdFrames - 1;
                scriptQueue.removeElementAt(2);
                scriptQueue.insertElementAt(String.valueOf(remaining), 2);
            }
            pressedKeys = ~keyState & keys;
            keyState = keys;
        }
        else
        {
            keys = heldKeys;
            pressedKeys = ~keyState & keys;
            keyState    = keys;
        }

        frameCounter++;

        // The same keys pressed again within 5 frames count as a repeat press:
        if (pressedKeys != 0)
        {
            // Example: a press of mask 16 sets frameCounter to 0. Pressing 16 again four updates
            // later finds frameCounter at 4 and sets repeatKeys, while pressing it five updates
            // later counts as a fresh press.
            if (lastPressed != 0 && frameCounter < 5 && lastPressed == pressedKeys)
            {
                repeatKeys = pressedKeys;
                lastPressed = 0;
            }
            else
            {
                frameCounter = 0;
                repeatKeys = 0;
                lastPressed = pressedKeys;
            }
        }
        else if (repeatKeys != 0)
        {
            // A repeat therefore reads true only on the update where it fired.
            repeatKeys = 0;
        }
    }

    public static final int keyToMask(int logicalKey)
    {
        switch (logicalKey)
        {
            case 0:
                return 16;
            case 1:
                return 32;
            case 2:
                return 1;
            case 3:
                return 64;
            case 4:
                return 4;
            case 5:
                return 16384;
            case 6:
                return 8;
            case 7:
                return 256;
            case 8:
                return 2;
            case 9:
                return 512;
            case 10:
                return 1024;
            case 11:
                return 2048;
        }
        return -1;
    }

    public static final boolean isHeld(int mask)
    {
        // Reads heldKeys directly, so scripted keys are never seen as held here.
        return (heldKeys & mask) != 0;
    }

    public static final boolean isAnyPressed()
    {
        return pressedKeys != 0;
    }

    public static final boolean isRepeated(int mask)
    {
        return (repeatKeys & mask) != 0;
    }

    public static final boolean isPressed(int mask)
    {
        if (mask == 0)
        {
            // Special case: mask==0 is true when no key was newly pressed
            if (pressedKeys == 0)
            {
                return true;
            }
        }
        return (pressedKeys & mask) != 0;
    }

    public static final int mapGameKey(int jmeKey)
    {
        if (scripted)
        {
            return 0;
        }

        // The digit, star and pound cases use the MIDP Canvas KEY_NUM0-9, KEY_STAR and KEY_POUND
        // codes. keyToMask never returns masks 32768, 4096 or 8192, so scripts cannot produce
        // them.
        switch (jmeKey)
        {
            case -1:
                return 32768;
            case 1:
            case 50: // '2'
            case 116: // 't'
                return 1;
            case 2:
            case 56: // '8'
            case 98: // 'b'
                return 2;
            case 3:
            case 52: // '4'
            case 102: // 'f'
                return 4;
            case 4:
            case 54: // '6'
            case 104: // 'h'
                return 8;
            case 5:
            case 53: // '5'
            case 103: // 'g'
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35: // '#'
            case 106: // 'j'
                return 2048;
            case 42: // '*'
            case 117: // 'u'
                return 1024;
            case 48: // '0'
            case 109: // 'm'
                return 16;
            case 49: // '1'
            case 114: // 'r'
                return 32;
            case 51: // '3'
            case 121: // 'y'
                return 64;
            case 55: // '7'
            case 118: // 'v'
                return 256;
            case 57: // '9'
            case 110: // 'n'
                return 512;
            default:
                return 0;
        }
    }


    /**
     * Appends without clearing, so a script queued during playback runs after the current one.
     * Every four ints form one entry, in the order updateInput reads them.
     */
    public static final void startPlayback(int[] script)
    {
        scripted = true;
        for (int i = 0; i < script.length; i++)
        {
            scriptQueue.addElement(String.valueOf(script[i]));
        }
    }

    public static int[][] scripts;

    public static final void loadScripts(int levelIndex)
    {
        try
        {
            // Open the key scripts resource file
            DataInputStream in = Collision.openStream("ka");

            // Read offset table
            int[] offsets = new int[in.readShort() + 1];
            // The table holds count+1 offsets. skipBytes runs after the table is read, so
            // offsets[levelIndex] is measured from the end of the table.
            for (int i = 0; i < offsets.length; i++)
            {
                offsets[i] = in.readInt();
            }

            // Skip to the requested entry
            in.skipBytes(offsets[levelIndex]);

            // Read the level's scripts
            scripts = new int[in.readShort()][];

            for (int i = 0; i < scripts.length; i++)
            {
                // Each entry is four ints, so a stored count of 3 reads 12 ints.
                short size = (short) (in.readShort() * 4);
                scripts[i] = new int[size];
                for (int j = 0; j < scripts[i].length; j++)
                {
                    scripts[i][j] = in.readInt();
                }
            }

            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
