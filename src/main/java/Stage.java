import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence from one lazily loaded section, and holds static screen effects: letterbox,
 * fade and shake.
 */
public final class Stage
{
    private static Graphics graphics;  // screen graphics context

    // Animation data per section
    private short[][][] sequenceStates;  // [section][sequence] playback state {frame, tick}

    // Counts read from the "e" resource
    public static short sectionCount = 1;  // total number of stage sections
    public static short partCount = 10; // size of the sprite part table

    // Currently active section and its configuration
    public int currentSection = -1; // section index being played
    public int currentSequence = -1;  // sequence index within section
    public int fixedFrame = -1;  // fixed frame to draw, or -1 to play the sequence

    private Animation[] sections;
    private SpritePart[] parts;
    private int drawX = 0;
    private int drawY = 0;

    public static int effectFlags;        // bitmask: letterbox in/out, fade out/in
    public static int letterboxHeight;         // current letterbox bar height
    public static int fadeAlpha;
    public static int fadeStep;
    public static int fadeColor;

    private static int shakeStrength = 5;  // pixel amplitude of screen shake oscillation
    private static int shakeTicks = 0;  // countdown ticks for current shake
    private static boolean shakeDirection = false;  // alternating +/- offset toggle
    public static boolean transitioning = false;


    // Read sectionCount and partCount from the stage data file,
    // then initialize screen control state.
    static
    {
        // If reading fails, the defaults of 1 section and 10 parts stay in use.
        try
        {
            DataInputStream in = Collision.openStream("e");
            sectionCount = in.readShort();
            partCount =  in.readShort();

            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public static final void resetEffects()
    {
        effectFlags = 0;             // clear all active effects
        shakeStrength = 0;           // stop screen shake
        shakeTicks = 0;
        fadeAlpha = 0;
    }

    public static final void enableEffect(int flag)
    {
        effectFlags |= flag;
    }


    public static final void disableEffect(int flag)
    {
        effectFlags &= ~flag;
    }

    public static final boolean hasEffect(int flag)
    {
        return (effectFlags & flag) != 0;
    }

    public final void renderAt(int x, int y)
    {
        drawX = x;
        drawY = y;

        ensureSection();

        // Temporarily swap Animation's part table to this section's parts.
        // since animation doesn't know which section it belongs to so we make it use the right part table for rendering.
        SpritePart[] savedParts = Animation.getParts();
        Animation.setParts(parts);

        if (currentSection > -1 && currentSequence > -1)
        {
            // -1 plays the sequence and advances it; any other value draws that fixed frame
            // without advancing.
            if (fixedFrame == -1)
            {
                sections[currentSection].drawSequence(graphics, currentSequence, sequenceStates[currentSection][currentSequence], x, y, false); // flipped - false
            }
            else
            {
                sections[currentSection].drawFramesAt(graphics, currentSequence, fixedFrame, x, y, false); // flipped - false
            }
        }

        // Restore
        Animation.setParts(savedParts);
    }

    public final short[] getPoseAt()
    {
        // The result is the shared scratch buffer from getPose, shifted in place by the last draw
        // position.
        short[] pose = sections[currentSection].getPose((byte) 1, currentSequence, getSequenceState()[0]); // get hitbox of the current frame
        Collision.translate(pose, drawX, drawY);
        return pose;
    }

    public final short[] getSequenceState()
    {
        return sequenceStates[currentSection][currentSequence];
    }

    public final Animation getCurrentSection()
    {
        return sections[currentSection];
    }

    private void ensureSection()
    {
        // Loads the section and its per-sequence {frame, tick} states only the first time it is
        // drawn.
        if (currentSection > -1 && sections[currentSection] == null)
        {
            Resources.loadAnimations("e", new int[] {currentSection}, sections, parts);

            sequenceStates[currentSection] = new short[sections[currentSection].sequenceCount][2];

            for (int i = 0; i < sequenceStates[currentSection].length; i++)
            {
                sequenceStates[currentSection][i][0] = 0;
                sequenceStates[currentSection][i][1] = 0;
            }
        }
    }


    public Stage()
    {
        sections = new Animation[sectionCount];
        parts = new SpritePart[partCount];

        sequenceStates = new short[sectionCount][][];
    }

    public static final void setGraphics(Graphics g)
    {
        graphics = g;
    }

    public static final Graphics getGraphics()
    {
        return graphics;
    }

    public static final void addEffectFlag(int flag)
    {
        effectFlags |= flag;
    }


    public static final void configureFade(int fadeType, int color, int speed)
    {
        fadeColor = color;

        // Example: speed 60 gives a step of 255 per update, so the fade completes in one update.
        fadeStep = 15300 / speed;
        // Type 8 fades out from 0 up to 255; the other type starts opaque and fades down. Flags 8
        // and 16 exclude each other.
        fadeAlpha = (fadeType == 8) ? 0 : 255;

        effectFlags &= ~((fadeType == 8) ? 16 : 8);
        effectFlags |= fadeType;
    }

    public static final void configureShake(int strength, int duration)
    {
        if (strength != 0)
        {
            shakeStrength = strength;
        }
        if (duration != 0)
        {
            // duration / 60 ticks; values under 60 leave the previous tick count unchanged.
            shakeTicks = duration / 60;
        }
    }


    public static final void startTransition(Actor[] actors, int speed)
    {
        transitioning = true;
        configureFade(8, 0, speed);
    }

    public static final void endTransition()
    {
        transitioning = false;
        fadeAlpha = 0;
        effectFlags &= ~8;
    }


    public static final void shakeStep()
    {
        if (shakeTicks > 0)
        {
            // Start at current camera Y, then add or subtract shakeStrength
            int vY = Camera.getY();
            int offset = shakeDirection ? -shakeStrength : shakeStrength;
            Camera.setPosition((short) Camera.getX(), (short) (vY + offset));
            // Alternates sign each tick, so an even number of ticks returns the camera to its
            // starting Y.
            shakeDirection = !shakeDirection;
            shakeTicks--;
        }
    }

    public static final void updateLetterbox()
    {
        // Flag 2 grows the bars and flag 4 shrinks them by 2 pixels per call, from 0 to at least
        // 26 pixels on a 320x240 screen.
        if ((effectFlags & 2) != 0 || (effectFlags & 4) != 0)
        {
            if ((effectFlags & 2) != 0)
            {
                letterboxHeight += 2;
                if (letterboxHeight >= 26)
                {
                    effectFlags &= ~2;
                }
            }
            else
            {
                letterboxHeight -= 2;
                if (letterboxHeight <= 0)
                {
                    effectFlags &= ~4;
                }
            }
        }
        if (letterboxHeight > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, letterboxHeight);
            graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
        }
    }

    public static final boolean updateFade(int margin)
    {
        boolean done = false;

        // Determine fade direction from effect flags
        if ((effectFlags & 8) != 0)
        {
            // Fade-OUT: go transparent to opaque
            if (fadeAlpha < 255)
            {
                fadeAlpha += fadeStep;
                // Draws the full-opacity frame here with the overshoot value, and again below once
                // it is clamped to 255.
                if (fadeAlpha >= 255)
                {
                    // Only the upper 8 bits of fadeAlpha << 24 fall into the alpha byte.
                    Collision.fillTranslucentRect(graphics, 0, margin, 320, 240 - (margin << 1), fadeAlpha << 24 | fadeColor);
                    fadeAlpha = 255;
                    done = true;
                }
            }
        }
        else if ((effectFlags & 16) != 0 && fadeAlpha > 0)
        {
            // Fade-IN: go opaque-to-transparent (alpha decreasing)
            fadeAlpha -= fadeStep;
            if (fadeAlpha <= 0)
            {
                effectFlags &= ~16;  // fade-in complete
                done = true;
            }
        }
        if (fadeAlpha > 0)
        {
            Collision.fillTranslucentRect(graphics, 0, margin, 320, 240 - (margin << 1), fadeAlpha << 24 | fadeColor);
        }

        return done;
    }


    public static final Spark[] createSparks(int count, short[] area)
    {
        Spark[] sparks = new Spark[count];
        for (int i = 0; i < count; i++)
        {
            sparks[i] = new Spark(area);
        }
        return sparks;
    }

    public static final void drawSparks(Graphics g, Spark[] sparks)
    {
        for (int i = 0; i < sparks.length; i++)
        {
            sparks[i].draw(g);
        }
    }
}
