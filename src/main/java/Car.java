import javax.microedition.lcdui.Graphics;

final class Car {

    int x; // X coordinate (pixels << 8)
    int y; // Y coordinate (pixels << 8)
    /**
     * Velocity per axis in the same fixed point as x and y; move() adds speedX*70>>8 per 70 ms
     * frame, so a speedX of 256 shifts x by 70 units. updateVelocity rebuilds both from speed and
     * facing, while physics, slides and knockbacks set them directly.
     */
    int speedX;
    int speedY;
    /**
     * Bit set shared by all behaviours. The low two bits pick the body kind read by updateFrame,
     * updateProbes and the turn methods: 1 and 2 are walker frame layouts, 3 is a car with three
     * collision boxes. 0x200000 is raised when a step hits a wall or body and the AI reads it as a
     * bump, 0x18 marks the shooting pose, and 0x400 marks a walker that is down and sliding.
     */
    int flags;
    /**
     * Holds a cell index in its upper 16 bits, or -1. stepAndCollide resets it to -1 once the body
     * leaves that cell unless flag 0x800 is set, and an unflagged item whose key is -1 expires
     * after 30000 ms.
     */
    int tileKey;
    int cachedTile;
    /**
     * Signed speed along the facing, negative in reverse. It is turned into velocity only by
     * updateVelocity or the physics, both of which divide by speedDivisor.
     */
    int speed;
    /**
     * Per-body byte slots as this class uses them: 0 state, 1 facing in 16 steps, 2 script or
     * route index (-1 none), 3 weapon slot for walkers or turn side for road driving, 4 and 5
     * target node and cell type, 6 behaviour mode, 7 previous mode, 8 loot kind (-1 none), 9 and
     * 10 list slot and list id, 11 sprite sheet or item kind, 12 damage animation step (-1 off),
     * 14 road heading, 15 script position, 16 gear.
     */
    final byte[] stats;
    /**
     * Continuous car heading, kept in 0..65535 by updatePhysics so that angle>>8 indexes the
     * 256-step sine table. setFacing and the turn methods rebuild it as (256 - facing*16) << 8, so
     * facing 4 gives 49152.
     */
    int angle;

    // Time (milliseconds) spent in the current state.
    int timer;

    // Time (milliseconds) since the last idle action.
    int idleTime;

    /**
     * Goal point in fixed point, read by isNearTarget, isAtCorner and the steering methods. Some
     * behaviours reuse the pair: a script wait keeps its length in ms in targetX and the time so
     * far in targetY, and state 9 keeps its lifetime in targetX.
     */
    private int targetX;
    private int targetY;
    /**
     * Detour point while flag 0x100 is set. Outside a detour waypointX holds a pause length in ms
     * (0 or -1 for none) and waypointY a running ms count, as in updateWander, updateChase and the
     * 200 ms window of state 3 in update; road driving sets waypointX to -1 once the turn point is
     * passed.
     */
    private int waypointX;
    private int waypointY;
    /**
     * Body this one follows, flees, shoots at or rides in; updateTargetPos copies its centre into
     * targetX and targetY.
     */
    private Car target;

    /**
     * Neighbours inside one of GameState's active lists; collideWithBodies walks next to test a
     * whole list.
     */
    Car prev;
    Car next;

    /**
     * maxHealth -1 marks a body without health (setupBasic), and 32000 makes updatePhysics refill
     * health every frame.
     */
    short health;
    short maxHealth;

    /**
     * Offsets from x and y to the top-left of the sprite bounds, with width and height, all set by
     * refreshBounds in the same fixed-point units. getCenterX, overlaps and the box tests in
     * collideWithBodies depend on them being refreshed after each frame change.
     */
    short offsetX;
    short offsetY;

    short width;
    short height;

    /**
     * accel caps how much one accelerateBy call may add and maxSpeed caps the result; decelerate
     * has its own limit of 700 per call.
     */
    short accel;
    short maxSpeed;

    /**
     * Amount passed to GameState.applyPickup when this body is an item and gets picked up.
     */
    short value;

    /**
     * Per-gear rows filled elsewhere; speedAt and gearAccel pick the row. Column g of speedTable
     * is the lowest speed of gear g, column 0 serves reverse, and speedTable[0][6] also divides
     * the damage from running into a list-1 body.
     */
    static short[][] speedTable;
    static short[][] accelTable;

    /**
     * Turn speed of a car. steer builds it up, updatePhysics adds steerRate*70/speedDivisor to
     * angle each frame and damps it, and wall and car hits set it to make the car spin.
     */
    int steerRate;

    /**
     * Input state shared with the control code. turboHeld lets accelerate shift up and blocks the
     * automatic downshift, steerLimited caps the turn per frame at 16, and brakeHeld and
     * reverseHeld stop the player car from coasting down.
     */
    static boolean turboHeld;
    static boolean steerLimited;
    static boolean brakeHeld;
    static boolean reverseHeld;

    /**
     * At 0 or more the player car moves along a fixed direction (128 - 16*driftDir in the sine
     * table's angle unit) at double speed, skipping normal physics until it hits something; -1
     * turns this off.
     */
    static byte driftDir = -1;
    /**
     * Sideways spacing of the exit spots tried when the player leaves a car, 15 px in fixed point.
     */
    static int carWidth = 3840;

    /**
     * Sprite that draws this body; refreshBounds and setPosition move it and updateFrame picks its
     * animation.
     */
    private final Sprite view = new Sprite();

    /**
     * Pixel offsets of the player car's muzzle flash, two entries for each of the 16 facings, read
     * as stats[1]*2 and stats[1]*2+1.
     */
    public static final byte[] muzzleOffsets = { 8, -9, 4, -12, 0, 0, -3, -11, -6, -10, -9, -7, 0, 0, -8, -4, -8, 0, -6, 1, 0, 0, 3,
            2, 7, 2, 8, -1, 0, 0, 8, -5 };

    /**
     * Filled elsewhere. turnOrder holds rows of four quarter-turn deltas, picked by turnRand*4 and
     * tried in order at a junction. dirVectors holds an x,y pair per facing that updateVelocity
     * scales into velocity. Only the signs of unitVectors' x,y pairs are used, to pick the muzzle
     * edge and the push side.
     */
    public static int[] turnOrder;
    public static short[] dirVectors;
    public static short[] unitVectors;

    /**
     * Collision boxes of whichever body last called updateProbes, as top-left corners sharing the
     * size probeW by probeH. Every body overwrites them, so each collision test has to follow its
     * own updateProbes.
     */
    private static final int[] probeX = new int[3];
    private static final int[] probeY = new int[3];
    private static int probeCount = 0;
    private static int probeHalfW = 0;
    private static int probeHalfH = 0;
    private static int probeW = 0;
    private static int probeH = 0;
    /**
     * Pose at the start of the current step, set by stepAndCollide and updateProbes. Blocked moves
     * restore x and y from here, wall hits restore angle, and skid marks and blood trails run from
     * here to the new pose.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static int savedAngle = 0;
    /**
     * Boxes of the body under test, filled by collideWithBodies for resolveBump. collider is the
     * last body touched; wall hits set it to null, so callers check it before backing away from a
     * body.
     */
    private static final int[] otherX = new int[4];
    private static final int[] otherY = new int[4];
    private static Car collider;

    /**
     * Push distances in whole pixels found by resolveCollision for one probe: slots 0 and 1 hold
     * the x push from the top and bottom corner pairs, slots 2 and 3 the y push from the left and
     * right pairs. A second hit in the same slot zeroes it, so a wall along a whole side gives no
     * push from that side.
     */
    static final int[] bumpDelta = new int[4];
    /**
     * Last wall-free pose of the player body. collideWithWalls saves it on each free step and
     * restores it on the 13th blocked step in a row, or at once when the body is down (flag
     * 0x400).
     */
    static int lastX;
    static int lastY;
    static int lastAngle;
    static int resetCounter;
    /**
     * hitFound records a three-probe contact seen while scanning a list; probeTotal is the box
     * count, 1 or 3, of the body in otherX and otherY.
     */
    static boolean hitFound;
    static int probeTotal;
    /**
     * Half and full box sizes of the other body; cars use 1536 and 3072 on both axes, other bodies
     * take their sprite size.
     */
    static int halfExtentY;
    static int halfExtentX;
    static int otherExtentY;
    static int otherExtentX;
    /**
     * Edges of the probe box that resolveBump is testing, kept for applyBumpImpulse and
     * separateBodies.
     */
    static int probeLeft;
    static int probeTop;
    static int probeRight;
    static int probeBottom;
    /**
     * Weights set by applyBumpImpulse and read by separateBodies, so the two must run in that
     * order for one contact; massRatioA is hitRateB*100/hitRateA and massRatioB the reverse.
     */
    static int massRatioA;
    static int massRatioB;
    /**
     * Vector from the other body to this one, set in resolveBump and rescaled into a push by
     * separateBodies.
     */
    static int bumpVx;
    static int bumpVy;
    /**
     * Shared light phase: advanceBlink flips blinkOn every 8000 ms and blinkTimer counts the ms
     * inside the phase.
     */
    static boolean blinkOn;
    static int blinkTimer;

    /**
     * A new stats array is all zero, so stats[9] is 0 and reset does not try to unlist the body.
     */
    public Car() {
        stats = new byte[17];
        reset();
    }

    /**
     * Places and lists a fully featured body. The position arrives in pixels and is stored shifted
     * by 8. hitPoints passes through a byte, so only -128..127 come through unchanged. A kind-1
     * walker starts its script position at -1, so the first advanceScript lands on offset 0; other
     * bodies with a script start at 0.
     */
    public final void setupFull(byte state, int px, int py, SpriteFont sf, int sheet, byte dir, int flgs, int topSpeed,
            int acceleration, int hitPoints, int script) {
        stats[0] = state;
        maxHealth = (short) (byte) hitPoints;
        x = px << 8;
        y = py << 8;
        flags = flgs;
        health = maxHealth;
        stats[2] = (byte) script;
        if ((flgs & 3) == 1) {
            stats[15] = -1;
        } else if (stats[2] >= 0) {
            stats[15] = 0;
        }
        stats[11] = (byte) sheet;
        setShape(sf);
        // addToList returns the slot that reset and the list moves need later, so both slot and
        // list id are kept.
        stats[9] = GameState.addToList(dir, this);
        stats[10] = dir;
        // Cars get their first frame (sheet*16) and bounds before updateFrame runs, and their
        // damage animation starts off at -1.
        if ((flags & 3) == 3) {
            int frame = stats[11] * 16;
            view.setAnimation(frame);
            refreshBounds();
            stats[12] = -1;
        }
        maxSpeed = (short) topSpeed;
        accel = (short) acceleration;
        updateFrame();
    }

    /**
     * Places a body with no health, script or speed. Without a sprite sheet it is neither listed
     * nor given a frame, so stats[9] stays 0.
     */
    public final void setupBasic(byte state, int px, int py, SpriteFont sf, int sheet, byte dir, int flgs) {
        stats[0] = state;
        maxHealth = -1;
        x = px << 8;
        y = py << 8;
        flags = flgs;
        health = -1;
        stats[2] = -1;
        stats[11] = (byte) sheet;
        setShape(sf);
        if (sf != null) {
            stats[9] = GameState.addToList(dir, this);
            stats[10] = dir;
            updateFrame();
        }
    }

    /**
     * Copies pose, motion and health to another body; the car exit uses it so the walker starts
     * where the car is, and loot drops start where the walker is.
     */
    private void copyTo(Car that) {
        that.x = x;
        that.y = y;
        that.speedX = speedX;
        that.speedY = speedY;
        that.stats[1] = stats[1];
        that.speed = speed;
        that.flags = flags;
        that.health = health;
        that.maxHealth = maxHealth;
        that.angle = angle;
    }

    /**
     * Returns the body to idle defaults. The list removal has to come before stats[9] and
     * stats[10] are cleared, since those name the slot to free.
     */
    public final void reset() {
        stats[0] = 0;
        x = 0;
        y = 0;
        tileKey = -1;
        cachedTile = -1;
        stats[4] = -1;
        stats[11] = 0;
        view.setSheet((SpriteFont) null);
        if (stats[9] != 0) {
            GameState.removeFromList(stats[10], stats[9]);
        }
        stats[9] = 0;
        stats[10] = -1;
        width = 1;
        height = 1;
        flags = 0;
        maxSpeed = 0;
        accel = 0;
        stats[2] = -1;
        stats[15] = -1;
        prev = null;
        next = null;
        speedX = 0;
        speedY = 0;
        stats[1] = 0;
        speed = 0;
        timer = 0;
        stats[6] = 0;
        target = null;
        stats[3] = -1;
        waypointX = -1;
        waypointY = -1;
        stats[8] = -1;
        stats[12] = -1;
        stats[16] = 0; // gear
        steerRate = 0;
        angle = 0;
    }

    /**
     * Restarting timer lets each state time itself from the switch, such as the explosion's
     * off-screen limit and the wreck lifetime.
     */
    public final void setState(byte state) {
        stats[0] = state;
        timer = 0;
    }

    /**
     * The sprite takes the current position so its bounds match the body at once.
     */
    public final void setShape(SpriteFont sf) {
        view.setSheet(sf);
        view.posX = x;
        view.posY = y;
    }

    /**
     * One throttle step for the player car. stats[16] is the gear: -1 reverse, 0 neutral, 1 to 5
     * forward. Column nextGear = gear+1 holds this gear's rate, and speedAt of that column is
     * where the gear ends. Forward gears add the rate up to that limit and shift up only while
     * turboHeld; braking takes twice the column-2 rate. Example: gear 2 adds
     * gearAccel(3)*70/speedDivisor per call and stops at speedAt(3) unless turbo moves it to gear
     * 3.
     */
    public final void accelerate(int direction) {
        int nextGear = stats[16] + 1;
        // From neutral the first call picks the gear from the direction, 1 forward or -1 reverse.
        if (stats[16] == 0) {
            stats[16] = (byte) direction;
        }
        int prevSpeed = this.speed;
        int accelRate = gearAccel(nextGear, flags, stats[11]) * 70 / GameState.speedDivisor;
        int accelRateRev = gearAccel(2, flags, stats[11]) * 70 / GameState.speedDivisor;
        if (direction > 0) {
            // Throttle while in reverse brakes at twice the column-2 rate and goes back to neutral
            // at the column-1 speed.
            if (stats[16] == -1) {
                this.speed += 2 * accelRateRev;
                if (this.speed >= speedAt(nextGear + 1, flags, stats[11])) {
                    this.speed = speedAt(nextGear + 1, flags, stats[11]);
                    stats[16] = 0;
                }
            } else {
                this.speed += accelRate;
                if (this.speed >= speedAt(nextGear, flags, stats[11])) {
                    if (stats[16] < 5 && turboHeld) {
                        stats[16]++;
                    } else {
                        this.speed = speedAt(nextGear, flags, stats[11]);
                    }
                }
            }
        } else if (direction < 0) {
            // Going on in reverse adds the column-0 rate and holds speed from going below
            // speedAt(0).
            if (stats[16] == -1) {
                this.speed += accelRate;
                if (this.speed <= speedAt(nextGear, flags, stats[11])) {
                    this.speed = speedAt(nextGear, flags, stats[11]);
                }
            } else {
                // Braking in a forward gear; once speed falls to the gear's own floor it is
                // clamped there and the gear drops by one, so repeated calls step down through the
                // gears.
                this.speed -= 2 * accelRateRev;
                if (nextGear >= 1 && this.speed <= speedAt(nextGear - 1, flags, stats[11])) {
                    this.speed = speedAt(nextGear - 1, flags, stats[11]);
                    stats[16]--;
                }
            }
        }
        // Bit 2 of dirtyFlags is raised only when gear or speed actually changed.
        if (stats[16] + 1 != nextGear || prevSpeed != speed) {
            GameState.dirtyFlags |= 2;
        }
    }

    /**
     * Builds steerRate in the sign of turning. Slow speeds are boosted first so low-speed turns
     * stay sharp: reverse by 1.7, below gear 2's floor by 1.5, below gear 3's floor by 1.25. Each
     * call adds speed*70/speedDivisor until |steerRate| reaches two thirds of the boosted speed,
     * and speed is restored afterwards. Example: 900 below speedAt(2) is boosted to 1350, so
     * growth stops at 900.
     */
    public final void steer(int turning) {
        // Releasing the stick zeroes the turn speed at once.
        if (turning == 0) {
            steerRate = 0;
            return;
        }
        int origSpeed = speed;
        if (speed < 0) {
            speed *= 17;
            speed /= 10;
        } else if (speed < speedAt(2, flags, stats[11])) {
            speed *= 3;
            speed /= 2;
        } else if (speed < speedAt(3, flags, stats[11])) {
            speed *= 5;
            speed /= 4;
        }
        if (turning > 0) {
            if (Math.abs(steerRate) < Math.abs(speed * 2 / 3)) {
                steerRate += speed * 70 / GameState.speedDivisor;
            }
        } else if (Math.abs(steerRate) < Math.abs(speed * 2 / 3)) {
            steerRate -= speed * 70 / GameState.speedDivisor;
        }
        speed = origSpeed;
    }

    /**
     * Car physics for one frame: pulls velocity toward the facing, moves and collides, turns by
     * steerRate, handles sideways slip with skid marks, applies rolling friction and keeps
     * stats[1] in step with angle. The heading velocity is taken before the turn, so the slip
     * correction compares against where the car pointed at the start of the frame.
     */
    private void updatePhysics() {
        // A maxHealth of 32000 refills health every frame, so such a body never stays damaged.
        if (maxHealth == 32000) {
            health = 32000;
        }
        // Drift mode ignores steering and gears: velocity comes straight from speed and driftDir,
        // and 0x200000 is cleared first so it only reflects this frame's step.
        if (stats[0] == 3 && driftDir >= 0) {
            speedX = speed * 2 * ResourceReader.sin(128 - 16 * driftDir) / GameState.speedDivisor;
            speedY = speed * 2 * ResourceReader.cos(128 - 16 * driftDir) / GameState.speedDivisor;
            flags &= ~0x200000;
            stepAndCollide();
            // stop the drift when it ran into something
            if ((flags & 0x200000) != 0) {
                speed = 0;
                stats[16] = 0;
                GameState.dirtyFlags |= 2;
                driftDir = -1;
            }
            return;
        }
        // Velocity the car would have rolling straight along stats[1]; it stays zero at speed
        // zero, so the slide code below pulls a stopped car to rest.
        int headingX = 0;
        int headingY = 0;
        if (speed != 0) {
            headingX = speed * ResourceReader.sin(256 - 16 * stats[1]) / GameState.speedDivisor;
            headingY = speed * ResourceReader.cos(256 - 16 * stats[1]) / GameState.speedDivisor;
            int xRate = headingX;
            int yRate = headingY;
            // While 0x400000 is set the pull toward the heading is a quarter as strong.
            if ((flags & 0x400000) != 0) {
                xRate >>= 2;
                yRate >>= 2;
            }
            // Each axis gains 70/1024 of its target per frame only while it lags: when the signs
            // differ or speedX is zero (the product test also keeps the division from seeing
            // zero), or when the target is at least as large with the same sign.
            if (xRate != 0 && speedX != xRate && (xRate * speedX <= 0 || xRate / speedX > 0)) {
                speedX += xRate * 70 >> 10;
            }
            if (yRate != 0 && speedY != yRate && (yRate * speedY <= 0 || yRate / speedY > 0)) {
                speedY += yRate * 70 >> 10;
            }
        }
        // Per-frame turn from steerRate; steerLimited holds it to ±16.
        int turnRate = steerRate * 70 / GameState.speedDivisor;
        if (steerLimited && Math.abs(turnRate) > 16) {
            turnRate = 16 * (turnRate >= 0 ? 1 : -1);
        }
        // Automatic downshift for the player car with no turbo and turnRate below 1024: the gear
        // drops to the highest one whose floor speed is still reached.
        if (!turboHeld && turnRate < 1024 && stats[0] == 3 && stats[16] > 0) {
            byte targetGear;
            // highest gear whose minimum speed is still reached
            for (targetGear = stats[16]; targetGear > 0 && speed < speedAt(targetGear, flags, stats[11]); targetGear--) {
            }
            if (stats[16] != targetGear) {
                stats[16] = targetGear;
                // accelerate(1) then applies one step of the lower gear so speed is clamped to its
                // range.
                accelerate(1);
            }
        }
        if (speedX == 0 && speedY == 0) {
            flags &= ~0x400000;
        } else {
            stepAndCollide();
            // Below 512 on both axes the car stops outright and goes to neutral, unless it is the
            // player car with throttle or reverse held. Example: speedX 400 and speedY -300 stop
            // it.
            if (Math.abs(speedX) < 512 && Math.abs(speedY) < 512 && (stats[0] != 3 || !turboHeld && !reverseHeld)) {
                stats[16] = 0;
                setSpeed(0);
                GameState.dirtyFlags |= 2;
                return;
            }
            if (steerRate != 0) {
                byte prevFacing = stats[1];
                angle += turnRate;
                if (stats[0] == 3) {
                    // A turning player car loses speed as speed*sin(turnRate>>8)>>8, but only
                    // while above speedFloor, and never below speedFloor+1; speedFloor is half of
                    // gear 2's floor.
                    int newSpeed = speed * ResourceReader.sin(turnRate >> 8) >> 8;
                    int speedFloor = speedAt(2, flags, stats[11]) >> 1;
                    if (speed > speedFloor) {
                        speed = Math.max(newSpeed, speedFloor + 1);
                        GameState.dirtyFlags |= 2;
                    }
                }
                // Keeps angle in 0..65535 so angle>>8 stays a valid table index.
                if (angle < 0) {
                    angle += 65536;
                } else if (angle >= 65536) {
                    angle -= 65536;
                }
                // Maps angle to one of the 16 facings; the frame is rebuilt only when the facing
                // really changes.
                stats[1] = (byte) ((256 - (angle >> 8) + 256 - 8) / 16 & 0xf);
                if (stats[1] != prevFacing) {
                    updateFrame();
                }
                // Dampen steer rate.
                if (Math.abs(steerRate) > 32) {
                    // Above 32 the turn speed shrinks each frame by an eighth of turnRate, or by a
                    // sixteenth while 0x400000 is set; at 32 or less it snaps to zero and turning
                    // stops.
                    if ((flags & 0x400000) != 0) {
                        steerRate -= turnRate / 16;
                    } else {
                        steerRate -= 2 * turnRate / 16;
                    }
                } else {
                    steerRate = 0;
                }
            }
            // Difference between the actual velocity and the heading velocity, which is how far
            // the car is sliding.
            int xDiff = speedX - headingX;
            int yDiff = speedY - headingY;
            int absXDiff = Math.abs(xDiff);
            int absYDiff = Math.abs(yDiff);
            // No slide: turning stops and the reverse-slide flag clears.
            if (xDiff == 0 && yDiff == 0) {
                steerRate = 0;
                flags &= ~0x400000;
            } else {
                // Sideways part of the velocity across the facing, scaled back up by speedDivisor
                // to be comparable with speed. slipAngle is forward speed over sideways speed,
                // with 10 standing for no sideways motion.
                int speedAcrossCar = ((speedY >> 8) * ResourceReader.sin(256 - stats[1] * 16)
                        - (speedX >> 8) * ResourceReader.cos(256 - stats[1] * 16) >> 8) * GameState.speedDivisor;
                int slipAngle = 10;
                if (speedAcrossCar != 0) {
                    slipAngle = Math.abs(speed) / Math.abs(speedAcrossCar);
                }
                // Skid marks need a real slide below gear 3's floor: either sideways speed above
                // half of gear 2's floor with a ratio below 4, or a ratio of 1 or less.
                if ((Math.abs(speedAcrossCar) > speedAt(2, flags, stats[11]) >> 1 && slipAngle < 4 || slipAngle <= 1)
                        && Math.abs(speedAcrossCar) < speedAt(3, flags, stats[11])) {
                    // Leave skid marks from the wheels.
                    int sinOld = ResourceReader.sin(savedAngle >> 8);
                    int cosOld = ResourceReader.cos(savedAngle >> 8);
                    int sinNew = ResourceReader.sin(angle >> 8);
                    int cosNew = ResourceReader.cos(angle >> 8);
                    // Rotates four wheel offsets by the angle at the start and at the end of the
                    // step, so each mark runs from where a wheel was to where it is; the negated
                    // forms give the opposite wheels.
                    int x1 = (9472 * sinOld - 3072 * cosOld) / 3 >> 8;
                    int y1 = (3072 * sinOld + 9472 * cosOld) / 3 >> 8;
                    int x2 = (9472 * sinNew - 3072 * cosNew) / 3 >> 8;
                    int y2 = (3072 * sinNew + 9472 * cosNew) / 3 >> 8;
                    int x3 = (9472 * sinOld + 3072 * cosOld) / 3 >> 8;
                    int y3 = (-3072 * sinOld + 9472 * cosOld) / 3 >> 8;
                    int x4 = (9472 * sinNew + 3072 * cosNew) / 3 >> 8;
                    int y4 = (-3072 * sinNew + 9472 * cosNew) / 3 >> 8;
                    // The grey level grows with the square of the sideways speed and reaches 153
                    // at gear 3's floor; a sideways speed of half that floor gives 38.
                    int shade = Math.abs(speedAcrossCar) * (Math.abs(speedAcrossCar) * 153 / speedAt(3, flags, stats[11]))
                            / speedAt(3, flags, stats[11]);
                    int skidColor = shade | shade << 8 | shade << 16;
                    // With steerRate 0 or a ratio of 0 all four marks are drawn; while turning
                    // only one mark is drawn, chosen by the sign of steerRate.
                    if (steerRate == 0 || slipAngle == 0) {
                        GameState.drawWrappedLine(savedX + x1, savedY + y1, x + x2, y + y2, 2, skidColor);
                        GameState.drawWrappedLine(savedX + x3, savedY + y3, x + x4, y + y4, 2, skidColor);
                    }
                    if (steerRate <= 0 || slipAngle == 0) {
                        GameState.drawWrappedLine(savedX - x3, savedY - y3, x - x4, y - y4, 3, skidColor);
                    }
                    if (steerRate >= 0 || slipAngle == 0) {
                        GameState.drawWrappedLine(savedX - x1, savedY - y1, x - x2, y - y2, 3, skidColor);
                    }
                }
                // Slide towards new direction.
                int frictionFactor = gearAccel(2, flags, stats[11]) * 4;
                if ((flags & 0x400000) != 0) {
                    frictionFactor = frictionFactor * 2 / 3;
                }
                // The correction is split between the axes in proportion to each one's slide, so
                // its total is about frictionFactor*70/speedDivisor and it is applied twice; an
                // axis within 1024 of its heading value snaps to it instead.
                int dSX = xDiff * frictionFactor * 70 / (GameState.speedDivisor * (absYDiff + absXDiff));
                int dSY = yDiff * frictionFactor * 70 / (GameState.speedDivisor * (absYDiff + absXDiff));
                if (absXDiff < 1024) {
                    speedX = headingX;
                } else {
                    speedX -= 2 * dSX;
                }
                if (absYDiff < 1024) {
                    speedY = headingY;
                } else {
                    speedY -= 2 * dSY;
                }
                // Reversing with a correction above two thirds of frictionFactor sets 0x400000,
                // which softens the heading pull, the turn damping and the grip on later frames.
                if (speed < 0 && (Math.abs(dSX) + Math.abs(dSY)) * 3 / 2 > frictionFactor) {
                    flags |= 0x400000;
                } else {
                    flags &= ~0x400000;
                }
            }
        }
        // Rolling friction for cars other than the player: speed loses speed*140/(16*speedDivisor)
        // per frame, and once that rounds to zero the car stops instead of creeping.
        if (speed != 0) {
            if (stats[0] != 3) {
                int friction = speed * 70 * 2 / (16 * GameState.speedDivisor);
                if (friction == 0) {
                    speed = 0;
                } else {
                    speed -= friction;
                }
            } else if (Math.abs(speed) < speedAt(2, flags, stats[11]) >> 1 && !turboHeld && !brakeHeld && !reverseHeld) {
                speed -= (speed + 1) * 70 / (GameState.speedDivisor * 2);
                GameState.dirtyFlags |= 2;
            }
        }
        // Derives the facing again from angle: angle 49152 gives 256 - 192 + 7 = 71, and 71>>4 =
        // 4.
        int angleFacing = 256 - (angle >> 8) + 7;
        int computedAngle = angleFacing >> 4 & 0xf;
        if (stats[1] != computedAngle) {
            stats[1] = (byte) computedAngle;
            updateFrame();
        }
    }

    /**
     * Minimum speed of that gear, from one of three rows. Bodies with flags 0x8020 use row 0.
     * Otherwise the third argument picks the row: 0 gives row 1, anything else gives row 2.
     * Callers pass stats[11] there. gear has to be a valid column, and callers use up to 6.
     */
    public static final int speedAt(int gear, int bodyFlags, int sheet) {
        if ((bodyFlags & 0x8020) != 0) {
            return speedTable[0][gear];
        }
        if (sheet == 0) {
            return speedTable[1][gear];
        }
        return speedTable[2][gear];
    }

    /**
     * Per-gear rate from accelTable, with the same row choice as speedAt. accelerate and the slide
     * friction use it as an acceleration.
     */
    public static final int gearAccel(int gear, int bodyFlags, int sheet) {
        if ((bodyFlags & 0x8020) != 0) {
            return accelTable[0][gear];
        }
        if (sheet == 0) {
            return accelTable[1][gear];
        }
        return accelTable[2][gear];
    }

    /**
     * Advances each clock by one 70 ms frame; the player body also advances GameState.playerTimer,
     * which times entering and leaving cars.
     */
    public final void tick() {
        timer += 70;
        idleTime += 70;
        if (this == GameState.player) {
            GameState.playerTimer += 70;
        }
    }

    /**
     * Per-frame behaviour chosen by stats[0]. Each branch returns once it has handled the body or
     * breaks out; state 3 does its own bookkeeping and then falls into state 5's physics.
     */
    public final void update() {
        tick();
        switch (stats[0]) {
            case 2:
                // Items expire after 30000 ms unless flagged 0x800 or holding a cell key.
                if ((flags & 0x800) == 0 && tileKey == -1 && timer > 30000) {
                    GameState.releaseActor(0, this);
                    return;
                }
                break;
            case 3:
                // waypointY counts the ms since command 10 last set 0x2000. After 200 ms without
                // one, or in gear 3 or above, bit 4 is cleared and the hold built up by command 10
                // ends.
                if ((flags & 0x2000) == 0) {
                    waypointY += 70;
                    if (waypointY > 200) {
                        flags &= ~4;
                    }
                } else {
                    waypointY = 0;
                    flags &= ~0x2000;
                }
                if (stats[16] >= 3 && (flags & 4) == 4) {
                    flags &= ~4;
                }
                // fall through
            case 5:
                updatePhysics();
                // A car at zero health explodes once idleTime passes 2500; applyDamage resets
                // idleTime when health first hits zero and adds time for later hits.
                if (health <= 0 && idleTime > 2500) {
                    interact(7, null);
                    if (stats[0] == 3) {
                        GameState.dirtyFlags |= 2;
                        return;
                    }
                }
                break;
            case 4:
                // The on-foot player mirrors health into GameState.playerHealth every frame, so
                // the value survives when the player body is swapped for a car.
                updateOnFoot();
                GameState.playerHealth = health;
                return;
            case 6:
                if (health > 0) {
                    // Cars in modes 8 or with a mode but no script use updateCarMode. Cars with
                    // a road target race. Every other living car is sent to mode 9.
                    if (stats[6] != 0 && (stats[6] == 8 || stats[2] < 0)) {
                        updateCarMode();
                        return;
                    }
                    // Flag-0x20 cars turn on the player once the wanted level reaches 3.
                    if (GameState.wantedLevel >= 3 && (flags & 0x20) == 32) {
                        setMode((byte) 6, GameState.player);
                        return;
                    }
                    // A car with both a road heading and a road node follows the roads; the rest
                    // are sent to mode 9, which looks for a road.
                    if (stats[14] != -1 && stats[4] != -1) {
                        updateRacing();
                        return;
                    }
                    setMode((byte) 9, null);
                    return;
                }
                // A dead AI car keeps rolling and explodes after 2500 ms.
                updatePhysics();
                if (idleTime > 2500) {
                    interact(7, null);
                    return;
                }
                break;
            case 7:
                // An exploding body is freed when its animation ends, or after 1000 ms off screen,
                // but not while it is the car the player may enter.
                if (GameState.enterableCar != this
                        && (view.isAnimationEnd() || !GameState.isVisible(this) && idleTime > 1000)) {
                    GameState.onActorEvent(this, 7);
                    GameState.releaseActor(3, this);
                    return;
                }
                break;
            case 8:
                // The shooting pose lasts only one frame for walkers; fireShot sets it again while
                // they keep shooting.
                flags &= ~0x18;
                // 0x400 means the walker is down. Speeds of exactly 1 on both axes mark that the
                // slide is over and the walker is lying still.
                if ((flags & 0x400) != 0) {
                    if (speedX != 1 && speedY != 1) {
                        stepAndCollide();
                        int xDir = speedX >= 0 ? 1 : -1;
                        int yDir = speedY >= 0 ? 1 : -1;
                        // roughSpeed is the rough speed in pixels plus 1. The friction subtracts about
                        // 26*70 of velocity per step, shared between the axes by their size.
                        int roughSpeed = (xDir * speedX + yDir * speedY >> 8) + 1;
                        speedX -= 26 * ((speedX >> 8) * 70 / roughSpeed);
                        speedY -= 26 * ((speedY >> 8) * 70 / roughSpeed);
                        if (xDir * speedX < 0) {
                            speedX = 0;
                        }
                        if (yDir * speedY < 0) {
                            speedY = 0;
                        }
                        // A dead walker sliding with a rough speed below 6400 draws two trail
                        // lines between its old and new positions.
                        if (health <= 0 && roughSpeed < 6400) {
                            GameState.drawWrappedLine(savedX, savedY, x, y, 1, 14483456);
                            GameState.drawWrappedLine(savedX + 768, savedY + 1024, x + 1024, y + 768, 1, 16711680);
                        }
                        // Below 256 on both axes the slide ends: the 1,1 marker is set and timer
                        // restarts to time the lying phase.
                        if (Math.abs(speedX) < 256 && Math.abs(speedY) < 256) {
                            speedX = 1;
                            speedY = 1;
                            timer = 0;
                            return;
                        }
                        break;
                    }
                    // A living walker lies for 1000 ms; a dead one skips the wait and becomes a
                    // wreck through command 7.
                    if (timer <= 1000 && health > 0) {
                        break;
                    }
                    flags &= ~0x400;
                    if (health <= 0) {
                        interact(7, null);
                    }
                    updateFrame();
                    return;
                }
                // Scripted walkers run their script, others wander in mode 0 or chase in any other
                // mode. Flag-0x20 walkers start chasing a wanted player but still wander for this
                // frame.
                if (stats[2] >= 0) {
                    runScript();
                    return;
                }
                if (stats[6] == 0) {
                    if (GameState.wantedLevel > 0 && (flags & 0x20) != 0) {
                        setMode((byte) 6, GameState.player);
                    }
                    updateWander();
                    return;
                }
                updateChase();
                return;
            case 9:
                // State 9 keeps its lifetime in targetX, 3000 ms from becomeWreck.
                if (timer >= targetX) {
                    GameState.releaseActor(0, this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delivers a command: the low byte of data selects it and bits 8..15 carry a value such as
     * damage. Routing follows the receiver's state, so the same code acts differently on the
     * player car, the player on foot, AI or driverless cars and walkers; other states ignore it.
     */
    public final void interact(int data, Car source) {
        switch (stats[0]) {
            case 3:
                onPlayerCarCommand(data, source);
                return;
            case 4:
                onPlayerWalkerCommand(data, source);
                return;
            case 5:
            case 6:
                onCarCommand(data, source);
                return;
            case 8:
                onWalkerCommand(data, source);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a dead walker into a lying body that is freed after 3000 ms. Command 12 must run
     * before the state changes, because interact reaches the loot code only while the body is
     * still state 8. After GameState.moveToList and the event report the body is relisted in list
     * 0, its facing rounded down to a quarter, and a sheet-7 mark drawn under it.
     */
    private void becomeWreck() {
        GameState.moveToList(2, this, 0);
        interact(12, null);
        GameState.onActorEvent(this, 7);
        GameState.removeFromList(stats[10], stats[9]);
        stats[9] = GameState.addToList((byte) 0, this);
        stats[10] = 0;
        stats[0] = 9;
        timer = 0;
        targetX = 3000;
        flags = 1;
        health = 0;
        speedX = 0;
        speedY = 0;
        speed = 0;
        stats[1] = (byte) (stats[1] & 0xfc);
        updateFrame();
        GameState.drawLayer(GameState.spriteSheets[7], 0, 0, x, y + 2, 0);
    }

    /**
     * Starts the explosion state with fresh timers, clears 0x800, shakes the screen when visible
     * and applies GameState.applyBlast around the car.
     */
    final void explode() {
        setState((byte) 7);
        flags &= ~0x800;
        if (GameState.isVisible(this)) {
            GameState.startShake();
        }
        speed = 0;
        idleTime = 0;
        GameState.applyBlast(x, y, 35, 28416, this);
    }

    private void onWalkerCommand(int data, Car source) {
        switch (data & 0xff) {
            // Command 1: the walker boards source; it leaves its list and rides in mode 1, where
            // updateChase keeps it at the car's position.
            case 1:
                GameState.removeFromList(stats[10], stats[9]);
                stats[9] = 0;
                stats[10] = -1;
                setMode((byte) 1, source);
                return;
            // Command 2 only affects riding walkers: they are put beside source and relisted in
            // list 1 with the mode from bits 8..15. When both sides are blocked the walker stays
            // in mode 1.
            case 2:
                if (stats[6] != 1) {
                    return;
                }
                if (tryPlaceNear(source, false)) {
                    stats[10] = 1;
                    stats[9] = GameState.addToList(stats[10], this);
                    setMode((byte) (data >> 8), source);
                    return;
                }
                break;
            case 6:
                // Command 6, a shot. A scripted or path-following walker stops and drops any
                // script. A scripted walker in mode 0, or a script-free one not in mode 6,
                // switches to mode 4 when unarmed (stats[3] 0) or mode 5 when armed; the others
                // keep their mode.
                if (stats[2] != -1 || stats[4] != -1) {
                    setSpeed(0);
                    byte newState = stats[6];
                    if (stats[2] >= 0) {
                        stats[2] = -1;
                        if (stats[6] == 0) {
                            newState = stats[3] == 0 ? (byte) 4 : (byte) 5;
                        }
                    } else if (stats[6] != 6) {
                        newState = stats[3] == 0 ? (byte) 4 : (byte) 5;
                    }
                    setMode(newState, source);
                }
                // Damage comes from bits 8..15. A killed walker stops where it is and goes down
                // (0x400), becoming a wreck once it has lain still.
                if (health > 0) {
                    health -= data >> 8 & 0xff;
                    if (health <= 0) {
                        health = 0;
                        absorbImpact(source, true);
                        flags |= 0x400;
                        updateFrame();
                    }
                    notifyHit(source, data);
                    return;
                }
                break;
            case 7:
                becomeWreck();
                return;
            case 9:
                // Command 9: damage without a knock-down. An unflagged, unarmed walker in mode 0
                // starts fleeing, and targetX/targetY are set to the attacker, or to its own spot,
                // as the point mode 4 runs from.
                health -= data >> 8 & 0xff;
                if (health <= 0) {
                    health = 0;
                }
                notifyHit(source, data);
                if ((flags & 0x20) == 0 && stats[6] == 0 && stats[3] == 0) {
                    setMode((byte) 4, source);
                }
                if (source == null) {
                    targetX = x;
                    targetY = y;
                    return;
                }
                targetX = source.x;
                targetY = source.y;
                return;
            case 11:
                // Command 11, hit by a car: the walker takes a tenth of the car's velocity. Above
                // 2000/speedDivisor<<8 on the summed axes it loses all remaining health (9 |
                // health<<8); otherwise 2569 applies, which is command 9 with 10 damage.
                absorbImpact(source, false);
                if (Math.abs(source.speedX) + Math.abs(source.speedY) > 2000 / GameState.speedDivisor << 8) {
                    onWalkerCommand(9 | health << 8, source);
                } else {
                    onWalkerCommand(2569, source);
                }
                // Knock them back.
                if ((flags & 0x400) == 0) {
                    // The puff appears 8 px from the walker's centre on the side away from the
                    // car.
                    int knockoffX = (x - source.x >= 0 ? 1 : -1) * 2048;
                    int knockoffY = y - source.y >= 0 ? 1 : -1;
                    GameState.spawnBlast(getCenterX() + knockoffX, getCenterY() + knockoffY * 2048, 1);
                    flags &= ~0x18;
                    flags |= 0x400;
                    if (stats[2] >= 0) {
                        stats[2] = -1;
                        if (stats[6] == 0) {
                            setMode(stats[3] == 0 ? (byte) 4 : (byte) 5, source);
                        }
                    }
                }
                updateFrame();
                return;
            case 12:
                // Command 12 drops loot once: an item copied from this body about 2 px lower,
                // worth 50..500 for kind 6 (kind 0 becomes 6) or 1..5 otherwise; stats[8] is then
                // cleared.
                if (stats[8] >= 0) {
                    Car item = GameState.allocActor(0);
                    copyTo(item);
                    item.y += 515;
                    item.stats[0] = 2;
                    item.flags = 0;
                    item.value = 1;
                    if (stats[8] == 0) {
                        stats[8] = 6;
                    }
                    if (stats[8] == 6) {
                        item.value = (short) ResourceReader.randomRange(50, 500);
                    } else {
                        item.value = (short) ResourceReader.randomRange(1, 5);
                    }
                    item.speedX = 0;
                    item.speedY = 0;
                    item.speed = 0;
                    item.stats[1] = 0;
                    item.setShape(GameState.spriteSheets[6]);
                    item.stats[11] = stats[8];
                    item.updateFrame();
                    item.stats[9] = GameState.addToList((byte) 0, item);
                    item.stats[10] = 0;
                    stats[8] = -1;
                }
                break;
            default:
                break;
        }
    }

    private void onCarCommand(int data, Car source) {
        switch (data & 0xff) {
            // Command 2: the driver climbs out. A driverless car (state 5) has none. The new
            // walker is placed beside the car; when both sides are blocked it is freed and the car
            // keeps its driver.
            case 2: {
                if (stats[0] == 5) {
                    return;
                }
                Car driver = GameState.allocActor(2);
                driver.stats[0] = 8;
                driver.flags = 1;
                GameState.initUnit(driver, x, y, (flags & 0x20) == 32, -1);
                if (!driver.tryPlaceNear(this, true)) {
                    GameState.releaseActor(2, driver);
                    return;
                }
                // The car becomes driverless (state 5) in mode 0.
                stats[0] = 5;
                stats[6] = 0;
                // Drivers of unflagged cars flee at full speed; idleTime -2000 keeps them from
                // turning for about 3000 ms, since faceTargetSlow waits for idleTime to pass 1000.
                // Drivers of 0x20 cars stand and fight, with idleTime primed so the first shot
                // comes at once.
                if ((flags & 0x20) == 0) {
                    if (stats[6] == 6) {
                        driver.setMode((byte) 6, source);
                    } else {
                        driver.setMode((byte) 4, source);
                    }
                    driver.speed = driver.maxSpeed;
                    driver.idleTime = -2000;
                } else {
                    driver.setMode((byte) 6, source);
                    driver.speed = 0;
                    driver.idleTime = GameState.weaponFireDelay[driver.stats[3]];
                }
                driver.updateFrame();
                return;
            }
            case 3:
                // Command 3: source is getting into this car. The actions are reported, source is
                // marked 0x100000 and the car switches to mode 7, where it waits and may drive
                // off.
                GameState.applyAction(7);
                if ((flags & 0x20) == 32) {
                    GameState.applyAction(8);
                }
                source.flags |= 0x100000;
                if (stats[6] != 7) {
                    setMode((byte) 7, source);
                }
                break;
            case 6:
                // Command 6: shot damage. The kill is counted only for an AI-driven car (state 6),
                // and 0x800 cars also report the event.
                applyDamage(data >> 8 & 0xff);
                GameState.applyAction(1);
                if ((flags & 0x20) != 0) {
                    GameState.applyAction(4);
                }
                if (health <= 0 && stats[0] == 6) {
                    GameState.applyAction(3);
                    if ((flags & 0x20) != 0) {
                        GameState.applyAction(5);
                    }
                }
                if ((flags & 0x800) != 0) {
                    GameState.onActorEvent(this, data);
                    return;
                }
                break;
            case 7:
                // Command 7: 0x800 cars report it, then the car explodes.
                if ((flags & 0x800) != 0) {
                    GameState.onActorEvent(this, data);
                }
                explode();
                return;
            case 9:
                applyDamage(data >> 8 & 0xff);
                return;
            default:
                break;
        }
    }

    /**
     * stop true stops this body. Otherwise it takes 1/10 of hitter's velocity and hitter keeps 9/10, and
     * the push is collision-checked at once.
     */
    final void absorbImpact(Car hitter, boolean stop) {
        if (stop) {
            speedX = 0;
            speedY = 0;
            return;
        }
        speedX = hitter.speedX / 10;
        speedY = hitter.speedY / 10;
        stats[1] = hitter.stats[1];
        hitter.speedX = hitter.speedX * 9 / 10;
        hitter.speedY = hitter.speedY * 9 / 10;
        stepAndCollide();
    }

    /**
     * Lowers health, by half the damage for the player car. Reaching zero the first time starts
     * the damage animation and the 2500 ms countdown in idleTime; each later hit adds 50 ms per
     * point to idleTime and brings the explosion nearer. Example: 20 more damage adds 1000 ms.
     */
    final void applyDamage(int damage) {
        int tempDamage = damage;
        if (stats[0] == 3) {
            tempDamage >>= 1;
        }
        health -= tempDamage;
        if (health <= 0) {
            health = 0;
            if (stats[12] < 0) {
                stats[12] = 0;
                idleTime = 0;
            } else {
                idleTime += 50 * tempDamage;
            }
        }
        // A 0x800 car in mode 4 with a script other than 0 that drops below 20 health becomes an
        // AI car and sends its driver out through command 2; the second call finds the car already
        // driverless.
        if ((flags & 0x800) != 0 && stats[2] != 0 && stats[6] == 4 && health < 20) {
            stats[0] = 6;
            for (int n = 0; n < 2; n++) {
                interact(2, null);
            }
        }
    }

    /**
     * Fires the current weapon from the sprite edge the facing points to, toward target or
     * straight ahead without one. The shot vector is scaled to the weapon's range: delta (300,
     * 400) with range 100 gives (60, 80). Off screen nothing happens; an unarmed walker (stats[3]
     * 0) takes the shooting pose but spawns nothing.
     */
    private void fireShot() {
        if (!GameState.isVisible(this)) {
            return;
        }
        int centerX = x - offsetX + width / 2;
        int centerY = y - offsetY + height / 2;
        // The signs of the facing's unitVectors pair pick which half-width and half-height to step
        // from the centre.
        int lookX = centerX + -(unitVectors[stats[1] * 2] > 0 ? 1 : unitVectors[stats[1] * 2] == 0 ? 0 : -1) * (width / 2);
        int lookY = centerY + -(unitVectors[stats[1] * 2 + 1] > 0 ? 1 : unitVectors[stats[1] * 2 + 1] == 0 ? 0 : -1)
                * (height / 2);
        flags |= 0x18;
        if (stats[3] == 0) {
            return;
        }
        int aimX;
        int aimY;
        // Without a target, aim straight ahead.
        if (target == null) {
            aimX = lookX - unitVectors[stats[1] * 2] * 64;
            aimY = lookY - unitVectors[stats[1] * 2 + 1] * 64;
        } else {
            aimX = target.getCenterX();
            aimY = target.getCenterY();
        }
        int deltaX = aimX - lookX;
        int deltaY = aimY - lookY;
        short size;
        if (this == GameState.player) {
            size = GameState.playerWeaponRange[stats[3]];
        } else {
            size = GameState.enemyWeaponRange[stats[3]];
        }
        int distance = ResourceReader.sqrt((long) ResourceReader.distanceSquared(deltaX, deltaY));
        if (distance > 0) {
            int shotX = deltaX * size / distance;
            int shotY = deltaY * size / distance;
            GameState.spawnEffect(lookX, lookY, shotX, shotY, this);
            // Weapons 3 and 4 add a second, half-length effect.
            if (stats[3] == 3 || stats[3] == 4) {
                GameState.spawnEffect(lookX, lookY, shotX / 2, shotY / 2, this);
            }
        }
    }

    /**
     * Actions are counted only when the hitter is the player, in a car (3) or on foot (4).
     */
    private void notifyHit(Car source, int data) {
        if (source != null && (source.stats[0] == 4 || source.stats[0] == 3)) {
            GameState.applyAction(2);
            if ((flags & 0x20) == 32) {
                GameState.applyAction(4);
            }
            if (health <= 0) {
                GameState.applyAction(3);
                if ((flags & 0x20) == 32) {
                    GameState.applyAction(5);
                }
                if ((flags & 0x800) == 2048) {
                    GameState.onActorEvent(this, data);
                }
            }
        }
    }

    /**
     * Places this walker beside vehicle, right side first when rightFirst is set and left side first
     * otherwise, facing a quarter turn from vehicle. It returns true on the first spot free of walls.
     * The spot that fails last is not undone.
     */
    private boolean tryPlaceNear(Car vehicle, boolean rightFirst) {
        // Only walkers, states 4 and 8, can be placed.
        if (stats[0] != 8 && stats[0] != 4) {
            return false;
        }
        // heading turns the 16-step facing into the 256-step angle of the sine table.
        int heading = 256 - vehicle.stats[1] * 16 & 0xff;
        for (int side = 0; side < 2; side++) {
            int placeX;
            int placeY;
            if (side == 0 && rightFirst || side == 1 && !rightFirst) {
                // Off to the right.
                int baseX = 9472 * ResourceReader.sin(heading) / 12 + 3072 * ResourceReader.cos(heading) / 2 >> 8;
                int baseY = -3072 * ResourceReader.sin(heading) / 2 + 9472 * ResourceReader.cos(heading) / 12 >> 8;
                placeX = baseX + (2304 * ResourceReader.cos(heading) >> 8);
                placeY = baseY - (1536 * ResourceReader.sin(heading) >> 8);
            } else {
                // Off to the left.
                int baseX = 9472 * ResourceReader.sin(heading) / 12 - 3072 * ResourceReader.cos(heading) / 2 >> 8;
                int baseY = 3072 * ResourceReader.sin(heading) / 2 + 9472 * ResourceReader.cos(heading) / 12 >> 8;
                placeX = baseX - (2304 * ResourceReader.cos(heading) >> 8);
                placeY = baseY + (1536 * ResourceReader.sin(heading) >> 8);
            }
            x = vehicle.x + placeX;
            y = vehicle.y + placeY;
            // The walker faces a quarter turn, 4 of 16 steps, from the vehicle.
            stats[1] = (byte) (vehicle.stats[1] + 4 & 0xf);
            updateProbes();
            // A blocked first side leaves x, y and facing set, and the second try overwrites them.
            if (!collideWithWalls(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the player's walker. While GameState.playerInControl is false it is driven by code:
     * 0x100 walks around a car, 0x400 slides down and gets up, and otherwise it walks to target.
     * After the step, no progress while velocity is non-zero and no slide bits are set hands
     * control back and cancels the car entry.
     */
    private void updateOnFoot() {
        // 0x200 is the car-entry pose, during which the walker holds still.
        if ((flags & 0x200) == 512) {
            return;
        }
        if (!GameState.playerInControl) {
            if ((flags & 0x100) == 256) {
                move();
                return;
            }
            if ((flags & 0x400) == 1024) {
                if (speedX != 1 && speedY != 1) {
                    move();
                    updateProbes();
                    collideWithWalls(true);
                    collideWithBodies(GameState.activeLists[3], true, true);
                    int xDir = speedX >= 0 ? 1 : -1;
                    int yDir = speedY >= 0 ? 1 : -1;
                    // Same slide as a walker's, with friction 28 instead of 26 and wall and body
                    // tests on each step.
                    int roughSpeed = (xDir * speedX + yDir * speedY >> 8) + 1;
                    speedX -= 28 * ((speedX >> 8) * 70 / roughSpeed);
                    speedY -= 28 * ((speedY >> 8) * 70 / roughSpeed);
                    if (xDir * speedX < 0) {
                        speedX = 0;
                    }
                    if (yDir * speedY < 0) {
                        speedY = 0;
                    }
                    if (Math.abs(speedX) < 256 && Math.abs(speedY) < 256) {
                        speedX = 1;
                        speedY = 1;
                        timer = 0;
                        return;
                    }
                } else if (timer > 1000) {
                    speedX = 0;
                    speedY = 0;
                    GameState.player.stats[1]++;
                    GameState.player.stats[1] &= 0xf;
                    flags &= ~0x400;
                    if (health <= 0) {
                        health = 0;
                        interact(7, null);
                    }
                    GameState.playerInControl = true;
                    updateFrame();
                }
                return;
            }
            updateTargetPos();
            steerTowardTarget(1000);
            // Walks on while farther than 5 px (25 squared) from the target car, and brakes hard
            // otherwise.
            if (target != null && distanceSqTo(target) > 25) {
                accelerateBy(GameState.speedDivisor);
            } else {
                decelerate(GameState.speedDivisor * 3);
            }
        }
        stepAndCollide();
        // No progress while trying to move means the way is blocked, so control returns and the
        // entry is dropped.
        if (x == savedX && y == savedY && (speedX != 0 || speedY != 0) && (flags & 0x1c0) == 0) {
            GameState.playerInControl = true;
            target = null;
            GameState.enterableCar = null;
            timer = 0;
            flags &= ~0x200;
        }
    }

    private void onPlayerCarCommand(int data, Car source) {
        switch (data & 0xff) {
            case 2: {
                // Leave the vehicle: find a free spot around it.
                flags &= ~8;
                flags &= ~4;
                // heading is stats[1]*16 in the sine table's angle unit.
                int heading = stats[1] * 16;
                // Exit spots are tried in this order: left, right, front and back. carWidth is
                // the car's width. The first spot with no wall is used. When all four are blocked,
                // the exit is cancelled.
                int baseX = 9472 * ResourceReader.sin(heading) / 12 - carWidth * ResourceReader.cos(heading) / 2 >> 8;
                int baseY = -carWidth * ResourceReader.sin(heading) / 2 - 9472 * ResourceReader.cos(heading) / 12 >> 8;
                int offsetX = baseX - (2304 * ResourceReader.cos(heading) >> 8);
                int offsetY = baseY - (1536 * ResourceReader.sin(heading) >> 8);
                // GameState.pedestrian is the walker body stored when the player got in; it is
                // moved to each candidate spot and probed there.
                GameState.pedestrian.x = x + offsetX;
                GameState.pedestrian.y = y + offsetY;
                GameState.pedestrian.stats[1] = (byte) (stats[1] + 4 & 0xf);
                GameState.pedestrian.updateProbes();
                if (GameState.pedestrian.collideWithWalls(false)) {
                    int rightX = 9472 * ResourceReader.sin(heading) / 12 + carWidth * ResourceReader.cos(heading) / 2 >> 8;
                    int rightY = carWidth * ResourceReader.sin(heading) / 2 - 9472 * ResourceReader.cos(heading) / 12 >> 8;
                    offsetX = rightX + (2304 * ResourceReader.cos(heading) >> 8);
                    offsetY = rightY + (1536 * ResourceReader.sin(heading) >> 8);
                    GameState.pedestrian.x = x + offsetX;
                    GameState.pedestrian.y = y + offsetY;
                    GameState.pedestrian.stats[1] = (byte) (stats[1] + 12 & 0xf);
                    GameState.pedestrian.updateProbes();
                    if (GameState.pedestrian.collideWithWalls(false)) {
                        int frontX = 9472 * ResourceReader.sin(heading) / 2 - carWidth * ResourceReader.cos(heading) / 12 >> 8;
                        int frontY = -carWidth * ResourceReader.sin(heading) / 12 - 9472 * ResourceReader.cos(heading) / 2 >> 8;
                        offsetX = frontX + (2304 * ResourceReader.sin(heading) >> 8);
                        offsetY = frontY - (1536 * ResourceReader.cos(heading) >> 8);
                        GameState.pedestrian.x = x + offsetX;
                        GameState.pedestrian.y = y + offsetY;
                        GameState.pedestrian.stats[1] = (byte) (stats[1] + 12 & 0xf);
                        GameState.pedestrian.updateProbes();
                        if (GameState.pedestrian.collideWithWalls(false)) {
                            int backX = -9472 * ResourceReader.sin(heading) / 2 - carWidth * ResourceReader.cos(heading) / 12 >> 8;
                            int backY = -carWidth * ResourceReader.sin(heading) / 12 + 9472 * ResourceReader.cos(heading) / 2 >> 8;
                            offsetX = backX - (2304 * ResourceReader.sin(heading) >> 8);
                            offsetY = backY + (1536 * ResourceReader.cos(heading) >> 8);
                            GameState.pedestrian.x = x + offsetX;
                            GameState.pedestrian.y = y + offsetY;
                            GameState.pedestrian.stats[1] = (byte) (stats[1] + 12 & 0xf);
                            GameState.pedestrian.updateProbes();
                            if (GameState.pedestrian.collideWithWalls(false)) {
                                return;
                            }
                        }
                    }
                }
                // Exit speed squared, in (speed/27)^2 / speedDivisor. At 20 or more the player is
                // thrown out and takes (exitSpeedSq-20)/5 damage. Example: exitSpeedSq 45 gives 5 damage.
                int exitSpeedSq = GameState.player.speed / 27 * (GameState.player.speed / 27) / GameState.speedDivisor;
                // From here the exit goes ahead: the car becomes driverless and the stored walker
                // becomes the player.
                GameState.onActorEvent(this, 2);
                stats[0] = 5;
                GameState.player = GameState.pedestrian;
                GameState.pedestrian = null;
                GameState.activePlayer = GameState.player;
                // copyTo also copies the car's x and y over the probed spot, which is why the
                // chosen offset is added again further down.
                copyTo(GameState.player);
                GameState.player.stats[0] = 4;
                GameState.player.flags = 2;
                // Health comes back from playerHealth, which the walker mirrored while on foot.
                GameState.player.health = GameState.playerHealth;
                GameState.player.maxHealth = 100;
                GameState.player.speed = 1;
                // The walker turns a quarter from the car and is rounded down to a quarter facing.
                GameState.player.stats[1] += 4;
                GameState.player.stats[1] &= 0xf;
                GameState.player.stats[1] &= ~3;
                // Jumping out at speed hurts.
                if (exitSpeedSq >= 20) {
                    // Thrown out: down (0x400), control taken until it gets up, and the damage
                    // delivered through command 9.
                    GameState.player.flags |= 0x400;
                    GameState.playerInControl = false;
                    GameState.player.onPlayerWalkerCommand(9 | (exitSpeedSq - 20) / 5 << 8, null);
                    GameState.spawnBlast(GameState.player.getCenterX(), GameState.player.getCenterY(), 1);
                } else {
                    GameState.player.updateVelocity();
                }
                GameState.player.updateFrame();
                GameState.reloadEmptyWeapons();
                GameState.player.x += offsetX;
                GameState.player.y += offsetY;
                // The walker is listed again, in list 1.
                GameState.player.stats[9] = GameState.addToList((byte) 1, GameState.player);
                GameState.player.stats[10] = 1;
                GameState.playerOnFoot = true;
                GameState.dirtyFlags |= 4;
                GameState.dirtyFlags |= 2;
                return;
            }
            case 4:
                attackTarget(source);
                return;
            case 6:
                applyDamage(data >> 8 & 0xff);
                return;
            case 7:
                interact(2, this);
                explode();
                GameState.player.interact(7, null);
                return;
            case 9:
                applyDamage(data >> 8 & 0xff);
                break;
            case 10:
                // Command 10 only works below gear 3. The first call sets bit 4 and restarts
                // playerTimer; if bit 4 is still set when a later call comes 1400 ms (20 frames)
                // on, the player is pulled out and the walker gets command 10, the arrest. 0x2000
                // tells update that a call came this frame, so bit 4 lasts another 200 ms.
                if (stats[16] < 3) {
                    if ((flags & 4) != 4) {
                        flags |= 4;
                        GameState.playerTimer = 0;
                    } else if (GameState.playerTimer >= 1400) {
                        interact(2, source);
                        GameState.player.interact(10, source);
                    }
                }
                flags |= 0x2000;
                return;
            default:
                break;
        }
    }

    private void onPlayerWalkerCommand(int data, Car source) {
        switch (data & 0xff) {
            case 1: {
                // Go to vehicle and take it.
                int distance;
                // Command 1: walk to the car source and take it, within the square of about 119
                // px; beyond the square of about 33 px the walker just keeps walking toward it.
                if ((distance = distanceSqTo(source)) >= 0 && distance <= 14062) {
                    GameState.playerInControl = false;
                    target = source;
                    if (distance > 1102) {
                        flags &= ~0x200;
                        return;
                    }
                    // A car moving faster than 1366 cannot be entered: the attempt is dropped and
                    // the car drives off in mode 9.
                    if (source.speed > 1366) {
                        GameState.playerInControl = true;
                        target = null;
                        GameState.enterableCar = null;
                        GameState.playerTimer = 0;
                        flags &= ~0x200;
                        flags &= ~8;
                        updateFrame();
                        source.stats[6] = 9;
                        return;
                    }
                    // First arrival at the car: it receives command 3, the walker stops in the
                    // entry pose (0x200) and playerTimer starts.
                    if ((flags & 0x200) == 0) {
                        source.interact(3, this);
                        if (source.stats[0] != 5) {
                            flags |= 8;
                        }
                        speed = 0;
                        updateVelocity();
                        updateFrame();
                        flags |= 0x200;
                        GameState.playerTimer = 0;
                        return;
                    }
                    // Pulling a driver out of an AI car takes 840 ms; a 0x20 car's driver is
                    // pulled out after 420 ms, but the player does not get in. A driverless car
                    // takes 420 ms.
                    if (source.stats[0] == 6) {
                        if ((source.flags & 0x20) == 32 && GameState.playerTimer > 420) {
                            source.interact(2, source);
                            GameState.applyAction(10);
                            GameState.playerInControl = true;
                            flags = 2;
                            updateFrame();
                            return;
                        }
                        if (GameState.playerTimer <= 840) {
                            return;
                        }
                        source.interact(2, source);
                    } else if (GameState.playerTimer <= 420) {
                        return;
                    }
                    // 0x100000 makes the first taking of this car count only once.
                    if ((source.flags & 0x100000) == 0) {
                        GameState.applyAction(6);
                    }
                    source.flags |= 0x100000;
                    // Loot left in the car goes straight to the player.
                    if (source.stats[8] >= 0) {
                        if (source.stats[8] == 6) {
                            GameState.applyPickup(6, ResourceReader.randomRange(50, 500));
                        } else {
                            GameState.applyPickup(source.stats[8], ResourceReader.randomRange(1, 5));
                        }
                        source.stats[8] = -1;
                    }
                    // The walker is stored as GameState.pedestrian and leaves its list, and the
                    // car becomes the player (state 3) with angle matched to its facing, neutral
                    // gear and no steering.
                    GameState.pedestrian = this;
                    GameState.removeFromList(stats[10], stats[9]);
                    stats[9] = 0;
                    stats[10] = -1;
                    GameState.player = source;
                    GameState.activePlayer = GameState.player;
                    source.stats[0] = 3;
                    source.angle = 256 - (source.stats[1] << 4) << 8;
                    source.stats[16] = 0;
                    source.steerRate = 0;
                    source.tileKey = -1;
                    source.stats[6] = 0;
                    source.updateFrame();
                    GameState.playerOnFoot = false;
                    GameState.playerInControl = true;
                    GameState.onActorEvent(source, 1);
                    GameState.playSound(2);
                    driftDir = -1;
                    GameState.dirtyFlags |= 4;
                    GameState.dirtyFlags |= 2;
                    return;
                }
                GameState.playerInControl = true;
                flags &= ~0x200;
                return;
            }
            case 4:
                attackTarget(source);
                // Out of ammo: switch to the next loaded weapon.
                if (GameState.weaponAmmo[stats[3]] <= 0 && stats[3] != 1) {
                    // Cycles through the six slots. Slot 1 never uses ammo, so it is the fallback:
                    // returning to the starting slot shows message 24 and selects slot 1.
                    byte weapType = stats[3];
                    do {
                        stats[3]++;
                        stats[3] %= 6;
                    } while (GameState.weaponAmmo[stats[3]] <= 0 && stats[3] != weapType);
                    if (stats[3] == weapType) {
                        GameState.showMessage(ResourceReader.getString(24), 0, true);
                        stats[3] = 1;
                        return;
                    }
                    if (stats[3] == 5) {
                        GameState.placeCrosshair();
                    }
                    GameState.dirtyFlags |= 4;
                    return;
                }
                break;
            case 6:
                // Command 6: shot damage, 6 more while the player is walking to a car.
                health -= data >> 8 & 0xff;
                if (!GameState.playerInControl && GameState.enterableCar != null) {
                    health -= 6;
                }
                GameState.dirtyFlags |= 0x10002;
                if (health <= 0) {
                    health = 0;
                    interact(7, source);
                    return;
                }
                break;
            case 7:
                // Command 7: death, handled once. The walker stops and lies in kind 2, a sheet-7
                // mark is drawn, and an active mission script is aborted.
                if (GameState.playerDead) {
                    return;
                }
                speed = 0;
                flags = 2;
                health = 0;
                GameState.playerHealth = 0;
                updateVelocity();
                updateFrame();
                GameState.drawLayer(GameState.spriteSheets[7], 0, 0, x, y + 2, 0);
                if (source != null) {
                    GameState.pedestrian = source;
                }
                GameState.playerDead = true;
                GameState.panelTimer = 0;
                GameState.attackCooldown = 0;
                GameState.gameOverPhase = 0;
                if (GameState.activeMission >= 0) {
                    GameState.abortScript();
                    return;
                }
                break;
            case 9:
                // Command 9: damage; the refresh bits are set only when the damage is non-zero.
                health -= data >>> 8 & 0xff;
                if ((data >>> 8 & 0xff) != 0) {
                    GameState.dirtyFlags |= 0x10002;
                }
                if (health <= 0) {
                    health = 0;
                    interact(7, null);
                    return;
                }
                break;
            case 10:
                // Command 10: arrest. The walker goes down and playerArrested is set, with
                // panelTimer, attackCooldown and gameOverPhase reset.
                speed = 0;
                flags = 2;
                flags |= 0x400;
                updateVelocity();
                updateFrame();
                GameState.playerArrested = true;
                GameState.panelTimer = 0;
                GameState.attackCooldown = 0;
                GameState.gameOverPhase = 0;
                if (GameState.activeMission >= 0) {
                    GameState.abortScript();
                    return;
                }
                break;
            case 11:
                // Hit by a car.
                if (source.stats[6] == 7) {
                    source.speed = 2050;
                    source.updateVelocity();
                    source.stats[6] = 9;
                    source.timer = 0;
                    source.idleTime = 0;
                }
                absorbImpact(source, false);
                if ((flags & 0x400) == 0
                        && Math.abs(source.speedX) + Math.abs(source.speedY) > 512000 / GameState.speedDivisor << 8) {
                    if (GameState.enterableCar != null) {
                        GameState.enterableCar.stats[6] = 9;
                        GameState.enterableCar.timer = 0;
                        GameState.enterableCar.idleTime = 0;
                    }
                    onPlayerWalkerCommand(2569, source);
                    int knockoffX = (x - source.x >= 0 ? 1 : -1) * 2048;
                    int knockoffY = y - source.y >= 0 ? 1 : -1;
                    GameState.spawnBlast(getCenterX() + knockoffX, getCenterY() + knockoffY * 2048, 1);
                }
                speed = 0;
                flags = 2 | flags & 0x100;
                flags |= 0x400;
                GameState.enterableCar = null;
                GameState.aimTarget = null;
                GameState.playerInControl = false;
                updateFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Fires the current weapon at victim. A player car always uses weapon 3. Shots are limited to one
     * per weaponInterval ms.
     */
    private void attackTarget(Car victim) {
        target = victim;
        byte weapon = stats[3];
        if (stats[0] == 3) {
            weapon = 3;
        }
        if (GameState.reloadPending) {
            return;
        }
        // Shots are rate-limited by timer, which restarts at each attempt, including attempts
        // stopped for lack of ammo.
        if (timer > GameState.weaponInterval[weapon]) {
            // weaponAmmo keeps rounds in the low 16 bits and a reserve above them, and slot 1 uses
            // none. Emptying the rounds asks for a reload when the reserve is positive and moves
            // to the next weapon otherwise.
            int ammo = GameState.weaponAmmo[weapon];
            timer = 0;
            if (weapon != 1) {
                if ((ammo & 0xffff) <= 0) {
                    return;
                }
                if ((--ammo & 0xffff) < 0) {
                    return;
                }
                GameState.weaponAmmo[weapon] = ammo;
                GameState.dirtyFlags |= 4;
                if ((ammo & 0xffff) == 0) {
                    if ((ammo & ~0xffff) > 0) {
                        GameState.reloadPending = true;
                    } else {
                        GameState.nextWeapon();
                    }
                }
            }
            // The shooting pose is set once; updateFrame runs only when it was not already shown.
            if ((flags & 0x18) != 24) {
                flags |= 0x18;
                updateFrame();
            }
            GameState.lastShotFrame = GameState.frameTick;
            GameState.onActorEvent(GameState.player, 4);
            GameState.shotFired = true;
            GameState.applyAction(0);
            if (victim != null) {
                int distance = distanceSqTo(victim);
                // Missed.
                if (weapon != 5 && distance > 900 && ResourceReader.randomRange(0, 100) < GameState.weaponMissChance[weapon]) {
                    if (weapon > 1) {
                        GameState.spawnBlast(victim.getCenterX() + (ResourceReader.randomRange(-32, 33) << 8),
                                victim.getCenterY() + (ResourceReader.randomRange(-32, 33) << 8), 0);
                    }
                    return;
                }
                int relativeX = x - victim.x;
                int relativeY = y - victim.y;
                int damage = GameState.weaponDamage[weapon];
                // Walkers show a puff 8 px from their centre and take 15 more damage from within
                // 30 px; AI and driverless cars show a different puff.
                if (victim.stats[0] == 8) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (Math.abs(relativeX) > Math.abs(relativeY)) {
                        offsetX = -(relativeX >= 0 ? 1 : -1) * 2048;
                    } else {
                        offsetY = -(relativeX >= 0 ? 1 : -1) * 2048;
                    }
                    GameState.spawnBlast(victim.getCenterX() + offsetX, victim.getCenterY() + offsetY, 1);
                    if (distance < 900) {
                        damage += 15;
                    }
                } else if (victim.stats[0] == 6 || victim.stats[0] == 5) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (Math.abs(relativeX) > Math.abs(relativeY)) {
                        offsetX = -(relativeX >= 0 ? 1 : -1) * 2048;
                    } else {
                        offsetY = -(relativeX >= 0 ? 1 : -1) * 2048;
                    }
                    GameState.spawnBlast(victim.getCenterX() + offsetX, victim.getCenterY() + offsetY, 0);
                }
                // Slot 5 is an area blast offset from the victim toward the shooter by the product
                // of two random picks, in pixels, and ends the shot.
                if (weapon == 5) {
                    GameState.spawnBlast(victim.getCenterX(), victim.getCenterY(), 3);
                    GameState.applyBlast(
                            victim.x + (relativeX >= 0 ? 1 : -1)
                                    * (ResourceReader.randomRange(1, 4) * ResourceReader.randomRange(1, 4) << 8),
                            victim.y + (relativeY >= 0 ? 1 : -1)
                                    * (ResourceReader.randomRange(1, 4) * ResourceReader.randomRange(1, 4) << 8),
                            damage, 22500, this);
                    return;
                }
                // Other weapons above slot 1 add a puff 10 to 24 px from the victim toward the
                // shooter.
                if (weapon > 1) {
                    GameState.spawnBlast(victim.getCenterX() + (relativeX >= 0 ? 1 : -1) * (ResourceReader.randomRange(10, 24) << 8),
                            victim.getCenterY() + (relativeY >= 0 ? 1 : -1) * (ResourceReader.randomRange(10, 24) << 8), 0);
                }
                // Only the low 8 bits of damage fit in the command, so a damage of 300 arrives as
                // 44.
                victim.interact(6 | (damage & 0xff) << 8, this);
                return;
            }
            // No target: fire to the edge of the screen.
            if (weapon >= 1) {
                int bulletX = -1;
                int bulletY = -1;
                // getFacing picks the side: 0 and 2 use points near the right and left of the
                // camera area at this y, 1 and 3 near the top and bottom at this x, each 10 px
                // inside.
                switch (getFacing()) {
                    case 0:
                        bulletX = GameState.cameraTargetX + 32768 - 2560;
                        bulletY = y;
                        break;
                    case 1:
                        bulletX = x;
                        bulletY = GameState.cameraTargetY + 2560;
                        break;
                    case 2:
                        bulletX = GameState.cameraTargetX + 2560;
                        bulletY = y;
                        break;
                    case 3:
                        bulletX = x;
                        bulletY = GameState.cameraTargetY + 33024 - 2560;
                        break;
                    default:
                        break;
                }
                if (weapon == 5) {
                    GameState.applyBlast(bulletX, bulletY, GameState.weaponDamage[5], 22500, this);
                    GameState.spawnBlast(bulletX, bulletY, 3);
                    return;
                }
                GameState.spawnBlast(bulletX, bulletY, 0);
            }
        }
    }

    /**
     * Folds 16 facings into 4. Facings with bit value 2 clear map by >>2, so 5 gives 1; those with
     * it set give 0 for 2 and 14 and 2 for the others, so 6 gives 2.
     */
    public final int getFacing() {
        if ((stats[1] & 2) != 0) {
            if (stats[1] != 2 && stats[1] != 14) {
                return 2;
            }
            return 0;
        }
        return stats[1] >> 2;
    }

    /**
     * Chooses the frame from the body kind and refreshes the bounds that collisions and drawing
     * read. Walkers (kind 1) use 11 frames per quarter from 120 + sheet*44: +1 below speed 1280,
     * +2 above, +10 down or dead. The player walker (kind 2) uses 30 per quarter: +2 moving, +27
     * seated, +29 down. Cars use facing + sheet*16. Example: a kind-1 walker on sheet 1 facing 8
     * at speed 900 shows 22 + 1 + 164 = 187.
     */
    public final void updateFrame() {
        int newFrame = -1;
        switch (flags & 3) {
            case 0:
                newFrame = stats[11];
                break;
            case 1: {
                int base = (stats[1] >> 2) * 11;
                if (health > 0 && (flags & 0x400) != 1024) {
                    if (speed == 0) {
                        if ((flags & 8) == 8) {
                            base = walkerAimFrame();
                        }
                    } else if (speed < 1280) {
                        base++;
                    } else {
                        base += 2;
                    }
                } else {
                    base += 10;
                }
                newFrame = base + (120 + stats[11] * 44);
                break;
            }
            case 2:
                newFrame = getFacing() * 30;
                if (health > 0 && (flags & 0x400) != 1024) {
                    // Sitting.
                    if ((flags & 0x100) == 256) {
                        newFrame += 27;
                        break;
                    }
                    // Stopped.
                    if (speed == 0) {
                        if ((flags & 8) == 8) {
                            newFrame = playerAimFrame();
                        }
                        break;
                    }
                    // Moving.
                    newFrame += 2;
                    break;
                }
                newFrame += 29;
                break;
            case 3:
                newFrame = stats[1] + stats[11] * 16;
                break;
            default:
                break;
        }
        view.setAnimation(newFrame);
        refreshBounds();
    }

    /**
     * Picks an aiming frame toward target. The 256-step angle is cut into 12 bands of about 21.
     * The band around 0 (below 11 or from 245 up) gives ahead. framesPerFacing is the frame count per
     * facing, so newOffset / framesPerFacing is the facing quarter.
     */
    final int chooseOffset(int offset, Car target, int ahead, int turnedLeft, int turnedRight, int framesPerFacing, boolean setFacing) {
        int newOffset;
        if (target == null) {
            newOffset = offset + ahead;
        } else {
            newOffset = 0;
            int index;
            // y - target.y is passed so that a target higher on screen gives a positive component.
            if ((index = ResourceReader.angle(target.x - x, y - target.y)) < 245 && index >= 11) {
                if (index < 32) {
                    newOffset = turnedLeft;
                } else if (index < 53) {
                    newOffset = framesPerFacing + turnedRight;
                } else if (index < 74) {
                    newOffset = framesPerFacing + ahead;
                } else if (index < 96) {
                    newOffset = framesPerFacing + turnedLeft;
                } else if (index < 117) {
                    newOffset = 2 * framesPerFacing + turnedRight;
                } else if (index < 138) {
                    newOffset = 2 * framesPerFacing + ahead;
                } else if (index < 160) {
                    newOffset = 2 * framesPerFacing + turnedLeft;
                } else if (index < 181) {
                    newOffset = 3 * framesPerFacing + turnedRight;
                } else if (index < 202) {
                    newOffset = 3 * framesPerFacing + ahead;
                } else if (index < 224) {
                    newOffset = 3 * framesPerFacing + turnedLeft;
                } else if (index < 245) {
                    newOffset = turnedRight;
                }
            } else {
                newOffset = ahead;
            }
            if (setFacing) {
                // With setFacing the facing follows the aim: the quarter newOffset/framesPerFacing
                // becomes a 16-step facing.
                stats[1] = (byte) (newOffset / framesPerFacing << 2);
            }
        }
        return newOffset;
    }

    /**
     * Walker aim frame with 11 frames per quarter: ahead 3, left 7, right 5, and one more while
     * shooting at a target.
     */
    private int walkerAimFrame() {
        int calculatedOffset = chooseOffset((stats[1] >> 2) * 11, target, 3, 7, 5, 11, false);
        if (target != null && (flags & 0x18) == 24) {
            calculatedOffset++;
        }
        return calculatedOffset;
    }

    /**
     * Player aim frame with 30 frames per quarter: ahead 3, left 19, right 11, plus a weapon
     * offset: slots 1 and 3 add 0, slot 2 adds 2, slot 4 adds 4, slot 5 adds 6.
     */
    private int playerAimFrame() {
        int calculatedOffset = getFacing() * 30;
        int adj = stats[3] - 1;
        if (stats[3] > 3) {
            adj--;
        } else if (stats[3] == 3) {
            adj = 0;
        }
        calculatedOffset = chooseOffset(calculatedOffset, GameState.aimTarget, 3, 19, 11, 30, true) + adj * 2;
        if ((flags & 0x18) == 24) {
            calculatedOffset++;
        }
        return calculatedOffset;
    }

    /**
     * Puts the sprite at x, y and reads its bounds to set offsetX, offsetY, width and height in
     * the same fixed-point units.
     */
    public final void refreshBounds() {
        view.posX = x;
        view.posY = y;
        int[] bounds = view.getBounds();
        offsetX = (short) (x - bounds[0]);
        offsetY = (short) (y - bounds[1]);
        width = (short) (bounds[2] - bounds[0]);
        height = (short) (bounds[3] - bounds[1]);
    }

    /**
     * Draws a visible body: a shadow under walkers, a bob for items, the sprite, a muzzle flash
     * for the player car, smoke or wreck effects for dead cars, then the sprite's animation step
     * unless the menu is being repainted.
     */
    public final void draw() {
        Graphics g = GameState.graphics;
        if (!GameState.isVisible(this)) {
            return;
        }
        // Screen pixels: the fixed-point position shifted down, plus the screen offset.
        int relativeX = (x >> 8) + GameState.screenOffsetX;
        int relativeY = (y >> 8) + GameState.screenOffsetY;
        if (stats[0] == 8 || stats[0] == 4) {
            // Shadow.
            if ((flags & 0x18) == 24) {
                g.setColor(0xFFFFFF);
            } else if (stats[0] == 8 && (stats[6] == 2 || stats[6] == 3)) {
                g.setColor(0x00FF00);
            } else if ((flags & 0x1000) != 0) {
                g.setColor(0xFAE12D);
            } else {
                g.setColor(0x727272);
            }
            g.fillArc(relativeX - 8, relativeY, 16, 5, 0, 360);
        }
        if (stats[0] == 2) {
            // Items bob up and down.
            int phase = ((int) GameState.frameTick + relativeX - GameState.screenOffsetX + relativeY - GameState.screenOffsetY) & 0xff;
            relativeY -= 4 + (ResourceReader.sin(phase * 256 / 16 & 0xff) * 3 >> 8);
        }
        setPosition(relativeX, relativeY);
        // The flash shows on the shot's frame and on the next one.
        if (stats[0] == 3 && (flags & 0x18) == 24
                && (GameState.lastShotFrame == GameState.frameTick || GameState.lastShotFrame + 1L == GameState.frameTick)) {
            int drawX = relativeX + muzzleOffsets[stats[1] * 2];
            int drawY = relativeY + muzzleOffsets[stats[1] * 2 + 1];
            GameState.spriteSheets[1].drawCell(GameState.graphics, 341 + stats[1] / 2, drawX, drawY, 0, 0, 0);
        }
        // Dead cars with the damage animation on: an exploding car claims the first free
        // wreckEffects slot (marked -1) at its screen position, while other dead cars draw sheet
        // 0's animation for their facing, advancing every other frame and wrapping at its length.
        if ((stats[0] == 7 || stats[0] == 5 || stats[0] == 6 || stats[0] == 3) && stats[12] >= 0) {
            SpriteFont sf = null;
            byte newState = stats[1];
            if (health <= 0) {
                if (stats[0] == 7) {
                    for (int i = 0; i < 3; i++) {
                        if (GameState.wreckEffects[i][0] == -1) {
                            GameState.wreckEffects[i][0] = 0;
                            GameState.wreckEffects[i][1] = (short) relativeX;
                            GameState.wreckEffects[i][2] = (short) relativeY;
                            break;
                        }
                    }
                } else {
                    sf = GameState.spriteSheets[0];
                }
            }
            if (sf != null) {
                if (stats[12] >= sf.getAnimFrameCount(newState)) {
                    stats[12] = 0;
                }
                sf.drawAnimStep(GameState.graphics, newState, stats[12], relativeX, relativeY, 0, 0, 0);
                stats[12] = (byte) (stats[12] + (GameState.frameTick & 1L));
            }
        }
        if (!GameState.repaintBehindMenu) {
            // Walkers in the shooting pose loop on the firing frame, the aim frame when 0x8 is
            // set; everything else just advances.
            if (stats[0] == 4 || stats[0] == 8) {
                if ((flags & 0x18) != 0) {
                    int frameOffset;
                    if ((flags & 2) == 2) {
                        frameOffset = getFacing() * 30;
                    } else {
                        frameOffset = (stats[1] >> 2) * 11;
                    }
                    if ((flags & 8) == 8) {
                        frameOffset = stats[0] == 4 ? playerAimFrame() : walkerAimFrame();
                    }
                    if (stats[0] == 8) {
                        frameOffset += 120 + stats[11] * 44;
                    }
                    view.updateWithLoop(frameOffset);
                    return;
                }
                view.update();
                return;
            }
            view.update();
        }
    }

    /**
     * Draws four small wedges pointing inward around the body's centre, size px away. A negative
     * color picks a health colour: black when dead, red to yellow below half, yellow to green
     * above. With maxHealth 100, health 25 gives (255, 63, 0) and health 75 gives (192, 255, 0).
     */
    public final void drawGunSight(int color, int size, int combo) {
        int x = getCenterX();
        x >>= 8;
        int y = getCenterY();
        y >>= 8;

        int relativeX = x + GameState.screenOffsetX;
        int relativeY = y + GameState.screenOffsetY;

        Graphics g = GameState.graphics;

        if (color >= 0)
            g.setColor(color);
        else if (this.health <= 0)
            g.setColor(0);
        else if (this.health < this.maxHealth / 2) {
            g.setColor(0xFF, 255 * this.health / this.maxHealth, 0);
        } else {
            g.setColor(255 - 255 * (this.health - this.maxHealth / 2) / this.maxHealth,
                    255, 0);
        }

        // Above 12 the marker size doubles. Below it, the marker grows as combo falls. Example:
        // size 10 with combo 4 gives 10*50/10 = 50 px.
        if (combo > 12)
            size *= 2;
        else
            size = (size * 2 * 25) / ((combo + 1) * 2);

        g.drawLine(relativeX - size + 0, relativeY - 3,
                relativeX - size + 0, relativeY + 3);
        g.drawLine(relativeX - size + 1, relativeY - 2,
                relativeX - size + 1, relativeY + 2);
        g.drawLine(relativeX - size + 2, relativeY - 1,
                relativeX - size + 2, relativeY + 1);
        g.drawLine(relativeX - size + 3, relativeY - 0,
                relativeX - size + 3, relativeY + 0);

        g.drawLine(relativeX + size - 0, relativeY - 3,
                relativeX + size - 0, relativeY + 3);
        g.drawLine(relativeX + size - 1, relativeY - 2,
                relativeX + size - 1, relativeY + 2);
        g.drawLine(relativeX + size - 2, relativeY - 1,
                relativeX + size - 2, relativeY + 1);
        g.drawLine(relativeX + size - 3, relativeY - 0,
                relativeX + size - 3, relativeY + 0);

        g.drawLine(relativeX - 3, relativeY - size + 0,
                relativeX + 3, relativeY - size + 0);
        g.drawLine(relativeX - 2, relativeY - size + 1,
                relativeX + 2, relativeY - size + 1);
        g.drawLine(relativeX - 1, relativeY - size + 2,
                relativeX + 1, relativeY - size + 2);
        g.drawLine(relativeX - 0, relativeY - size + 3,
                relativeX + 0, relativeY - size + 3);

        g.drawLine(relativeX - 3, relativeY + size - 0,
                relativeX + 3, relativeY + size - 0);
        g.drawLine(relativeX - 2, relativeY + size - 1,
                relativeX + 2, relativeY + size - 1);
        g.drawLine(relativeX - 1, relativeY + size - 2,
                relativeX + 1, relativeY + size - 2);
        g.drawLine(relativeX - 0, relativeY + size - 3,
                relativeX + 0, relativeY + size - 3);
    }

    /**
     * Draws four corner brackets at ±size around the body's centre, each arm half of size long,
     * green with red and blue set from combo.
     */
    public final void drawRocketSight(int size, int combo) {
        int x = getCenterX();
        x >>= 8;
        int y = getCenterY();
        y >>= 8;

        x += GameState.screenOffsetX;
        y += GameState.screenOffsetY;
        int shade;

        // The shade wraps every 25.6 steps of combo, because it is masked to 8 bits.
        shade = combo * 10;
        shade &= 255;

        Graphics g = GameState.graphics;

        g.setColor(shade, 255, shade);

        g.drawLine(x - size, y - size,
                x - size, y - size / 2);

        g.drawLine(x - size, y + size,
                x - size, y + size / 2);

        g.drawLine(x - size + 0, y + size,
                x - size / 2, y + size);

        g.drawLine(x - size + 0, y - size,
                x - size / 2, y - size);

        g.drawLine(x + size, y - size,
                x + size / 2, y - size);

        g.drawLine(x + size, y - size,
                x + size, y - size / 2);

        g.drawLine(x + size, y + size,
                x + size / 2, y + size);

        g.drawLine(x + size, y + size,
                x + size, y + size / 2);
    }

    /**
     * Draws sheet 4's looping marker 5 px above the body's position, the step taken from the frame
     * counter modulo the animation's length.
     */
    public final void drawCarMarker() {
        view.posX = this.x;
        view.posY = this.y;

        int relativeX = this.x >> 8;
        int relativeY = (this.y >> 8);

        relativeY -= 5;
        relativeX += GameState.screenOffsetX;
        relativeY += GameState.screenOffsetY;

        int count = ((int) GameState.frameTick & 0xff) % GameState.spriteSheets[4].getAnimFrameCount(0);
        GameState.spriteSheets[4].drawAnimStep(GameState.graphics, 0, count, relativeX, relativeY, 0, 0, 0);
    }

    /**
     * Paints the sprite at a screen position given in whole pixels; the sprite keeps fixed-point
     * coordinates, so they are shifted up.
     */
    public final void setPosition(int xIn, int yIn) {
        view.posX = xIn << 8;
        view.posY = yIn << 8;
        view.paint(GameState.graphics);
    }

    /**
     * Switches behaviour mode. Only a real change stores the old mode in stats[7] and resets
     * target, timer and idleTime, so setting the same mode keeps the current target. Mode 0 on a
     * non-car snaps the goal to the nearest path node; mode 9 needs a road node, ahead first and
     * then any, and with none the body gets command 2 and state 5.
     */
    public final void setMode(byte mode, Car newTarget) {
        if (stats[6] != mode) {
            stats[7] = stats[6];
            stats[6] = mode;
            target = newTarget;
            timer = 0;
            idleTime = 0;
        }
        if (stats[6] == 0 && (flags & 3) != 3) {
            snapToNode();
        }
        if (stats[6] == 9 && !seekTarget(true) && !seekTarget(false)) {
            interact(2, null);
            stats[0] = 5;
        }
    }

    /**
     * Origin of the map cell holding x, in fixed point; with a tileSize of 64, x at 3700 px gives
     * 3648 px.
     */
    public final int snapX() {
        return (x >> 8) / GameState.tileSize * GameState.tileSize << 8;
    }

    public final int snapY() {
        return (y >> 8) / GameState.tileSize * GameState.tileSize << 8;
    }

    /**
     * pathNodes[type] keeps five shorts per node: x and y in pixels inside the cell, two words of
     * neighbour bytes and a byte of allowed exits; the results are fixed point.
     */
    public static final int pathNodeX(int tile, int nodeIndex) {
        return GameState.pathNodes[tile][nodeIndex * 5 + 0] << 8;
    }

    public static final int pathNodeY(int tile, int nodeIndex) {
        return GameState.pathNodes[tile][nodeIndex * 5 + 1] << 8;
    }

    /**
     * Neighbour in direction which (0..3): the low and high bytes of slot 2 for 0 and 1, of slot 3
     * for 2 and 3. A byte of 0xff comes back as -1, meaning none.
     */
    public static final byte pathNeighbour(int tile, int nodeIndex, int which) {
        if (which < 2) {
            return (byte) (GameState.pathNodes[tile][nodeIndex * 5 + 2] >>> which * 8 & 0xff);
        }
        return (byte) (GameState.pathNodes[tile][nodeIndex * 5 + 3] >>> (which - 2) * 8 & 0xff);
    }

    /**
     * Looks into the next cell in direction (steps +1, -mapWidth, -1, +mapWidth) for the node
     * nearest to the source node, shifted into that cell's coordinates, whose offset signs match
     * the direction's signs on both axes and whose Manhattan distance is below 75. Returns node
     * index | cell << 8, or -1.
     */
    public final short findNearestNode(int sourceTile, int sourceNode, int direction) {
        int[] tileStep = { 1, -GameState.mapWidth, -1, GameState.mapWidth };
        short nodeX = GameState.pathNodes[sourceTile][sourceNode * 5 + 0];
        short nodeY = GameState.pathNodes[sourceTile][sourceNode * 5 + 1];
        int startTile = GameState.cellIndexAt(x, y);
        int nextTile = startTile + tileStep[direction];
        int dirX = dirVectors[direction * 4 * 2];
        int dirY = dirVectors[direction * 4 * 2 + 1];
        int signX = dirX > 0 ? 1 : dirX == 0 ? 0 : -1;
        int signY = dirY > 0 ? 1 : dirY == 0 ? 0 : -1;
        int neighbourRegionOffsetX = signX * GameState.tileSize;
        int neighbourRegionOffsetY = signY * GameState.tileSize;
        // Horizontal steps must stay in the same row so that stepping off one edge does not land
        // in the next row; vertical steps only need to stay inside the map.
        if (((direction & 1) == 1 || startTile / GameState.mapWidth == nextTile / GameState.mapWidth) && nextTile >= 0
                && nextTile < GameState.mapCellCount) {
            int tile = GameState.attributeBuffer[nextTile] & 0x1f;
            if (GameState.pathNodes[tile] == null) {
                return -1;
            }
            int index = -1;
            int minDist = 75;
            for (int i = 0; i < GameState.pathNodes[tile].length; i += 5) {
                int dx = GameState.pathNodes[tile][i + 0] - (nodeX - neighbourRegionOffsetX);
                int dy = GameState.pathNodes[tile][i + 1] - (nodeY - neighbourRegionOffsetY);
                int dist;
                if ((dx > 0 ? 1 : dx == 0 ? 0 : -1) == signX && (dy > 0 ? 1 : dy == 0 ? 0 : -1) == signY
                        && (dist = Math.abs(dx) + Math.abs(dy)) < minDist) {
                    minDist = dist;
                    index = i;
                }
            }
            if (index >= 0) {
                return (short) (index / 5 & 0xff | nextTile << 8);
            }
        }
        return -1;
    }

    /**
     * Goal at a node of the current cell: its local position plus this cell's origin. stats[5]
     * keeps the cell type, not its index.
     */
    public final void setTarget(int tile, int nodeIndex) {
        targetX = pathNodeX(tile, nodeIndex) + snapX();
        targetY = pathNodeY(tile, nodeIndex) + snapY();
        stats[4] = (byte) nodeIndex;
        stats[5] = (byte) tile;
    }

    /**
     * Like setTarget, but the node lies in the given cell instead of the current one.
     */
    public final void setTargetFromTile(int tileCoord, int tile, int nodeIndex) {
        targetX = pathNodeX(tile, nodeIndex) + (GameState.cellToPixelX(tileCoord) << 8);
        targetY = pathNodeY(tile, nodeIndex) + (GameState.cellToPixelY(tileCoord) << 8);
        stats[4] = (byte) nodeIndex;
        stats[5] = (byte) tile;
    }

    /**
     * Aims at the nearest path node of the current cell by Manhattan distance in pixels. When the
     * cell type has no nodes, the first of the right, up, left and down neighbours that has nodes
     * lends its list, still measured in this cell's local coordinates; with none the goal is left
     * unchanged.
     */
    public final void snapToNode() {
        int localX = x - snapX() >> 8;
        int localY = y - snapY() >> 8;
        int tile = GameState.cellTypeAt(x, y);
        int startTile = GameState.cellIndexAt(x, y);
        int index = -1;
        int distance = 0x0FFFFFFF;
        if (GameState.pathNodes[tile] == null) {
            // Borrow the nodes of a neighbouring tile.
            int[] tileStep = { 1, -GameState.mapWidth, -1, GameState.mapWidth };
            for (int direction = 0; direction < 4; direction++) {
                int nextTile = startTile + tileStep[direction];
                if (((direction & 1) == 1 || startTile / GameState.mapWidth == nextTile / GameState.mapWidth)
                        && nextTile >= 0 && nextTile < GameState.mapCellCount) {
                    int neighbour = GameState.attributeBuffer[nextTile] & 0x1f;
                    if (GameState.pathNodes[neighbour] != null) {
                        tile = neighbour;
                        break;
                    }
                }
            }
            if (GameState.pathNodes[tile] == null) {
                return;
            }
        }
        short[] nodes = GameState.pathNodes[tile];
        for (int n = 0; n < nodes.length / 5; n++) {
            int nodeX = nodes[n * 5 + 0] - localX;
            int nodeY = nodes[n * 5 + 1] - localY;
            int dist;
            if ((dist = Math.abs(nodeX) + Math.abs(nodeY)) < distance) {
                distance = dist;
                index = n;
            }
        }
        setTarget(tile, index);
    }

    /**
     * roadNodes keeps seven ints per node: x and y in pixels, exit bits, two words of lane offset
     * bytes and two words of links.
     */
    public static final int trackX(int tile, int nodeIndex) {
        return GameState.roadNodes[tile][nodeIndex * 7 + 0] << 8;
    }

    public static final int trackY(int tile, int nodeIndex) {
        return GameState.roadNodes[tile][nodeIndex * 7 + 1] << 8;
    }

    /**
     * Link for one of four exits, the high or low 16 bits of slot 5 or 6; updateRacing reads the
     * neighbour cell from the high byte and the node from the low byte.
     */
    public static final short trackMeta(int tile, int node, int lane) {
        short meta = 0;
        switch (lane) {
            case 0:
                meta = (short) (GameState.roadNodes[tile][node * 7 + 5] >>> 16);
                break;
            case 1:
                meta = (short) (GameState.roadNodes[tile][node * 7 + 5] & 0xffff);
                break;
            case 2:
                meta = (short) (GameState.roadNodes[tile][node * 7 + 6] >>> 16);
                break;
            case 3:
                meta = (short) (GameState.roadNodes[tile][node * 7 + 6] & 0xffff);
                break;
            default:
                break;
        }
        return meta;
    }

    /**
     * Lane point: the node plus a lane byte centred on 128 times 10 px, so a byte of 131 moves it
     * 30 px. Lanes 0 and 2 also shift x by half of offset pixels; laneOffsetY does the same on y
     * for lanes 1 and 3.
     */
    public static final int laneOffsetX(int tile, int node, int lane, int offset) {
        int x = trackX(tile, node);
        switch (lane) {
            case 0:
                x += ((GameState.roadNodes[tile][node * 7 + 3] >>> 24) - 128) * 10 << 8;
                x += offset >> 1 << 8;
                break;
            case 1:
                x += ((GameState.roadNodes[tile][node * 7 + 4] >>> 24) - 128) * 10 << 8;
                break;
            case 2:
                x += ((GameState.roadNodes[tile][node * 7 + 3] >>> 8 & 0xff) - 128) * 10 << 8;
                x -= offset >> 1 << 8;
                break;
            case 3:
                x += ((GameState.roadNodes[tile][node * 7 + 4] >>> 8 & 0xff) - 128) * 10 << 8;
                break;
            default:
                break;
        }
        return x;
    }

    public static final int laneOffsetY(int tile, int node, int lane, int offset) {
        int y = trackY(tile, node);
        switch (lane) {
            case 0:
                y += ((GameState.roadNodes[tile][node * 7 + 3] >>> 16 & 0xff) - 128) * 10 << 8;
                break;
            case 1:
                y += ((GameState.roadNodes[tile][node * 7 + 4] >>> 16 & 0xff) - 128) * 10 << 8;
                y -= offset >> 1 << 8;
                break;
            case 2:
                y += ((GameState.roadNodes[tile][node * 7 + 3] & 0xff) - 128) * 10 << 8;
                break;
            case 3:
                y += ((GameState.roadNodes[tile][node * 7 + 4] & 0xff) - 128) * 10 << 8;
                y += offset >> 1 << 8;
                break;
            default:
                break;
        }
        return y;
    }

    /**
     * Puts the body on a lane, passing its size in pixels so the lane shift is half of it.
     */
    public final void placeOnLane(int tile, int node, int lane) {
        x = laneOffsetX(tile, node, lane, width >> 8);
        y = laneOffsetY(tile, node, lane, height >> 8);
    }

    /**
     * Points the body at a lane of the next node. If facing already equals the road heading
     * stats[14], no turn point is needed. Otherwise waypointX/Y become a turn point by the current
     * road node: 90% of the body size out with stats[3] -1 when the heading is a quarter turn left
     * (facing - 4), 25% out with +1 for any other heading. updateRacing and updateCarMode turn by
     * stats[3] once the point is passed.
     */
    public final void aimAtLane(int tile, int node, int lane) {
        if (stats[1] == stats[14]) {
            // Already heading along the targeted road.
            waypointX = -1;
            waypointY = -1;
            stats[3] = 0;
        } else {
            int roadX;
            int roadY;
            // Negative tile and node name a point through GameState.cellPointX/Y, used as the turn
            // base here and as the goal below.
            if (tile < 0) {
                roadX = GameState.cellPointX(-tile, -node) - (GameState.cellToPixelX(-tile) << 8);
                roadY = GameState.cellPointY(-tile, -node) - (GameState.cellToPixelY(-tile) << 8);
            } else {
                roadX = trackX(stats[5], stats[4]);
                roadY = trackY(stats[5], stats[4]);
            }
            int farTurnX = width * 9 / 10;
            int nearTurnX = width / 4;
            int farTurnY = height * 9 / 10;
            int nearTurnY = height / 4;
            switch (stats[1]) {
                case 0:
                    if (stats[14] == 12) {
                        waypointX = roadX - farTurnX;
                        stats[3] = -1;
                    } else {
                        waypointX = roadX - nearTurnX;
                        stats[3] = 1;
                    }
                    waypointY = roadY;
                    break;
                case 4:
                    waypointX = roadX;
                    if (stats[14] == 0) {
                        waypointY = roadY + farTurnY;
                        stats[3] = -1;
                        break;
                    }
                    waypointY = roadY + nearTurnY;
                    stats[3] = 1;
                    break;
                case 8:
                    if (stats[14] == 4) {
                        waypointX = roadX + farTurnX;
                        stats[3] = -1;
                    } else {
                        waypointX = roadX + nearTurnX;
                        stats[3] = 1;
                    }
                    waypointY = roadY;
                    break;
                case 12:
                    waypointX = roadX;
                    if (stats[14] == 8) {
                        waypointY = roadY - farTurnY;
                        stats[3] = -1;
                        break;
                    }
                    waypointY = roadY - nearTurnY;
                    stats[3] = 1;
                    break;
                default:
                    break;
            }
        }
        if (tile < 0) {
            targetX = GameState.cellPointX(-tile, -node);
            targetY = GameState.cellPointY(-tile, -node);
            return;
        }
        targetX = laneOffsetX(tile, node, lane, width >> 8);
        targetY = laneOffsetY(tile, node, lane, height >> 8);
        stats[4] = (byte) node;
        stats[5] = (byte) tile;
    }

    /**
     * Looks for the nearest road node, within 300 px by Manhattan distance, in this tile and its
     * four neighbours. aheadOnly only keeps nodes ahead on both axes. It returns false when none is
     * found.
     */
    public final boolean seekTarget(boolean aheadOnly) {
        int px = x >> 8;
        int py = y >> 8;
        int startTile = GameState.cellIndexAt(x, y);
        int index = -1;
        int tile = -1;
        int distance = 0x0FFFFFFF;
        int nextTile = startTile;
        int[] tileStep = { 1, -GameState.mapWidth, -1, GameState.mapWidth };
        // The own tile first, then the four neighbours.
        for (int direction = 0; direction < 5; direction++) {
            // nextTile lags one pass behind direction: pass 0 is the own cell and pass d uses step
            // d-1, so the odd passes are the horizontal steps that need the same-row test.
            if (((direction & 1) == 0 || startTile / GameState.mapWidth == nextTile / GameState.mapWidth) && nextTile >= 0
                    && nextTile < GameState.mapCellCount && GameState.roadNodes[nextTile] != null) {
                int[] nodes = GameState.roadNodes[nextTile];
                int nodeIndex = 0;
                for (int i = 0; i < nodes.length; i += 7) {
                    int nodeX = nodes[i + 0] - px;
                    int nodeY = nodes[i + 1] - py;
                    int dist;
                    // aheadOnly keeps only nodes whose x and y offsets both have the sign of
                    // dirVectors[stats[1]].
                    if ((!aheadOnly || (nodeX >= 0 ? 1 : -1) == (dirVectors[stats[1]] >= 0 ? 1 : -1)
                            && (nodeY >= 0 ? 1 : -1) == (dirVectors[stats[1]] >= 0 ? 1 : -1))
                            && (dist = Math.abs(nodeX) + Math.abs(nodeY)) < distance) {
                        distance = dist;
                        index = nodeIndex;
                        tile = nextTile;
                    }
                    nodeIndex++;
                }
            }
            if (direction < 4) {
                nextTile = startTile + tileStep[direction];
            }
        }
        if (distance <= 300 && index != -1) {
            targetX = trackX(tile, index);
            targetY = trackY(tile, index);
            stats[4] = (byte) index;
            stats[5] = (byte) tile;
            int toTargetX = targetX - x;
            int toTargetY = targetY - y;
            // The road heading is the axis toward the node: 0 right, 8 left, 12 down, 4 up.
            if (Math.abs(toTargetX) > Math.abs(toTargetY)) {
                stats[14] = (byte) (toTargetX > 0 ? 0 : 8);
            } else {
                stats[14] = (byte) (toTargetY >= 0 ? 12 : 4);
            }
            // Facing is set to the heading so that aimAtLane skips the turn point, then restored.
            // The lane is 3 - heading/4, so heading 0 gives lane 3 and heading 12 gives lane 0.
            byte savedFacing = stats[1];
            stats[1] = stats[14];
            if ((stats[14] & 3) > 2) {
                aimAtLane(tile, index, 3 - ((stats[14] & ~3) + 4 >> 2));
            } else {
                aimAtLane(tile, index, 3 - ((stats[14] & ~3) >> 2));
            }
            stats[1] = savedFacing;
            return true;
        }
        return false;
    }

    /**
     * Near means inside a square of half-size 200*max(2, 2*speed/speedDivisor) fixed-point units,
     * so faster bodies accept a wider square; at low speed it is 400.
     */
    private boolean isNearTarget() {
        int offset = 200 * Math.max(2, speed * 2 / GameState.speedDivisor);
        if (x > targetX - offset && x < targetX + offset && y > targetY - offset && y < targetY + offset) {
            return true;
        }
        return false;
    }

    /**
     * Passed the goal on the axis of the road heading, with stats[14] + 1 rounded to a quarter so
     * 15 counts as 0, and a margin of 400/speedDivisor.
     */
    private boolean isAtCorner() {
        int offset = 400 / GameState.speedDivisor;
        switch (stats[14] + 1 & 0xf & ~3) {
            case 0:
                if (x > targetX - offset) {
                    return true;
                }
                break;
            case 4:
                if (y < targetY + offset) {
                    return true;
                }
                break;
            case 8:
                if (x < targetX + offset) {
                    return true;
                }
                break;
            case 12:
                if (y > targetY - offset) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs one step of the walker's byte script about every 200 ms. Records are [length, op, arg,
     * ...]; advanceScript moves stats[15] by length+1 and prepares the record it lands on. timer
     * is reset after each pass, so each op sees the ms since the last pass.
     */
    private void runScript() {
        if (timer < 200) {
            stepAndCollide();
            return;
        }
        int distance;
        // A following or fleeing car drops its script once the player gets close.
        if (stats[6] != 4 && stats[6] != 5
                || ((distance = distanceSqTo(GameState.player)) <= 0 || stats[6] != 4 || distance >= 6400)
                && (stats[6] != 5 || distance >= 10000)) {
            if (stats[15] < GameState.scripts[stats[2]].length) {
                byte[] script = GameState.scripts[stats[2]];
                byte arg = script[stats[15] + 2];
                switch (script[stats[15] + 1]) {
                    case 0:
                        // Op 0 switches the sprite sheet; sheet 1 also gets flag 0x20.
                        stats[11] = arg;
                        setShape(GameState.spriteSheets[1]);
                        if (stats[11] >= 1 && stats[11] < 2) {
                            flags |= 0x20;
                        }
                        advanceScript();
                        break;
                    case 1: {
                        // Position.
                        byte tileCoord = script[stats[15] + 2 + 1];
                        // The byte after arg is the cell index and arg the node; the walker is
                        // placed there, facing 12 and stopped.
                        int mapTile = GameState.attributeBuffer[tileCoord] & 0x1f;
                        x = pathNodeX(mapTile, arg) + (GameState.cellToPixelX(tileCoord) << 8);
                        y = pathNodeY(mapTile, arg) + (GameState.cellToPixelY(tileCoord) << 8);
                        setFacing(12);
                        setSpeed(0);
                        advanceScript();
                        break;
                    }
                    case 2:
                        setFacing(arg);
                        advanceScript();
                        break;
                    case 3:
                        // Drive to the goal position.
                        setSpeed(maxSpeed);
                        stepAndCollide();
                        updateFrame();
                        if (isNearTarget()) {
                            advanceScript();
                            break;
                        }
                        steerTowardTarget(500);
                        break;
                    case 5:
                        // Wait.
                        targetY += timer;
                        if (targetY >= targetX) {
                            advanceScript();
                            return;
                        }
                        break;
                    case 6:
                        // Op 6 holds the walker still while blinkOn differs from whether its
                        // facing has bit value 4 clear, so it waits for its light.
                        if (blinkOn != ((stats[1] & 4) == 0)) {
                            if (speed != 0) {
                                setSpeed(0);
                                updateFrame();
                            }
                            return;
                        }
                        advanceScript();
                        break;
                    case 7:
                        // Loop.
                        stats[15] = 0;
                        for (int n = 0; n < arg; n++) {
                            advanceScript();
                        }
                        break;
                    case 8:
                        GameState.releaseActor(2, this);
                        return;
                    case 9:
                        // Op 9 fires at the target advanceScript found once the weapon delay has
                        // passed, and only then moves on.
                        if (idleTime >= GameState.weaponFireDelay[stats[3]]) {
                            idleTime = 0;
                            fireShot();
                            updateFrame();
                            advanceScript();
                        }
                        break;
                    default:
                        break;
                }
            } else if (stats[6] == 0) {
                stats[2] = -1;
                setMode((byte) 0, null);
            }
            timer = 0;
            return;
        }
        stats[2] = -1;
    }

    /**
     * Moves to the next record, from -1 to offset 0, and prepares it: op 3 sets the goal node, op
     * 5 sets the wait length in ms and stops, and op 9 looks up the target by id in list 2, then
     * list 3. targetX and targetY are cleared first so no earlier goal carries over.
     */
    final void advanceScript() {
        if (stats[15] == -1) {
            stats[15] = 0;
        } else {
            stats[15] += GameState.scripts[stats[2]][stats[15] + 0] + 1;
        }
        targetX = -1;
        targetY = -1;
        if (stats[15] >= GameState.scripts[stats[2]].length) {
            return;
        }
        byte[] script = GameState.scripts[stats[2]];
        byte arg = script[stats[15] + 2];
        switch (script[stats[15] + 1]) {
            case 3: {
                // Set goal position.
                byte tileCoord = script[stats[15] + 2 + 1];
                int mapTile = GameState.attributeBuffer[tileCoord] & 0x1f;
                targetX = pathNodeX(mapTile, arg) + (GameState.cellToPixelX(tileCoord) << 8);
                targetY = pathNodeY(mapTile, arg) + (GameState.cellToPixelY(tileCoord) << 8);
                stats[4] = arg;
                stats[5] = (byte) mapTile;
                return;
            }
            case 5:
                // Wait.
                targetX = arg * 1000;
                targetY = 0;
                timer = 0;
                setSpeed(0);
                updateFrame();
                return;
            case 9:
                target = GameState.findActor(2, -1, arg);
                if (target == null) {
                    target = GameState.findActor(3, -1, arg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Path walk for a walker in mode 0. It steps every frame and decides every 200 ms: react to a
     * bump, follow a detour, pause, keep aligned with the path, and pick the next node at a
     * junction.
     */
    private void updateWander() {
        stepAndCollide();
        if (timer < 200) {
            return;
        }
        flags &= ~0x40;
        // Bumped: step back 3 direction steps if a body was hit (collider is null for walls), turn
        // left and wait 400 ms via timer -200. The first bump starts a detour 20 direction steps
        // ahead; a bump during a detour heads for the node in the new direction, or detours again
        // when there is none.
        if ((flags & 0x200000) != 0) {
            if (collider != null) {
                x -= dirVectors[stats[1] * 2] * 3;
                y -= dirVectors[stats[1] * 2 + 1] * 3;
            }
            turnLeft(true);
            flags &= ~0x200000;
            timer = -200;
            if ((flags & 0x100) == 0) {
                waypointX = x + dirVectors[stats[1] * 2] * 10 * 2;
                waypointY = y + dirVectors[stats[1] * 2 + 1] * 10 * 2;
                flags |= 0x100;
                return;
            }
            byte nextNode;
            if ((nextNode = pathNeighbour(stats[5], stats[4], stats[1] >> 2)) == -1) {
                waypointX = x + dirVectors[stats[1] * 2] * 10 * 2;
                waypointY = y + dirVectors[stats[1] * 2 + 1] * 10 * 2;
                return;
            }
            setTarget(stats[5], nextNode);
            return;
        }
        if ((flags & 0x100) != 0) {
            // isNearTarget only reads targetX and targetY, so the detour point is swapped in for
            // the test and swapped back.
            int oldX = targetX;
            int oldY = targetY;
            targetX = waypointX;
            targetY = waypointY;
            if (isNearTarget()) {
                flags &= ~0x100;
                waypointX = -1;
                waypointY = -1;
            }
            targetX = oldX;
            targetY = oldY;
            accelerateBy(maxSpeed - speed);
            timer = 0;
            return;
        }
        // waypointX above 0 is a pause in ms; the walker brakes until timer reaches it, since
        // timer is not reset while pausing.
        if (waypointX > 0) {
            decelerate(accel);
            if (timer < waypointX) {
                return;
            }
            waypointX = 0;
            timer = 0;
            flags &= ~0x200;
            updateFrame();
        }
        // After 20 s without a pause there is a 15% chance per decision to pause 200 to 3000 ms.
        if (idleTime > 20000 && ResourceReader.randomRange(0, 100) < 15) {
            waypointX = ResourceReader.randomRange(2, 30) * 100;
            idleTime = 0;
        }
        int xMov = 0;
        int yMov = 0;
        // Facings with bit value 4 clear walk along x, so y is nudged toward the goal at walkSpeed
        // until within 3 px (768), and the other way round for the other facings.
        if ((stats[1] & 4) == 0) {
            int distance;
            if (Math.abs(distance = targetY - y) <= 768) {
                speedY = 0;
            } else {
                speedY = GameState.walkSpeed * (distance >= 0 ? 1 : -1);
                yMov = speedY;
            }
        } else {
            int distance;
            if (Math.abs(distance = targetX - x) <= 768) {
                speedX = 0;
            } else {
                speedX = GameState.walkSpeed * (distance >= 0 ? 1 : -1);
                xMov = speedX;
            }
        }
        if (isNearTarget()) {
            // At a node, exits are tried in the order of turnOrder row turnRand (0 to 3: a roll
            // below 30 adds 2, one above 50 adds 1) until one allowed by the node's exit bits.
            // With no allowed exit or no neighbour that way, the next cell is searched with
            // findNearestNode.
            int tile = stats[5];
            int edgeFlags = GameState.pathNodes[tile][stats[4] * 5 + 4] & 0xff;
            int turnRand = 0;
            if (ResourceReader.randomRange(0, 100) < 30) {
                turnRand = 2;
            }
            if (ResourceReader.randomRange(0, 100) > 50) {
                turnRand++;
            }
            int i = 0;
            int exitDir;
            // Pick a turn the node allows.
            do {
                if ((exitDir = stats[1] / 4 + turnOrder[turnRand * 4 + i++]) < 0) {
                    exitDir += 4;
                } else {
                    exitDir &= 3;
                }
            } while ((edgeFlags & 1 << exitDir) == 0 && i < 4);
            byte node = pathNeighbour(tile, stats[4], exitDir);
            byte nextCell = -1;
            if (node == -1 || i == 4) {
                short packed;
                if ((packed = findNearestNode(tile, stats[4], stats[1] / 4)) != -1) {
                    nextCell = (byte) (packed >>> 8);
                    node = (byte) (packed & 0xff);
                    tile = GameState.attributeBuffer[nextCell] & 0x1f;
                } else if (node == -1) {
                    return;
                }
            }
            if (nextCell == -1) {
                setTarget(tile, node);
            } else {
                setTargetFromTile(nextCell, tile, node);
            }
            // Needing all four tries inside the same cell ends in a pause of 500 to 15000 ms.
            if (i == 4 && nextCell == -1) {
                waypointX = ResourceReader.randomRange(1, 30) * 500;
                timer = 0;
            }
        }
        // accelerateBy may rebuild velocity from the facing and clear the cross axis, so the path
        // correction is put back.
        accelerateBy(maxSpeed - speed);
        if (xMov != 0 && speedX == 0) {
            speedX = xMov;
        }
        if (yMov != 0 && speedY == 0) {
            speedY = yMov;
        }
        steerTowardTarget(1000);
        timer = 0;
    }

    /**
     * Walker behaviour for modes 1 to 6. It moves every frame and decides every 200 ms, and
     * returns to mode 0 when its target is gone (except when fleeing) or the targeted player is
     * dead or arrested. Bumps, detours and pauses work as in updateWander, with longer detours and
     * a sideways turn toward the target, or away when fleeing.
     */
    private void updateChase() {
        if (target == null && stats[6] != 4) {
            setMode((byte) 0, null);
            return;
        }
        if (speed != 0) {
            stepAndCollide();
        }
        if (timer < 200) {
            flags &= ~0x18;
            return;
        }
        if (!GameState.playerDead && !GameState.playerArrested || target != GameState.player) {
            if ((flags & 0x200000) != 0) {
                if (collider != null) {
                    x -= dirVectors[stats[1] * 2] * 3;
                    y -= dirVectors[stats[1] * 2 + 1] * 3;
                }
                int xDif = targetX - x;
                int yDif = targetY - y;
                if (stats[6] == 4) {
                    xDif *= -1;
                    yDif *= -1;
                }
                if ((stats[1] & 4) == 0) {
                    setFacing(yDif >= 0 ? 12 : 4);
                } else {
                    setFacing(xDif > 0 ? 0 : 8);
                }
                flags &= ~0x200000;
                if ((flags & 0x100) == 0) {
                    waypointX = x + dirVectors[stats[1] * 2] * 10 * 4;
                    waypointY = y + dirVectors[stats[1] * 2 + 1] * 10 * 4;
                    flags |= 0x100;
                    return;
                }
                snapToNode();
                return;
            }
            if ((flags & 0x100) != 0) {
                int oldX = targetX;
                int oldY = targetY;
                targetX = waypointX;
                targetY = waypointY;
                if (isNearTarget()) {
                    flags &= ~0x100;
                    waypointX = -1;
                    waypointY = -1;
                }
                targetX = oldX;
                targetY = oldY;
                if (speed != 1280) {
                    speed = 1280;
                    updateVelocity();
                    updateFrame();
                }
                timer = 0;
                return;
            }
            // waypointY adds the ms since the last decision while a pause of waypointX ms runs.
            waypointY += timer;
            if (waypointX > 0) {
                decelerate(accel);
                if (waypointY < waypointX) {
                    return;
                }
                waypointX = 0;
                waypointY = 0;
                flags &= ~0x200;
                updateFrame();
            }
            // A target left behind follows the player: the stored walker means the player is in a
            // car, and a driverless car while on foot means the player got out.
            if (target != null) {
                if (target == GameState.pedestrian) {
                    target = GameState.player;
                } else if (target.stats[0] == 5 && GameState.playerOnFoot) {
                    target = GameState.player;
                }
                updateTargetPos();
            }
            switch (stats[6]) {
                case 1:
                    // Mode 1 rides at the car's position; once the car is no longer driven (state
                    // 6 or 3) the walker gets out.
                    if (target.stats[0] != 6 && target.stats[0] != 3) {
                        interact(2, null);
                        setMode((byte) 0, null);
                        break;
                    }
                    x = target.x;
                    y = target.y;
                    break;
                case 2: {
                    // Mode 2 follows the player, stopping within 32 px, and switches to mode 3
                    // when an aim target exists.
                    if (GameState.aimTarget != null) {
                        setMode((byte) 3, GameState.aimTarget);
                        break;
                    }
                    target = GameState.player;
                    steerTowardTarget(1000);
                    int distance;
                    if ((distance = distanceSqTo(target)) > 0 && distance < 1024) {
                        if (speed >= 0) {
                            decelerate(speed);
                            updateFrame();
                        }
                        break;
                    }
                    if (speed <= 1280) {
                        accelerateBy(accel);
                        updateFrame();
                    }
                    break;
                }
                case 3:
                    // Mode 3 stands and fires at the aim target, returning to mode 2 without one.
                    target = GameState.aimTarget;
                    if (target == null) {
                        setMode((byte) 2, GameState.player);
                        return;
                    }
                    decelerate(accel);
                    steerTowardTarget(1000);
                    if ((flags & 8) == 0) {
                        flags |= 8;
                        updateFrame();
                    }
                    if (idleTime >= GameState.weaponFireDelay[stats[3]]) {
                        idleTime = 0;
                        fireShot();
                        updateFrame();
                    }
                    break;
                case 4:
                    // Mode 4 runs from targetX/targetY at 1280 until it is 125 px away, then
                    // wanders at 512.
                    if (distanceSqToPoint(targetX, targetY) > 15625) {
                        // Give up once far enough away.
                        setMode((byte) 0, null);
                        speed = 512;
                        updateVelocity();
                        updateFrame();
                        return;
                    }
                    faceTargetSlow();
                    if (speed != 1280) {
                        speed = 1280;
                        updateVelocity();
                        updateFrame();
                    }
                    break;
                case 5:
                    // Mode 5 fires within 100 px; without a weapon it flees instead, and out of
                    // range a walker without flag 0x800 gives up.
                    if (stats[3] <= 0) {
                        setMode((byte) 4, target);
                        return;
                    }
                    steerTowardTarget(1000);
                    if (!GameState.cutsceneActive && distanceSqTo(target) <= 10000) {
                        if ((flags & 8) == 0) {
                            flags |= 8;
                            updateFrame();
                        }
                        if (idleTime >= GameState.weaponFireDelay[stats[3]]) {
                            idleTime = 0;
                            fireShot();
                            updateFrame();
                        }
                        break;
                    }
                    if ((flags & 0x800) == 0) {
                        setMode((byte) 0, null);
                        return;
                    }
                    break;
                case 6:
                    // Mode 6 pursues while the target lives, 0x20 walkers only while the player is
                    // wanted. Within 25 px of a car they stop, and 0x20 walkers issue command 10.
                    // Within 60 px they stop and shoot, unless the target is a car, they carry
                    // 0x20 and the wanted level is 2 or less. Beyond 80 px they run at 1280.
                    if (target.health > 0 && ((flags & 0x20) == 0 || GameState.wantedLevel != 0)) {
                        int distance = distanceSqTo(target);
                        if ((target.flags & 3) == 3 && distance <= 625 && target.health > 0) {
                            decelerate(accel);
                            if (!GameState.cutsceneActive && (flags & 0x20) != 0) {
                                target.interact(10, this);
                            }
                            return;
                        }
                        steerTowardTarget(1000);
                        if (!GameState.cutsceneActive && ((target.flags & 3) < 3 || (flags & 0x20) == 0 || GameState.wantedLevel > 2)
                                && distance <= 3600) {
                            decelerate(accel);
                            if ((flags & 8) == 0) {
                                flags |= 8;
                                updateFrame();
                            }
                            if (idleTime >= GameState.weaponFireDelay[stats[3]]) {
                                idleTime = 0;
                                fireShot();
                                updateFrame();
                            }
                            return;
                        }
                        // Otherwise continue the chase.
                        if (distance > 6400) {
                            if (speed != 1280) {
                                speed = 1280;
                                updateVelocity();
                                updateFrame();
                            }
                            break;
                        }
                        accelerateBy(GameState.speedDivisor);
                        break;
                    }
                    setMode((byte) 0, null);
                    return;
                default:
                    break;
            }
            timer = 0;
            return;
        }
        setMode((byte) 0, null);
    }

    /**
     * Road driving for AI cars. It moves every frame and decides every 200 ms: at a corner it
     * waits for the light or picks the next node from a route or a random exit, on a straight it
     * speeds up to 2050 and holds its lane, and while turning it keeps 800 to 1000 and turns a
     * step per decision once the turn point is passed.
     */
    private void updateRacing() {
        if (speed != 0) {
            stepAndCollide();
        }
        if (timer < 200) {
            return;
        }
        if (isAtCorner()) {
            byte tile = stats[5];
            // Wait at traffic lights.
            if (GameState.trafficLights != 0 && (stats[2] < 0 || stats[6] != 10 && stats[6] != 4 && stats[6] != 6)
                    && (blinkOn != ((stats[1] & 4) == 0) || blinkTimer > 7200)) {
                speed = 0;
                updateVelocity();
                return;
            }
            // Scripted route with records [length, node, cell]. On the last record the car brakes
            // and stats[15] is set to the route length, which stops later passes. The next heading
            // follows the larger axis toward the node, and the lane is heading/4 xor 2.
            if (stats[2] != -1) {
                if (stats[15] + 0 >= GameState.routes[stats[2]].length) {
                    return;
                }
                if (stats[15] + GameState.routes[stats[2]][stats[15] + 0] + 1 >= GameState.routes[stats[2]].length) {
                    decelerate(speed);
                    stats[15] = (byte) GameState.routes[stats[2]].length;
                    GameState.highlightRow = false;
                    return;
                }
                stats[15] += GameState.routes[stats[2]][stats[15] + 0] + 1;
                short routeNode = GameState.routes[stats[2]][stats[15] + 1];
                byte routeTile = GameState.routes[stats[2]][stats[15] + 2];
                int relX;
                int relY;
                if (routeNode >= 0 && routeTile >= 0) {
                    relX = trackX(routeTile, routeNode) - x;
                    relY = trackY(routeTile, routeNode) - y;
                } else {
                    relX = GameState.cellPointX(-routeTile, -routeNode) - x;
                    relY = GameState.cellPointY(-routeTile, -routeNode) - y;
                }
                if (Math.abs(relX) > Math.abs(relY)) {
                    stats[14] = (byte) (relX > 0 ? 0 : 8);
                } else {
                    stats[14] = (byte) (relY > 0 ? 12 : 4);
                }
                aimAtLane(routeTile, routeNode, stats[14] >> 2 ^ 2);
                // timer 133 brings the next decision one frame later, since 133 + 70 reaches 200.
                timer = 133;
                return;
            }
            // Random exit: bits 0, 2, 4 and 6 of the node's exit field allow the four directions,
            // trackMeta gives the link, and a missing neighbour (-1) leaves the choice to the next
            // decision.
            int edgeFlags = GameState.roadNodes[tile][stats[4] * 7 + 2];
            int turnRand = 0;
            if (ResourceReader.randomRange(0, 100) < 25) {
                turnRand = 2;
            }
            if (ResourceReader.randomRange(0, 100) > 50) {
                turnRand++;
            }
            int i = 0;
            int newAngle;
            do {
                if ((newAngle = stats[1] / 4 + turnOrder[turnRand * 4 + i++]) < 0) {
                    newAngle += 4;
                } else {
                    newAngle &= 3;
                }
            } while ((edgeFlags & 1 << newAngle * 2) == 0 && i <= 4);
            short link = trackMeta(tile, stats[4], newAngle);
            byte neighbourTile = (byte) (link >>> 8);
            short neighbourNode = (short) (link & 0xff);
            if (neighbourTile == -1) {
                return;
            }
            stats[14] = (byte) (newAngle << 2);
            aimAtLane(neighbourTile, neighbourNode, newAngle ^ 2);
        } else if (stats[1] == stats[14]) {
            if (speed < 2050) {
                accelerateBy(2050 - speed);
            }
            keepInLane();
        } else {
            if (speed > 1000) {
                decelerate(speed - 1000);
            } else if (speed < 800) {
                accelerateBy(1000 - speed);
            }
            // waypointX -1 means the turn point is behind: turn one step by stats[3], then decide
            // again two frames later (66 + 140 reaches 200).
            if (waypointX == -1) {
                if (stats[3] > 0) {
                    turnRight(false);
                } else {
                    turnLeft(false);
                }
                timer = 66;
                return;
            }
            switch (stats[1]) {
                case 0:
                    if (x >= waypointX) {
                        waypointX = -1;
                    }
                    break;
                case 4:
                    if (y <= waypointY) {
                        waypointX = -1;
                    }
                    break;
                case 8:
                    if (x <= waypointX) {
                        waypointX = -1;
                    }
                    break;
                case 12:
                    if (y >= waypointY) {
                        waypointX = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        timer = 0;
    }

    /**
     * Special modes of an AI car, deciding every 100 ms: 6 chases the target, 7 waits while being
     * entered and may drive off, 8 runs full physics after a hit until the car settles, and 9
     * drives to the nearest road.
     */
    private void updateCarMode() {
        if (stats[6] == 8) {
            updatePhysics();
        } else if (speed != 0) {
            stepAndCollide();
        }
        if (timer < 100) {
            return;
        }
        if (!GameState.playerDead && !GameState.playerArrested || target != GameState.player) {
            switch (stats[6]) {
                case 6:
                    // Mode 6 steers by alignHeading toward the target, holds the lane when lined
                    // up and turns every 500 ms otherwise; within 80 px of a target on foot it
                    // slows to 500 and then lets its driver out.
                    if (target == null) {
                        stats[12] = -1;
                        setMode((byte) 0, null);
                        return;
                    }
                    if (stats[12] < 0) {
                        stats[12] = 0;
                    }
                    if (target == GameState.pedestrian) {
                        target = GameState.player;
                    } else if (target.stats[0] == 5 && GameState.playerOnFoot) {
                        target = GameState.player;
                    }
                    updateTargetPos();
                    alignHeading();
                    if (stats[14] == stats[1]) {
                        keepInLane();
                    } else if (idleTime > 500) {
                        if (stats[3] > 0) {
                            turnRight(false);
                        } else {
                            turnLeft(false);
                        }
                        idleTime = 0;
                    }
                    if ((target.flags & 3) < 3 && distanceSqTo(target) < 6400) {
                        if (speed > 500) {
                            decelerate(speed - 500);
                            return;
                        }
                        interact(2, null);
                        return;
                    }
                    if ((flags & 0x200000) == 0) {
                        adjustSpeed(false);
                        return;
                    }
                    accelerateBy(2050 - speed);
                    break;
                case 7:
                    // Mode 7: in the frame where idleTime passes 500 there is a 5% roll to speed
                    // off in mode 9; otherwise the car brakes.
                    if ((flags & 0x800) == 0 && idleTime >= 500 && idleTime - 70 < 500
                            && ResourceReader.randomRange(0, 100) >= 95) {
                        speed = 2050;
                        updateVelocity();
                        stats[6] = 9;
                        timer = 0;
                        idleTime = 0;
                        return;
                    }
                    decelerate(speed);
                    return;
                case 8:
                    // Mode 8 ends when both axes are at most 512: an unscripted car looks for a
                    // road in mode 9, others resume stats[7], and a car whose previous mode was 4
                    // or 6 lets its driver out.
                    if (Math.abs(speedX) <= 512 && Math.abs(speedY) <= 512) {
                        if (stats[2] == -1) {
                            setMode((byte) 9, null);
                            return;
                        }
                        setMode(stats[7], null);
                        if (stats[7] != 6 && stats[7] != 4) {
                            break;
                        }
                        interact(2, target);
                        return;
                    }
                    break;
                case 9:
                    // Mode 9 slows by 256 after a bump; every 250 ms it turns toward the heading
                    // at 1000 or runs at 2050 in lane, and returns to mode 0 within 37 px (1369)
                    // of the goal on a quarter facing.
                    if ((flags & 0x200000) != 0) {
                        decelerate(256);
                        flags &= ~0x200000;
                        return;
                    }
                    if (idleTime > 250) {
                        alignHeading();
                        if (stats[14] != stats[1]) {
                            if (stats[3] > 0) {
                                turnRight(false);
                            } else {
                                turnLeft(false);
                            }
                            adjustSpeed(true);
                        } else {
                            adjustSpeed(false);
                            keepInLane();
                        }
                        idleTime = 0;
                    }
                    if (distanceSqToPoint(targetX, targetY) < 1369 && (stats[1] & 3) == 0) {
                        setMode((byte) 0, null);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        setMode((byte) 0, null);
    }

    /**
     * slow holds 1000 from either side; otherwise speed rises toward 2050 and is never lowered.
     */
    private void adjustSpeed(boolean slow) {
        if (slow) {
            if (speed > 1000) {
                decelerate(speed - 1000);
                return;
            }
            if (speed < 1000) {
                accelerateBy(1000 - speed);
                return;
            }
        } else if (speed < 2050) {
            accelerateBy(2050 - speed);
        }
    }

    /**
     * Only on quarter facings: nudges the cross axis toward targetX/targetY at laneSpeed until
     * within 2 px (512).
     */
    private void keepInLane() {
        if ((stats[1] & 3) != 0) {
            return;
        }
        if ((stats[1] & 4) == 0) {
            int distance;
            if (Math.abs(distance = targetY - y) <= 512) {
                speedY = 0;
                return;
            }
            speedY = GameState.laneSpeed * (distance >= 0 ? 1 : -1);
            return;
        }
        int distance;
        if (Math.abs(distance = targetX - x) <= 512) {
            speedX = 0;
            return;
        }
        speedX = GameState.laneSpeed * (distance >= 0 ? 1 : -1);
    }

    /**
     * Centre of the sprite box, in fixed point.
     */
    public final int getCenterX() {
        return x - offsetX + width / 2;
    }

    public final int getCenterY() {
        return y - offsetY + height / 2;
    }

    public final void setTargetPoint(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void setTargetCar(Car car) {
        this.target = car;
        updateTargetPos();
    }

    /**
     * A walker on foot heading to a car aims at a point shifted from the car's centre by half its
     * size along the car's angle.
     */
    public final void updateTargetPos() {
        if (target == null) {
            return;
        }
        targetX = target.getCenterX();
        targetY = target.getCenterY();
        if (stats[0] == 4 && (target.stats[0] == 5 || target.stats[0] == 6)) {
            targetX += (target.width / 2 >> 8) * ResourceReader.cos(target.angle >> 8);
            targetY -= (target.height / 2 >> 8) * ResourceReader.sin(target.angle >> 8);
        }
    }

    /**
     * Turns to the axis facing toward the target, at most once per interval ms of idleTime. The
     * diagonal pull (2:3) keeps the current axis unless the other is clearly larger.
     */
    public final void steerTowardTarget(int interval) {
        int xDif = targetX - x;
        int yDif = targetY - y;
        if (idleTime > interval || speed == 0) {
            byte prevFacing = stats[1];
            int horizontalFacing = xDif > 0 ? 0 : 8;
            int verticalFacing = yDif >= 0 ? 12 : 4;
            int absXDif = Math.abs(xDif);
            int absYDif = Math.abs(yDif);
            // Example: dx 300 and dy -250 first pick 0; then 250*3 > 300*2, so the facing switches
            // to 4.
            if (absXDif > absYDif) {
                setFacing(horizontalFacing);
            } else {
                setFacing(verticalFacing);
            }
            // Padding for diagonal steering.
            if ((stats[1] & 4) == 0) {
                if (absYDif * 3 > absXDif * 2) {
                    setFacing(verticalFacing);
                }
            } else if (absXDif * 3 > absYDif * 2) {
                setFacing(horizontalFacing);
            }
            if (prevFacing != stats[1]) {
                idleTime = 0;
            }
        }
    }

    /**
     * Turns away from the target along the larger axis, at most once per 1000 ms of idleTime while
     * moving; flee mode uses it.
     */
    public final void faceTargetSlow() {
        if (idleTime > 1000 || speed == 0) {
            int dx = targetX - x;
            int dy = targetY - y;
            byte prevFacing = stats[1];
            if (Math.abs(dx) > Math.abs(dy)) {
                setFacing(dx < 0 ? 0 : 8);
            } else {
                setFacing(dy < 0 ? 12 : 4);
            }
            if (prevFacing != stats[1]) {
                idleTime = 0;
            }
        }
    }

    /**
     * Sets stats[14] to the 16-step heading toward the target and stats[3] to the turn side. The
     * slope dx/dy is in 1/256 steps and picks 0..3 steps from the vertical.
     */
    public final void alignHeading() {
        int dx = targetX - x;
        int dy = targetY - y;
        if (dy == 0) {
            stats[14] = (byte) (dx > 0 ? 0 : 8);
            return;
        }
        // Example: dx 100 and dy -300 give a slope of 85, so 3, kept as 3 since dx > 0 and dy < 0.
        int slope = Math.abs((dx << 8) / dy);
        byte newAngle;
        if (slope < 128) {
            newAngle = 3;
        } else if (slope < 256) {
            newAngle = 2;
        } else if (slope < 384) {
            newAngle = 1;
        } else {
            newAngle = 0;
        }
        if (dx > 0) {
            if (dy > 0) {
                newAngle = (byte) (16 - newAngle);
            }
        } else if (dy > 0) {
            newAngle = (byte) (8 + newAngle);
        } else {
            newAngle = (byte) (8 - newAngle);
        }
        stats[14] = (byte) (newAngle & 0xf);
        stats[3] = (byte) (newAngle - stats[1] > 0 ? 1 : newAngle - stats[1] == 0 ? 0 : -1);
        // The turn side flips when going round through 16 is shorter.
        if (Math.abs(newAngle - stats[1]) > Math.abs(newAngle + 16 - stats[1])) {
            stats[3] *= -1;
        }
    }

    /**
     * Squared distance in whole pixels; the positions are shifted down before squaring.
     */
    public final int distanceSqTo(Car other) {
        int dx = other.x - x >> 8;
        int dy = other.y - y >> 8;
        return dx * dx + dy * dy;
    }

    public final int distanceSqToPoint(int x, int y) {
        int dx = x - this.x >> 8;
        int dy = y - this.y >> 8;
        return dx * dx + dy * dy;
    }

    public final void setSpeed(int newSpeed) {
        speed = newSpeed;
        updateVelocity();
    }

    public final int getSpeed() {
        return speed;
    }

    /**
     * Raises speed by delta, at most accel per call and up to maxSpeed. The on-foot player holds
     * at 1792 for 1200 ms before going faster. A real change ends the shooting pose and rebuilds
     * the velocity.
     */
    public final void accelerateBy(int delta) {
        int oldSpeed = speed;
        if (stats[0] == 4) {
            if (speed == 1792 && timer < 1200) {
                return;
            }
            speed += delta > accel ? accel : delta;
            if (oldSpeed < 1792 && speed >= 1792) {
                speed = 1792;
                timer = 0;
            } else if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        } else {
            speed += delta > accel ? accel : delta;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }
        if (speed == oldSpeed) {
            return;
        }
        if ((flags & 0x18) != 0) {
            flags &= ~0x18;
            updateFrame();
        } else if (oldSpeed == 0 && speed > 0) {
            updateFrame();
        }
        updateVelocity();
    }

    /**
     * Lowers a forward speed by at most 700 per call, down to zero; reverse speeds are left alone.
     */
    public final void decelerate(int delta) {
        if (speed <= 0) {
            return;
        }
        speed -= delta > 700 ? 700 : delta;
        if (speed <= 0) {
            speed = 0;
            updateFrame();
        }
        updateVelocity();
    }

    /**
     * Velocity is the facing vector times speed/speedDivisor; the division comes first, so speeds
     * below speedDivisor give no motion. Facing -1 stops the body.
     */
    final void updateVelocity() {
        if (stats[1] != -1) {
            speedX = dirVectors[stats[1] * 2] * (speed / GameState.speedDivisor);
            speedY = dirVectors[stats[1] * 2 + 1] * (speed / GameState.speedDivisor);
            return;
        }
        speedX = 0;
        speedY = 0;
    }

    /**
     * Advances the position by one 70 ms frame of velocity.
     */
    public final void move() {
        x += speedX * 70 >> 8;
        y += speedY * 70 >> 8;
    }

    /**
     * Moves the body one frame and resolves collisions by state, saving the start position in
     * savedX/savedY so that blocked moves can be undone.
     */
    public final void stepAndCollide() {
        savedX = x;
        savedY = y;
        byte savedFacing = stats[1];
        if (speed == 0 && speedX == 0 && speedY == 0 && steerRate == 0) {
            // A standing car is still checked against walls, so it is pushed out of any overlap.
            if ((flags & 3) == 3) {
                collideWithWalls(true);
            }
            flags &= ~0x40;
            return;
        }
        if ((flags & 0x800) == 0 && tileKey != -1) {
            int regionIndex = GameState.cellIndexAt(x, y);
            if (tileKey >> 16 != regionIndex) {
                tileKey = -1;
            }
        }
        switch (stats[0]) {
            // State 1 never moves.
            case 1:
                return;
            case 3:
            // Player and driverless cars move and are resolved against walls and lists 2 and 3.
            case 5:
                move();
                updateProbes();
                collideWithWalls(true);
                collideWithBodies(GameState.activeLists[2], true, true);
                collideWithBodies(GameState.activeLists[3], true, true);
                return;
            case 4:
                // The auto-walking player undoes a blocked step except against the car it is
                // entering; in control it slides around obstacles.
                if (!GameState.playerInControl && (flags & 0x400) == 0) {
                    move();
                    updateProbes();
                    if (!collideWithWalls(false) && !collideWithBodies(GameState.activeLists[3], true, true)
                            || collider != null && collider == GameState.enterableCar) {
                        break;
                    }
                    x = savedX;
                    y = savedY;
                    return;
                }
                slideAroundObstacle();
                return;
            case 6: {
                // AI cars in a special mode follow the driven-car rules and also hit the player on
                // foot.
                if (stats[6] != 0) {
                    move();
                    updateProbes();
                    collideWithWalls(true);
                    if (GameState.playerOnFoot) {
                        collideWithBodies(GameState.player, false, true);
                    }
                    collideWithBodies(GameState.activeLists[2], true, true);
                    collideWithBodies(GameState.activeLists[3], true, true);
                    return;
                }
                // Road traffic: mid-turn at 800..1000 with the turn point passed, the look-ahead
                // is one normal frame; otherwise the probes are placed 37 px along the velocity,
                // or a quarter of that along the facing when larger.
                if (stats[1] != stats[14] && waypointX == -1 && speed >= 800 && speed <= 1000) {
                    move();
                } else {
                    int xDelta = 9472 * speedX / (Math.abs(speedX) + Math.abs(speedY) + 1);
                    int yDelta = 9472 * speedY / (Math.abs(speedX) + Math.abs(speedY) + 1);
                    int deltaX = (9472 * ResourceReader.sin(256 - stats[1] * 16) >> 8) / 4;
                    int deltaY = (9472 * ResourceReader.cos(256 - stats[1] * 16) >> 8) / 4;
                    if (Math.abs(deltaX) + Math.abs(deltaY) > Math.abs(xDelta) + Math.abs(yDelta)) {
                        xDelta = deltaX;
                        yDelta = deltaY;
                    }
                    x += xDelta;
                    y += yDelta;
                }
                updateProbes();
                // Look ahead: slow down before running into something.
                if (collideWithBodies(GameState.player, false, false) || collideWithBodies(GameState.activeLists[3], true, false)) {
                    if (collider.distanceSqToPoint(savedX, savedY) > 2053) {
                        speed -= maxSpeed * 70 / 1000;
                    } else {
                        speed -= 2 * maxSpeed * 70 / 1000;
                    }
                    if (speed < 400) {
                        speed = 0;
                    }
                    updateVelocity();
                    if (stats[1] != stats[14]) {
                        x = savedX;
                        y = savedY;
                        stats[1] = savedFacing;
                        angle = 256 - stats[1] * 16 << 8;
                        updateVelocity();
                        updateFrame();
                        return;
                    }
                }
                // After the look-ahead the real step is taken from the saved position, with full
                // responses.
                x = savedX;
                y = savedY;
                if (speed == 0 && speedX == 0 && speedY == 0) {
                    break;
                }
                move();
                updateProbes();
                collideWithBodies(GameState.player, false, true);
                collideWithBodies(GameState.activeLists[3], true, true);
                collideWithBodies(GameState.activeLists[2], true, true);
                return;
            }
            case 8:
                // A walker that hits anything is put back and stopped, with its timers restarted.
                move();
                updateProbes();
                if (!collideWithWalls(false) && !collideWithBodies(GameState.activeLists[3], true, true)) {
                    break;
                }
                timer = 0;
                idleTime = 0;
                x = savedX;
                y = savedY;
                speedX = 0;
                speedY = 0;
                speed = 0;
                return;
            default:
                move();
                break;
        }
    }

    /**
     * Player-controlled walking step. A blocked step is undone; against a wall the walker slides
     * along it, against a car it plans a walk around, against a moving walker it deflects that
     * walker, and against anything else it stops.
     */
    private void slideAroundObstacle() {
        move();
        updateProbes();
        boolean hitWall;
        if (!(hitWall = collideWithWalls(false)) && !collideWithBodies(GameState.activeLists[3], true, false)
                && !collideWithBodies(GameState.activeLists[2], true, false)) {
            flags &= ~0xc0;
            return;
        }
        x = savedX;
        y = savedY;
        if (hitWall) {
            // Hit a wall: try to slide along it one way, then the other.
            speed--;
            // Bits 0x40 and 0x80 remember which slide worked: 0xc0 means the first direction and
            // 0x40 alone the second, so the next blocked frame tries that one first.
            if ((flags & 0x40) == 0 || (flags & 0x80) != 0) {
                flags &= ~0xc0;
                int wallAngle;
                if ((stats[1] & 2) == 0) {
                    wallAngle = stats[1] + 12;
                } else {
                    wallAngle = stats[1] + 14;
                }
                wallAngle %= 16;
                // On a diagonal facing with a slide direction whose bit value 4 is clear, the
                // slide keeps the walking speed; otherwise it uses 512.
                if ((stats[1] & 2) != 0 && (wallAngle & 4) == 0) {
                    speedX = dirVectors[wallAngle * 2] * (speed / GameState.speedDivisor);
                    speedY = 0;
                } else {
                    speedX = dirVectors[wallAngle * 2] * (512 / GameState.speedDivisor);
                    speedY = dirVectors[wallAngle * 2 + 1] * (512 / GameState.speedDivisor);
                }
                move();
                updateProbes();
                if (!collideWithWalls(false) && !collideWithBodies(GameState.activeLists[3], true, false)) {
                    flags |= 0xc0;
                    return;
                }
                x = savedX;
                y = savedY;
            }
            if ((flags & 0x40) == 0 || (flags & 0x80) == 0) {
                flags &= ~0xc0;
                int wallAngle;
                if ((stats[1] & 2) != 0) {
                    wallAngle = stats[1] + 2;
                } else {
                    wallAngle = stats[1] + 4;
                }
                wallAngle %= 16;
                if ((stats[1] & 2) != 0 && (wallAngle & 4) == 0) {
                    speedX = dirVectors[wallAngle * 2] * (speed / GameState.speedDivisor);
                    speedY = 0;
                } else {
                    speedX = dirVectors[wallAngle * 2] * (512 / GameState.speedDivisor);
                    speedY = dirVectors[wallAngle * 2 + 1] * (512 / GameState.speedDivisor);
                }
                move();
                updateProbes();
                if (!collideWithWalls(true) && !collideWithBodies(GameState.activeLists[3], true, true)) {
                    flags |= 0x40;
                    return;
                }
                x = savedX;
                y = savedY;
            }
            speed = 0;
            speedX = 0;
            speedY = 0;
            return;
        }
        // collider was set by collideWithBodies during the failed step above. In this branch it is
        // never null, because hitWall is false here and one of the collideWithBodies tests returned
        // true.
        Car other = collider;
        switch (other.stats[0]) {
            case 5:
            case 6: {
                // Walk around the car.
                int left = other.x - other.offsetX;
                int top = other.y - other.offsetY;
                byte facing = stats[1];
                if ((stats[1] & 2) != 0) {
                    if (stats[1] != 2 && stats[1] != 14) {
                        facing = 8;
                    } else {
                        facing = 0;
                    }
                }
                if ((facing & 4) == 0) {
                    targetX = left;
                    targetY = y;
                    if (facing == 0) {
                        targetX += other.width;
                        targetX += 1024;
                        targetX += 1153;
                    } else {
                        targetX -= 1024;
                        targetX -= 1153;
                    }
                } else {
                    targetX = x;
                    targetY = top;
                    if (facing == 12) {
                        targetY += other.height;
                        targetY += 769;
                        targetY += 1024;
                    } else {
                        targetY -= 769;
                        targetY -= 1024;
                    }
                }
                x = targetX;
                y = targetY;
                updateProbes();
                x = savedX;
                y = savedY;
                if (!collideWithWalls(false) && !collideWithBodies(GameState.activeLists[3], true, false)) {
                    // The spot has to stay free for more than 100 ms before the walker takes over
                    // and walks there at 1792 with 0x100 set.
                    if ((flags & 0x40) == 0) {
                        idleTime = 0;
                        flags |= 0x40;
                    } else if (idleTime > 100) {
                        GameState.playerInControl = false;
                        GameState.enterableCar = null;
                        GameState.aimTarget = null;
                        stats[1] = facing;
                        speed = 1792;
                        updateVelocity();
                        flags &= ~0x40;
                        flags |= 0x100;
                    }
                } else {
                    flags &= ~0x100;
                }
                updateFrame();
                return;
            }
            case 8: {
                // Push the pedestrian aside.
                move();
                if (other.speedX == 0 && other.speedY == 0) {
                    return;
                }
                int turnDirection;
                // The moving walker is turned three facing steps toward the side it is on and sent
                // at 512.
                if (unitVectors[stats[1] * 2] == 0) {
                    turnDirection = (x - other.x >= 0 ? 1 : -1) * (unitVectors[stats[1] * 2 + 1] >= 0 ? 1 : -1);
                } else {
                    turnDirection = (y - other.y >= 0 ? 1 : -1) * -(unitVectors[stats[1] * 2] >= 0 ? 1 : -1);
                }
                int newAngle;
                if ((newAngle = stats[1] + turnDirection * 3) < 0) {
                    newAngle += 16;
                } else {
                    newAngle %= 16;
                }
                other.speed = 0;
                other.speedX = dirVectors[newAngle * 2] * (512 / GameState.speedDivisor);
                other.speedY = dirVectors[newAngle * 2 + 1] * (512 / GameState.speedDivisor);
                other.flags |= 0x40;
                other.timer = 0;
                return;
            }
            default:
                speedX = 0;
                speedY = 0;
                speed = 0;
                return;
        }
    }

    /**
     * True once the body is past targetX/targetY along its quarter facing.
     */
    public final boolean isFacingAway() {
        switch (stats[1] & ~3) {
            case 0:
                if (x > targetX) {
                    return true;
                }
                break;
            case 4:
                if (y < targetY) {
                    return true;
                }
                break;
            case 8:
                if (x < targetX) {
                    return true;
                }
                break;
            case 12:
                if (y > targetY) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Turns a quarter for kind 1, an eighth for kind 2 and a sixteenth for kind 3. With evenIfStopped false
     * nothing happens while stopped.
     */
    public final void turnLeft(boolean evenIfStopped) {
        if (!evenIfStopped && speed == 0) {
            return;
        }
        switch (flags & 3) {
            case 1:
                stats[1] += 12;
                break;
            case 2:
                stats[1] += 14;
                break;
            case 3:
                stats[1] += 15;
                break;
            default:
                break;
        }
        stats[1] &= 0xf;
        angle = 256 - stats[1] * 16 << 8;
        updateVelocity();
        updateFrame();
    }

    /**
     * Mirror of turnLeft: a quarter, an eighth or a sixteenth the other way by body kind.
     */
    public final void turnRight(boolean evenIfStopped) {
        if (!evenIfStopped && speed == 0) {
            return;
        }
        switch (flags & 3) {
            case 1:
                stats[1] += 4;
                break;
            case 2:
                stats[1] += 2;
                break;
            case 3:
                stats[1]++;
                break;
            default:
                break;
        }
        stats[1] &= 0xf;
        angle = 256 - stats[1] * 16 << 8;
        updateVelocity();
        updateFrame();
    }

    /**
     * Velocity is rebuilt only for forward speeds, so a reversing or stopped body keeps its
     * current velocity.
     */
    public final void setFacing(int newFacing) {
        if (stats[1] == newFacing) {
            return;
        }
        stats[1] = (byte) newFacing;
        angle = 256 - stats[1] * 16 << 8;
        if (speed > 0) {
            updateVelocity();
        }
        updateFrame();
    }

    /**
     * Builds the collision boxes into the shared statics. Cars get three 12 px boxes, at the
     * centre and a third of 37 px ahead and behind along the facing, pulled in and narrowed on
     * diagonals. Walkers (states 4 and 8) get one 9 by 6 px box, and other bodies none. The
     * axis-lock bits 0xc0000 are cleared for the new step.
     */
    final void updateProbes() {
        savedAngle = angle;
        probeHalfH = 1536;
        probeHalfW = probeHalfH;
        flags &= ~0xc0000;
        if ((flags & 3) == 3) {
            // Three boxes along the car body.
            probeCount = 3;
            int probeOffsetX = 9472 * ResourceReader.sin(256 - stats[1] * 16) / 3 >> 8;
            int probeOffsetY = 9472 * ResourceReader.cos(256 - stats[1] * 16) / 3 >> 8;
            switch (stats[1] % 8) {
                case 1:
                case 7:
                    probeOffsetY = probeOffsetY * 95 / 100;
                    probeHalfH -= 256;
                    break;
                case 3:
                case 5:
                    probeOffsetY = probeOffsetY * 85 / 100;
                    probeHalfW -= 256;
                    break;
                case 4:
                    probeOffsetY = probeOffsetY * 80 / 100;
                    break;
                case 2:
                case 6:
                    probeOffsetY = probeOffsetY * 90 / 100;
                    probeHalfH -= 256;
                    probeHalfW -= 256;
                    break;
                default:
                    break;
            }
            probeW = probeHalfW * 2;
            probeH = probeHalfH * 2;
            probeX[0] = x - probeHalfW;
            probeY[0] = y - probeHalfH;
            probeX[1] = x + probeOffsetX - probeHalfW;
            probeY[1] = y + probeOffsetY - probeHalfH;
            probeX[2] = x - probeOffsetX - probeHalfW;
            probeY[2] = y - probeOffsetY - probeHalfH;
            return;
        }
        if (stats[0] != 4 && stats[0] != 8) {
            probeCount = 0;
            probeHalfW = 0;
            probeHalfH = 0;
            probeW = 0;
            probeH = 0;
            return;
        }
        probeW = 2304;
        probeH = 1536;
        probeCount = 1;
        probeX[0] = x - probeW / 2;
        probeY[0] = y - probeH / 2;
    }

    /**
     * resolveCollision plus the player's unstick logic.
     */
    final boolean collideWithWalls(boolean push) {
        boolean hitWall = resolveCollision(push);
        if (this == GameState.player) {
            if (hitWall) {
                if ((flags & 0x400) != 0) {
                    speedX = 0;
                    speedY = 0;
                    speed = 0;
                    x = lastX;
                    y = lastY;
                    angle = lastAngle;
                    resetCounter = 12;
                } else {
                    // A standing player body halves its speed on each blocked frame.
                    speedX >>= 1;
                    speedY >>= 1;
                    speed >>= 1;
                    // Stuck for too long: go back to the last free position.
                    if (resetCounter <= 0) {
                        x = lastX;
                        y = lastY;
                        angle = lastAngle;
                        resetCounter = 12;
                    }
                    resetCounter--;
                }
            } else {
                lastX = x;
                lastY = y;
                lastAngle = angle;
                resetCounter = 12;
            }
        }
        return hitWall;
    }

    /**
     * Tests this body against activeLists[1] and then against the map tiles. With push false it
     * only reports a hit and changes nothing else. With push true it pushes the body out, zeroes
     * the velocity across the wall, applies spin and damage, and re-clamps the gear. It returns
     * true on any hit.
     */
    final boolean resolveCollision(boolean push) {
        int driftAngle = 0;
        boolean bumpFound = false;
        int pushX = 0;
        int pushY = 0;
        int absPushX = 0;
        int absPushY = 0;
        // List-1 bodies act as walls: the step is undone and the damage is the speed in pixels
        // times speedDivisor over speedTable[0][6].
        if (collideWithBodies(GameState.activeLists[1], true, false)) {
            flags |= 0x200000;
            if (!push) {
                collider = null;
                return true;
            }
            x = savedX;
            y = savedY;
            applyDamage((Math.abs(speedY) + Math.abs(speedX) >> 8) * GameState.speedDivisor / speedTable[0][6]);
            speedX = 0;
            speedY = 0;
            speed = 0;
            angle = savedAngle;
            return true;
        }
        int i = 0;
        while (i < probeCount) {
            for (int j = 0; j < 4; j++) {
                bumpDelta[j] = 0;
            }
            int dx = probeX[i] - probeX[0];
            int dy = probeY[i] - probeY[0];
            for (int j = 0; j < 4; j++) {
                int regionX = probeX[i] + j % 2 * probeW;
                int regionY = probeY[i] + j / 2 * probeH;
                int region;
                // Terrain 12, 14 and 15 blocks; each of the probe's four corners is tested (j: 0
                // top-left, 1 top-right, 2 bottom-left, 3 bottom-right).
                if ((region = GameState.terrainAt(regionX, regionY)) == 14 || region == 15 || region == 12) {
                    flags |= 0x200000;
                    if (!push) {
                        collider = null;
                        return true;
                    }
                    // Pushes out of the 10 px cell: a top corner at y%10 = 7 is pushed 2 px down
                    // (9 - 7), a bottom corner at y%10 = 3 is pushed 4 px up (-1 - 3).
                    int alpha = -((regionY >> 8) % 10) + 10 * (1 - j / 2) - 1;
                    int beta = -((regionX >> 8) % 10) + 10 * (1 - j % 2) - 1;
                    if (bumpDelta[2 + j % 2] != 0) {
                        bumpDelta[2 + j % 2] = 0;
                    } else {
                        bumpDelta[2 + j % 2] = alpha;
                    }
                    if (bumpDelta[j / 2] != 0) {
                        bumpDelta[j / 2] = 0;
                    } else {
                        bumpDelta[j / 2] = beta;
                    }
                    bumpFound = true;
                    // driftAngle gathers a turn from the probe's offset to the centre box, signed
                    // by the driving direction, so a hit at one end spins the car.
                    int direction = speed >= 0 ? 1 : -1;
                    int partial;
                    if (j / 2 == 0) {
                        partial = driftAngle + dx * direction / 2;
                    } else {
                        partial = driftAngle - dx * direction / 2;
                    }
                    if (j % 2 == 0) {
                        driftAngle = partial - dy * direction / 2;
                    } else {
                        driftAngle = partial + dy * direction / 2;
                    }
                }
            }
            // The first probe with a hit decides the push, and later probes are not examined.
            if (!bumpFound) {
                i++;
                continue;
            }
            pushX = Math.abs(bumpDelta[0]) > Math.abs(bumpDelta[1]) ? bumpDelta[0] : bumpDelta[1];
            pushY = Math.abs(bumpDelta[2]) > Math.abs(bumpDelta[3]) ? bumpDelta[2] : bumpDelta[3];
            absPushX = Math.abs(pushX);
            absPushY = Math.abs(pushY);
            break;
        }
        if (bumpFound) {
            if (pushX != 0 || pushY != 0) {
                if (pushX != 0) {
                    flags |= 0x40000;
                }
                if (pushY != 0) {
                    flags |= 0x80000;
                }
                int wallDamage = 0;
                if (stats[16] > 1) {
                    wallDamage = Math.abs(stats[16]);
                }
                // Correct in one direction only: horizontal or vertical.
                if (pushX != 0 && absPushX <= absPushY || pushY == 0) {
                    if (pushY == 0 || absPushY > absPushX) {
                        x += pushX << 8;
                        y += (absPushX << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1);
                        if (probeCount == 3) {
                            applyDamage(wallDamage);
                        }
                        speedX = 0;
                    }
                } else {
                    y += pushY << 8;
                    x += (absPushY << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1);
                    if (probeCount == 3) {
                        applyDamage(wallDamage);
                    }
                    speedY = 0;
                }
            }
            // The angle from before the step is restored and the spin added; a fifth of it stays
            // in steerRate.
            angle = savedAngle;
            if (driftAngle != 0) {
                steerRate = speed * (driftAngle >= 0 ? 1 : -1);
                angle += steerRate;
                updateFrame();
                steerRate /= 5;
            }
            if (probeCount == 3) {
                if (speed > speedAt(2, flags, stats[11])) {
                    GameState.spawnBlast(probeX[i] + probeW / 2, probeY[i] + probeH / 2, 2);
                }
                // Speed becomes what remains of the velocity along the facing.
                speed = (speedY * ResourceReader.cos(256 - stats[1] * 16) + speedX * ResourceReader.sin(256 - stats[1] * 16) >> 8)
                        * GameState.speedDivisor >> 8;
            }
            if (stats[0] == 3) {
                // The player's gear drops to fit the new speed, and reverse goes to neutral.
                if (stats[16] > 0) {
                    while (stats[16] > 0 && speedAt(stats[16], flags, stats[11]) > speed) {
                        stats[16]--;
                    }
                } else if (stats[16] < 0) {
                    stats[16] = 0;
                }
                GameState.dirtyFlags |= 2;
            }
            flags |= 0x200000;
            collider = null;
            return true;
        }
        flags &= ~0x200000;
        return false;
    }

    /**
     * Tests this car against body, and with wholeList set also against the rest of its list through
     * next. Each nearby body's boxes go into the shared other* statics, and resolveBump does the
     * actual test. It returns true as soon as resolveBump reports a hit. Otherwise it returns
     * whether a three-probe contact was seen.
     */
    final boolean collideWithBodies(Car body, boolean wholeList, boolean respond) {
        if (body == null) {
            return false;
        }
        // Only moving bodies test others.
        if (speed == 0 && speedX == 0 && speedY == 0 && steerRate == 0) {
            return false;
        }
        probeTotal = 1;
        hitFound = false;
        while (body != null) {
            // Meeting itself ends a single-body test (wholeList false) with no hit.
            if (body == this) {
                if (wholeList) {
                    body = body.next;
                    continue;
                }
                return false;
            }
            // Rough pre-test: 37 px, or this body's own size if larger.
            int maxExtentX = Math.max(9472, width);
            int maxExtentY = Math.max(9472, height);
            if (Math.abs(x - body.x) <= maxExtentX && Math.abs(y - body.y) <= maxExtentY) {
                // Cars contribute three 12 px boxes along their facing, placed as in updateProbes.
                if ((body.flags & 3) == 3) {
                    probeTotal = 3;
                    int offX = 9472 * ResourceReader.sin(256 - body.stats[1] * 16) / 3 >> 8;
                    int offY = 9472 * ResourceReader.cos(256 - body.stats[1] * 16) / 3 >> 8;
                    halfExtentY = 1536;
                    halfExtentX = halfExtentY;
                    otherExtentY = halfExtentY * 2;
                    otherExtentX = halfExtentX * 2;
                    otherX[0] = body.x - halfExtentX;
                    otherY[0] = body.y - halfExtentY;
                    otherX[1] = body.x + offX - halfExtentX;
                    otherY[1] = body.y + offY - halfExtentY;
                    otherX[2] = body.x - offX - halfExtentX;
                    otherY[2] = body.y - offY - halfExtentY;
                } else {
                    // A car ignores a walker riding in it, and state-1 bodies without the 0x18
                    // bits are skipped.
                    if ((flags & 3) == 3 && body.stats[6] == 1 && body.target == this) {
                        if (wholeList) {
                            body = body.next;
                            continue;
                        }
                        body = null;
                        continue;
                    }
                    if (body.stats[0] == 1 && (body.flags & 0x18) == 0) {
                        if (wholeList) {
                            body = body.next;
                            continue;
                        }
                        body = null;
                        continue;
                    }
                    otherY[0] = body.y - body.offsetY;
                    otherExtentY = body.height;
                    otherX[0] = body.x - body.offsetX;
                    otherExtentX = body.width;
                    // Walkers, and state-1 bodies without 0x10, count only their lower quarter and
                    // middle half.
                    if (body.stats[0] == 8 || body.stats[0] == 4 || body.stats[0] == 1 && (body.flags & 0x10) == 0) {
                        otherY[0] += body.height * 3 / 4;
                        otherExtentY /= 4;
                        otherX[0] += body.width / 4;
                        otherExtentX /= 2;
                    }
                    probeTotal = 1;
                }
                if (resolveBump(body, wholeList, respond)) {
                    return true;
                }
            }
            if (wholeList) {
                body = body.next;
                continue;
            }
            body = null;
        }
        return hitFound;
    }

    /**
     * Box overlap test between this body's probes and other's boxes. The response depends on the
     * states of both bodies, and respond false means only report, with no response.
     */
    final boolean resolveBump(Car other, boolean wholeList, boolean respond) {
        for (int i = probeCount - 1; i >= 0; i--) {
            probeLeft = probeX[i];
            probeTop = probeY[i];
            probeRight = probeLeft + probeW;
            probeBottom = probeTop + probeH;
            for (int j = probeTotal - 1; j >= 0; j--) {
                if (otherX[j] <= probeRight && otherX[j] + otherExtentX >= probeLeft && otherY[j] <= probeBottom
                        && otherY[j] + otherExtentY >= probeTop) {
                    // A car hit by a three-probe body with responses on is handed to physics mode
                    // 8.
                    if (respond && probeCount == 3 && other.stats[0] == 6) {
                        other.setMode((byte) 8, this);
                    }
                    collider = other;
                    if (probeCount == 3 && (other.stats[0] != 1 || (other.flags & 0x10) != 0)) {
                        hitFound = true;
                    }
                    // For the player, state-2 bodies are items and are picked up in the branch
                    // below; any other pair is a solid contact.
                    if (stats[0] != 4 && stats[0] != 3 || other.stats[0] != 2) {
                        // A one-box walker meeting a car reports a wall-like hit.
                        if (probeCount == 1 && probeTotal == 3) {
                            flags |= 0x200000;
                            collider = other;
                            return true;
                        }
                        // With responses off the hit is only reported, except that a car still
                        // responds to state-1 bodies.
                        if (!respond && (probeCount != 3 || other.stats[0] != 1)) {
                            collider = other;
                            return true;
                        }
                        // The faster body gets the bump flag.
                        if (speed >= other.speed) {
                            flags |= 0x200000;
                        } else {
                            other.flags |= 0x200000;
                        }
                        // Car against car: impulse, crime check and separation in that order,
                        // since the separation needs the mass ratios and bumpVx.
                        if (probeTotal == 3) {
                            bumpVx = x - other.x;
                            bumpVy = y - other.y;
                            applyBumpImpulse(other, i, j);
                            applyBounce(other, j);
                            separateBodies(other, j);
                            if (!wholeList) {
                                return true;
                            }
                        } else if (probeCount == 3
                                && (other.stats[0] == 8 || other.stats[0] == 4 || other.stats[0] == 1 && (other.flags & 0x10) != 0)) {
                            if ((other.flags & 0x400) == 0 && (other.stats[0] != 1 || (other.flags & 0x10) == 0)
                                    && ((other.flags & 0x100) == 0 || other.stats[0] == 8)) {
                                other.interact(11, this);
                            }
                            if (!wholeList) {
                                return hitFound;
                            }
                        }
                        // Ends both loops after one contact is handled.
                        i = -1;
                        j = -1;
                    } else if ((GameState.playerOnFoot || other.stats[11] == 7) && (other.stats[11] != 7 || GameState.wantedLevel != 0)
                            && (other.stats[11] != 8 || GameState.playerHealth != 100)) {
                        // Pick up the item.
                        GameState.applyPickup(other.stats[11], other.value);
                        GameState.releaseActor(0, other);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exchanges momentum between two cars. Damage is the mean of both gears. Each weight is the
     * summed speed >> 16, doubled for the player car or flag 0x10000, at least 1; when the other
     * has bit 4, this weight is cut by 1000 and the other's raised by 300. Weights 2 and 1 give
     * massRatioA 50 and massRatioB 200.
     */
    final void applyBumpImpulse(Car other, int probe, int box) {
        int bounceDamage = (Math.abs(stats[16]) + Math.abs(other.stats[16])) >> 1;
        if (speed > speedAt(2, flags, stats[11]) || other.speed > speedAt(2, flags, stats[11])) {
            GameState.spawnBlast((probeLeft + otherX[box] + otherExtentX) / 2, (probeTop + otherY[box] + otherExtentY) / 2, 2);
        }
        int deltaX = probeX[probe] - otherX[0];
        int deltaY = otherY[0] - probeY[probe];
        // The lever arm shrinks to a quarter on an axis where the other box lies against the
        // motion.
        if ((otherX[box] - probeX[probe]) * speedX < 0) {
            deltaX /= 4;
        }
        if ((otherY[box] - probeY[probe]) * speedY < 0) {
            deltaY /= 4;
        }
        int impactX = speedY * deltaX;
        int impactY = speedX * deltaY;
        int totalSpeed = Math.abs(speedX) + Math.abs(speedY);
        int ownMass = totalSpeed + 1;
        if (stats[0] == 3) {
            totalSpeed *= 2;
        }
        // spin comes from the cross product of velocity and lever arm and becomes the other car's
        // steerRate, a quarter of it when the other has bit 4.
        int spin = (impactX + impactY) / 9472;
        if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
            other.applyDamage(bounceDamage);
            other.steerRate = spin;
            if ((other.flags & 4) != 0) {
                other.steerRate /= 4;
            }
        }
        int otherMass = Math.abs(other.speedX) + Math.abs(other.speedY) + 1;
        int hitRateA = ownMass >> 8 >> 8;
        int hitRateB = otherMass >> 8 >> 8;
        if (stats[0] == 3) {
            hitRateA *= 2;
        } else if (other.stats[0] == 3) {
            hitRateB *= 2;
        }
        if ((flags & 0x10000) != 0) {
            hitRateA = hitRateA * 4 / 2;
        }
        if ((other.flags & 4) != 0) {
            hitRateA /= 1000;
            hitRateB += 300;
        }
        if (hitRateA == 0) {
            hitRateA = 1;
        }
        if (hitRateB == 0) {
            hitRateB = 1;
        }
        massRatioA = hitRateB * 100 / hitRateA;
        massRatioB = hitRateA * 100 / hitRateB;
        if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
            if ((otherX[0] - probeX[0]) * speedX > 0) {
                int shared = (speedX * Math.abs(spin)
                        + (other.speedX * massRatioA + speedX * massRatioB) / (massRatioA + massRatioB) * (totalSpeed + 1 - Math.abs(spin)))
                        / (totalSpeed + 1);
                other.speedX = shared;
                speedX = shared;
            }
        } else {
            speedX = 0;
            other.speedX = 0;
        }
        if ((other.flags & 0x80000) == 0 && (flags & 0x80000) == 0) {
            if ((otherY[0] - probeY[0]) * speedY > 0) {
                int shared = (speedY * Math.abs(spin)
                        + (other.speedY * massRatioA + speedY * massRatioB) / (massRatioA + massRatioB) * (totalSpeed + 1 - Math.abs(spin)))
                        / (totalSpeed + 1);
                other.speedY = shared;
                speedY = shared;
            }
        } else {
            speedY = 0;
            other.speedY = 0;
        }
        other.speed = (other.speedY * ResourceReader.cos(256 - other.stats[1] * 16)
                + other.speedX * ResourceReader.sin(256 - other.stats[1] * 16) >> 8 >> 8) * GameState.speedDivisor;
        if ((other.flags & 3) == 3) {
            other.applyDamage(bounceDamage);
        }
        speed = (speedY * ResourceReader.cos(256 - stats[1] * 16) + speedX * ResourceReader.sin(256 - stats[1] * 16) >> 8 >> 8)
                * GameState.speedDivisor;
        if ((flags & 3) == 3) {
            applyDamage(bounceDamage);
        }
    }

    final void applyBounce(Car other, int box) {
        if (stats[0] == 3) {
            if ((other.flags & 0x20) != 0) {
                GameState.crimeWitnessed = true;
                GameState.applyAction(11);
            }
            if (stats[16] > 0) {
                while (stats[16] > 0 && speedAt(stats[16], flags, stats[11]) > speed) {
                    stats[16]--;
                }
            } else if (stats[16] < 0) {
                stats[16] = 0;
            }
            GameState.dirtyFlags |= 2;
            return;
        }
        if (other.stats[0] == 3 && (flags & 0x20) != 0) {
            GameState.crimeWitnessed = true;
            GameState.applyAction(11);
        }
    }

    final void separateBodies(Car other, int box) {
        int sideLengthA = bumpVx >> 8;
        int sideLengthB = bumpVy >> 8;
        int lengthSq = sideLengthA * sideLengthA + sideLengthB * sideLengthB;
        bumpVx = bumpVx * 12 * 12 / lengthSq;
        bumpVy = bumpVy * 12 * 12 / lengthSq;
        int offsetX = 0;
        int offsetY = 0;
        int overlapX;
        if (otherX[box] >= probeLeft) {
            overlapX = -(otherX[box] - probeRight);
        } else {
            overlapX = -(otherX[box] + otherExtentX - probeLeft);
        }
        int overlapY;
        if (otherY[box] >= probeTop) {
            overlapY = -(otherY[box] - probeBottom);
        } else {
            overlapY = -(otherY[box] + otherExtentY - probeTop);
        }
        int absX = Math.abs(overlapX);
        int absY = Math.abs(overlapY);
        // Push apart along the axis with the shortest overlap.
        if (absX <= absY) {
            if ((other.flags & 0xc0000) != 0) {
                if ((other.flags & 0x40000) != 0) {
                    offsetX = overlapX;
                    flags |= 0x40000;
                }
                if ((other.flags & 0x80000) != 0) {
                    offsetY = absX * (overlapY >= 0 ? 1 : -1);
                    flags |= 0x80000;
                }
            } else if ((flags & 0xc0000) != 0) {
                if ((flags & 0x40000) != 0) {
                    other.x += overlapX;
                }
                if ((flags & 0x80000) != 0) {
                    other.y += absX * (overlapY >= 0 ? 1 : -1);
                }
            } else {
                other.x += overlapX * massRatioA / (massRatioA + massRatioB);
                other.y += absX * (overlapY >= 0 ? 1 : -1) * massRatioA / (massRatioA + massRatioB);
                offsetX = overlapX * massRatioB / (massRatioA + massRatioB);
                offsetY = absX * (overlapY >= 0 ? 1 : -1) * massRatioB / (massRatioA + massRatioB);
            }
        } else if ((other.flags & 0xc0000) != 0) {
            if ((other.flags & 0x40000) != 0) {
                offsetX = absY * (overlapX >= 0 ? 1 : -1);
                flags |= 0x40000;
            }
            if ((other.flags & 0x80000) != 0) {
                offsetY = overlapY;
                flags |= 0x80000;
            }
        } else if ((flags & 0xc0000) != 0) {
            if ((flags & 0x40000) != 0) {
                other.x += absY * (overlapX >= 0 ? 1 : -1);
            }
            if ((flags & 0x80000) != 0) {
                other.y += overlapY;
            }
        } else {
            other.y += overlapY * massRatioA / (massRatioA + massRatioB);
            other.x += absY * (overlapX >= 0 ? 1 : -1) * massRatioA / (massRatioA + massRatioB);
            offsetY = overlapY * massRatioB / (massRatioA + massRatioB);
            offsetX = absY * (overlapX >= 0 ? 1 : -1) * massRatioB / (massRatioA + massRatioB);
        }
        int stepX = -offsetX + bumpVx >> 1;
        int stepY = -offsetY + bumpVy >> 1;
        x += stepX;
        y += stepY;
    }

    public final boolean overlaps(Car other) {
        int left = x - offsetX;
        int top = y - offsetY;
        int right = left + width;
        int bottom = top + height;
        int otherLeft = other.x - other.offsetX;
        int otherTop = other.y - other.offsetY;
        int otherRight = otherLeft + other.width;
        int otherBottom = otherTop + other.height;
        if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
            return true;
        }
        return false;
    }

    public final boolean overlapsRect(int x1, int y1, int x2, int y2) {
        int left = this.x - this.offsetX;
        int top = this.y - this.offsetY;
        int right = left + this.width;
        int bottom = top + this.height;

        return left < x2
                && right > x1
                && top < y2
                && bottom > y1;
    }

    public static final void advanceBlink() {
        blinkTimer += 70;
        if (blinkTimer >= 8000) {
            blinkOn = !blinkOn;
            blinkTimer -= 8000;
        }
    }
}
