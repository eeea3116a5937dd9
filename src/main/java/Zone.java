import javax.microedition.lcdui.Graphics;

public final class Zone extends Actor {
    public byte[] edgeFlags = new byte[4]; // Per-edge use of the zone bounds: left, right, top, bottom
    private short[] clipRect = new short[4];
    private static short[] defaultClip = new short[4];
    public static Zone current;
    private short[] linkedIds; // IDs of attached actors, -1 marks a free slot
    private int tickCount;
    public boolean started = false;

    public final void init() {
        stats = new int[13];
        super.init();
        stats[4] = baseInfo[16];
        stats[5] = baseInfo[17];
        stats[6] = baseInfo[18];
        stats[7] = baseInfo[19];
        stats[8] = baseInfo[20];
        stats[10] = baseInfo[22];
        stats[9] = baseInfo[21];
        stats[11] = baseInfo[27];
        edgeFlags[0] = (byte) baseInfo[25];
        edgeFlags[1] = (byte) baseInfo[26];
        edgeFlags[2] = (byte) baseInfo[23];
        edgeFlags[3] = (byte) baseInfo[24];
        // The slot array is kept across re-initialization, but it is always wiped back to all
        // free.
        if (linkedIds == null) {
            linkedIds = new short[10];
        }
        for (int i = 0; i < this.linkedIds.length; i++) {
            this.linkedIds[i] = -1;
        }
        stats[12] = Game.level;
        tickCount = 0;
    }

    /**
     * Always returns true. The zone starts the first update the player is inside it, and from then
     * on only checks its ending condition.
     */
    public final boolean update() {
        if (!started) {
            if (contains(Game.player)) {
                start();
                Game.player.zone = this;
            }
        } else {
            tick();
        }
        return true;
    }

    /**
     * The clip is built from v, not current, so v must be non-null whenever current is non-null.
     * Edges whose flag is not 1 fall back to defaultClip.
     */
    public final void setCurrent(Zone zone) {
        if (zone != current) {
            current = zone;
        }
        short left = 0;
        short top = 0;
        short right = 0;
        short bottom = 0;

        short[] bounds;
        byte[] edges;
        if (current == null) {
            bounds = defaultClip;
            // With no zone, all four flags are 1, so every edge comes from defaultClip.
            edges = new byte[] {
                    1, 1, 1, 1
            };
        } else {
            bounds = zone.getBounds();
            edges = zone.edgeFlags;
        }

        // edgeFlags holds left, right, top, bottom, while bounds and clipRect hold left, top, right,
        // bottom. This is why index 1 and index 2 swap between the two arrays.
        if (edges[0] == 1) {
            left = bounds[0];
        } else {
            left = defaultClip[0];
        }
        if (edges[2] == 1) {
            top = bounds[1];
        } else {
            top = defaultClip[1];
        }
        if (edges[1] == 1) {
            right = bounds[2];
        } else {
            right = defaultClip[2];
        }
        if (edges[3] == 1) {
            bottom = bounds[3];
        } else {
            bottom = defaultClip[3];
        }

        clipRect[0] = left;
        clipRect[1] = top;
        clipRect[2] = right;
        clipRect[3] = bottom;
    }

    /**
     * Starting raises the global flag in stats[8] if one is set, makes this the current clip, and
     * ties every linked actor to the zone. Each linked id must resolve to a RoutedActor.
     */
    public final void start() {
        started = true;
        if (stats[8] >= 0) {
            Flags.globalVars[stats[8]] = 1;
        }
        setCurrent(this);

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] != -1) {
                RoutedActor linkedActor = (RoutedActor) Game.findActor(this.linkedIds[i]);
                linkedActor.zone = this;
                linkedActor.setFlag(Actor.FLAG_IN_ZONE);
            }
        }
    }

    /**
     * setCurrent(null) has already cleared current, so the following test on current == this can
     * never hold.
     */
    private void stop() {
        if (stats[9] >= 0) {
            Flags.globalVars[stats[9]] = 1;
        }
        if (stats[11] >= 0) {
            ++Flags.globalVars[stats[11]];
        }
        if (current == this) {
            setCurrent(null);
        }
        if (stats[4] == 1 && current == this) {
            current = null;
        }

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] != -1) {
                RoutedActor linkedActor;
                if ((linkedActor = (RoutedActor) Game.findActor(this.linkedIds[i])) != null) {
                    linkedActor.zone = null;
                    linkedActor.clearFlag(Actor.FLAG_IN_ZONE);
                }
            }
        }

        if (Game.player.zone == this) {
            Game.player.zone = null;
        }
        started = false;
        // an ended zone is done: it takes no more part, so it does not start again
        setFlag(Actor.FLAG_DONE);
        clearFlag(Actor.FLAG_ACTIVE);
    }

    public final short[] getBounds() {
        return boundingBox();
    }

    /**
     * Stores the rectangle as corners, not as a size. For example, x=10, y=20, w=100, h=50 gives
     * 10, 20, 110, 70.
     */
    public static final void setDefaultClip(int x, int y, int w, int h) {
        defaultClip[0] = (short) x;
        defaultClip[1] = (short) y;
        defaultClip[2] = (short) (x + w);
        defaultClip[3] = (short) (y + h);
    }

    /**
     * Places the actor's id (baseInfo[1]) in the first free slot. Returns false when the id is
     * already present or all ten slots are taken.
     */
    public final boolean addMember(Actor actor) {
        int free = -1;

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] == -1 && free == -1) {
                free = i;
            }
            // A duplicate found after a free slot cancels that slot, so an id is never stored
            // twice.
            if (this.linkedIds[i] != -1 && this.linkedIds[i] == actor.baseInfo[1]) {
                free = -1;
                break;
            }
        }

        if (free == -1) {
            return false;
        }
        this.linkedIds[free] = actor.baseInfo[1];
        return true;
    }

    public final void tick() {
        boolean end = false;
        tickCount++;

        switch (stats[5]) { // Ending Condition Type
            case 0: // Ends when the player leaves the zone
                if (!contains(Game.player)) {
                    end = true;
                }
                break;

            case 1: // Ends when the roaming actor stops
                if (stats[7] <= -1) {
                    end = true;
                } else {
                    Actor roamActor;
                    if ((roamActor = Game.findActor(stats[7])) == null) {
                        end = true;
                    } else {
                        if (roamActor.hasFlag(Actor.FLAG_HALTED) || ((RoutedActor) roamActor).finished) {
                            end = true;
                        }
                    }
                }
                break;

            case 2: // Ends when all attached actors stop
                end = true;
                for (int i = 0; i < this.linkedIds.length; i++) {
                    // Linked ids are not null-checked here, unlike in stop(). Every linked actor
                    // must still exist while the zone runs.
                    if (this.linkedIds[i] != -1 && !((RoutedActor) Game.findActor(this.linkedIds[i]))
                            .hasFlag(Actor.FLAG_HALTED)) {
                        end = false;
                        break;
                    }
                }
                break;

            case 3: // Ends when a global flag is set
                // The flag is consumed (reset to 0) so it cannot end the zone again after a
                // restart.
                if (stats[6] > -1 && Flags.globalVars[stats[6]] > 0) {
                    end = true;
                    Flags.globalVars[stats[6]] = 0;
                }
                break;

            // Counted in update calls, so a limit of stats[6]=3 ends the zone after 48 ticks.
            case 4: // Ends after a number of ticks (16 per unit)
                if (tickCount / 16 >= stats[6]) {
                    end = true;
                }
                break;
        }

        if (end) {
            stop();
        }

    }

    /**
     * Returns false only when the zone is started, its containment mode (stats[10]) is not 4, the
     * actor is currently inside clipRect and the projected position falls outside it. Every other
     * case allows the move.
     */
    public final boolean canMoveTo(Actor actor, int destX, int destY) {
        if (!started || stats[10] == 4) {
            return true;
        }
        // Only actors already inside the clip rectangle are held. An actor outside it may move
        // freely, including into the zone.
        if (Collision.contains(actor.baseInfo[8], actor.baseInfo[9], clipRect[0], clipRect[1], clipRect[2],
                clipRect[3])) {
            int actX = actor.baseInfo[8];
            int actY = actor.baseInfo[9];
            int actSpeed = actor.stats[14];
            // Projects one step of stats[14] along the facing in baseInfo[15]: 0 left, 1 right, 2 up,
            // 3 down. Any other facing leaves the position unchanged.
            switch (actor.baseInfo[15]) {
                case 0:
                    actX -= actSpeed;
                    break;
                case 1:
                    actX += actSpeed;
                    break;
                case 2:
                    actY -= actSpeed;
                    break;
                case 3:
                    actY += actSpeed;
                    break;
            }
            // A set target replaces the projected step on that axis with the requested
            // destination.
            if (targetX != -1) {
                actX = destX;
            }
            if (targetY != -1) {
                actY = destY;
            }
            // Moving from inside the zone to outside it
            if (!Collision.contains(actX, actY, clipRect[0],
                    clipRect[1], clipRect[2], clipRect[3])) {
                // The player is refused here in every mode, so the mode-0 player test below never
                // decides anything.
                if (actor instanceof Player) {
                    return false;
                }
                if (stats[10] == 0) {
                    if (actor instanceof Player) {
                        return false;
                    }
                } else if (stats[10] == 3) {
                    return false;
                } else if (stats[10] == 1) {
                    if (actor instanceof RoutedActor
                            && actor.stats[48] == baseInfo[1]) {
                        return false;
                    }
                } else if (stats[10] == 2) {
                    if (actor instanceof RoutedActor
                            && actor.stats[44] == 1) {
                        if (actor.stats[47] == baseInfo[1]) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public final Animation paint(Graphics g, int x, int y) {
        return super.paint(g, x, y);
    }

    public static final void clearCurrent() {
        current = null;
    }
}
