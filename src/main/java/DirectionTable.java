/**
 * Direction ids on a 256-step angle circle; getAngle gives each id's centre angle.
 */
public final class DirectionTable
{
    /**
     * Indexed by direction id, holding each id's centre on the 256-step circle. Ids 0-3 sit at
     * multiples of 64, ids 4-7 add the four angles between them, and ids 8-15 add the eight
     * between those. This way each coarser mode of quantizeAngle returns a prefix of the same ids:
     * mode 0 gives 0-3, mode 1 gives 0-7 and mode 2 gives 0-15.
     */
    public static final short[] directionAngles = new short[]
            {128, 0, 192, 64,
             160, 224, 96, 32,
             144, 240, 176, 48,
             112, 16, 208, 80};

    public static final byte getCellDirection(int dx, int dy, int mode)
    {
        // The angle from Collision.angleTo goes to quantizeAngle unchanged, so mode picks 4, 8 or
        // 16 directions as it does there.
        int angle = Collision.angleTo(dx, dy);
        return quantizeAngle(angle, mode);
    }


    /**
     * Angles use a 256-step circle; ranges are half-open and centred on directionAngles, e.g.
     * angle 130 in 4-way mode maps to id 0, centred at 128.
     */
    public static final byte quantizeAngle(int angle, int mode)
    {
        switch (mode)
        {
            case 0: // 4 directions
                if (32 < angle && angle <= 96)
                {
                    return 3;
                }

                if (96 < angle && angle <= 160)
                {
                    return 0;
                }

                if (160 < angle && angle <= 224)
                {
                    return 2;
                }

                // Angles at or below 32 or above 224 fall through to here, which covers the range
                // that wraps past 0. So id 1 (centre 0) also takes any angle outside 0-255, such
                // as -10 or 300.
                return 1;

            case 1: // 8 directions
                if (16 < angle && angle <= 48)
                {
                    return 7;
                }

                if (48 < angle && angle <= 80)
                {
                    return 3;
                }

                if (80 < angle && angle <= 112)
                {
                    return 6;
                }

                if (112 < angle && angle <= 144)
                {
                    return 0;
                }

                if (144 < angle && angle <= 176)
                {
                    return 4;
                }

                if (176 < angle && angle <= 208)
                {
                    return 2;
                }

                if (208 < angle && angle <= 240)
                {
                    return 5;
                }

                // The 8-way ranges are 32 wide, 16 on either side of each centre. For example,
                // angle 20 lands in (16, 48] and gives id 7, centred at 32.
                return 1;

            case 2: // 16 directions
                if (8 < angle && angle <= 24)
                {
                    return 13;
                }

                if (24 < angle && angle <= 40)
                {
                    return 7;
                }

                if (40 < angle && angle <= 56)
                {
                    return 11;
                }

                if (56 < angle && angle <= 72)
                {
                    return 3;
                }

                if (72 < angle && angle <= 88)
                {
                    return 15;
                }

                if (88 < angle && angle <= 104)
                {
                    return 6;
                }

                if (104 < angle && angle <= 120)
                {
                    return 12;
                }

                if (120 < angle && angle <= 136)
                {
                    return 0;
                }

                if (136 < angle && angle <= 152)
                {
                    return 8;
                }

                if (152 < angle && angle <= 168)
                {
                    return 4;
                }

                if (168 < angle && angle <= 184)
                {
                    return 10;
                }

                if (184 < angle && angle <= 200)
                {
                    return 2;
                }

                if (200 < angle && angle <= 216)
                {
                    return 14;
                }

                if (216 < angle && angle <= 232)
                {
                    return 5;
                }

                if (232 < angle && angle <= 248)
                {
                    return 9;
                }

                // The 16-way ranges are 16 wide. Angle 8 is not above 8, so it falls through to id
                // 1 rather than id 13.
                return 1;
        }

        // Unknown modes give -1.
        return -1;
    }


    public static final short getAngle(int directionID)
    {
        // There is no range check, so an id outside 0-15, such as the -1 from quantizeAngle or
        // getOpposite, throws ArrayIndexOutOfBoundsException.
        return directionAngles[directionID];
    }

    public static final byte getOpposite(int directionID)
    {
        // Maps each direction ID to its paired ID
        switch (directionID)
        {
            // The centres of each pair differ by 128, half the circle: id 4 at 160 pairs with id 7
            // at 32, and id 9 at 240 pairs with id 12 at 112.
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            case 8:
                return 13;
            case 9:
                return 12;
            case 10:
                return 11;
            case 11:
                return 10;
            case 12:
                return 9;
            case 13:
                return 8;
            case 14:
                return 15;
            case 15:
                return 14;
        }
        return -1;
    }

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private DirectionTable()
    {
    }

}
