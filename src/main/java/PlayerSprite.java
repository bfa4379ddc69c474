/*
 * Runs a player-controlled actor as a state machine. Positions and velocities are fixed-point
 * values with 8 fractional bits. setState() runs the on-entry hook for each state: it picks the
 * animation to show (nextState), snaps the position and rebuilds the static actionFlags mask. Each
 * frame, update() calls updateState(), which dispatches to a per-state handler that reads KeyInput
 * and the collision statics on Actor. update() then uses actionFlags to decide which wall, edge,
 * ground and neighbor checks run, moves the sprite, rides platforms, applies acceleration and sets
 * the camera target. initState() must run before update(), and paint() draws the result, blinking
 * while hurt.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerSprite extends Actor {

    // Physics & position state
    public static int dashSpeed;
    /**
     * Snapshot of velX taken on entry to state 4.
     */
    public static int savedX;
    /**
     * Receives accelX, not a vertical value, on entry to state 4.
     */
    public static int savedY;
    /**
     * Set to 25 by interact() when damage is positive and decremented once per update(). While it
     * is positive, hits from other actors are ignored and paint() skips even values.
     */
    public int hurtTimer;
    /**
     * Recomputed each frame as velY >= 0, so a sprite with zero vertical speed also counts as
     * moving down.
     */
    public static boolean movingDown;
    /**
     * Reset to null at the end of every update(). checkNeighborHit() and tryKickNeighbor() treat
     * null as no neighbor on that side.
     */
    public Actor leftNeighbor;
    public Actor rightNeighbor;
    /**
     * Static and cleared to null at the end of every update().
     */
    public static Actor carrier;
    /**
     * Static actor being ridden. It is set when update() lands on a class 4 or 14 neighbor, and
     * cleared on entering state 6 or once the two boxes stop overlapping. paint() lifts the sprite
     * 3 px while this is a class 4 actor.
     */
    public static Actor platform;

    // Timing / input tracking
    public static int stompCombo;
    public static int coinCount;
    /**
     * Static, so all instances share it. initState() and transform() both restore health to this
     * value.
     */
    public static short startHealth = 10;
    /**
     * Rebuilt from 0x08 on every setState(). In update(), 0x01 lets a wall hit cancel horizontal
     * sweep movement, 0x02 does the same for an edge hit, 0x04 runs the blocked/damage/fall
     * checks, 0x08 enables neighbor and platform handling, and 0x10 replaces the swept move with a
     * plain add.
     */
    public static int actionFlags;
    /**
     * Most recent projectile spawned. Its velocity is adjusted right after Actor.spawn() returns
     * it.
     */
    public static Actor spawnedEffect;

    // Vertical tracking for collision logic
    public int fallStartY;
    public int currentY;

    // Game-play flags
    public boolean onPlatform;
    /**
     * Becomes true when riding a class 14 platform in state 1 and false when it is in state 0.
     * While it is true and flyEffect is null, update() spawns one effect.
     */
    public boolean flying;
    public Actor flyEffect;

    /**
     * Static vertical aim for idle shots, kept between -3 and 2 by keys 1 and 2. It is added as
     * aimOffset << 8 to the projectile velY, so -3 adds -0x300.
     */
    public static int aimOffset;

//  State machine
    // Loads position and type data, then resets state
    public void initState() {
        // The counters and timer are cleared first, so a restart never inherits invulnerability or
        // a combo.
        stompCombo = 0;           // combo counter
        coinCount   = 0;           // collected items
        hurtTimer   = 0;           // invulnerability timer
        variant     = readData( 2);
        // Level data is in pixels; the shift converts it to 8.8 fixed point. For example, a stored
        // 40 becomes posX 10240.
        posX           = readData( 8) << 8;
        posY           = readData( 9) << 8;
        animRef    = ActorManager.animRefs[classId];
        animState      = readData( 7);
        // variant, position and animation are loaded before super.initState(), so the base
        // initialisation sees them.
        super.initState();
        jump();                    // initial jump hop
        // health is assigned after super.initState() and jump(), so it ends at startHealth
        // whatever those calls set.
        health      = startHealth;
        onPlatform  = false;
        flying      = false;
        flyEffect   = null;
        // Always starts in ground state 0, which also sets the idle animation and actionFlags.
        setState(0);
    }

    // Re-initializes like initState() but keeps the current position
    public void transform() {
        // Same sequence as initState(), but posX/posY are not reloaded and onPlatform, flying and
        // flyEffect keep their values. updateWalking() calls this after changing classId so
        // animRef is fetched for the new class.
        stompCombo = 0;
        coinCount   = 0;
        hurtTimer  = 0;
        variant     = readData( 2);
        animRef    = ActorManager.animRefs[classId];
        animState      = readData( 7);
        super.initState();
        jump();
        health      = startHealth;
        setState(0);
    }

    //  setState() — simple on-entry hooks, one case per state
    public void setState(int newState) {
        // The base transition runs first. Then the flags are reset to 0x08 and visible to false,
        // so every state starts from the same mask and only adds its own bits below. nextState
        // picked here is applied as the animation by update() when it differs from animState.
        super.setState(newState);
        actionFlags = 0x08;   // default: check neighbors
        visible = false;

        switch (newState) {
            case 0: // Ground
                // Class 16 keeps animation 0 on the ground; other classes use animation 1.
                nextState = (classId == 16) ? 0 : 1;
                actionFlags |= 0x06;  // check walls + edges
                Actor.onLadder = false;
                break;
            case 1: //  Walking
                nextState = (classId == 16) ? 1 : 3;
                clearFlag(0x44000000);
                actionFlags |= 0x05;
                break;
            case 2:
                stopMoving();
                // Animation choice by priority: 17 if any neighbor overlaps with the hit box
                // widened by 8 and no class 9 neighbor does; 27 if a class 9 neighbor overlaps
                // within 5 and either neighbor shows animation 37; otherwise the key held when
                // leaving ground state, or 53 when coming from duck state 13.
                if (checkNeighborHit(-1, 8)
                        && !checkNeighborHit(9, 8)) {
                    nextState = 17;
                } else if (checkNeighborHit(9, 5)
                        && ((leftNeighbor != null && leftNeighbor.animState == 37)
                        || (rightNeighbor != null && rightNeighbor.animState == 37))) {
                    nextState = 27;
                } else if (prevState == 0) {
                    // recoil depends on which key was held
                    if (KeyInput.isHeld(16384) || KeyInput.isPressed(16384)) {
                        nextState = 25;
                    }
                    // Checked after the 16384 test, so holding 32 or 64 together with 16384 ends
                    // on animation 24.
                    if (KeyInput.isHeld(32) || KeyInput.isPressed(32)
                            || KeyInput.isHeld(64) || KeyInput.isPressed(64)) {
                        nextState = 24;
                    }
                } else if (prevState == 13) {
                    nextState = 53;
                }
                actionFlags |= 0x06;
                break;
            case 4: // Dash-jump (directional)
                savedX = velX;
                // The value saved here is accelX, not a vertical component.
                savedY = accelX;
                clearFlag(0x42000000);
                nextState = 8;
                break;
            case 5: // Landed / grounded transition
                nextState = 11;
                actionFlags |= 0x06;
                // Fall damage uses camera movement. For example, fallStartY 100 and currentY 280
                // give 180 > 170, so health 5 drops to 2. Health of exactly 3 takes the else
                // branch and dies.
                currentY = ActorManager.cameraY;
                // If fell far from zone top → die
                if (currentY - fallStartY > 170 && prevState == 6) {
                    if (health > 3) {
                        health -= 3;
                    } else {
                        health = 0;
                        nextState = 26;
                        setFlag(0x42000000);
                        // The death animation is set before switching to state 21. setState() has
                        // no case 21, so nextState stays 26.
                        setAnimState(nextState);
                        setState(21); // GameOver
                    }
                }
                break;

            case 6: // Falling / airborne
                stopMoving();
                setFlag(0x42000000);
                nextState = 15;
                setAnimState(nextState);
                platform = null;
                // Multiplication binds before the shift, so this is (facingSign() * 4) << 8, a 4
                // px nudge in the facing direction.
                posX += facingSign() * 4 << 8;
                actionFlags |= 0x02;
                break;
            case 13:  //  Ducking
                stopMoving();
                setFlag(0x44000000);
                nextState = 5;
                actionFlags |= 0x06;
                break;

            case 18:
                setFlag(0x44000000);
                // The sprite snaps onto the switch position stored on Actor.
                posX = Actor.switchX;
                posY = Actor.switchY;
                nextState = 14;
                actionFlags |= 0x02;
                break;

            case 19:  // Ledge climb
            {
                // Tile coordinates come from the pixel position plus a hit box offset, divided by
                // 16 for 16-pixel tiles. For example, posX 0x5000 (80 px) with hitBox[8] = 6 gives
                // tx = 86 / 16 = 5.
                int tx = (hitBox[8] + (posX >> 8)) / 16;
                int ty = (hitBox[1] + (posY >> 8)) / 16;
                if (prevState == 0) {
                    // Tests the tile in front at this row and the row below for type 11. A match
                    // plays the short animation 13 at the ledge; otherwise animation 19 starts 30
                    // px lower.
                    boolean ahead = TileMap.getTileType(tx + facingSign(), ty)     == 11
                            || TileMap.getTileType(tx + facingSign(), ty + 1) == 11;
                    if (ahead) {
                        nextState = 13; // duck
                        posX = Actor.ledgeX;
                        posY = Actor.ledgeY;
                    } else {
                        nextState = 19;
                        posX = Actor.ledgeX;
                        posY = Actor.ledgeY + 30 * 256; // drop
                    }
                } else {
                    nextState = 13;
                    posX = Actor.ledgeX;
                    posY = Actor.ledgeY;
                }
                break;
            }
            case 20:
                nextState = 28;
                break;

            case 22: // Rope-swing
                nextState = 21;
                // 7 * 256 puts the sprite 7 px right of the rope anchor.
                posX = Actor.ropeX + 7 * 256;
                posY = Actor.ropeY;
                break;

            case 23: // Water / float
                nextState = 61;
                posX = Actor.waterX;
                // Starts 60 px below the stored water point.
                posY = Actor.waterY + 60 * 256;
                break;

            case 24:
                // Facing right keeps the ledge x; facing left shifts 10 px right. Both start 30 px
                // down.
                posX = (facingSign() == 1) ? Actor.ledgeX : Actor.ledgeX + 10 * 256;
                posY = Actor.ledgeY + 30 * 256;
                break;

            default:
                break;
        }
    }

    //  update() — per-frame update: state logic, movement,
//  neighbor interactions and platform riding.

    public void update() {
        // DEBUG FLY MODE
        if (Debug.traceEnabled) {
            // Debug build only: key 16 toggles between free-fly state 15 and ground state 0.
            if (KeyInput.isPressed(16)) {     // toggle fly mode
                setState(state == 15 ? 0 : 15);
            }
            if (state == 15) {
                // direct free-fly
                if (KeyInput.isHeld(8)) { posX += 0x1000;
                } else if (KeyInput.isHeld(4)) { posX -= 0x1000;
                } else if (KeyInput.isHeld(1)) { posY -= 0x1000;
                } else if (KeyInput.isHeld(2)) { posY += 0x1000;
                }
                // Returns early, so free flight skips the hurt timer, collisions, acceleration and
                // neighbor clearing.
                syncRender();
                return;
            }
        }

        if (hurtTimer > 0) hurtTimer--;

        // The state handler runs before the animation sync below, so any nextState it sets is
        // shown this same frame.
        updateState();   // top-level state FSM (see below)

        movingDown = velY >= 0;

        if (nextState != animState) setAnimState(nextState);

        // Neighbor interactions 
        boolean hitEdge = false;
        // Mask 0x27 gates the whole collision block. stepCurrent(0) is called before any Actor
        // collision static is read here.
        if ((actionFlags & 0x27) != 0) {
            ActorManager.stepCurrent(0);
            // Wall hit
            if ((actionFlags & 0x01) != 0) {
                // A wall hit makes the swept move below use zero horizontal speed.
                if (Actor.hitWall) {
                    hitEdge = true;
                } else if (state == 4 && Actor.hitWall) {
                    hitEdge = true;
                }
            }
            // Edge hit
            if ((actionFlags & 0x02) != 0 && Actor.hitEdge) {
                hitEdge = true;
            }
            // Bottom / enemy hit
            if ((actionFlags & 0x04) != 0) {
                // When blocked, the damage equals the current health and the hitter is this actor,
                // which bypasses hurtTimer. Health reaches 0 and interact() enters game-over state
                // 21.
                if (Actor.blocked) {
                    interact(this, health);
                } else if (Actor.unusedA && hurtTimer <= 0) {
                    interact(this, 1);
                } else if (!Actor.onGround && !Actor.rideAlong) {
                    setState( 6);
                    fallStartY = ActorManager.cameraY;
                }
            }
        }

        if (velX != 0 || velY != 0) {
            if ((actionFlags & 0x10) == 0) {
                // Collision-swept movement
                moveSweep(hitEdge ? 0 : velX, velY);
            } else {
                // simple add without collision
                posX += velX;
                posY += velY;
            }
        }

        // Neighbor actors and platform riding
        if ((actionFlags & 0x08) != 0) {
            // While falling, -2 accepts neighbors on either side with the box narrowed by 1 px per
            // side. Otherwise 2 accepts either side with the box unchanged.
            Actor nbr = findNeighbor(
                    (state == 6) ? -2 : 2);
            if (nbr != null) {
                // type 16 hits an overlapping neighbor
                if (classId == 16) {
                    nbr.fillBox(1, Actor.boxA);
                    fillBox(1, Actor.boxB);
                    if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                        nbr.interact(this, 1);
                    }
                }
                // Platform / elevator riding
                if (nbr.classId != 4 && nbr.classId != 14) {
                    if (velY != 0 && state != 4) {
                        nbr = null;
                    }
                    if (nbr != null) {
                        posX      = computeX(nbr);
                        accelX = 0;
                        velX   = 0;
                    }
                } else {
                    // Moving platform riding
                    if (velY >= 0) {
                        platform = nbr;
                        platform.fillBox(1, Actor.boxA);
                        posY = (Actor.boxA[1] + 2) << 8;
                        Actor.rideAlong = true;
                        // Platform state 1 sets onPlatform, and the ground handlers then ignore
                        // most keys. A class 14 platform also toggles flying.
                        if (platform.state == 1) {
                            onPlatform = true;
                            if (nbr.classId == 14) flying = true;
                        } else if (platform.state == 0) {
                            onPlatform = false;
                            if (nbr.classId == 14) flying = false;
                        }
                        // Only a downward landing resets to ground state. Vertical motion is
                        // cleared after that call.
                        if (velY > 0) setState(0);
                        accelY = 0;
                        velY   = 0;
                    }
                }
                if (nextState != animState) setAnimState(nextState);
            }
            // Riding continues only while the sprite's box still overlaps the platform's box;
            // otherwise platform is dropped.
            Actor.rideAlong = (platform != null);
            if (Actor.rideAlong) {
                fillBox(1, Actor.boxA);
                platform.fillBox(1, Actor.boxB);
                Actor.rideAlong = ActorManager.rectsOverlap(Actor.boxA, Actor.boxB);
                if (!Actor.rideAlong) platform = null;
            }
        }

        if (flying && flyEffect == null) {
            fillBox(1, Actor.spawnBox);
            // Only initState() sets flyEffect back to null, so one effect is spawned per flight
            // and later frames skip this.
            flyEffect = Actor.spawn(18, 4,
                    Actor.spawnBox[2] << 8,
                    Actor.spawnBox[3] << 8,
                    facingSign() == 1);
        }

        // Acceleration is applied after this frame's movement, so it affects the next frame's
        // velocities.
        applyAccel();

        // The camera target is not moved while Actor.carrying is set.
        if (!Actor.carrying) {
            syncRender();
        }

        // Neighbor and carrier links hold only for this frame.
        leftNeighbor  = null;
        rightNeighbor = null;
        carrier       = null;
    }

    public int computeX(Actor other) {
        // Index 8 or 9 selects which hit box edge value to use on each side, chosen by isBehind,
        // so facing edges are aligned.
        short myHit   = isBehind(other)  ? (short)8 : (short)9;
        short oppHit  = other.isBehind(this) ? (short)8 : (short)9;
        return offsetFrom(myHit, other, oppHit);
    }

    public int offsetFrom(short boxMe, Actor other, short boxThem) {
        // Subtraction binds before the shift, so the edge difference in pixels becomes fixed
        // point. For example, other.posX 0x6400 (100 px), their edge 12 and my edge 4 give 0x6C00
        // (108 px).
        return other.posX + (other.getBoxValue(boxThem)
                - getBoxValue(boxMe) << 8);
    }

    // findNeighbor()
//  Returns the first actor with flag bit 3 (0x8) whose box overlaps ours,
//  with our box widened toward dir; dir 0 finds nothing.
    public Actor findNeighbor(int dir) {
        // Walks the active list from activeHead through nextLinks until a negative index. Only
        // classes with bit 0x8 in actorFlags are considered.
        if (dir == 0) return null;
        for (int i = ActorManager.activeHead; i >= 0; i = ActorManager.nextLinks[i]) {
            Actor nb = ActorManager.actors[i];
            if (0 == (8 & ActorManager.actorFlags[nb.classId])) {
                continue;
            }
            if (nb == this) continue;
            // direction filter: only actors on the dir side, any side for ±2
            if (((dir ^ (nb.posX - posX)) >= 0) || dir == 2 || dir == -2) {
                fillBox(1, Actor.boxA);
                nb.fillBox(1, Actor.boxB);
                // dir 1 or -1 widens our box by 1 on that side, -2 narrows both sides by 1, and 2
                // leaves it unchanged.
                if      (dir ==  1) Actor.boxA[2]++;
                else if (dir == -1) Actor.boxA[0]--;
                else if (dir == -2) { Actor.boxA[0]++; Actor.boxA[2]--; }
                // For solid actors the bottom reaches down by the current downward speed in
                // pixels; for class 4 and 14 platforms it is always 5 px.
                if (nb.classId != 4 && nb.classId != 14) {
                    Actor.boxA[3] += (velY > 0) ? velY >> 8 : 0;
                } else {
                    Actor.boxA[3] += 5;
                }
                if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                    Actor.boxA[3] -= 5;
                    // The first overlapping actor in list order wins.
                    return nb;
                }
            }
        }
        return null;
    }

    public void updateState() {
        // timer increments before dispatch. Handlers that test timer == 1 or timer % n rely on
        // this count.
        timer++;
        switch (state) {
            case 0:  updateGround();          break;
            case 1:  updateWalking();         break;
            case 2:  updateShooting();        break;
            case 4:  updateJump();            break;
            // Many states wait for hasFlag(0x48000000) before moving on.
            case 5:  if(hasFlag(0x48000000)) setState( 0); break;
            case 6:  updateFalling();         break;
            case 13: updateDuck();            break;
            case 16: updateClimbing();        break;
            case 18:
                if(hasFlag(0x48000000)) {
                    // (hitBox[2] + hitBox[0]) << 7 is the box midpoint in fixed point, since half
                    // the sum times 256 equals the sum times 128. For example, -6 and 10 give 4 <<
                    // 7 = 512, which is 2 px.
                    posX += ((hitBox[2] + hitBox[0]) << 7);
                    posY += (hitBox[3] << 8);
                    setState( 6);
                    fallStartY = ActorManager.cameraY;
                }
                break;
            case 19:
                if(hasFlag(0x48000000)) {
                    // Places the sprite 5 px past the ledge point toward the facing side.
                    posX = (facingSign() == -1)
                            ? Actor.ledgeX - 5 * 256
                            : Actor.ledgeX + 5 * 256;
                    posY = Actor.ledgeY;
                    setState( 0);
                    if (animState == 13) {
                        enterStateUnshifted(1, (short)9, (short)-1);
                    } else if (animState == 19) {
                        enterStateUnshifted(1, (short)9, (short)-1);
                    }
                }
                break;
            case 20:
                if(hasFlag(0x48000000)) setState( 0);
                break;
            case 21: // GameOver
                setFlag(0x44000000);
                // After 40 frames in state 21, control passes to canvas state 12.
                if (timer >= 40) {
                    GameCanvas.changeState(12);
                    clearFlag(0x44000000);
                }
                break;
            case 22: updateSliding();         break;
            case 23: updateSwimming();        break;
            case 24:
                if(hasFlag(0x48000000)) {
                    setState( 0);
                    // Lands 30 px forward and 40 px below the ledge point.
                    posX = (facingSign() == 1)
                            ? Actor.ledgeX + 30 * 256
                            : Actor.ledgeX - 30 * 256;
                    posY = Actor.ledgeY + 40 * 256;
                }
                break;
        }
    }

    public void updateGround() {
        // Dispatches on the animation within ground state 0.
        ActorManager.stepCurrent(0);
        switch (animState) {
            case 0: // Idle
                // Fires on frames 1, 3, 6, 9 and so on, with the projectile travelling 0x600 (6
                // px) per frame in the facing direction.
                if (timer % 3 == 0 || timer == 1) {
                    fillBox(2, Actor.spawnBox);
                    spawnedEffect = Actor.spawn(11, 10,
                            Actor.spawnBox[2] << 8,
                            Actor.spawnBox[3] << 8,
                            facingSign() == -1);
                    spawnedEffect.velX = facingSign() == -1 ? -0x600 : 0x600;
                    spawnedEffect.velY += aimOffset << 8;
                }
                // Keys 1 and 2 move the aim up or down, clamped to -3..2.
                if ((KeyInput.isPressed(1) || KeyInput.isHeld(1))
                        && aimOffset > -3) aimOffset--;
                if ((KeyInput.isPressed(2) || KeyInput.isHeld(2))
                        && aimOffset <  2) aimOffset++;
                if (KeyInput.isPressed(dirMask(true)) || KeyInput.isHeld(dirMask(true))) {
                    setState( 1);
                    break;
                }
                return;

            case 1: // Walking
                // After 25 frames it switches to one of two stepping animations, chosen by
                // randomRange().
                if (timer > 25) {
                    if (ActorManager.randomRange(0, 10) < 10) {
                        nextState = 45;
                    } else {
                        nextState = 46;
                    }
                }
                // Input priority: forward walks; backward plays turn animation 2; key 1 climbs,
                // jumps or grabs; then 16384, 32, key 2 and the two jump masks. When onPlatform is
                // true every test falls through to the break, so no input acts.
                if(!(KeyInput.isPressed(dirMask(true)) || KeyInput.isHeld(dirMask(true))) ||
                        onPlatform) {
                    if(!(KeyInput.isPressed(dirMask(false)) || KeyInput.isHeld(dirMask(false))) ||
                            onPlatform) {
                        if (KeyInput.isPressed(1) && !onPlatform) {
                            // jump
                            if (Actor.atLedge) {
                                setState( 19);
                            } else if (Actor.onLadder) {
                                setState( 16);
                                nextState = 60;
                            } else if (Actor.onBridge) {
                                setState( 24);
                                nextState = 20;
                            } else {
                                setState( 4);
                            }
                        } else if(!(KeyInput.isHeld(16384)
                                || KeyInput.isPressed(16384))
                                || onPlatform) {
                            if(!(KeyInput.isHeld(32)
                                    || KeyInput.isPressed(32))
                                    || onPlatform) {
                                if (KeyInput.isPressed(2)
                                        && !onPlatform) {
                                    setState( 13);
                                } else if(!(KeyInput.isPressed(
                                        jumpMask(true))
                                        || KeyInput.isHeld(
                                        jumpMask(true)))
                                        || onPlatform) {
                                    if(!(KeyInput.isPressed(
                                            jumpMask(false))
                                            || KeyInput.isHeld(
                                            jumpMask(false)))
                                            || onPlatform) {
                                        break;
                                    }
                                    setState( 13);
                                    nextState = 4;
                                    setAnimState(nextState);
                                    mirror();
                                } else {
                                    setState( 13);
                                    nextState = 4;
                                    setAnimState(nextState);
                                }
                            } else {
                                setState( 2);
                            }
                        } else if (checkNeighborHit(7, 10)) {
                            if (leftNeighbor != null
                                    && leftNeighbor.classId == 7) {
                                posX = leftNeighbor.posX;
                                leftNeighbor.setState( 1);
                            } else if (rightNeighbor != null
                                    && rightNeighbor.classId == 7) {
                                posX = rightNeighbor.posX;
                                rightNeighbor.setState( 1);
                            }
                            setState( 20);
                        } else {
                            setState( 2);
                        }
                    } else {
                        nextState = 2;
                        setAnimState(nextState);
                    }
                } else {
                    setState(1);
                }
                break;
            case 2:
                // When the turn animation completes, mirror() flips facing and walking animation 1
                // restarts with timer reset.
                if(hasFlag(0x48000000)) {
                    nextState = 1;
                    setAnimState(nextState);
                    timer = 0;
                    mirror();
                }
                break;
            // Stepping-transition anims 45/46
            case 45: case 46:
                // A finished stepping animation goes back to 1, but input is still handled in the
                // same frame.
                if(hasFlag(0x48000000)) { nextState = 1; timer = 0; }
                // then input handling similar to the Walking case
                if(!(KeyInput.isPressed(dirMask(true)) || KeyInput.isHeld(dirMask(true))) ||
                        onPlatform) {
                    if(!(KeyInput.isPressed(dirMask(false)) || KeyInput.isHeld(dirMask(false))) ||
                            onPlatform) {
                        if (KeyInput.isPressed(1) && !onPlatform) {
                            if (Actor.atLedge) setState(19);
                            else setState( 4);
                        } else if(!(KeyInput.isHeld(16384)
                                || KeyInput.isPressed(16384))
                                || onPlatform) {
                            if (KeyInput.isPressed(2)
                                    && !onPlatform) {
                                // Key 2 at a ladder top enters climbing state 16 with descent
                                // animation 58.
                                if (Actor.onLadderTop) {
                                    setState( 16);
                                    nextState = 58;
                                } else {
                                    setState( 13);
                                }
                            } else if(!(KeyInput.isPressed(
                                    jumpMask(true))
                                    || KeyInput.isHeld(
                                    jumpMask(true)))
                                    || onPlatform) {
                                if(!(KeyInput.isPressed(
                                        jumpMask(false))
                                        || KeyInput.isHeld(
                                        jumpMask(false)))
                                        || onPlatform) {
                                    break;
                                }
                                setState( 13);
                                nextState = 4;
                                setAnimState(nextState);
                                mirror();
                            } else {
                                setState( 13);
                                nextState = 4;
                                setAnimState(nextState);
                            }
                        } else if (checkNeighborHit(7, 10)) {
                            if (leftNeighbor != null
                                    && leftNeighbor.classId == 7) {
                                posX = leftNeighbor.posX;
                                leftNeighbor.setState( 1);
                            } else if (rightNeighbor != null
                                    && rightNeighbor.classId == 7) {
                                posX = rightNeighbor.posX;
                                rightNeighbor.setState( 1);
                            }
                            setState( 20);
                        } else {
                            setState( 2);
                        }
                    } else {
                        nextState = 2;
                        setAnimState(nextState);
                    }
                } else {
                    setState(1);
                }
                break;
        }
    }


    //  updateSliding() — per-frame update for state 22
    public void updateSliding() {
        ActorManager.stepCurrent(0);
        // Pushes down at a fixed 0x600 per frame until ground is reached.
        velY = 0x600;
        if (Actor.onGround) setState(0);
    }

    //  updateSwimming() — per-frame update for state 23 (water)
    public void updateSwimming() {
        ActorManager.stepCurrent(0);
        // Animation 59 swims at 0x500 per frame left or right; 61 floats still. Left responds to
        // held only, right to held or pressed.
        switch (animState) {
            case 59:
                if (KeyInput.isHeld(4)) {
                    velX = -0x500;
                } else if (KeyInput.isHeld(8)
                        || KeyInput.isPressed(8)) {
                    velX = 0x500;
                } else if (!(KeyInput.isHeld(4)
                        || KeyInput.isHeld(8))) {
                    stopMoving();
                    nextState = 61;
                }
                break;
            case 61:
                if (KeyInput.isHeld(4)
                        || KeyInput.isHeld(8)) {
                    nextState = 59;
                }
                break;
        }
        // Leaving water drops into falling state 6.
        if (!Actor.onWater) setState(6);
    }

//  updateClimbing() — per-frame update for state 16 (ladder)
    public void updateClimbing() {
        ActorManager.stepCurrent(0);
        // Animation 56 climbs at 0x300 per frame, 57 steps off at the bottom, 58 enters from the
        // ladder top, and 60 hangs idle.
        switch (animState) {
            case 56:
                setFlag(0x44000000);
                if (Actor.onLadder) {
                    if (KeyInput.isHeld(1)) {
                        velY = -0x300;
                        if (Actor.onGround) {
                            setState(0);
                        }
                    } else if(!(KeyInput.isHeld(2)
                            || KeyInput.isPressed(2))) {
                        if(!(KeyInput.isHeld(1)
                                || KeyInput.isHeld(2))) {
                            stopMoving();
                            nextState = 60;
                        }
                    } else {
                        velY = 0x300;
                        if (Actor.onGround) setState(0);
                    }
                } else {
                    // Off the ladder, the sprite snaps to the stored ladder point and plays the
                    // exit animation.
                    nextState = 57;
                    posX = Actor.ladderX;
                    posY = Actor.ladderY;
                }
                clearFlag(0x44000000);
                break;
            case 57:
                if(hasFlag(0x48000000)) setState(0);
                break;
            case 58:
                if(hasFlag(0x48000000)) {
                    nextState = 56;
                    posX = Actor.ladderTopX;
                    posY = Actor.ladderTopY;
                }
                break;
            case 60:
                if (KeyInput.isHeld(1)
                        || KeyInput.isHeld(2)
                        || KeyInput.isPressed(1)
                        || KeyInput.isPressed(2)) {
                    nextState = 56;
                }
                if (Actor.onGround) setState(0);
                break;
        }
    }

    //  updateWalking() — per-frame update for state 1
    public void updateWalking() {
        ActorManager.stepCurrent(0);
        if (classId == 16) {
            // Class 16 fires every 5 frames. On hitting a wall it becomes class 0, reinitialises,
            // and moves 60 px right and 50 px up.
            if (timer % 5 == 0 || timer == 1) {
                fillBox(2, Actor.spawnBox);
                spawnedEffect = Actor.spawn(11, 10,
                        Actor.spawnBox[2] << 8,
                        Actor.spawnBox[3] << 8,
                        facingSign() == -1);
                spawnedEffect.velX = facingSign() == -1 ? -0x600 : 0x600;
                spawnedEffect.velY += aimOffset << 8;
            }
            if (Actor.hitWall) {
                classId    = 0;
                transform();
                posX += 60 * 256;
                posY -= 50 * 256;
            }
        }
        if (classId == 0) {
            // One call tests key 1 combined with the forward run mask, and either starts jump
            // state 4.
            if (KeyInput.isPressed(1
                    | runMask(true))) {
                setState(4);
                return;
            }
            // Requires a switch contact with neither a head hit nor a side touch, then snaps onto
            // the switch.
            if (Actor.onSwitch && !Actor.hitHead
                    && !Actor.touchedSide) {
                setState(18);
                posX = Actor.switchX;
                posY = Actor.switchY;
            }
        }
        // Releasing forward returns to ground state 0, even after a transition set earlier this
        // frame.
        if (!KeyInput.isHeld(dirMask(true))) {
            setState( 0);
        }
    }

    //  updateDuck() — per-frame update for state 13
    public void updateDuck() {
        ActorManager.stepCurrent(0);
        // Animation 6 is the resting pose. 0, 4, 5 and 7 are transitions that return to 6, or to
        // state 0, once flag 0x48000000 is set.
        switch (animState) {
            case 0:
                if (hasFlag(0x48000000)) {
                    setState(0);
                }
                break;
            case 4:
                if (hasFlag(0x48000000)) {
                    nextState = 6;
                    setAnimState(nextState);
                } else if (Actor.onSwitch
                        && !Actor.hitHead) {
                    setState(18);
                    posX = Actor.switchX;
                    posY = Actor.switchY;
                }
                break;
            case 5:
                if (hasFlag(0x48000000)) {
                    nextState = 6;
                    setAnimState(nextState);
                }
                break;
            case 6:
                // Priority in the resting pose: key 1 stands up; backward turns via 7; forward or
                // a forward jump plays 4; 16384 enters state 2; key 2 at a ladder top starts
                // climbing.
                if (KeyInput.isPressed(1)) {
                    nextState = 0;
                    setAnimState(nextState);
                } else if(!(KeyInput.isPressed(
                        dirMask(false))
                        || KeyInput.isHeld(
                        dirMask(false)))) {
                    if(!(KeyInput.isPressed(
                            dirMask(true))
                            || KeyInput.isHeld(
                            dirMask(true)))) {
                        if (KeyInput.isPressed(
                                jumpMask(true))
                                || KeyInput.isHeld(jumpMask(true))) {
                            nextState = 4;
                            setAnimState(nextState);
                        } else if (KeyInput.isPressed(16384)) {
                            setState(2);
                        } else if (KeyInput.isPressed(2)
                                && Actor.onLadderTop) {
                            setState(16);
                            nextState = 58;
                        }
                    } else {
                        nextState = 4;
                        setAnimState(nextState);
                    }
                } else {
                    nextState = 7;
                    setAnimState(nextState);
                }
                break;
            case 7:
                if (hasFlag(0x48000000)) {
                    nextState = 6;
                    setAnimState(nextState);
                    mirror();
                }
                break;
        }
    }

    //  updateFalling() — per-frame update for state 6 (falling)
    public void updateFalling() {
        ActorManager.stepCurrent(0);
        // Both checks run each frame, so if the sprite touches a rope on the landing frame, state
        // 22 wins.
        if (Actor.onGround) setState(5);   // landed → grounded sub-state
        if (Actor.onRope)   setState(22);  // grabbed rope-swing
    }

    //  updateJump() — per-frame update for state 4
    public void updateJump() {
        switch (animState) {
            // Animation 8 does not call stepCurrent(0). When it finishes, the dash speed, the
            // wall-check bit and visible are set, and timer restarts.
            case 8: // Charging jump
                if(hasFlag(0x48000000)) {
                    nextState = 9;
                    setAnimState(nextState);
                    dashSpeed = (facingSign() == -1)
                            ? -0x800 : 0x800;
                    actionFlags |= 0x01;
                    visible   = true;
                    timer     = 0;
                }
                break;
            case 9: // Upward flight
                ActorManager.stepCurrent(0);
                if (Actor.atLedge) {
                    setState(19);
                } else if (velY >= 0 || hasFlag(0x48000000)) {
                    nextState = 10;
                    setAnimState(nextState);
                }
                if (Actor.hitWall) velX = 0;
                break;
            case 10: // Air descent
                actionFlags |= 0x01;
                ActorManager.stepCurrent(0);
                if (Actor.atLedge) {
                    setState(19);
                } else if (visible && Actor.hitHead
                        && Actor.touchedEnd) {
                    velX = 0;
                    setState(5);
                    visible = false;
                }
                if (Actor.onGround) setState(5);
                if (Actor.hitWall) velX = 0;
                break;
        }
        // Checked after the animation switch, so rope and water override any transition chosen
        // above.
        if (Actor.onRope)  setState(22);
        if (Actor.onWater) setState(23);
    }

    // interact()
//  Applies damage from hitter; returns whether damage was dealt.
    public boolean interact(Actor hitter, int damage) {
        // pendingCode is 1 by default and -1 when the sprite is already dead or dies here.
        Actor.pendingCode = 1;
        if (health <= 0) {
            Actor.pendingCode = -1;
            return false;
        }
        int wasGrounded = 0;
        // Invulnerability blocks hits from other actors, but self-damage (hitter == this) still
        // applies.
        if (hurtTimer > 0 && hitter != this) return false;
        if (state == 5) wasGrounded = 1;

        // Apply damage
        if (damage > 0) {
            // Zero damage neither starts invulnerability nor changes health. Health is clamped at
            // 0, so health 2 with damage 3 ends at 0 and dies.
            hurtTimer = 25;       // brief invulnerability
            health -= damage;
            if (health < 0) health = 0;
        }
        nextState = animState;
        if (health > 0) {
            // A survivor in landing state 5 returns here, keeping its current animation.
            if (wasGrounded != 0) {
                return damage > 0;
            }
        } else {
            // Class 16 skips the death animation but still enters state 21.
            if (classId != 16) {
                // Player died
                nextState = 26;
                setFlag(0x42000000);
                setAnimState(nextState);
            }
            setState(21);   // GameOver
            Actor.pendingCode = -1;
        }

        if (health <= 0) {
            // A death plays nextState with enterStateShifted(). A survivor re-applies its current
            // animation.
            enterStateShifted(nextState, (short)-1, (short)3);
        } else {
            setAnimState(nextState);
        }
        return damage > 0;
    }

    // updateShooting() — per-frame update for state 2
    public void updateShooting() {
        ActorManager.stepCurrent(0);
        // The wall-check bit is added each frame, because setState() resets the mask.
        actionFlags |= 0x01;
        // Fires on frames 1, 3, 6, 9 and so on. Animations 25 and 53 shoot straight at 0xA00 (10
        // px) per frame; 24 shoots both forward and up at 0xA00.
        if (state == 2 && (timer % 3 == 0 || timer == 1)) {
            fillBox(2, Actor.spawnBox);
            int sx = Actor.spawnBox[2] << 8;
            int sy = Actor.spawnBox[3] << 8;
            boolean flip1 = (facingSign() == -1);
            if (animState == 25 || animState == 53) {
                spawnedEffect = Actor.spawn(11, 10, sx, sy, flip1);
                spawnedEffect.velX = flip1 ? -0xA00 : 0xA00;
            }
            if (animState == 24) {
                spawnedEffect = Actor.spawn(11, 9, sx, sy, flip1);
                spawnedEffect.velX = flip1 ? -0xA00 : 0xA00;
                spawnedEffect.velY = -0xA00;
            }
        }

        switch (animState) {
            case 17:
                // The kick passes 500 as damage to an overlapping neighbor every frame until the
                // animation ends, then restores the previous state.
                tryKickNeighbor(500);
                if(hasFlag(0x48000000)) setState(prevState);
                break;
            case 24:
                // Animation 24 holds until both 32 and 64 are released.
                if(!(KeyInput.isHeld(32)
                        || KeyInput.isHeld(64))) {
                    setState(prevState);
                }
                break;
            case 25:
                if(!(KeyInput.isHeld(16384))) {
                    setState(0);
                }
                break;
            case 27:
                tryKickNeighbor(0);
                if(hasFlag(0x48000000)) setState(prevState);
                break;
            case 53:
                // Releasing 16384 from animation 53 returns to duck state 13 in the resting pose.
                if(!(KeyInput.isHeld(16384))) {
                    setState(13);
                    nextState = 6;
                }
                break;
        }
    }

    // ── Input helpers
//  Translates flipped sprite orientation into direction masks.
    /** e.g. dirMask(true) = 8 (RIGHT) unless facing left, then 4 (LEFT). */
    public int dirMask(boolean right) {
        // flag 0x80000001 marks a left-facing (mirrored) sprite
        boolean facingLeft = hasFlag(0x80000001);
        // With facingLeft true, dirMask(true) is 4 and dirMask(false) is 8; the choice follows the
        // facing flag, not the screen.
        return (right ^ facingLeft) ? 8 : 4;
    }

    public int jumpMask(boolean right) {
        boolean facingLeft = hasFlag(0x80000001);
        // Same XOR rule as dirMask(), choosing between 512 and 256.
        return (right ^ facingLeft) ? 512 : 256;
    }

    public int runMask(boolean right) {
        boolean facingLeft = hasFlag(0x80000001);
        // != on booleans acts as XOR, so this follows the same rule with 64 and 32.
        return (right != facingLeft) ? 64 : 32;
    }

    public void syncRender() {
        if (classId == 16) {
            // forward offset of the view target for type 16
            ActorManager.setTarget((posX + 20000) >> 8, posY >> 8);
        } else {
            ActorManager.setTarget(posX >> 8, posY >> 8);
        }
    }

    /**
     * checkNeighborHit() — AABB test against the left and right neighbors,
     * with the hit box widened by hitDepth.
     * A type 7 neighbor only counts while in state 0.
     */
    public boolean checkNeighborHit(int requiredType, int hitDepth) {
        // Type -1 matches any class. The left neighbor is tested first and decides the result when
        // it overlaps, so a class 7 neighbor there in a nonzero state returns false without
        // testing the right.
        if (leftNeighbor != null
                && (leftNeighbor.classId == requiredType
                || requiredType == -1)) {
            // expand hitBox in facing direction
            if (facingSign() > 0) {
                // Changes hitBox itself before the box is filled.
                hitBox[2] += hitDepth;  // extend right
            } else {
                hitBox[0] -= hitDepth;  // extend left
            }
            fillBox(1, Actor.boxA);
            leftNeighbor.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                if (leftNeighbor.classId == 7 && leftNeighbor.state != 0) {
                    return false;
                }
                return true;
            }
        }
        // Reached only when the left neighbor is absent, does not match, or does not overlap.
        if (rightNeighbor != null
                && (rightNeighbor.classId == requiredType
                || requiredType == -1)) {
            if (facingSign() > 0) {
                hitBox[2] += hitDepth;
            } else {
                hitBox[0] -= hitDepth;
            }
            fillBox(1, Actor.boxA);
            rightNeighbor.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                if (rightNeighbor.classId == 7
                        && rightNeighbor.state != 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    //  tryKickNeighbor() — shield bash / kick neighbor
//  Called in updateShooting() states 17 and 27.
    /** Tries to interact() with neighbor if overlapping. */
    public boolean tryKickNeighbor(int kickForce) {
        // Our box 2 is tested against each neighbor's box 1. The left side wins, and its
        // interact() result is returned.
        fillBox(2, Actor.boxA);
        if (leftNeighbor != null) {
            leftNeighbor.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                return leftNeighbor.interact(this, kickForce);
            }
        }
        if (rightNeighbor != null) {
            rightNeighbor.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                return rightNeighbor.interact(this, kickForce);
            }
        }
        return false;
    }

    //  paint() — render current frame
//  Uses ObjectLayer.drawCell with screen coords.
    public void paint(Graphics g) {
        ObjectLayer layer = ActorManager.layers[animRef];
        // While hurt, only odd hurtTimer values are drawn, so the sprite blinks: 25 is drawn, 24
        // is skipped, 23 is drawn.
        if (hurtTimer <= 0 || hurtTimer % 2 == 1) {
            // On a class 4 platform the sprite is drawn 3 px higher. Screen coordinates are pixel
            // positions minus the camera.
            if (platform != null && platform.classId == 4) {
                // riding moving platform: offset Y
                layer.drawCell(g, animState, animFrame,
                        (posX >> 8) - ActorManager.cameraX,
                        (posY >> 8) - ActorManager.cameraY - 3,
                        hasFlag(0x80000001));
            } else {
                layer.drawCell(g, animState, animFrame,
                        (posX >> 8) - ActorManager.cameraX,
                        (posY >> 8) - ActorManager.cameraY,
                        hasFlag(0x80000001));
            }
        }
    }
}
