/*
 * Game objects on a 2D tile map. Each Actor holds an 8.8 fixed-point position and velocity, a flag
 * word, an animation state and a ten-entry hit box, and update dispatches on classId to a
 * per-class state machine. Most machines test the animation-finished flag set by advanceAnim and
 * change state through setAnimState, which reloads frame, hit box and motion data from
 * ActorManager.layers. Tile collision goes through sweepMove, countFreeSteps and scanTiles, which
 * pass inputs and results through static fields, as do the shared scratch rectangles boxA, boxB
 * and spawnBox, so each result holds only until the next call fills it. Actors built from level
 * data read and write their record in ActorManager.records, so flags written by destroy are seen
 * by a later loadFromData.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * Offsets in pixels from the position: 0 to 3 are the body box left, top, right and bottom, 4
     * to 7 the attack box in the same order, and 8 and 9 the body's right and left edges as
     * written by updateHitBox; all are reloaded from the animation whenever the frame changes.
     */
    public short[] hitBox = new short[10];
    /**
     * Only the low 30 bits matter: hasFlag, setFlag and clearFlag drop the top two bits of every
     * mask, so a constant such as 0x80000001 acts on bit 0 alone. Bit 0 marks the actor as
     * mirrored.
     */
    public int flags;
    /**
     * Animation index into the actor's ObjectLayer, which for most classes is also the state of
     * its update state machine; a negative value keeps advanceAnim and setAnimState from touching
     * frames.
     */
    public int animState;
    public int animFrame;
    /**
     * Updates spent on the current frame, compared with that frame's stored duration in
     * advanceAnim.
     */
    public int frameTimer;
    /**
     * Velocity and acceleration in 8.8 fixed point per update: 256 is one pixel, so 2560 is ten
     * pixels per update.
     */
    public int accelX, accelY, velX, velY;
    /**
     * Position in 8.8 fixed point; posX >> 8 is the pixel x that the hit box offsets are added to.
     */
    public int posX, posY;
    /**
     * Position captured by initState; patrol bounds are placed around it, and updatePatroller uses
     * it to choose which bound to snap back to.
     */
    public int homeX, homeY;

    public short health;

    public int drawOrder;
    /**
     * Sight actor spawned by a chaser in animation 34; while it is non-null no second one is
     * spawned.
     */
    public Actor child;
    public int dataIndex; // index of this actor's record in the level data
    public int slot;   // the index of this object in the actor manager
    /**
     * Both are in 8.8 fixed point, homeX plus or minus the pixel distance in record field 15.
     */
    public int rightBound, leftBound; // patrol bounds
    public int facing; // beam direction: -1 left, 1 right, 0 off
    /**
     * Beam length in pixels for class 5, read from record field 14.
     */
    public int attackRange;
    /**
     * Class 5 cycle length in updates, read from record field 15; the beam is on for the first ten
     * updates of each cycle.
     */
    public int cycleLength;
    /**
     * Updates since the last animation or state change; the update methods reset it whenever they
     * switch animation.
     */
    public int timer = 0;

    /**
     * state drives the class 4, 7 and 14 machines through setState; nextState is the animation an
     * update method wants at the end of the call, applied only when it differs from animState.
     */
    public int mode, state, nextState;
    public int prevState;
    /**
     * Per-class parameters read from the level record in initState: variant for class 1, and
     * maxDist, dir, step and offsetX for the movers of classes 4 and 14.
     */
    public int variant, maxDist, dir, step, offsetX;
    public Actor pendingShot = null;
    public Actor anchor;
    /**
     * Set while the hero is not on a mover; a mover starts only when engaged, so the hero must
     * step off and back on to start it again.
     */
    public boolean engaged;

    /**
     * Class 1 actor spawned once by a class 6 actor in animation 5.
     */
    public Actor helper = null;

    /**
     * classId selects behaviour in update, initState, interact and setState; animRef indexes
     * ActorManager.layers and is -1 for actors without graphics, which paint skips.
     */
    public int classId, animRef;
    public final int idleFlag, maxFlag;
    public final int baseFlag, activeFlag;
    public boolean visible;
    /**
     * Horizontal sight distance in pixels checked by canSeePlayer.
     */
    public short range;

    /**
     * Pixels a mover has covered on its current run; reset when it stops and reverses.
     */
    public int travelled;

    /**
     * Reset to 0 at the end of every interact call.
     */
    public static int pendingCode;
    /**
     * Scratch rectangles in world pixels (left, top, right, bottom) shared by all actors; any
     * method that fills one overwrites what the last caller left in it.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];

    /**
     * spawnBox holds the box new actors are spawned from; tileBox and pathBox are the probe and
     * target boxes that moveSweep hands to sweepMove.
     */
    public static short[] spawnBox = new short[4];
    public static short[] tileBox = new short[4];
    public static short[] pathBox = new short[4];

    // push distance (8.8 fixed point) produced by sweepMove when a box runs into solid tiles
    public static int pushX;
    public static int pushY;

    // state of the tile sweep done by countFreeSteps
    public static int sweepStep;
    public static int sweepStride;
    public static int sweepCount;
    public static int sweepLength;
    public static int sweepIndex;
    public static boolean unusedA;

    /**
     * Results of scanTiles, reset at its start: hitWall reports solid tiles or the map edge in
     * front of the box, hitEdge the same behind it, onGround solid tiles under the feet.
     */
    public static boolean blocked;
    public static boolean hitWall;
    public static boolean hitEdge;
    public static boolean hitCeiling;
    public static boolean onGround;
    public static boolean touchedSide;
    public static boolean hitHead;
    public static boolean touchedEnd;
    public static boolean hitBottom;
    public static boolean atLedge;
    public static boolean unusedB;
    public static boolean stepping; // tiles of value 9 also count as solid

    /**
     * onLadder is not reset by scanTiles, so it keeps its value until a type 4 or type 8 centre
     * tile sets or clears it.
     */
    public static boolean onLadder;
    public static boolean onLadderTop;
    public static boolean onRope;
    public static boolean onWater;
    public static boolean onBridge;

    public static boolean rideAlong;

    /**
     * Anchor points recorded by scanTiles in 8.8 world coordinates for the feature its matching
     * flag reports.
     */
    public static int ledgeX;
    public static int ledgeY;
    public static int waterX;
    public static int waterY;
    public static int ladderX;
    public static int ladderY;
    public static int ropeX;
    public static int ropeY;
    public static int ladderTopX;
    public static int ladderTopY;
    public static int switchX;
    public static int switchY;
    public static int switchDir;

    /**
     * onSwitch is reset by every scanTiles call; switchActive is only ever cleared there, when the
     * tile under the front corner is of type 11.
     */
    public static boolean onSwitch;
    public static boolean switchActive;

    public static int pauseTicks = 20;

    public static boolean airborne;
    public static boolean pushedBack;

    /**
     * Set when a variant-4 chaser finishes dying and read by the class 18 actor in animation 6 to
     * remove itself; cleared when a new one is spawned.
     */
    public static boolean released;

    /**
     * Set when a class 7 switch activates a class 6 actor, and cleared when that actor's animation
     * 1 finishes.
     */
    public static boolean carrying;
    /**
     * While positive, paint draws the sprite only on even values, so it flickers.
     */
    public int blinkTimer;

    /**
     * engaged starts true so a mover reacts the first time the hero stands on it.
     */
    public Actor() {
        idleFlag = 0;
        maxFlag = 1;
        engaged = true;
        baseFlag = 0;
        activeFlag = 1;
    }

    /**
     * Marks the actor as holding no slot. Refused when flag bit 7 is set or the slot is already
     * negative; returns true only when the slot was cleared.
     */
    public boolean releaseSlot() {
        if (this.hasFlag(-2147483520)) {
            return false;
        }
        if (this.slot < 0) {
            return false;
        }
        this.slot = -1;
        return true;
    }

    /**
     * Removes this actor from the hero's left and right neighbor references so a freed actor is
     * not kept there.
     */
    public void clearTargets() {
        if (ActorManager.hero.leftNeighbor == this) {
            ActorManager.hero.leftNeighbor = null;
        }
        if (ActorManager.hero.rightNeighbor == this) {
            ActorManager.hero.rightNeighbor = null;
        }
    }

    /**
     * Tests in pixels that the hero is on the side the actor faces, less than maxHeight away
     * vertically, and at most 208 and at most range away horizontally. A clear line is then needed
     * from the actor's body top to the hero's body bottom, or failing that to the hero's body top.
     * Equal x counts as in front, because only a negative product fails.
     */
    public boolean canSeePlayer(int maxHeight) {
        Actor hero = ActorManager.hero;
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        int heroX = hero.posX >> 8;
        int heroY = hero.posY >> 8;
        if ((heroX - x) * this.facingSign() < 0) {
            return false;
        } else if (Math.abs(heroY - y) >= maxHeight) {
            return false;
        } else if (Math.abs(heroX - x) > 208) {
            return false;
        } else if (Math.abs(heroX - x) > this.range) {
            return false;
        } else if (!ActorManager.lineClear(x, y + this.hitBox[1], heroX, heroY + hero.hitBox[3])) {
            return ActorManager.lineClear(x, y + this.hitBox[1], heroX, heroY + hero.hitBox[1]);
        } else {
            return true;
        }
    }

    /**
     * Makes this actor the hero's left or right neighbor, chosen by comparing body centres, unless
     * the neighbor already on that side is at least as close by approxDistance.
     */
    public void assignPlayerSlot() {
        PlayerSprite hero = ActorManager.hero;
        // (left + right) << 7 is the body midpoint in 8.8, since addition binds before the shift:
        // a box from -8 to 8 gives 0, one from 0 to 16 gives 2048, eight pixels.
        boolean onLeft = this.posX + (this.hitBox[2] + this.hitBox[0] << 7) < hero.posX + (hero.hitBox[2] + hero.hitBox[0] << 7);
        Actor current = onLeft ? hero.leftNeighbor : hero.rightNeighbor;
        if (current != null && ActorManager.approxDistance(hero.posX - current.posX, hero.posY - current.posY) <= ActorManager.approxDistance(hero.posX - this.posX, hero.posY - this.posY)) {
            return;
        }

        if (onLeft) {
            hero.leftNeighbor = this;
        } else {
            hero.rightNeighbor = this;
        }
    }

    /**
     * Draws the actor at its pixel position minus the camera; class 5 first draws its beam while
     * facing is non-zero.
     */
    public void paint(Graphics graphics) {
        if (this.animRef == -1) {
            return;
        }
        ObjectLayer layer = ActorManager.layers[this.animRef];
        switch (this.classId) {
            case 5:
                if (this.facing == 0) {
                    break;
                }

                // the beam blinks between green and red
                if (this.timer % 2 == 0) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(16711680);
                }

                // Resets the clip to the full 176 by 208 area so the beam is not cut by an earlier
                // clip.
                graphics.setClip(0, 0, 176, 208);
                if (this.facing == -1) {
                    graphics.drawLine((this.posX >> 8) - ActorManager.cameraX - this.attackRange, (this.posY >> 8) - 12 - ActorManager.cameraY, (this.posX >> 8) - 16 - ActorManager.cameraX, (this.posY >> 8) - 12 - ActorManager.cameraY);
                } else if (this.facing == 1) {
                    graphics.drawLine((this.posX >> 8) - ActorManager.cameraX + 16, (this.posY >> 8) - 12 - ActorManager.cameraY, (this.posX >> 8) - ActorManager.cameraX + this.attackRange, (this.posY >> 8) - 12 - ActorManager.cameraY);
                }
                break;
            default:
                break;
        }

        // The last drawCell argument mirrors the cell when flag bit 0 is set.
        if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
            layer.drawCell(graphics, this.animState, this.animFrame, (this.posX >> 8) - ActorManager.cameraX, (this.posY >> 8) - ActorManager.cameraY, this.hasFlag(0x80000001));
        }
    }

    /**
     * Counts updates on the current frame and steps on once the frame's stored duration is
     * reached; each frame takes two entries in frameData. At the end of the animation the finished
     * flag (bit 27) is set, which the update methods test, and the animation either holds its last
     * frame or wraps to frame 0. A stored duration of 0 steps on every call, because frameTimer is
     * at least 1 when compared.
     */
    public void advanceAnim() {
        if (this.animRef >= 0 && this.animState >= 0) {
            ObjectLayer layer = ActorManager.layers[this.animRef];
            ++this.frameTimer;

            short start = layer.animStarts[this.animState];
            int frameCount = layer.animLengths[this.animState];
            // the frame duration is stored in bits 10..14 of the frame entry
            if (this.frameTimer >= (layer.frameData[start + (this.animFrame << 1)] >> 10 & 31)) {
                this.frameTimer = 0;

                ++this.animFrame;
                if (this.animFrame < frameCount) {
                    // A new frame, so the body and attack offsets are reloaded for it.
                    this.updateHitBox();
                } else {
                    this.setFlag(1207959552); // animation finished
                    if (this.hasFlag(1140850688)) { // hold the last frame
                        // Holding keeps the last frame, whose hit box is already loaded, so no
                        // refresh is needed.
                        --this.animFrame;
                    } else {
                        this.animFrame = 0;
                        this.updateHitBox();
                    }
                }
            }
        }
    }

    /**
     * Copies the current frame's body box (type 1) and attack box (type 2) into hitBox. When
     * mirrored, x offsets are negated and swapped so left stays below right: a body from -4 to 10
     * becomes -10 to 4.
     */
    public void updateHitBox() {
        ObjectLayer layer = ActorManager.layers[this.animRef];
        short[] bodyBox = layer.getBoxData(1, this.animState, this.animFrame);
        short[] attackBox = layer.getBoxData(2, this.animState, this.animFrame);
        this.setBoxValue(1, bodyBox[1]);
        this.setBoxValue(3, bodyBox[3]);
        this.setBoxValue(5, attackBox[1]);
        this.setBoxValue(7, attackBox[3]);
        if (this.hasFlag(0x80000001)) {
            this.setBoxValue(0, -bodyBox[2]);
            this.setBoxValue(2, -bodyBox[0]);
            this.setBoxValue(4, -attackBox[2]);
            this.setBoxValue(6, -attackBox[0]);
            this.setBoxValue(8, -bodyBox[2]);
            this.setBoxValue(9, -bodyBox[0]);
        } else {
            this.setBoxValue(0, bodyBox[0]);
            this.setBoxValue(2, bodyBox[2]);
            this.setBoxValue(4, attackBox[0]);
            this.setBoxValue(6, attackBox[2]);
            this.setBoxValue(8, bodyBox[2]);
            this.setBoxValue(9, bodyBox[0]);
        }
    }

    /**
     * Walks the active actor list for the closest other actor, itself excluded by slot, whose
     * classId equals classID or whose ActorManager.animRefs entry shares a bit with attMask. A
     * positive dirX or dirY keeps only actors strictly to the right or below, a negative one
     * strictly to the left or above, and zero keeps both sides. Distance is approxDistance in
     * pixels and must be below maxRange when that is positive; null is returned when nothing
     * qualifies.
     */
    public Actor findNearest(int classID, int attMask, int maxRange, int dirX, int dirY) {
        Actor nearest = null;
        int bestDist = maxRange > 0 ? maxRange : Integer.MAX_VALUE;
        int minDx = 0;
        int maxDx = 0;
        int minDy = 0;
        int maxDy = 0;
        if (dirX >= 0) {
            maxDx = Integer.MAX_VALUE;
        }
        if (dirX <= 0) {
            minDx = Integer.MIN_VALUE;
        }
        if (dirY >= 0) {
            maxDy = Integer.MAX_VALUE;
        }
        if (dirY <= 0) {
            minDy = Integer.MIN_VALUE;
        }
        for (int index = ActorManager.activeHead; index >= 0; index = ActorManager.nextLinks[index]) {
            Actor other = ActorManager.actors[index];
            if ((other.classId == classID || (attMask & ActorManager.animRefs[other.classId]) != 0) && other.slot != this.slot) {
                int dx = other.posX - this.posX;
                int dy = other.posY - this.posY;
                if (dx > minDx && dx < maxDx && dy > minDy && dy < maxDy) {
                    int dist = ActorManager.approxDistance(dx >> 8, dy >> 8);
                    if (dist < bestDist) {
                        nearest = other;
                        bestDist = dist;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Converts offsets to world pixels: type 1 copies the body box, any other type the attack box,
     * then the pixel position is added.
     */
    public void fillBox(int boxType, short[] dest) {
        int start = boxType == 1 ? 0 : 4;
        System.arraycopy(this.hitBox, start, dest, 0, 4);
        ActorManager.offsetRect(dest, this.posX >> 8, this.posY >> 8);
    }

    public void setBoxValue(int index, int value) {
        this.hitBox[index] = (short) value;
    }

    /**
     * Works out how far box must be pushed back so that, moving out from probe, it stops against
     * solid tiles (attribute 10 or more), and leaves the result in pushX and pushY in 8.8. box is
     * first kept inside the map's left and right edges, modified in place, then columns are swept
     * from the probe toward each side the box passes it, and rows upward and downward, with
     * countFreeSteps. With clampSpan set, a horizontal block shifts the column span so the
     * vertical sweeps test where the box will sit after the horizontal push.
     */
    public static void sweepMove(short[] probe, short[] box, boolean clampSpan) {
        if (box != null) {
            // With no probe a single point is used: the box centre when both top corners are solid
            // or both free, otherwise the top corner on the free side.
            if (probe == null) {
                probe = Actor.tileBox;
                boolean leftSolid = TileMap.getTileAttributes(box[0] / 16, box[1] / 16) >= 10;
                boolean rightSolid = TileMap.getTileAttributes(box[2] / 16, box[1] / 16) >= 10;
                if (leftSolid == rightSolid) {
                    probe[0] = probe[2] = (short) ((box[0] + box[2]) / 2);
                    probe[1] = probe[3] = (short) ((box[1] + box[3]) / 2);
                } else if (leftSolid) {
                    probe[0] = probe[2] = box[2];
                    probe[1] = probe[3] = box[1];
                } else {
                    probe[0] = probe[2] = box[0];
                    probe[1] = probe[3] = box[1];
                }
            }

            pushX = 0;
            pushY = 0;
            // Pushes the box right when its left edge is left of pixel 1, or left when its right
            // edge reaches the last pixel column, moving the far edge with it.
            if (box[0] < 1) {
                pushX += 1 - box[0];
                box[0] = 0;
                box[2] += pushX;
            } else if (box[2] >= TileMap.mapPixelWidth - 1) {
                pushX += TileMap.mapPixelWidth - 2 - box[2];
                box[2] = (short) (TileMap.mapPixelWidth - 2);
                box[0] += pushX;
            }

            boolean checkUp = true;
            boolean checkDown = true;
            int probeLeft = probe[0] / 16;
            int probeRight = probe[2] / 16;
            int probeTop = probe[1] / 16;
            int probeBottom = probe[3] / 16;
            // Rows above or below the map are clamped, and the sweep toward that side is skipped.
            if (probeTop < 0) {
                checkUp = false;
                probeTop = 0;
            }

            if (probeBottom >= TileMap.mapRows) {
                checkDown = false;
                probeBottom = TileMap.mapRows - 1;
            }

            // The probe lies wholly outside the map rows, so nothing further is computed.
            if (probeTop > probeBottom) {
                return;
            }

            int boxLeft = box[0] / 16;
            int boxRight = box[2] / 16;
            int boxTop = box[1] / 16;
            int boxBottom = box[3] / 16;
            if (boxTop < 0) {
                boxTop = 0;
            }

            if (boxBottom >= TileMap.mapRows) {
                boxBottom = TileMap.mapRows - 1;
            }

            // Sweeps columns leftward from the probe's left column over the probe's rows. Example:
            // probeLeft 5, boxLeft 3, column 4 free and column 3 solid gives free 1, so the box's
            // left edge is pushed to pixel (5 - 1) * 16 = 64.
            if (boxLeft < probeLeft) {
                sweepStep = -1;
                sweepStride = TileMap.mapCols;
                sweepCount = probeLeft - boxLeft;
                sweepLength = probeBottom - probeTop + 1;
                sweepIndex = probeTop * TileMap.mapCols + probeLeft;
                int free = countFreeSteps();
                if (free < sweepCount) {
                    pushX += (probeLeft - free) * 16 - box[0];
                    if (clampSpan) {
                        boxRight += sweepCount - free;
                        boxLeft = probeLeft - free;
                    }
                }
            }

            // The same sweep to the right; a block pushes the right edge to the last pixel of the
            // last free column, 16 * column + 15.
            if (boxRight > probeRight) {
                sweepStep = 1;
                sweepStride = TileMap.mapCols;
                sweepCount = boxRight - probeRight;
                sweepLength = probeBottom - probeTop + 1;
                sweepIndex = probeTop * TileMap.mapCols + probeRight;
                int free = countFreeSteps();
                if (free < sweepCount) {
                    pushX += (probeLeft + free) * 16 + 16 - 1 - box[2];
                    if (clampSpan) {
                        boxLeft -= sweepCount - free;
                        boxRight = probeRight + free;
                    }
                }
            }

            // Vertical sweeps run over the box's columns, shifted when clampSpan applied; a
            // blocked upward sweep puts the top edge on the first pixel of the last free row.
            if (boxTop < probeTop && checkUp) {
                sweepStep = -TileMap.mapCols;
                sweepStride = 1;
                sweepCount = probeTop - boxTop;
                sweepLength = boxRight - boxLeft + 1;
                sweepIndex = probeTop * TileMap.mapCols + boxLeft;
                int free = countFreeSteps();
                if (free < sweepCount) {
                    pushY += (probeTop - free) * 16 - box[1];
                }
            }

            // A blocked downward sweep puts the bottom edge on the last pixel of the last free
            // row, 16 * row + 15.
            if (boxBottom > probeBottom && checkDown) {
                sweepStep = TileMap.mapCols;
                sweepStride = 1;
                sweepCount = boxBottom - probeBottom;
                sweepLength = boxRight - boxLeft + 1;
                sweepIndex = probeBottom * TileMap.mapCols + boxLeft;
                int free = countFreeSteps();
                if (free < sweepCount) {
                    pushY += (probeBottom + free) * 16 + 16 - 1 - box[3];
                }
            }

            // Pushes are worked out in pixels and converted to 8.8 here.
            pushX <<= 8;
            pushY <<= 8;
        }
    }

    // number of tile rows/columns that can be crossed before a solid tile is met
    public static int countFreeSteps() {
        int steps = 0;
        int index = sweepIndex;

        while (steps < sweepCount) {
            index += sweepStep;
            int cell = index;
            int count = 0;

            while (true) {
                ++count;
                // count passes sweepLength only when every cell of the line was free, which the
                // test after the loop uses to tell a full line from a break.
                if (count > sweepLength) {
                    break;
                }

                // Attributes are masked with 79 before the solid test, as in scanTiles.
                int attr = TileMap.tileAttributes[cell] & 79;
                if (attr >= 10) {
                    break;
                }

                // Type 9 tiles block only while stepping, and only when the sweep moves down one
                // row at a time.
                if (stepping && attr == 9 && sweepStep == TileMap.mapCols) {
                    break;
                }

                cell += sweepStride;
            }

            if (count <= sweepLength) {
                return steps;
            }

            ++steps;
        }

        return steps;
    }

    // classifies the tiles touching the given box and stores the results in the static flags
    public static void scanTiles(short[] box, int direction, int arg) {
        blocked = false;
        hitWall = false;
        hitEdge = false;
        hitCeiling = false;
        onGround = false;
        touchedSide = false;
        hitHead = false;
        touchedEnd = false;
        hitBottom = false;
        onSwitch = false;
        atLedge = false;
        onLadderTop = false;
        onRope = false;
        onWater = false;
        onBridge = false;
        unusedB = false;
        airborne = false;
        pushedBack = false;

        if (box[3] < TileMap.mapPixelHeight - 1 && box[3] >= 1) {
            // Clamps the top to pixel 1 so the row above the head, (box[1] - 1) / 16, is never
            // negative.
            if (box[1] < 1) {
                box[1] = 1;
            }

            // Touching the map's left or right edge counts as a wall in front or an edge behind,
            // depending on direction.
            if (box[0] <= 1) {
                if (direction > 0) {
                    hitEdge = true;
                } else {
                    hitWall = true;
                }
            }

            if (box[2] >= TileMap.mapPixelWidth - 2) {
                if (direction < 0) {
                    hitEdge = true;
                } else {
                    hitWall = true;
                }
            }

            int left = box[0] / 16;
            int right = box[2] / 16;
            int top = box[1] / 16;
            int bottom = box[3] / 16;
            int centerCol = (box[0] + box[2]) / 32;
            int centerRow = (box[1] + box[3]) / 32;
            // Tiles one pixel past each side of the box; they differ from the inner tile only when
            // that edge is on the last pixel of a tile, as with box[2] = 31, where right is 1 and
            // outerRight is 2.
            int outerLeft = (box[0] - 1) / 16;
            int outerRight = (box[2] + 1) / 16;
            int outerTop = (box[1] - 1) / 16;
            int outerBottom = (box[3] + 1) / 16;
            int frontCol;
            int backCol;
            int frontOuterCol;
            int backOuterCol;
            int ledgeOffset;
            int waterOffset;
            int ropeOffset;
            // The front is the side the box moves toward; the offsets place the recorded anchor
            // points relative to the front tile.
            if (direction > 0) {
                frontCol = right;
                backCol = left;
                frontOuterCol = outerRight;
                backOuterCol = outerLeft;
                ledgeOffset = 15;
                waterOffset = -32;
                ropeOffset = 0;
            } else {
                frontCol = left;
                backCol = right;
                frontOuterCol = outerLeft;
                backOuterCol = outerRight;
                ledgeOffset = 0;
                waterOffset = 32;
                ropeOffset = 8;
            }

            int topRowBase = top * TileMap.mapCols;
            int bottomRowBase = bottom * TileMap.mapCols;
            int centerIndex = topRowBase + centerCol;
            int frontIndex = topRowBase + frontOuterCol;
            int row = top - 1;

            // Checks each row from top to bottom in the column just past the front edge, and the
            // centre column, for special tiles; most of them count only with a non-solid tile
            // above.
            while (row != bottom) {
                ++row;
                byte tile = TileMap.tileAttributes[frontIndex];
                byte centerTile = TileMap.tileAttributes[centerIndex];
                // A type 5 tile in front switches the game canvas to state 10 and shows the HUD.
                if ((tile & 79) == 5) {
                    GameCanvas.changeState(10);
                    GameCanvas.showHud = true;
                }

                if ((tile & 15) == 2) {
                    onWater = true;
                    // The shift binds after the addition: this is (frontCol * 16 + waterOffset) <<
                    // 8, a world x in 8.8.
                    waterX = frontCol * 16 + waterOffset << 8;
                    waterY = row * 16 - 1 << 8;
                }

                if ((tile & 15) == 6 && (TileMap.tileAttributes[frontIndex - TileMap.mapCols] & 79) < 10) {
                    onBridge = true;
                    ledgeX = frontCol * 16 + ledgeOffset << 8;
                    ledgeY = row * 16 - 1 << 8;
                }

                if ((tile & 15) == 11 && (TileMap.tileAttributes[frontIndex - TileMap.mapCols] & 79) < 10) {
                    atLedge = true;
                    ledgeX = frontCol * 16 + ledgeOffset << 8;
                    ledgeY = row * 16 - 1 << 8;
                }

                if ((tile & 15) == 3 && (TileMap.tileAttributes[frontIndex - TileMap.mapCols] & 79) < 10) {
                    onRope = true;
                    ropeX = frontCol * 16 + ropeOffset << 8;
                    ropeY = (row + 1) * 16 - 1 << 8;
                }

                // A type 8 centre tile clears onLadder and records a point two rows up, except
                // while the hero's animation is 58.
                if ((centerTile & 15) == 8 && ActorManager.hero.animState != 58 && (TileMap.tileAttributes[centerIndex - TileMap.mapCols] & 79) < 10) {
                    onLadder = false;
                    ladderX = centerCol * 16 << 8;
                    ladderY = (row - 2) * 16 << 8;
                }

                if ((centerTile & 15) == 4 && (TileMap.tileAttributes[centerIndex - TileMap.mapCols] & 79) < 10) {
                    onLadder = true;
                    ladderX = centerCol * 16 << 8;
                    ladderY = row * 16 - 1 << 8;
                }

                // Solid tiles in front set hitWall, and hitBottom as well when met on the bottom
                // row.
                if ((tile & 79) >= 10) {
                    hitWall = true;
                    if (row == bottom) {
                        hitBottom = true;
                    }
                }

                frontIndex += TileMap.mapCols;
            }

            // row below the feet
            int index = bottomRowBase + frontCol;
            if (outerBottom > bottom) {
                index += TileMap.mapCols;
            }

            // col starts one past the front so the first pass lands on the front column; the loop
            // walks back to and includes backCol.
            int col = frontCol + direction;
            if ((TileMap.tileAttributes[index] & 15) == 11) {
                switchActive = false;
            }

            while (col != backCol) {
                col -= direction;
                byte tile = TileMap.tileAttributes[index];
                if ((tile & 15) == 11) {
                    onSwitch = true;
                    // switchDir points away from a free neighbour: when the next tile in the
                    // moving direction is below 10 it is -direction.
                    switchDir = (TileMap.tileAttributes[index + direction] & 15) < 10 ? -direction : direction;
                    switchY = outerBottom * 16 - 1 << 8;
                    switchX = col * 16 + (switchDir > 0 ? -1 : 16) << 8;
                }

                if ((tile & 15) == 8) {
                    onLadderTop = true;
                    ladderTopX = col * 16 + 5 << 8;
                    ladderTopY = (outerBottom + 4) * 16 - 1 << 8;
                }

                // While stepping, type 9 tiles under the feet also count as ground.
                if ((tile & 79) >= (stepping ? 9 : 10)) {
                    // For the hero in state 4, onGround is decided by scanning cells from the
                    // centre-row index to the bottom-row index, and cleared if a type 9 cell is
                    // met while stepping after an upward sweep.
                    if (ActorManager.currentActor == ActorManager.hero
                            && ActorManager.currentActor.state == 4) {
                        int cell = centerRow * TileMap.mapCols + centerCol;
                        int lastCell = bottom * TileMap.mapCols + centerCol;

                        while (cell <= lastCell) {
                            int attr = TileMap.tileAttributes[cell] & 79;
                            if (stepping && attr == 9 && sweepStep == -TileMap.mapCols) {
                                onGround = false;
                                break;
                            }

                            onGround = true;
                            ++cell;
                        }
                    } else {
                        onGround = true;
                    }

                    // Solid ground under the front, back and centre columns is recorded in
                    // separate flags.
                    if (col == frontCol) {
                        hitHead = true;
                    }

                    if (col == backCol) {
                        touchedEnd = true;
                    }

                    if (col == centerCol) {
                        touchedSide = true;
                    }

                    // Solid ground of type 14 also sets blocked.
                    if ((tile & 15) == 14) {
                        blocked = true;
                    }
                }

                index -= direction;
            }

            // Any solid tile in the column just behind the back edge sets hitEdge.
            int backIndex = topRowBase + backOuterCol;
            int backRow = top - 1;

            while (backRow != bottom) {
                ++backRow;
                if ((TileMap.tileAttributes[backIndex] & 79) >= 10) {
                    hitEdge = true;
                }

                backIndex += TileMap.mapCols;
            }

            // row above the head
            int headIndex = topRowBase + frontCol;
            if (outerTop < top) {
                headIndex -= TileMap.mapCols;
            }

            int headCol = frontCol + direction;

            while (headCol != backCol) {
                headCol -= direction;
                byte tile = TileMap.tileAttributes[headIndex];
                // A type 11 tile above the head with a solid tile beyond it toward the front,
                // other than in the back column, is a ledge; its anchor is one pixel above that
                // row and one pixel outside the tile.
                if ((tile & 15) == 11 && (TileMap.tileAttributes[headIndex + direction] & 15) >= 10 && headCol != backCol) {
                    atLedge = true;
                    ledgeY = outerTop * 16 - 1 << 8;
                    ledgeX = headCol * 16 + (direction > 0 ? -1 : 16) << 8;
                }

                if ((tile & 79) >= 10) {
                    hitCeiling = true;
                }

                headIndex -= direction;
            }

            return;
        }
        // Box bottom outside the map rows: only blocked is reported.
        blocked = true;
    }

    public void applyAccel() {
        this.velX += this.accelX;
        this.velY += this.accelY;
    }

    /**
     * True only when every bit of the mask is set; the top two mask bits are dropped first, so
     * 0x80000001 tests bit 0 and 1207959552 tests bit 27.
     */
    public boolean hasFlag(int mask) {
        mask &= 1073741823;
        return (this.flags & mask) == mask;
    }

    /**
     * setFlag and clearFlag also ignore the mask's top two bits, which is why negative constants
     * such as -2147483647 act on bit 0 alone.
     */
    public void setFlag(int mask) {
        this.flags |= mask & 1073741823;
    }

    public void clearFlag(int mask) {
        this.flags &= ~(mask & 1073741823);
    }

    /**
     * Stores a value in this actor's level record at offset field from the record start; unlike
     * readData the field is not masked. Actors without a record ignore the call.
     */
    public void writeData(short field, int value) {
        if (this.dataIndex >= 0) {
            ActorManager.records[field + ActorManager.recordStarts[this.dataIndex]] = (short) value;
        }
    }

    /**
     * Reads a record field, or 0 for actors without a record. Only the low 8 bits of field are
     * used, so 16398 reads field 14 and 16401 field 17.
     */
    public short readData(int field) {
        if (this.dataIndex < 0) {
            return 0;
        } else {
            field &= 255;
            return ActorManager.records[field + ActorManager.recordStarts[this.dataIndex]];
        }
    }

    /**
     * Turns the actor around in place: posX moves by left + right so the body covers the same
     * world pixels once its offsets are negated and swapped. Example: a body from -4 to 10 at x
     * 100 becomes -10 to 4 at x 106, still covering 96 to 110. Attack offsets and entries 8 and 9
     * are negated, then facing, velocity and acceleration are flipped.
     */
    public void mirror() {
        short first = this.hitBox[0];
        short second = this.hitBox[2];
        this.posX += first + second << 8;
        this.setBoxValue(0, -second);
        this.setBoxValue(2, -first);
        first = this.hitBox[8];
        second = this.hitBox[9];
        this.setBoxValue(8, -first);
        this.setBoxValue(9, -second);
        first = this.hitBox[4];
        second = this.hitBox[6];
        this.setBoxValue(4, -first);
        this.setBoxValue(6, -second);
        this.setFacing(-this.facingSign());
        this.velX = -this.velX;
        this.accelX = -this.accelX;
    }

    /**
     * Always stores animState; with graphics and a non-negative state it restarts the animation,
     * clears the finished flag, reloads the hit box, and loads motion data only if flag bit 25 was
     * already set. Bit 25 is set afterwards, so any later call loads motion; initState sets it
     * beforehand so its own call loads motion too.
     */
    public void setAnimState(int animState) {
        this.animState = animState;
        if (this.animRef >= 0 && animState >= 0) {
            this.animFrame = 0;
            this.frameTimer = 0;
            this.clearFlag(1207959552);
            this.updateHitBox();
            if (this.hasFlag(1107296256)) {
                this.loadFrame();
            }

            this.setFlag(1107296256);
        }
    }

    /**
     * Motion entries are five bytes, found through animMotions; the first four become velX, velY,
     * accelX and accelY in whole pixels shifted to 8.8, with the x values negated when mirrored.
     */
    public void loadFrame() {
        ObjectLayer layer = ActorManager.layers[this.animRef];
        byte[] motion = layer.motionData;
        int base = layer.animMotions[this.animState] * 5;
        this.velX = motion[base + 0] << 8;
        this.velY = motion[base + 1] << 8;
        this.accelX = motion[base + 2] << 8;
        this.accelY = motion[base + 3] << 8;
        if (this.hasFlag(0x80000001)) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
    }

    /**
     * A negative sign sets bit 0 (mirrored), a positive one clears it, and zero leaves it as it
     * is.
     */
    public void setFacing(int sign) {
        if (sign < 0) {
            this.setFlag(-2147483647);
        } else if (sign > 0) {
            this.clearFlag(-2147483647);
        }
    }

    public int facingSign() {
        return this.hasFlag(0x80000001) ? -1 : 1;
    }

    /**
     * The xor with -1 inverts the difference's sign: facing right, true when this actor is left of
     * other; facing left, true when this actor is at or right of other.
     */
    public boolean isBehind(Actor other) {
        return (this.posX - other.posX ^ this.facingSign()) < 0;
    }

    public short getBoxValue(short index) {
        return this.hitBox[index];
    }

    public void stopMoving() {
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
    }

    /**
     * Fills the actor from level record dataIndex: flags from field 2, classId from 0, pixel
     * position from 8 and 9, animation from 7. Returns false without taking the slot when flag bit
     * 1 is set and force is false; destroy sets that bit and writes the flags back, so a destroyed
     * actor is not loaded again unless forced. With a negative dataIndex only flags are set, to
     * bit 3 plus a top bit the flag methods ignore.
     */
    public boolean loadFromData(int slotIndex, int dataIndex, boolean force) {
        this.dataIndex = dataIndex;
        if (this.dataIndex >= 0) {
            this.flags = this.readData(2);
            if (!force && this.hasFlag(-2147483646)) {
                return false;
            }

            this.classId = this.readData(0);
            this.posX = this.readData(8) << 8;
            this.posY = this.readData(9) << 8;
            this.animRef = ActorManager.animRefs[this.classId];
            if (Debug.logEnabled && ActorManager.layers[this.animRef] == null) {
                System.out.println("you are a foolish pig");
                System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
            }

            this.animState = this.readData(7);
        } else {
            this.flags = -2147483640;
        }

        this.slot = slotIndex;
        return true;
    }

    /**
     * Creates an actor without a level record at x, y in 8.8; callers pass pixel boxes shifted
     * left by 8. A negative classId gives no graphics. initState runs before the facing is set,
     * and when animState is given setAnimState runs again afterwards, so the hit box matches the
     * final facing. Flag bit 3 is set last.
     */
    public static Actor spawn(int classId, int animState, int x, int y, boolean facingLeft) {
        Actor created = ActorManager.allocActor(-1, true);
        created.posX = x;
        created.posY = y;
        created.classId = classId;
        if (animState != -1) {
            created.animState = animState;
        }

        created.animRef = classId < 0 ? -1 : ActorManager.animRefs[created.classId];
        created.initState();
        created.setFacing(facingLeft ? -1 : 1);
        if (animState != -1) {
            created.setAnimState(animState);
        }

        created.setFlag(-2147483640);
        return created;
    }

    /**
     * Frees the actor's slot and marks it removed: sets bits 5 and 1, clears bit 7, and sets bit 4
     * when flag is true. The flags masked with 805306623, which keeps bits 0 to 7, 28 and 29, go
     * to record field 2 so loadFromData later sees bit 1. Does nothing for an actor without a
     * slot.
     */
    public void destroy(boolean flag) {
        if (this.slot >= 0) {
            this.setFlag(-2147483616);
            this.clearFlag(-2147483520);
            this.setFlag(-2147483646);
            if (flag) {
                this.setFlag(-2147483632);
            }

            this.velX = 0;
            if (this.dataIndex >= 0) {
                this.writeData((short) 2, this.flags & 805306623);
            }

            // The next link is read before freeing; if the manager's cursor sits on this slot it
            // is moved on, so a walk of the active list continues past the freed actor.
            int ownSlot = this.slot;
            int nextSlot = ActorManager.nextLinks[ownSlot];
            Actor freed = ActorManager.freeActor(this.slot);
            if (freed != null) {
                this.clearTargets();
                if (ActorManager.cursor == ownSlot) {
                    ActorManager.cursor = nextSlot;
                }
            }

            this.writeData((short) 2, this.flags & 805306623);
        }
    }

    /**
     * Switches animation while keeping the world position of the given box edges fixed; -1 skips
     * an axis. Example: a bottom offset of 20 before and 12 after adds 20 pixels to posY and then
     * takes 12 away, so the bottom stays at the old posY plus 20.
     */
    public void enterStateShifted(int newState, short boxX, short boxY) {
        if (boxX != -1) {
            this.posX += this.getBoxAt(boxX) << 8;
        }

        if (boxY != -1) {
            this.posY += this.getBoxAt(boxY) << 8;
        }

        this.nextState = newState;
        this.setAnimState(newState);
        if (boxX != -1) {
            this.posX -= this.getBoxAt(boxX) << 8;
        }

        if (boxY != -1) {
            this.posY -= this.getBoxAt(boxY) << 8;
        }
    }

    /**
     * Switches animation and moves the actor so the given edge of the new frame lands on the old
     * position: a new bottom offset of 12 subtracts 12 pixels from posY.
     */
    public void enterStateUnshifted(int newState, short boxX, short boxY) {
        this.nextState = newState;
        this.setAnimState(newState);
        if (boxX != -1) {
            this.posX -= this.getBoxAt(boxX) << 8;
        }

        if (boxY != -1) {
            this.posY -= this.getBoxAt(boxY) << 8;
        }
    }

    public short getBoxAt(int index) {
        return this.hitBox[index];
    }

    /**
     * Also flags the manager to refresh its draw ordering.
     */
    public void setDrawOrder(int drawOrder) {
        this.drawOrder = drawOrder;
        ActorManager.forceUpdate = true;
    }

    // drops the actor down until it stands on solid ground
    public void jump() {
        // Lifts the actor four pixels (1024) first, then moves down 16 pixels (4096) per moveSweep
        // with stepping set, so type 9 tiles also stop it; the loop ends when a downward push
        // zeroes velY.
        this.posY -= 1024;
        ActorManager.setCurrentActor(this);
        stepping = true;
        this.velY = 4096;
        while (this.velY != 0) {
            this.moveSweep(0, this.velY);
        }
        stepping = false;
    }

    /**
     * Moves by the current velocity in sub-steps, one per started 16 pixels (4096 in 8.8) of the
     * larger of deltaX and deltaY: 4096 gives two sub-steps of velocity / 2. The deltas only set
     * the step count. Each sub-step probes from the vertical centre line of the box before the
     * move toward the box after it, applies the push from sweepMove, snaps the pushed axis to a
     * whole pixel and zeroes that velocity, so later sub-steps no longer move along it.
     */
    public void moveSweep(int deltaX, int deltaY) {
        this.fillBox(1, tileBox);
        int pixelsAlongX = Math.abs(deltaX);
        int pixelsAlongY = Math.abs(deltaY);
        int stepCount = (pixelsAlongX / 4096) + 1;
        int stepsY = (pixelsAlongY / 4096) + 1;
        if (stepsY > stepCount) {
            stepCount = stepsY;
        }
        for (int k = 0; k < stepCount; ++k) {
            this.fillBox(1, tileBox);
            this.posX += this.velX / stepCount;
            this.posY += this.velY / stepCount;
            this.fillBox(1, pathBox);
            tileBox[0] = tileBox[2] = (short) ((tileBox[0] + tileBox[2]) / 2);
            sweepMove(tileBox, pathBox, true);
            if (pushX != 0) {
                this.posX += pushX;
                // Clearing the low 8 bits drops the fractional part of the position.
                this.posX &= -256;
                this.velX = 0;
            }
            if (pushY != 0) {
                this.posY += pushY;
                this.posY &= -256;
                this.velY = 0;
            }
        }
    }

    /**
     * Body-box overlap test; fills and overwrites boxA and boxB.
     */
    public boolean overlapsWith(Actor other) {
        this.fillBox(1, Actor.boxA);
        other.fillBox(1, Actor.boxB);
        return ActorManager.rectsOverlap(Actor.boxA, Actor.boxB);
    }

    /**
     * Compares the hero's body with this actor's stored record bounds, not its hit box.
     */
    public boolean overlapsPlayer() {
        ActorManager.hero.fillBox(1, Actor.boxA);
        ActorManager.readBounds(this.dataIndex, Actor.boxB);
        return ActorManager.rectsOverlap(Actor.boxA, Actor.boxB);
    }

    public boolean isInBounds(int margin) {
        // Shifts bind after the subtraction and addition, so each bound is the view rectangle in
        // pixels grown by margin, then converted to 8.8.
        return this.posX >= ActorManager.viewRect[0] - margin << 8 && this.posX <= ActorManager.viewRect[2] + margin << 8 && this.posY >= ActorManager.viewRect[1] - margin << 8 && this.posY <= ActorManager.viewRect[3] + margin << 8;
    }

    /**
     * Position advances with the old velocity before acceleration is added.
     */
    public void integrate() {
        this.posX += this.velX;
        this.velX += this.accelX;
        this.posY += this.velY;
        this.velY += this.accelY;
    }

    /**
     * Records the previous state and resets timer. A class 7 actor entering state 1 reads two
     * object ids from record fields 14 and 15, loading them if needed, destroys the second and
     * starts the first. A class 6 target takes the camera and animation 1 and sets carrying; a
     * class 4 or 14 target enters its own state 1.
     */
    public void setState(int newState) {
        this.prevState = this.state;
        this.state = newState;
        this.timer = 0;
        switch (this.classId) {
            case 7:
                if (this.state == 1) {
                    short targetId = this.readData(16398);
                    short removeId = this.readData(16399);
                    Actor target = this.getObject(targetId);
                    Actor toRemove = this.getObject(removeId);
                    this.setFlag(1140850688);
                    if (toRemove != null) {
                        toRemove.destroy(false);
                    }

                    if (target != null) {
                        if (target.classId == 6) {
                            carrying = true;
                            ActorManager.setTarget(target.posX >> 8, target.posY >> 8);
                            ActorManager.updateCamera(false);
                            target.animState = 1;
                            target.setAnimState(target.animState);
                            break;
                        }
                        if (target.classId != 4 && target.classId != 14) {
                            break;
                        }
                        target.setState(1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets motion and timer, takes the draw order from the class table, stores the current
     * position as home, and restarts the animation with motion loading. Per-class parameters then
     * come from the level record, and several classes call jump to drop onto the ground. animState
     * values assigned after the setAnimState call are stored directly, so frame and hit box are
     * not reset for them.
     */
    public void initState() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.drawOrder = ActorManager.drawOrders[this.classId];
        this.timer = 0;
        this.setFlag(1107296256);
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.setAnimState(this.animState);
        switch (this.classId) {
            case 1:
                // Record field 14 holds the variant and 16 the range; each variant then sets its
                // own range and starting animation.
                this.variant = this.readData(16398);
                this.range = this.readData(16400);
                switch (this.variant) {
                    case 0:
                        this.jump();
                        this.range = 80;
                        this.animState = 69;
                        break;
                    case 1:
                        this.range = 50;
                        this.animState = 49;
                        break;
                    case 2:
                        this.range = 80;
                        this.animState = 15;
                        break;
                    case 3:
                        this.range = 80;
                        this.jump();
                        // Patrol bounds lie field 15 pixels either side of home, in 8.8.
                        this.rightBound = this.homeX + (this.readData(16399) << 8);
                        this.leftBound = this.homeX - (this.readData(16399) << 8);
                        this.animState = 17;
                        break;
                    case 4:
                        this.range = 400;
                        if (this.anchor == null) {
                            this.anchor = this;
                        }

                        this.jump();
                        this.animState = 34;
                        break;
                    case 5:
                        this.range = 100;
                        this.animState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                this.range = this.readData(16400);
                this.mode = this.readData(16398);
                if (this.mode == 0) {
                    this.range = 80;
                    this.jump();
                }

                if (this.mode == 1) {
                    this.animState = 1;
                    this.range = 80;
                    this.jump();
                    this.rightBound = this.homeX + (this.readData(16399) << 8);
                    this.leftBound = this.homeX - (this.readData(16399) << 8);
                }

                return;
            case 4:
                // Field 14 is the travel limit, 15 the pixels per update and 16 the direction,
                // where 1 gives -1, decreasing posY. The body box goes to TileMap.fillTileRegion
                // with true; updateMover passes false when it starts moving and true again once it
                // stops.
                this.maxDist = this.readData(16398);
                this.dir = this.readData(16400) == 1 ? -1 : 1;
                this.step = this.readData(16399);
                this.setState(0);
                this.fillBox(1, Actor.boxA);
                TileMap.fillTileRegion(Actor.boxA, true);
                break;
            case 5:
                // Field 14 is the beam length and 15 the cycle length.
                this.attackRange = this.readData(16398);
                this.cycleLength = this.readData(16399);
                this.jump();
                break;
            case 6:
                this.range = 60;
                break;
            case 7:
                this.state = 0;
                break;
            case 14:
                this.maxDist = this.readData(16398);
                this.dir = this.readData(16400) == 1 ? -1 : 1;
                this.step = this.readData(16399);
                this.offsetX = this.readData(16401);
                this.setState(0);
                this.fillBox(1, Actor.boxA);
                TileMap.fillTileRegion(Actor.boxA, true);
                break;
            case 17:
                this.range = 60;
                this.animState = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Class 1 switches to animation 39 and class 2 randomly to 67 or 34 with the hold-last-frame
     * flag; their update methods destroy them when those end. Class 3 spawns a class 11 actor at
     * its body's bottom-right corner and is removed, and class 9 acts by its current animation.
     * pendingCode is reset and false returned in every case.
     */
    public boolean interact(Actor subject, int arg) {
        switch (this.classId) {
            case 1:
                this.nextState = 39;
                // Passing the current facing sign leaves the facing unchanged.
                this.setFacing(this.facingSign());
                if (this.nextState != this.animState) {
                    this.setAnimState(this.nextState);
                }
                break;
            case 2:
                this.nextState = ActorManager.randomRange(0, 10) < 5 ? 67 : 34;
                this.setFacing(this.facingSign());
                this.setFlag(1140850688);
                if (this.nextState != this.animState) {
                    this.setAnimState(this.nextState);
                }
                break;
            case 3:
                this.fillBox(1, Actor.spawnBox);
                spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                this.destroy(false);
                break;
            case 9:
                switch (this.animState) {
                    case 0:
                        this.fillBox(1, Actor.spawnBox);
                        spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                        this.destroy(false);
                        break;
                    case 2:
                        this.destroy(false);
                        break;
                    case 37:
                        this.nextState = 1;
                        this.setFacing(-this.facingSign());
                        break;
                    default:
                        break;
                }
                if (this.nextState != this.animState) {
                    this.setAnimState(this.nextState);
                }
                break;
            default:
                break;
        }
        pendingCode = 0;
        return false;
    }

    /**
     * Returns the actor for level record id, or null for a negative id. A record without a slot is
     * loaded first, its stored bounds widened to include this actor's bounds and written back, and
     * its cell mask recomputed from them.
     */
    public Actor getObject(int id) {
        if (id < 0) {
            return null;
        } else {
            // the object is not loaded yet: load it and merge its bounds with ours
            if (ActorManager.actorSlots[id] < 0) {
                Actor loaded = ActorManager.getActor(id);
                ActorManager.readBounds(id, Actor.boxA);
                ActorManager.readBounds(this.dataIndex, Actor.boxB);
                ActorManager.unionRect(Actor.boxA, Actor.boxB);
                loaded.setBox(Actor.boxA);
                ActorManager.cellMasks[loaded.dataIndex] = ActorManager.computeCellMask(Actor.boxA);
            }

            return ActorManager.actors[ActorManager.actorSlots[id]];
        }
    }

    public void setBox(short[] box) {
        this.writeData((short) 10, box[0]);
        this.writeData((short) 11, box[1]);
        this.writeData((short) 12, box[2]);
        this.writeData((short) 13, box[3]);
    }

    /**
     * Runs the class's per-update behaviour; classes without a case do nothing here.
     */
    public void update() {
        switch (this.classId) {
            case 0:
                this.updateMedic();
                break;
            case 1:
                this.updateChaser();
                break;
            case 2:
                this.updatePatroller();
                break;
            case 3:
                this.updateMine();
                break;
            case 4:
            case 14:
                this.updateMover();
                break;
            case 5:
                this.updateTurret();
                break;
            case 6:
                this.updateSpawner();
                break;
            case 7:
                this.updateSwitch();
                break;
            case 8:
                this.updateCheckpoint();
                break;
            case 9:
                this.updateBomb();
                break;
            case 11:
                this.updateShot();
                break;
            case 13:
                this.updateSentry();
                break;
            case 15:
                this.updateFlame();
                break;
            case 17:
                this.updateFallingBomb();
                break;
            case 18:
                this.updateSight();
                break;
            default:
                break;
        }
    }

    /**
     * Class 1 state machine keyed on animState; each variant starts in the animation initState
     * gave it. Shots are class 11 actors spawned at the attack box's bottom-right corner, moving
     * 10 pixels per update (2560). A changed nextState is applied at the end and restarts timer.
     */
    public void updateChaser() {
        ++this.timer;
        this.nextState = this.animState;
        this.assignPlayerSlot();
        switch (this.animState) {
            case 0:
                this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                // Variant 5 aims: after 20 updates it shoots up if the hero is higher, down if
                // lower, and does nothing at the same height.
                if (this.canSeePlayer(200) && this.variant == 5 && this.timer >= 20) {
                    if (ActorManager.hero.posY < this.posY) {
                        this.nextState = 6;
                    }

                    if (ActorManager.hero.posY > this.posY) {
                        this.nextState = 8;
                    }
                }
                break;
            case 3:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 4;
                }
                break;
            case 4:
                if (this.timer == 20) {
                    // A randomRange(0, 10) result below 5 picks the first of the two animations.
                    this.nextState = ActorManager.randomRange(0, 10) < 5 ? 65 : 69;
                }
                break;
            case 6:
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    Actor shot = spawn(11, 9, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                    // spawn returns the new shot, so its velocity is set at once: diagonally up at
                    // 10 pixels per update on each axis.
                    shot.velX = this.facingSign() == -1 ? -2560 : 2560;
                    shot.velY = -2560;
                    this.nextState = 0;
                }
                break;
            case 7:
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    spawn(11, 6, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1).velX = this.facingSign() == -1 ? -2560 : 2560;
                    this.nextState = ActorManager.randomRange(0, 10) < 5 ? 3 : 64;
                }
                break;
            case 8:
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    Actor shot = spawn(11, 11, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                    shot.velX = this.facingSign() == -1 ? -2560 : 2560;
                    shot.velY = 2560;
                    this.nextState = 0;
                }
                break;
            case 15:
                if (this.canSeePlayer(10)) {
                    this.nextState = 16;
                }
                break;
            case 16:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 64;
                }
                break;
            case 17:
                if (this.canSeePlayer(10) && this.timer >= 20) {
                    this.nextState = 20;
                }
                break;
            case 20:
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    spawn(11, 6, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1).velX = this.facingSign() == -1 ? -2560 : 2560;
                    this.nextState = ActorManager.randomRange(0, 10) < 5 ? 17 : 21;
                }
                break;
            case 21:
                if (this.timer >= 20) {
                    this.nextState = ActorManager.randomRange(0, 10) < 5 ? 17 : 20;
                }
                break;
            case 34:
                if (this.canSeePlayer(10) && this.child == null) {
                    // Spawns a single class 18 actor 15 pixels (3840) above the hero and clears
                    // released so it stays until this chaser dies.
                    this.child = spawn(18, 6, ActorManager.hero.posX, ActorManager.hero.posY - 3840, this.facingSign() == -1);
                    released = false;
                }
                break;
            case 39:
                // Dying: moves with tile collision and is removed when the animation ends; a
                // variant-4 chaser also sets released so its class 18 actor removes itself.
                ActorManager.stepCurrent(0);
                this.integrate();
                if (this.hasFlag(1207959552)) {
                    this.destroy(false);
                    if (this.variant == 4) {
                        Actor.released = true;
                    }
                }
                break;
            case 49:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 51;
                    this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                }
                break;
            case 50:
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    // Variant 1 drops a shot in animation 16 falling at 5 pixels per update.
                    spawn(11, 16, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1).velY = 1280;
                    this.nextState = 49;
                }
                break;
            case 51:
                if (this.canSeePlayer(200) && this.timer >= 20) {
                    this.nextState = 50;
                }
                break;
            case 64:
                if (this.timer == 20) {
                    // Clears variant because animation 69 fires only for variant 0.
                    this.variant = 0;
                    this.nextState = 69;
                }
                break;
            case 65:
                // Holds the last frame instead of wrapping until the shot is fired, then the hold
                // is cleared.
                this.setFlag(1140850688);
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    spawn(11, 6, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1).velX = this.facingSign() == -1 ? -2560 : 2560;
                    this.nextState = 4;
                    this.clearFlag(1140850688);
                }
                break;
            case 69:
                if (this.canSeePlayer(10) && this.variant == 0) {
                    this.nextState = 7;
                    this.setFacing(this.facingSign());
                }
                break;
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 18 state machine. In animations 2 to 4 the direction keys move it 5 pixels per update,
     * and it tracks overlap with the nearest actor whose animRefs entry has bit 1: 2 marks overlap
     * with class 1 or 2, 3 with any other class, 4 no overlap. In animation 6 it stays 15 pixels
     * above the hero.
     */
    public void updateSight() {
        ++this.timer;
        this.nextState = this.animState;
        switch (this.animState) {
            case 2:
            case 3:
            case 4:
                if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                    this.posY -= 1280;
                }

                if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
                    this.posY += 1280;
                }

                if (KeyInput.isPressed(8) || KeyInput.isHeld(8)) {
                    this.posX += 1280;
                }

                if (KeyInput.isPressed(4) || KeyInput.isHeld(4)) {
                    this.posX -= 1280;
                }

                // Removed once the hero stops flying, and the hero's reference to it is cleared.
                if (!ActorManager.hero.flying) {
                    this.destroy(false);
                    ActorManager.hero.flyEffect = null;
                }

                Actor target = this.findNearest(-1, 2, -1, 0, 0);
                target.fillBox(1, Actor.boxA);
                this.fillBox(1, Actor.boxB);
                if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                    // Key code 16384 triggers the target, except in animation 3.
                    if (this.animState != 3 && (KeyInput.isPressed(16384) || KeyInput.isHeld(16384))) {
                        target.interact(this, 1);
                    }

                    if (target.classId != 1 && target.classId != 2) {
                        this.nextState = 3;
                    } else {
                        this.nextState = 2;
                    }
                } else {
                    this.nextState = 4;
                }
                break;
            case 6:
                this.posX = ActorManager.hero.posX;
                this.posY = ActorManager.hero.posY - 3840;
                // After 80 updates, a matching actor strictly right of and below it makes the hero
                // interact with code 5.
                if (this.timer >= 80 && this.findNearest(1, 2, -1, 1, 1) != null) {
                    ActorManager.hero.interact(this, 5);
                }

                if (released) {
                    this.destroy(false);
                }
                break;
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 2 state machine. Mode 0 stands still, faces the hero and idles at random; mode 1 walks
     * between leftBound and rightBound, turning through animation 26 or 28. Seeing the hero leads
     * through 49 or 76 to a shot in animation 3, which in mode 1 first passes through the walk in
     * 57.
     */
    public void updatePatroller() {
        ++this.timer;
        this.nextState = this.animState;
        this.assignPlayerSlot();
        switch (this.animState) {
            case 0:
                if (this.mode == 1 && this.timer == 20) {
                    this.nextState = this.facingSign() == -1 ? 28 : 26;
                }

                if (this.mode == 0) {
                    this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                    if (this.timer == 20) {
                        this.nextState = ActorManager.randomRange(0, 10) < 5 ? 22 : 46;
                    }

                    if (this.canSeePlayer(40)) {
                        this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                        this.nextState = ActorManager.randomRange(0, 10) < 5 ? 76 : 49;
                    }
                }
                break;
            case 1:
                if (this.mode == 1) {
                    // Past a bound it snaps to the bound on its side of home and stops; otherwise
                    // it moves with the velocity loaded from the animation's motion data.
                    if (this.posX < this.leftBound || this.posX > this.rightBound) {
                        this.posX = this.posX < this.homeX ? this.leftBound : this.rightBound;
                        this.nextState = 0;
                    } else {
                        this.integrate();
                    }

                    if (ActorManager.hero.posX < this.posX && this.facingSign() == -1 && this.canSeePlayer(10)
                            || ActorManager.hero.posX > this.posX && this.facingSign() == 1 && this.canSeePlayer(10)) {
                        this.nextState = ActorManager.randomRange(0, 10) < 5 ? 76 : 49;
                        this.setFacing(this.facingSign());
                    }
                }
                break;
            case 3:
                this.setFlag(1140850688);
                if (this.hasFlag(1207959552)) {
                    this.fillBox(2, Actor.spawnBox);
                    this.pendingShot = spawn(11, 6, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                    this.pendingShot.velX = this.facingSign() == -1 ? -2560 : 2560;
                    if (this.mode == 1) {
                        this.nextState = 1;
                    }

                    if (this.mode == 0) {
                        this.nextState = 0;
                    }

                    this.clearFlag(1140850688);
                }
                break;
            case 22:
                if (this.hasFlag(1207959552)) {
                    this.setFacing(ActorManager.randomRange(0, 10) < 5 ? -1 : 1);
                    this.nextState = ActorManager.randomRange(0, 10) < 5 ? 24 : 0;
                }
                break;
            case 24:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 0;
                    this.setFacing(ActorManager.randomRange(0, 10) < 5 ? -1 : 1);
                }
                break;
            case 26:
            case 28:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 1;
                    // The turn ends with mirror, which also flips velocity, so the walk continues
                    // the other way.
                    this.mirror();
                }
                break;
            case 34:
            case 67:
                if (this.hasFlag(1207959552)) {
                    this.destroy(false);
                    this.clearFlag(1140850688);
                }
                break;
            case 46:
                if (this.timer == 30) {
                    this.nextState = 0;
                }
                break;
            case 49:
            case 76:
                if (this.timer == 10) {
                    if (this.mode == 1) {
                        this.nextState = 57;
                    }

                    if (this.mode == 0) {
                        this.nextState = 3;
                    }
                }
                break;
            case 57:
                this.range = 50;
                if (this.posX < this.leftBound || this.posX > this.rightBound) {
                    this.posX = this.posX < this.homeX ? this.leftBound : this.rightBound;
                    this.nextState = 0;
                } else {
                    this.integrate();
                }

                if (this.canSeePlayer(10)) {
                    this.nextState = 3;
                }
                break;
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 6 state machine: in 4 it faces the hero and moves to 5 on sight, and 5 spawns one
     * class 1 actor in animation 15 at the body's bottom-right corner when it ends. Animation 1,
     * set by a class 7 switch, removes it and clears carrying when it ends.
     */
    public void updateSpawner() {
        ++this.timer;
        this.nextState = this.animState;
        this.assignPlayerSlot();
        switch (this.animState) {
            case 1:
                if (this.hasFlag(1207959552)) {
                    this.destroy(false);
                    carrying = false;
                }
                break;
            case 4:
                this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                if (this.canSeePlayer(10)) {
                    this.nextState = 5;
                }
                break;
            case 5:
                this.setFlag(1140850688);
                if (this.hasFlag(1207959552)) {
                    this.fillBox(1, Actor.spawnBox);
                    int spawnX = Actor.spawnBox[2] << 8;
                    int spawnY = Actor.spawnBox[3] << 8;
                    if (this.helper == null) {
                        this.helper = spawn(1, 15, spawnX, spawnY, this.facingSign() == -1);
                    }
                }
                break;
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 11 per update: steps with tile collision through stepCurrent, integrates, and tests
     * overlap with the nearest actor whose animRefs entry has bit 1. On contact the target
     * interacts unless in animation 37, a falling shot (16) turns into animation 0, and any other
     * shot is removed. The shared hitWall flag, or being 10 pixels outside the view, removes it.
     * In animation 0 it stops, centres the camera on itself, triggers the nearest actor unless of
     * class 0 or 1, and is removed when the animation ends.
     */
    public void updateShot() {
        ActorManager.setCurrentActor(this);
        ActorManager.stepCurrent(0);
        this.integrate();
        Actor target = this.findNearest(-1, 2, -1, 0, 0);
        if (target != null) {
            this.fillBox(1, Actor.boxA);
            target.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                if (target.animState != 37) {
                    target.interact(this, 1);
                }

                if (this.animState == 16) {
                    this.nextState = 0;
                    this.setAnimState(this.nextState);
                } else {
                    this.destroy(false);
                }
            }
        }

        if (Actor.hitWall || !this.isInBounds(10)) {
            this.destroy(false);
        }

        if (this.animState == 16 && Actor.onGround) {
            this.nextState = 0;
            this.setAnimState(this.nextState);
        }

        if (this.animState == 0) {
            this.stopMoving();
            ActorManager.setTarget(this.posX >> 8, this.posY >> 8);
            ActorManager.updateCamera(false);
            Actor nearest = this.findNearest(-1, 2, -1, 0, 0);
            if (nearest.classId != 0 && nearest.classId != 1) {
                nearest.interact(this, 1);
            }

            if (this.hasFlag(1207959552)) {
                this.destroy(false);
            }
        }
    }

    /**
     * Class 0: in 43 it faces the hero and waits for body overlap; 44 sets the hero's health to 10
     * when it ends; 3 then walks left at 6 pixels per update (-1536) until a wall or 10 pixels
     * outside the view removes it.
     */
    public void updateMedic() {
        ++this.timer;
        this.nextState = this.animState;
        switch (this.animState) {
            case 3:
                this.setFacing(-1);
                this.velX = -1536;
                this.integrate();
                if (Actor.hitWall || !this.isInBounds(10)) {
                    this.destroy(false);
                }
                break;
            case 43:
                this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                this.fillBox(1, Actor.boxA);
                ActorManager.hero.fillBox(1, Actor.boxB);
                if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                    this.nextState = 44;
                }
                break;
            case 44:
                this.setFacing(ActorManager.hero.posX < this.posX ? -1 : 1);
                if (this.hasFlag(1207959552)) {
                    this.nextState = 3;
                    ActorManager.hero.health = 10;
                }
                break;
            default:
                break;
        }

        if (this.animState != this.nextState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 13 runs two four-step cycles, 1, 4, 2, 3 and 6, 9, 7, 8, advancing when an animation
     * ends, except in 2 and 7, which wait for more than 30 updates and the hero within 50 pixels
     * (12800) horizontally. The hero interacts with code 1 on every update where their bodies
     * overlap.
     */
    public void updateSentry() {
        ++this.timer;
        this.nextState = this.animState;
        switch (this.animState) {
            case 1:
            case 6:
                if (this.hasFlag(1207959552)) {
                    this.nextState = this.animState == 1 ? 4 : 9;
                }
                break;
            case 2:
            case 7:
                if (this.timer > 30 && Math.abs(ActorManager.hero.posX - this.posX) <= 12800) {
                    this.nextState = this.animState == 2 ? 3 : 8;
                }
                break;
            case 3:
            case 8:
                if (this.hasFlag(1207959552)) {
                    this.nextState = this.animState == 3 ? 1 : 6;
                }
                break;
            case 4:
            case 9:
                if (this.hasFlag(1207959552)) {
                    this.nextState = this.animState == 4 ? 2 : 7;
                }
                break;
            default:
                break;
        }

        if (this.overlapsWith(ActorManager.hero)) {
            ActorManager.hero.interact(this, 1);
        }

        if (this.animState != this.nextState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 5 beam: while timer is 1 to 10, a 1-pixel-high box from posX out to attackRange pixels
     * on the facing side, 12 pixels above posY, makes an overlapping hero interact with code 1;
     * then the beam stays off until timer exceeds cycleLength and restarts. Example: cycleLength
     * 30 gives 10 updates on and 21 off (timer 11 to 31); below 10 it is 10 on and 1 off. facing
     * passes the on or off state to paint.
     */
    public void updateTurret() {
        ++this.timer;
        if (this.timer <= 10) {
            if (this.facingSign() == -1) {
                this.facing = -1;
                Actor.boxA[0] = (short) ((this.posX >> 8) - this.attackRange);
                Actor.boxA[2] = (short) (this.posX >> 8);
            } else {
                this.facing = 1;
                Actor.boxA[2] = (short) ((this.posX >> 8) + this.attackRange);
                Actor.boxA[0] = (short) (this.posX >> 8);
            }

            Actor.boxA[1] = (short) ((this.posY >> 8) - 12);
            Actor.boxA[3] = (short) (Actor.boxA[1] + 1);
            ActorManager.hero.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                ActorManager.hero.interact(this, 1);
            }
        } else {
            if (this.timer > this.cycleLength) {
                this.timer = 0;
            }

            this.facing = 0;
        }
    }

    /**
     * Class 15: animation 0 plays to its end; then in 1 the hero interacts with code 1 on each
     * update of body overlap, for 21 updates before going back to 0.
     */
    public void updateFlame() {
        ++this.timer;
        this.nextState = this.animState;
        if (this.animState == 0 && this.hasFlag(1207959552)) {
            this.nextState = 1;
        }

        if (this.animState == 1) {
            ActorManager.hero.fillBox(1, Actor.boxA);
            this.fillBox(1, Actor.boxB);
            if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                ActorManager.hero.interact(this, 1);
            }
            if (this.timer > 20) {
                this.nextState = 0;
            }
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Classes 4 and 14: state 0 waits for the hero to stand on it, then state 1 moves step pixels
     * per update along dir, class 14 also sideways by offsetX against dir, until travelled passes
     * maxDist; then it stops and reverses dir. Example: maxDist 48 and step 4 move for 12 updates,
     * 48 pixels, and stop on the 13th, when travelled reaches 52.
     */
    public void updateMover() {
        ++this.timer;
        switch (this.state) {
            case 0:
                if (PlayerSprite.platform == this) {
                    ActorManager.hero.fillBox(1, Actor.boxA);
                    this.fillBox(1, Actor.boxB);
                    // Strict comparisons: the hero's body must lie fully inside the mover's width
                    // with no shared edge.
                    boolean inside = Actor.boxA[0] > Actor.boxB[0] && Actor.boxA[2] < Actor.boxB[2];
                    if (this.engaged && inside) {
                        this.setState(1);
                        this.engaged = false;
                    }

                    // timer is 1 on the first update after setState(0), so the tile region is
                    // filled once at the new resting place.
                    if (this.timer == 1) {
                        this.fillBox(1, Actor.boxA);
                        TileMap.fillTileRegion(Actor.boxA, true);
                        this.setDrawOrder(30);
                    }
                    break;
                }
                this.engaged = true;
                break;
            case 1:
                // The first update of a run clears the region that was filled while resting.
                if (this.timer == 1) {
                    this.fillBox(1, Actor.boxA);
                    TileMap.fillTileRegion(Actor.boxA, false);
                }

                this.engaged = false;
                // travelled grows before the test, so it passes maxDist on the stopping update and
                // is reset there.
                if ((this.travelled += this.step) <= this.maxDist) {
                    this.posY += this.dir * this.step << 8;
                    if (this.classId == 14) {
                        this.posX += -this.dir * this.offsetX << 8;
                    }
                } else {
                    this.setState(0);
                    this.travelled = 0;
                    this.dir = -this.dir;
                }

                // While rideAlong is set, the hero's y, and for class 14 also x, follows the
                // mover.
                if (Actor.rideAlong) {
                    ActorManager.hero.posY = this.posY;
                    ActorManager.hero.accelY = this.accelY;
                    if (this.classId == 14) {
                        ActorManager.hero.posX = this.posX;
                        ActorManager.hero.accelX = this.accelX;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Class 7 does its work in setState; in state 1 its frame is held at 0 on each update.
     */
    public void updateSwitch() {
        this.assignPlayerSlot();
        switch (this.state) {
            case 1:
                this.animFrame = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Class 8 with a level record, in animation 21: when the hero touches its stored bounds with
     * bit 3 clear, it sets bits 3 and 7 and restarts the animation. Each completed play adds one
     * to timer and replays, and after the third both bits are cleared so it can trigger again.
     */
    public void updateCheckpoint() {
        switch (this.animState) {
            case 21:
                if (this.dataIndex < 0) {
                    return;
                }

                if (this.hasFlag(1207959552)) {
                    ++this.timer;
                    this.setAnimState(this.animState);
                    if (this.timer >= 3) {
                        this.clearFlag(-2147483520);
                        this.clearFlag(-2147483640);
                    }
                }

                if (!this.hasFlag(-2147483640) && this.overlapsPlayer()) {
                    this.setFlag(-2147483640);
                    this.timer = 0;
                    this.setAnimState(this.animState);
                    this.setFlag(-2147483520);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Class 9: in 1 it moves until its animation ends; in 2 it falls with tile collision, its
     * vertical speed zeroed on ground; in 15 it triggers the nearest matching actor on body
     * overlap, spawns a class 11 actor and removes itself; 17 and 24 remove it when they end.
     */
    public void updateBomb() {
        ++this.timer;
        this.nextState = this.animState;
        this.assignPlayerSlot();
        switch (this.animState) {
            case 1:
                this.integrate();
                if (this.hasFlag(1207959552)) {
                    this.nextState = 2;
                }
                break;
            case 2:
                ActorManager.setCurrentActor(this);
                ActorManager.stepCurrent(0);
                if (Actor.onGround) {
                    this.velY = 0;
                }

                this.integrate();
                break;
            case 15: {
                ActorManager.setCurrentActor(this);
                ActorManager.stepCurrent(0);
                Actor target = this.findNearest(-1, 2, -1, 0, 0);
                if (target != null) {
                    this.fillBox(1, Actor.boxA);
                    target.fillBox(1, Actor.boxB);
                    if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                        spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                        target.interact(this, 1);
                        this.destroy(false);
                    }
                }
                break;
            }
            case 17:
            case 24:
                if (this.hasFlag(1207959552)) {
                    this.destroy(false);
                }
                break;
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 3 in animations 2 and 3: on body overlap with the nearest actor whose animRefs entry
     * has bit 1, spawns a class 11 actor, triggers the target and removes itself.
     */
    public void updateMine() {
        ++this.timer;
        this.nextState = this.animState;
        this.assignPlayerSlot();
        switch (this.animState) {
            case 2:
            case 3: {
                ActorManager.setCurrentActor(this);
                ActorManager.stepCurrent(0);
                Actor target = this.findNearest(-1, 2, -1, 0, 0);
                if (target != null) {
                    this.fillBox(1, Actor.boxA);
                    target.fillBox(1, Actor.boxB);
                    if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                        spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                        target.interact(this, 1);
                        this.destroy(false);
                    }
                }
                break;
            }
            default:
                break;
        }

        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }

    /**
     * Class 17: steps with tile collision on every update, waits more than 20 updates in 6, plays
     * 7, then in 8 spawns a class 11 actor and removes itself either on touching the hero, who
     * interacts with code 1, or on landing.
     */
    public void updateFallingBomb() {
        ++this.timer;
        this.nextState = this.animState;
        ActorManager.setCurrentActor(this);
        ActorManager.stepCurrent(0);
        switch (this.animState) {
            case 6:
                if (this.timer > 20) {
                    this.nextState = 7;
                }
                break;
            case 7:
                if (this.hasFlag(1207959552)) {
                    this.nextState = 8;
                }
                break;
            case 8:
                ActorManager.hero.fillBox(1, Actor.boxA);
                this.fillBox(1, Actor.boxB);
                if (ActorManager.rectsOverlap(Actor.boxA, Actor.boxB)) {
                    ActorManager.hero.interact(this, 1);
                    spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                    this.destroy(false);
                } else if (Actor.onGround) {
                    spawn(11, 0, Actor.spawnBox[2] << 8, Actor.spawnBox[3] << 8, this.facingSign() == -1);
                    this.destroy(false);
                }
                break;
            default:
                break;
        }

        this.integrate();
        if (this.nextState != this.animState) {
            this.setAnimState(this.nextState);
            this.timer = 0;
        }
    }
}
