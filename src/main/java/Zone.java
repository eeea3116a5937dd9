import javax.microedition.lcdui.Graphics;

public final class Zone extends Actor {
    public byte[] flags = new byte[4]; // Per-edge use of the zone bounds: left, right, top, bottom
    private short[] clipRect = new short[4];
    private static short[] defaultClip = new short[4];
    public static Zone current;
    private short[] linkedIds; // IDs of attached actors, -1 marks a free slot
    private int tickCount;
    public boolean started = false;

    public final void initialize() {
        vars = new int[13];
        super.initialize();
        vars[4] = props[16];
        vars[5] = props[17];
        vars[6] = props[18];
        vars[7] = props[19];
        vars[8] = props[20];
        vars[10] = props[22];
        vars[9] = props[21];
        vars[11] = props[27];
        flags[0] = (byte) props[25];
        flags[1] = (byte) props[26];
        flags[2] = (byte) props[23];
        flags[3] = (byte) props[24];
        // The slot array is kept across re-initialization, but it is always wiped back to all
        // free.
        if (linkedIds == null) {
            linkedIds = new short[10];
        }
        for (int i = 0; i < this.linkedIds.length; i++) {
            this.linkedIds[i] = -1;
        }
        vars[12] = World.level;
        tickCount = 0;
    }

    /**
     * Always returns true. The zone starts the first update the player is inside it, and from then
     * on only checks its ending condition.
     */
    public final boolean update() {
        if (!started) {
            if (contains(World.player)) {
                start();
                World.player.zone = this;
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
    public final void setCurrent(Zone v) {
        if (v != current) {
            current = v;
        }
        short left = 0;
        short top = 0;
        short right = 0;
        short bottom = 0;

        short[] bounds;
        byte[] flagRef;
        if (current == null) {
            bounds = defaultClip;
            // With no zone, all four flags are 1, so every edge comes from defaultClip.
            flagRef = new byte[] {
                    1, 1, 1, 1
            };
        } else {
            bounds = v.getBounds();
            flagRef = v.flags;
        }

        // flags holds left, right, top, bottom, while bounds and clipRect hold left, top, right,
        // bottom. This is why index 1 and index 2 swap between the two arrays.
        if (flagRef[0] == 1) {
            left = bounds[0];
        } else {
            left = defaultClip[0];
        }
        if (flagRef[2] == 1) {
            top = bounds[1];
        } else {
            top = defaultClip[1];
        }
        if (flagRef[1] == 1) {
            right = bounds[2];
        } else {
            right = defaultClip[2];
        }
        if (flagRef[3] == 1) {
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
     * Starting raises the global flag in vars[8] if one is set, makes this the current clip, and
     * ties every linked actor to the zone. Each linked id must resolve to a RoutedActor.
     */
    public final void start() {
        started = true;
        if (vars[8] >= 0) {
            GlobalFlags.values[vars[8]] = 1;
        }
        setCurrent(this);

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] != -1) {
                RoutedActor actorRef;
                (actorRef = (RoutedActor) World.findActor(this.linkedIds[i])).zone = this;
                actorRef.setFlag(Actor.FLAG_IN_ZONE);
            }
        }
    }

    /**
     * setCurrent(null) has already cleared current, so the following test on current == this can
     * never hold.
     */
    private void stop() {
        if (vars[9] >= 0) {
            GlobalFlags.values[vars[9]] = 1;
        }
        if (vars[11] >= 0) {
            ++GlobalFlags.values[vars[11]];
        }
        setCurrent(null);
        if (vars[4] == 1 && current == this) {
            current = null;
        }

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] != -1) {
                RoutedActor linkedActor;
                if ((linkedActor = (RoutedActor) World.findActor(this.linkedIds[i])) != null) {
                    linkedActor.zone = null;
                    linkedActor.clearFlag(Actor.FLAG_IN_ZONE);
                }
            }
        }

        World.player.zone = null;
        started = false;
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
     * Places the actor's id (props[1]) in the first free slot. Returns false when the id is
     * already present or all ten slots are taken.
     */
    public final boolean addMember(Actor v) {
        int l = -1;

        for (int i = 0; i < this.linkedIds.length; i++) {
            if (this.linkedIds[i] == -1 && l == -1) {
                l = i;
            }
            // A duplicate found after a free slot cancels that slot, so an id is never stored
            // twice.
            if (this.linkedIds[i] != -1 && this.linkedIds[i] == v.props[1]) {
                l = -1;
                break;
            }
        }

        if (l == -1) {
            return false;
        }
        this.linkedIds[l] = v.props[1];
        return true;
    }

    public final void tick() {
        boolean end = false;
        tickCount++;

        switch (vars[5]) { // Ending Condition Type
            case 0: // Ends when the player leaves the zone
                if (!contains(World.player)) {
                    end = true;
                }
                break;

            case 1: // Ends when the roaming actor stops
                if (vars[7] <= -1) {
                    end = true;
                } else {
                    Actor roamActor;
                    if ((roamActor = World.findActor(vars[7])) == null) {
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
                    if (this.linkedIds[i] != -1 && !((RoutedActor) World.findActor(this.linkedIds[i]))
                            .hasFlag(Actor.FLAG_HALTED)) {
                        end = false;
                        break;
                    }
                }
                break;

            case 3: // Ends when a global flag is set
                // The flag is consumed (reset to 0) so it cannot end the zone again after a
                // restart.
                if (vars[6] > -1 && GlobalFlags.values[vars[6]] > 0) {
                    end = true;
                    GlobalFlags.values[vars[6]] = 0;
                }
                break;

            // Counted in update calls, so a limit of vars[6]=3 ends the zone after 48 ticks.
            case 4: // Ends after a number of ticks (16 per unit)
                if (tickCount / 16 >= vars[6]) {
                    end = true;
                }
                break;
        }

        if (end) {
            stop();
        }

    }

    /**
     * Returns false only when the zone is started, its containment mode (vars[10]) is not 4, the
     * actor is currently inside clipRect and the projected position falls outside it. Every other
     * case allows the move.
     */
    public final boolean canMoveTo(Actor v, int destX, int destY) {
        if (!started || vars[10] == 4) {
            return true;
        }
        // Only actors already inside the clip rectangle are held. An actor outside it may move
        // freely, including into the zone.
        if (Collision.pointInRect(v.props[8], v.props[9], clipRect[0], clipRect[1], clipRect[2],
                clipRect[3])) {
            int actX = v.props[8];
            int actY = v.props[9];
            int actSpeed = v.vars[14];
            // Projects one step of vars[14] along the facing in props[15]: 0 left, 1 right, 2 up,
            // 3 down. Any other facing leaves the position unchanged.
            switch (v.props[15]) {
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
            if (!Collision.pointInRect(actX, actY, clipRect[0],
                    clipRect[1], clipRect[2], clipRect[3])) {
                // The player is refused here in every mode, so the mode-0 player test below never
                // decides anything.
                if (v instanceof Player) {
                    return false;
                }
                if (vars[10] == 0) {
                    if (v instanceof Player) {
                        return false;
                    }
                } else if (vars[10] == 3) {
                    return false;
                } else if (vars[10] == 1) {
                    if (v instanceof RoutedActor
                            && v.vars[48] == props[1]) {
                        return false;
                    }
                } else if (vars[10] == 2) {
                    if (v instanceof RoutedActor
                            && v.vars[44] == 1) {
                        if (v.vars[47] == props[1]) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public final Animation render(Graphics g, int x, int y) {
        return super.render(g, x, y);
    }

    public static final void clearCurrent() {
        current = null;
    }
}
