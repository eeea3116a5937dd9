import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation set: part slots, packed cell layouts, sequences of timed frames and two tables
 * of 4-short boxes, all read by load in a fixed order.
 */
public final class Animation
{
    private short[] currentParts;      // current active part per slot
    private short[] defaultComponents; // default component selection per slot

    public short slotCount;            // number of part-slots in this section
    private short[] baseParts;         // base part per slot
    private short[][] extraParts;      // alternate parts per slot
    private short[][] variantParts;    // variant parts selectable per slot

    private short packedRefCount;      // number of packed part references
    /**
     * High 16 bits are matched against baseParts by findPart; low 16 bits are passed to
     * SpritePart as the image index.
     */
    private int[] packedRefs;          // each: (partId<<16) | imageIndex

    private short tileCount;           // number of tile entries
    /**
     * Entry t uses bytes 2t (set A box) and 2t+1 (set B box), each read unsigned, so at most 256
     * boxes per set are addressable.
     */
    private byte[] tileIndexes;        // 2 bytes per entry (box index into poseFramesA, box index into poseFramesB)
    private byte[] tileLayerCounts;    // number of sprite layers composing each entry
    /**
     * Layers of tile t are cellData[tileStarts[t]] up to tileStarts[t] + tileLayerCounts[t] - 1.
     */
    private short[] tileStarts;        // tileCount+1 cumulative offsets into cellData
    private short cellCount;           // total cells in cellData
    private int[] cellData;            // overlay data encoding (see drawPartsAt)

    public short sequenceCount;        // number of animation sequences
    private byte[] stepTypes;          // per-sequence type byte
    public byte[] sequenceLengths;     // number of frames in each sequence
    public short[] sequenceStarts;     // sequenceCount+1 cumulative offsets into frameData

    private short frameDataCount;      // total entries in frameData (each = 2 shorts)
    /**
     * Frame f of sequence s starts at frameData[sequenceStarts[s] + 2f]; the duration field is 5
     * bits, so 0..31 ticks, and 0 means the frame never advances.
     */
    public short[] frameData;          // per-frame data: [duration:5 | tileIndex:10] [events:16]

    private short poseCountA;          // count of poseFramesA entries
    private short poseCountB;          // count of poseFramesB entries

    private short[] poseFramesA;       // boxes, 4 shorts each
    private short[] poseFramesB;       // second set of boxes, 4 shorts each

    private short subSequenceCount;    // number of sub-sequence descriptors
    private byte[] subSequenceData;    // 5 bytes per entry

    /**
     * Shared static buffers: the array returned by getPose is overwritten by the next call on any
     * Animation, so callers must copy it if they keep it.
     */
    private static short[] boxB = new short[4];  // reusable return for a box from set B
    private static short[] boxA = new short[4];  // reusable return for a box from set A

    private short[] defaultState = new short[2];     // default [frameIndex, tick]

    /**
     * Static and shared by every Animation; drawing uses whatever table was set last, so callers
     * set their own before drawing and restore it after.
     */
    private static SpritePart[] parts;  // shared sprite part table (swapped in by callers before drawing)

    private boolean paused = false;     // when true, advanceFrame won't move to the next frame

    public static final void setParts(SpritePart[] p)
    {
        parts = p;
    }

    public static final SpritePart[] getParts()
    {
        return parts;
    }


    /**
     * Draws with the given component selection but does not advance seqState, unlike drawSequence.
     */
    public final void drawSequenceWith(Graphics g, int seq, short[] seqState, int x, int y, boolean flipped, short[] components)
    {
        drawFrames(g, seq, seqState[0], x, y, flipped, components);
    }

    public final void drawSequence(Graphics g, int seq, short[] seqState, int x, int y, boolean flipped)
    {
        drawFramesAt(g, seq, seqState[0], x, y, flipped);
        advanceFrame((short) seq, seqState);
    }

    public final void drawSequenceAt(Graphics g, int seq, short[] seqState, int x, int y, int maxW, int maxH, boolean flipped)
    {
        drawPartsAt(g, seq, seqState[0], x, y, maxW, maxH, flipped);
        advanceFrame((short) seq, seqState);
    }

    /**
     * Each component short packs the variant choice in its high byte (0 selects the base part, n
     * selects variantParts[i][n-1]) and a value passed to applyVariant in its low byte.
     */
    public final void drawFrames(Graphics g, int seq, int frameSel, int x, int y, boolean flipped, short[] components)
    {
        if (components == null)
        {
            components = defaultComponents;
        }

        // currentParts must be filled before drawFramesAt, because findPart resolves parts
        // through it.
        for (int i = 0; i < slotCount; i++)
        {
            int choice = components[i] >> 8 & 255;
            int variant = components[i] & 255;

            currentParts[i] = choice == 0 ? baseParts[i] : variantParts[i][choice - 1];

            parts[currentParts[i]].applyVariant(parts[baseParts[i]], variant);
        }

        drawFramesAt(g, seq, frameSel, x, y, flipped);
    }

    public final void drawWithDefaults(Graphics g, int seq, int frameSel, int x, int y, boolean flipped)
    {
        drawFrames(g, seq, frameSel, x, y, flipped, defaultComponents);
    }

    public final void drawFramesAt(Graphics g, int seq, int frameSel, int worldX, int worldY, boolean flipped)
    {
        drawPartsAt(g, seq, frameSel, worldX, worldY, -1, -1, flipped);
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }

    /**
     * Linear search over slots; if no base part matches, slot ends at slotCount and the
     * currentParts lookup goes out of bounds.
     */
    private SpritePart findPart(int packedRef)
    {
        int slot;
        for (slot = 0; slot < slotCount && baseParts[slot] != packedRef; slot++)
        {
        }
        return parts[currentParts[slot]];
    }

    /**
     * maxW and maxH of -1 are passed through unchanged to SpritePart.draw by drawFramesAt.
     */
    public final void drawPartsAt(Graphics g, int seq, int frameSel, int worldX, int worldY, int maxW, int maxH, boolean flipped)
    {
        // Resolve tile entry: 10-bit tile index packed at bits [9:0] of first short
        int tileIndex = frameData[sequenceStarts[seq] + (frameSel << 1)] & 1023;

        // Iterate over all sprite layers composing this tile
        for (int i = 0; i < tileLayerCounts[tileIndex]; i++)
        {
            // Each cell entry packs into 32 bits:
            //   bits 30-28 = transform code (3 bits)
            //   bits 27-18 = part reference index (10 bits)
            //   bits 17-9  = X offset (9 bits, signed)
            //   bits 8-0   = Y offset (9 bits, signed)
            int k = tileStarts[tileIndex] + i;

            int flipRot = cellData[k] >> 28 & 7;     // transform code (3 bits)
            int offsetX = cellData[k] >> 9 & 511;    // X offset (9-bit unsigned)
            int offsetY = cellData[k] & 511;         // Y offset (9-bit unsigned)
            int partId = cellData[k] >> 18 & 1023;   // part reference index (10-bit)

            // Sign-extend 9-bit offsets to full 32-bit int
            if ((offsetX & 256) != 0)
            {
                offsetX |= -512; // 0xFFFFFE00
            }
            if ((offsetY & 256) != 0)
            {
                offsetY |= -512;
            }

            // packedRefs stores: high 16 bits = part id matched against baseParts[],
            //                   low  16 bits = image index within the part
            int partRef = packedRefs[partId] >> 16 & 65535;
            int imageIndex = packedRefs[partId] & 65535;

            // Look up the actual SpritePart by matching partRef in baseParts[]
            SpritePart part = findPart(partRef);

            // Flipping mirrors the transform code and the X offset
            if (flipped)
            {
                // Map transform code to flipped-mirror transform code
                int mirroredRot;
                // Horizontal mirroring pairs codes 0 with 4, 2 with 5, 1 with 6 and 3 with 7; any
                // other code is left unchanged.
                if (flipRot == 0)
                {
                    mirroredRot = 4;
                }
                else if (flipRot == 4)
                {
                    mirroredRot = 0;
                }
                else if (flipRot == 2)
                {
                    mirroredRot = 5;
                }
                else if (flipRot == 5)
                {
                    mirroredRot = 2;
                }
                else if (flipRot == 1)
                {
                    mirroredRot = 6;
                }
                else if (flipRot == 3)
                {
                    mirroredRot = 7;
                }
                else if (flipRot == 6)
                {
                    mirroredRot = 1;
                }
                else if (flipRot == 7)
                {
                    mirroredRot = 3;
                }
                else
                {
                    mirroredRot = flipRot;
                }

                flipRot = mirroredRot;
                // codes 1, 3, 6 and 7 turn the part a quarter, so they mirror using its height
                if (mirroredRot == 1 || mirroredRot == 3 || mirroredRot == 6 || mirroredRot == 7)
                {
                    // Mirror the left edge about worldX: an image at offset 10 with width 16 ends
                    // up at -26, covering -26..-10.
                    offsetX = -offsetX - part.getHeight(imageIndex);
                }
                else // other codes mirror using the part's width
                {
                    offsetX = -offsetX - part.getWidth(imageIndex);
                }
            }

            // The offsets place the image's top-left corner.
            part.draw(g, imageIndex, worldX + offsetX, worldY + offsetY, maxW, maxH, Graphics.TOP | Graphics.LEFT, flipRot);
        }
    }

    /**
     * Also creates an all-zero defaultComponents on first call; load relies on this so drawFrames
     * has a default selection.
     */
    public final short[] copyDefaultComponents()
    {
        if (defaultComponents == null)
        {
            defaultComponents = new short[slotCount];
        }
        short[] copy = new short[slotCount];
        System.arraycopy(defaultComponents, 0, copy, 0, slotCount);
        return copy;
    }

    /**
     * Type 1 returns the set A box and type 2 the set B box of the frame's tile; any other type
     * returns null.
     */
    public final short[] getPose(byte poseType, int seqIndex, int frameSel)
    {
        // Decode pose frame index from frameData (bits [9:0] of first short)
        int tile = frameData[sequenceStarts[seqIndex] + (frameSel << 1)] & 1023;

        switch (poseType)
        {
            case 1:
                // Bounding box from set A
                int bboxIdx = (tileIndexes[tile << 1] & 255) << 2;
                System.arraycopy(poseFramesA, bboxIdx, boxA, 0, 4);
                return boxA;

            case 2:
                // Bounding box from set B
                bboxIdx = (tileIndexes[(tile << 1) + 1] & 255) << 2;
                System.arraycopy(poseFramesB, bboxIdx, boxB, 0, 4);
                return boxB;

        }
        return null;
    }

    public final boolean isEventSet(int seqIndex, int frame)
    {
        if (frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] != 0)
        {
            return true;
        }
        return false;
    }

    public final void setEvent(int seqIndex, int frame)
    {
        // Overwrites the whole event short with 1, which discards any nibbles getFlagA..getFlagD
        // would read.
        frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] = 1;
    }

    public final boolean hasAnyEvent(int seqIndex)
    {
        for (int i = 0; i < sequenceLengths[seqIndex]; i++)
        {
            if (frameData[sequenceStarts[seqIndex] + (i << 1) + 1] != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * getFlagA..getFlagD read the four 4-bit nibbles of the event short, from bits 0-3 up to bits
     * 12-15.
     */
    public final int getFlagA(int seqIndex, int frame)
    {
        return frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] & 15;
    }

    public final int getFlagB(int seqIndex, int frame)
    {
        return (frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] & 240) >> 4;
    }

    public final int getFlagC(int seqIndex, int frame)
    {
        return (frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] & 3840) >> 8;
    }

    public final int getFlagD(int seqIndex, int frame)
    {
        // The mask keeps the result within 0..15 even though the short is sign-extended.
        return (frameData[sequenceStarts[seqIndex] + (frame << 1) + 1] & 61440) >> 12;
    }

    public final int sumDurations(int seqIndex)
    {
        int total = 0;
        for (int i = 0; i < sequenceLengths[seqIndex]; i++)
        {
            total += frameData[sequenceStarts[seqIndex] + (i << 1)] >> 10 & 31;
        }
        return total;
    }

    /**
     * Ticks elapsed in the sequence: durations of all earlier frames plus the tick inside the
     * current frame.
     */
    public final int getPosition(int seqIndex, short[] seqState)
    {
        int position = 0;
        for (int i = 0; i < seqState[0]; i++)
        {
            position += frameData[sequenceStarts[seqIndex] + (i << 1)] >> 10 & 31;
        }
        return position + seqState[1];
    }

    /**
     * A null state falls back to defaultState, which stays at frame 0, tick 0.
     */
    public final boolean isOnLastFrame(int seqIndex, short[] seqState)
    {
        if (seqState == null)
        {
            seqState = defaultState;
        }
        int totalDuration = sumDurations(seqIndex);
        int position = getPosition(seqIndex, seqState);

        // Example: durations 3 and 2 give a total of 5, so this is true only at frame 1, tick 1.
        if (position == totalDuration - 1)
        {
            return true;
        }
        return false;
    }

    // getters
    public final int getSequenceLength(int seqIndex)
    {
        return sequenceLengths[seqIndex];
    }

    public final int getDuration(int seqIndex, int frame)
    {
        return frameData[sequenceStarts[seqIndex] + (frame << 1)] >> 10 & 31;
    }

    /**
     * seqState is {frame index, tick within frame}; called once per drawn tick.
     */
    public final void advanceFrame(short seqIndex, short[] seqState)
    {
        seqState[1]++;
        int duration;
        // A frame with duration 0 holds forever, and the tick keeps counting up.
        if ((duration = frameData[sequenceStarts[seqIndex] + (seqState[0] << 1)] >> 10 & 31) == 0 || seqState[1] < duration)
        {
            return;
        }
        seqState[1] = 0;
        // While paused the tick still wraps to 0 but the frame index stays the same.
        if (!paused)
        {
            seqState[0]++;
        }
        // Loops back to frame 0 after the last frame.
        if (seqState[0] >= sequenceLengths[seqIndex])
        {
            seqState[0] = 0;
        }
    }

    /**
     * Fields are read in stream order; reordering any block changes the meaning of every later
     * byte.
     */
    public static final Animation load(DataInputStream in) throws Exception
    {
        Animation data = new Animation();

        // Base/variant parts
        data.slotCount = in.readShort();
        data.baseParts    = new short[data.slotCount];
        data.currentParts = new short[data.slotCount];
        data.extraParts    = new short[data.slotCount][];
        data.variantParts  = new short[data.slotCount][];

        for (int i = 0; i < data.slotCount; i++)
        {
            data.baseParts[i]    = in.readShort();
            data.currentParts[i] = data.baseParts[i];
        }

        // Extra frames
        for (int i = 0; i < data.slotCount; i++)
        {
            short count = in.readShort();
            data.extraParts[i] = new short[count];
            for (int j = 0; j < count; j++)
            {
                data.extraParts[i][j] = in.readShort();
            }
        }

        // Variant frames
        for (int i = 0; i < data.slotCount; i++)
        {
            byte n = in.readByte();
            data.variantParts[i] = new short[n];
            for (int j = 0; j < n; j++)
            {
                data.variantParts[i][j] = in.readShort();
            }
        }

        // Packed frame references
        data.packedRefCount = in.readShort();
        data.packedRefs    = new int[data.packedRefCount];
        for (int i = 0; i < data.packedRefCount; i++)
        {
            data.packedRefs[i] = in.readInt();
        }

        // Part mapping table
        data.tileCount = in.readShort();
        data.tileIndexes = new byte[data.tileCount << 1];
        // read may return fewer bytes than requested; the result is not checked here.
        in.read(data.tileIndexes);
        data.tileLayerCounts = new byte[data.tileCount];
        in.read(data.tileLayerCounts);
        data.tileStarts = new short[data.tileCount + 1];
        for (int i = 0; i < data.tileStarts.length; i++)
        {
            data.tileStarts[i] = in.readShort();
        }

        // Overlay table
        data.cellCount = in.readShort();
        data.cellData = new int[data.cellCount];
        for (int i = 0; i < data.cellCount; i++)
        {
            data.cellData[i] = in.readInt();
        }

        // Animation sequences
        data.sequenceCount = in.readShort();
        data.stepTypes = new byte[data.sequenceCount];
        in.read(data.stepTypes);
        data.sequenceLengths = new byte[data.sequenceCount];
        in.read(data.sequenceLengths);
        data.sequenceStarts = new short[data.sequenceCount + 1];
        for (int i = 0; i < data.sequenceStarts.length; i++)
        {
            data.sequenceStarts[i] = in.readShort();
        }

        // Frame data
        data.frameDataCount = in.readShort();
        // Each frame entry is two shorts, so the array holds twice frameDataCount.
        data.frameData = new short[data.frameDataCount << 1];
        for (int i = 0; i < data.frameData.length; i++)
        {
            data.frameData[i] = in.readShort();
        }

        // Bounding boxes
        data.poseCountA = in.readShort();
        data.poseCountB = in.readShort();
        data.poseFramesA = new short[data.poseCountA << 2];
        data.poseFramesB = new short[data.poseCountB << 2];
        for (int i = 0; i < data.poseFramesA.length; i++)
        {
            data.poseFramesA[i] = in.readShort();
        }
        for (int i = 0; i < data.poseFramesB.length; i++)
        {
            data.poseFramesB[i] = in.readShort();
        }

        // Sub-sequence data (5 bytes each)
        data.subSequenceCount = in.readShort();
        // Each sub-sequence entry takes 5 bytes.
        data.subSequenceData = new byte[data.subSequenceCount * 5];
        in.read(data.subSequenceData);

        data.copyDefaultComponents();
        return data;
    }

    /**
     * Sets bit p in a 64-bit-word bitmap for each base and variant part id p; bits must hold at
     * least (max id / 64) + 1 words.
     */
    public final void markParts(long[] bits)
    {
        for (int i = 0; i < baseParts.length; i++)
        {
            bits[baseParts[i] >> 6] |= 1L << baseParts[i] % 64; // set bit for part index
            for (int j = 0; j < variantParts[i].length; j++)
            {
                bits[variantParts[i][j] >> 6] |= 1L << variantParts[i][j] % 64; // set bit for part index
            }
        }
    }

    /**
     * After this, drawing, getPose and the frame queries would throw; slot tables and
     * sequenceStarts are kept so markParts still works.
     */
    public final void releaseData()
    {
        packedRefs = null;
        tileIndexes = null;
        tileLayerCounts = null;
        cellData = null;
        stepTypes = null;
        sequenceLengths = null;
        frameData = null;
        poseFramesA = null;
        poseFramesB = null;
        subSequenceData = null;
    }

    /**
     * Same as drawPartsAt, but draws the given tile entry directly instead of looking it up through
     * a sequence.
     */
    public final void drawPartsOffset(Graphics g, int tile, int worldX, int worldY, int maxW, int maxH, boolean flipped)
    {
        for (int i = 0; i < tileLayerCounts[tile]; i++)
        {
            int k = tileStarts[tile] + i;
            int flipRot = cellData[k] >> 28 & 7;     // transform code (3 bits)
            int offsetX = cellData[k] >> 9 & 511;    // X offset (9-bit unsigned)
            int offsetY = cellData[k] & 511;         // Y offset (9-bit unsigned)
            int partId = cellData[k] >> 18 & 1023;   // part reference index (10-bit)

            if ((offsetX & 256) != 0)
            {
                offsetX |= -512; // 0xFFFFFE00
            }
            if ((offsetY & 256) != 0)
            {
                offsetY |= -512;
            }

            int partRef = packedRefs[partId] >> 16 & 65535;
            int imageIndex = packedRefs[partId] & 65535;
            SpritePart part = findPart(partRef);

            if (flipped)
            {
                int mirroredRot;
                if (flipRot == 0)
                {
                    mirroredRot = 4;
                }
                else if (flipRot == 4)
                {
                    mirroredRot = 0;
                }
                else if (flipRot == 2)
                {
                    mirroredRot = 5;
                }
                else if (flipRot == 5)
                {
                    mirroredRot = 2;
                }
                else if (flipRot == 1)
                {
                    mirroredRot = 6;
                }
                else if (flipRot == 3)
                {
                    mirroredRot = 7;
                }
                else if (flipRot == 6)
                {
                    mirroredRot = 1;
                }
                else if (flipRot == 7)
                {
                    mirroredRot = 3;
                }
                else
                {
                    mirroredRot = flipRot;
                }

                flipRot = mirroredRot;
                if (mirroredRot == 1 || mirroredRot == 3 || mirroredRot == 6 || mirroredRot == 7)
                {
                    offsetX = -offsetX - part.getHeight(imageIndex);
                }
                else
                {
                    offsetX = -offsetX - part.getWidth(imageIndex);
                }
            }

            part.draw(g, imageIndex, worldX + offsetX, worldY + offsetY, maxW, maxH, Graphics.TOP | Graphics.LEFT, flipRot);
        }
    }
}
