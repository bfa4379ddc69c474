/*
 * Keeps a fixed pool of Actor slots in step with the level's record data: each update spawns
 * actors whose record bounds meet the viewport and frees those that leave it. Two lists, active
 * and free, share the nextLinks/prevLinks index arrays, with -1 ending each list. After spawning,
 * update advances every active actor and eases the camera toward the target point. Painting draws
 * the tile view, then the drawable actors in drawOrder order. reset expects records, recordStarts,
 * cellMasks and actorSlots to be filled for recordCount entries, and randomRange needs an instance
 * to have been constructed.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ActorManager {
  /**
   * Size of the actors array; only the first _actors_count slots are ever linked into the lists.
   */
  public static int actorCapacity = 36;
  public static final int _actors_count = 32;
  public static final int ENTITY_MAX_COUNT = 50;
  public static GameCanvas display;
  /**
   * Top-left pixel of the 176x208 viewport.
   */
  public static int cameraX, cameraY;
  public static int cursor;

  /**
   * Each slot sits in exactly one of the active or free lists, so one pair of arrays serves both.
   */
  public static int[] nextLinks,prevLinks;

  public static PlayerSprite hero;
  public static Random random;

  /**
   * Rebuilt on every paint as a depth-sorted singly linked list of slots.
   */
  public static int[] drawLinks;

  public static Actor currentActor;
  public static short[] viewRect;

  public static int activeCount;
  public static int _targetx;
  public static int _targety;

  public static int activeHead;
  public static int freeHead;

  /**
   * Per record, the actor slot that holds it, or -1 if it has no actor.
   */
  public static short[] actorSlots;
  public static boolean needsRefresh, forceUpdate;
  public static int currentVelX;
  public static int currentVelY;

  public static int focusIndex = 0;
  /**
   * Per record, the coarse cell bitmask of its bounds, cached by reset for fast rejection in
   * update.
   */
  public static long[] cellMasks;
  public static short[] tempRect;
  public static short[] scratchRect;
  public static short[] records;
  public static byte[] animRefs;
  public static short[] recordStarts;

  public static byte[] actorFlags;
  public static ObjectLayer[] layers;

  public static int recordCount;
  public static byte[] drawOrders;

  public static Actor[] actors = new Actor[ actorCapacity];
  public static Sprite[] pool = new Sprite[ENTITY_MAX_COUNT];

  static {
    TileMap.initBuffers();
    nextLinks = new int[_actors_count];
    prevLinks = new int[_actors_count];
    drawLinks = new int[_actors_count];
    for (int idx = 0; idx < actors.length; ++idx) {
      actors[idx] = new Actor();
    }
    // Slot 0 holds the hero; after initLists, freeHead is 0, so the first allocation in reset (for
    // focusIndex) loads into the hero.
    actors[0] = hero = new PlayerSprite();
    // Defaults to the viewport centre (176/2, 208/2).
    _targetx = 88;
    _targety = 104;
    viewRect = new short[4];
    tempRect = new short[4];
    scratchRect = new short[4];
  }

  public ActorManager(GameCanvas display) {
    ActorManager.display = display;
    random = new Random();
  }

  public static void reset() {
    initLists();
    needsRefresh = false;
    int count = recordCount;
    short[] bbox = Actor.boxA;

    for (int idx = 0; idx < count; ++idx) {
      actorSlots[idx] = -1;
      // Bounds are fixed per record, so their cell masks are computed once here.
      cellMasks[idx] = computeCellMask(readBounds(idx, bbox));
    }

    allocActor(focusIndex, true);
    hero.initState();

    setTarget(hero.posX >> 8, hero.posY >> 8);
    // Snaps the camera without easing; the forced view update below and update() then spawn the
    // actors that are already visible.
    updateCamera(false);
    if (TileMap.drawTilesEnabled) {
      TileMap.updateView(cameraX, cameraY, true);
    }
    update();

    System.gc();
  }

  public static void releaseLayers(boolean all) {
    TileMap.unloadMap();
    if (all) {
      GameCanvas.pendingLevel = -1;
      for (int idx = 0; idx < GameCanvas.animationSlots; ++idx) {
        if (layers[idx] != null) {
          layers[idx].release();
        }
      }
    } else if (GameCanvas.animationMasks != null) {
      // Only layers used by the pending level and not the current one are dropped.
      releaseUnusedLayers(GameCanvas.currentLevel, GameCanvas.pendingLevel);
    }
    System.gc();
  }

  // Releases the layers used by the previous level that the current level does not use.
  public static void releaseUnusedLayers(int level, int previousLevel) {
    // Example: previous mask 1011b and current 0110b give (1101b & 1011b) = 1001b, so layers 0 and
    // 3 are released. With no previous level the result is 0 and nothing is released.
    long stale = ((previousLevel == -1 ? 0L : GameCanvas.animationMasks[previousLevel]) ^ GameCanvas.animationMasks[level])
        & (previousLevel == -1 ? 0L : GameCanvas.animationMasks[previousLevel]);
    for (int idx = 0; idx < GameCanvas.animationSlots && stale != 0L; ++idx) {
      if ((stale & 1L << idx) != 0L) {
        layers[idx].release();
        stale &= ~(1L << idx);
      }
    }
  }

  public static void update() {
    long mask = computeCellMask( viewRect);
    for (int idx = recordCount - 1; idx >= 0; --idx) {
      int index = recordStarts[idx];
      // Bit 0x4 in a record's third field keeps it spawned regardless of position; otherwise the
      // cheap cell-mask test runs before the exact rectangle test.
      boolean inView = (records[index + 2] & 0x4) == 4
          || ((cellMasks[idx] & mask) != 0 && rectsOverlap( viewRect, readBounds(idx, Actor.boxA)));
      boolean outOfView = !inView;
      short actorIdx = actorSlots[idx];
      Actor actor;
      // If the pool is full or the load is refused, the record stays unspawned and is tried again
      // next frame.
      if (inView && actorIdx < 0 && (actor = allocActor(idx, false)) != null) {
        actor.initState();
      }
      if (outOfView && actorIdx >= 0 && (actor = freeActor(actorIdx)) != null) {
        actor.clearTargets();
      }
    }
    for (cursor = activeHead; cursor >= 0; ) {
      int idx = cursor;
      // The next index is read before update because an actor freed during its own update is moved
      // to the free list, which rewrites its nextLinks entry.
      cursor = nextLinks[cursor];
      Actor actor = actors[idx];

      actor.advanceAnim();
      // Actors whose class has flag 0x10 become currentActor; if several do, the last one visited
      // wins.
      if ((actorFlags[actor.classId] & 0x10) != 0) {
        setCurrentActor(actor);
      }

      actor.update();
    }
    updateCamera(true);
    TileMap.updateView(cameraX, cameraY, forceUpdate);
    forceUpdate = false;
  }

  public void paint(Graphics g) {
    TileMap.renderView(GameCanvas.graphics, cameraX, cameraY);
    paintActors(g);
  }

  public void paintActors(Graphics g) {
    int head = -1;

    // Sort the drawable actors by depth into the draw list
    for (int cur = activeHead; cur >= 0; cur = nextLinks[cur]) {
      int cursor = cur;
      int z = actors[cursor].drawOrder;

      int prev = -1;
      int nxt = head;
      if (z >= 0 && actors[cursor].hasFlag(0x80000008)) {
        // Insertion stops at the first entry with drawOrder >= z, so among equal depths the actor
        // visited later is drawn first. Actors with negative drawOrder are never listed.
        while (nxt >= 0 && actors[nxt].drawOrder < z) {
          prev = nxt;
          nxt = drawLinks[nxt];
        }

        if (prev < 0) head = cursor;
        else drawLinks[prev] = cursor;
        drawLinks[cursor] = nxt;
      }
    }
    cursor = head;
    while (cursor >= 0) {
      actors[cursor].paint(g);
      cursor = drawLinks[cursor];
    }
  }

  public static void updateCamera(boolean track) {
    // center viewport on last position
    int ncamx = _targetx - 88;
    if (ncamx < 0) ncamx = 0;
    // Keeps the camera within [0, mapPixelWidth - 177] so the view never runs past the map's right
    // edge.
    if (ncamx >= TileMap.mapPixelWidth - 176) ncamx = TileMap.mapPixelWidth - 176 - 1;

    int ncamy = _targety - 104;
    if (ncamy < 0) ncamy = 0;
    if (ncamy >= TileMap.mapPixelHeight - 208) ncamy = TileMap.mapPixelHeight - 208 - 1;

    if (track) {
      int dx = ncamx - cameraX,
          dy = ncamy - cameraY;
      // limit the step along the major axis to 30 pixels
      int adx = dx >= 0 ? dx : -dx;
      int ady = dy >= 0 ? dy : -dy;
      // Example: dx=100, dy=50 gives slope (50<<8)/100=128, dx=30, dy=(30*128)>>8=15, so the
      // camera moves 15 and 7. When |dx| equals |dy| neither branch limits the step.
      if (adx > ady) {
        if (adx > 0x1E) {
          int slope = (dy << 8) / dx;
          dx = dx > 0 ? 0x1E : -0x1E;
          dy = (dx * slope) >> 8;
        }
      } else if (adx < ady) {
        if (ady > 0x1E) {
          int slope = (dx << 8) / dy;
          dy = dy > 0 ? 0x1E : -0x1E;
          dx = (dy * slope) >> 8;
        }
      }
      // go halfway to the last known position
      cameraX += (dx) / 2;
      cameraY += (dy) / 2;
    } else {
      cameraX = ncamx;
      cameraY = ncamy;
      // After a snap, the target is reset to the clamped view centre, so later tracking starts
      // from where the camera really is.
      _targetx = cameraX + 88;
      _targety = cameraY + 104;
    }
    viewRect[0] = (short) cameraX;
    viewRect[1] = (short) cameraY;
    viewRect[2] = (short) (cameraX + 176);
    viewRect[3] = (short) (cameraY + 208);
  }

  public static void setTarget(int x, int y) {
    _targetx = x;
    _targety = y;
  }

  public static void setCurrentActor(Actor actor) {
    currentActor = actor;
    // Snapshots the stepping state and velocity so later movement code reads values fixed at
    // selection time.
    Actor.stepping = PlayerSprite.movingDown;
    currentVelX = currentActor.velX;
    currentVelY = currentActor.velY;
  }

  public static int stepCurrent(int deltaTime) {
    currentActor.fillBox(1, Actor.spawnBox);
    Actor.sweepMove(null, Actor.spawnBox, true);
    if (Actor.pushX != 0) {
      currentActor.posX += Actor.pushX;
      // Positions carry 8 fractional bits; clearing them aligns a pushed actor to a whole pixel.
      currentActor.posX &= ~0xFF;
    }

    if (Actor.pushY != 0) {
      currentActor.posY += Actor.pushY;
      currentActor.posY &= ~0xFF;
    }
    currentActor.fillBox(1, Actor.spawnBox);
    Actor.scanTiles(Actor.spawnBox, currentActor.facingSign(), 0);

    // Returns 0 in every case.
    return 0;
  }

  private static void initLists() {
    int idx;
    activeCount = 0;

    for (idx = 0; idx < _actors_count; ++idx) {
      // Chains every slot in index order into the free list; the active list starts empty.
      nextLinks[idx] = (short) (idx + 1);
      prevLinks[idx] = (short) (idx - 1);
    }

    prevLinks[0] = -1;
    nextLinks[_actors_count - 1] = -1;
    activeHead = -1;
    freeHead = 0;
  }

  public static Actor allocActor(int actorIdx, boolean forceLoad) {
    short idx = (short) freeHead;
    if (idx < 0) return null;
    // loadFromData may refuse, in which case the slot stays at the free head and null is returned;
    // a negative actorIdx loads an actor with no record mapping.
    if (actors[idx].loadFromData(idx, actorIdx, forceLoad)) {
      if (actorIdx >= 0) actorSlots[actorIdx] = idx;

      freeHead = nextLinks[idx];
      if (freeHead >= 0) prevLinks[freeHead] = -1;
      // New actors go to the front of the active list, so update visits them first.
      nextLinks[idx] = activeHead;
      if (activeHead >= 0) prevLinks[activeHead] = idx;
      activeHead = idx;

      ++activeCount;
      return actors[idx];
    }
    return null;
  }

  public static Actor freeActor(int idx) {
    int actorIndex = actors[idx].dataIndex;

    // releaseSlot may refuse, leaving the actor active and returning null.
    if (actors[idx].releaseSlot()) {
      if (actorIndex >= 0) actorSlots[actorIndex] = -1;

      // Remove from active list
      if (prevLinks[idx] >= 0) {
        nextLinks[prevLinks[idx]] = nextLinks[idx];
      } else {
        activeHead = nextLinks[idx];
      }

      if (nextLinks[idx] >= 0) {
        prevLinks[nextLinks[idx]] = prevLinks[idx];
      }

      // Add to free list
      prevLinks[idx] = -1;
      // Pushed onto the free head, so the most recently freed slot is the next one allocated.
      nextLinks[idx] = freeHead;
      if (freeHead >= 0) {
        prevLinks[freeHead] = (short) idx;
      }

      freeHead = (short) idx;

      --activeCount;
      if (Debug.traceEnabled) Debug.trace(" -- _active_actors_count " + activeCount);
      return actors[idx];
    }

    return null;
  }

  public static Actor getActor(int index) {
    if (actorSlots[index] < 0) {
      // Precondition: a free slot must exist and the load must succeed, since the result is
      // dereferenced directly.
      allocActor(index, true).initState();
    }

    return actors[actorSlots[index]];
  }

  /**
   * Rectangles are [left, top, right, bottom]; a grows to cover b.
   */
  public static void unionRect(short[] a, short[] b) {
    a[0] = a[0] < b[0] ? a[0] : b[0];
    a[1] = a[1] < b[1] ? a[1] : b[1];
    a[2] = a[2] > b[2] ? a[2] : b[2];
    a[3] = a[3] > b[3] ? a[3] : b[3];
  }

  public static short[] readBounds(int i, short[] out) {
    int b = recordStarts[i];
    System.arraycopy(records, b + 10, out, 0, 4);
    return out;
  }

  public static long computeCellMask(short[] rect) {
    // one bit per 256-pixel cell, rows of (limx + 1) bits
    long mask = 0;
    // Example: on a 1024x512 map, limx=3, limy=1, step=4; rect (300,100,600,300) covers cells x
    // 1..2, y 0..1, giving bits 1,2,5,6. Since Java masks long shift counts to 6 bits, the map
    // needs at most 64 cells for the bits to stay distinct.
    int limx = (TileMap.mapPixelWidth - 1) >> 8;
    int limy = (TileMap.mapPixelHeight - 1) >> 8;

    int mx = rect[2] >> 8;
    if (mx > limx) mx = limx;
    int my = rect[3] >> 8;
    if (my > limy) my = limy;

    int ay = rect[1] >> 8;
    if (ay < 0) ay = 0;
    int ax = rect[0] >> 8;
    if (ax < 0) ax = 0;

    int step = limx + 1;

    long rowBit = 1L << (ay * step);
    for (int y = ay; y <= my; ++y) {
      for (int x = ax; x <= mx; ++x) {
        mask |= rowBit << x;
      }
      rowBit <<= step;
    }
    return mask;
  }

  public static int approxDistance(int x, int y) {
    int ax = x >= 0 ? x : -x;
    int ay = y >= 0 ? y : -y;
    int delta = (ax > ay) ? ay : ax;
    // Estimates sqrt(x*x+y*y) as ax + ay - 5/8 of the smaller axis; (30,40) gives 70-15-7+3=51
    // against a true 50.
    return ax + ay - (delta >> 1) - (delta >> 2) + (delta >> 3);
  }

  public static boolean rectsOverlap(short[] a, short[] b) {
    // Only widths are checked for emptiness, and edges that just touch do not count as overlap.
    boolean nonEmpty = a[0] != a[2] && b[0] != b[2];
    return nonEmpty && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
  }

  public static void offsetRect(short[] rect, int i, int j) {
    rect[0] = (short) (rect[0] + i);
    rect[2] = (short) (rect[2] + i);
    rect[1] = (short) (rect[1] + j);
    rect[3] = (short) (rect[3] + j);
  }

  public static boolean lineClear(int sx, int sy, int ex, int ey) {
    int ltx = (ex - sx);
    int lty = (ey - sy);
    // Takes two samples per 16-pixel tile along the longer axis, with at least one; (0,0) to
    // (64,0) gives 8 steps of 8 pixels, sampling x=8 through 64 but not the start point.
    int j = Math.abs(ltx / 16) >= Math.abs(lty / 16) ?
        Math.abs(ltx / 16) : Math.abs(lty / 16);
    j <<= 1;

    if (j < 1) j = 1;
    ltx = (ltx << 8) / j;
    lty = (lty << 8) / j;
    int tx = sx << 8, ty = sy << 8;

    for (int i = 0; i < j; ++i) {
      tx += ltx;
      ty += lty;
      int term = TileMap.getTileAttributes((tx >> 8) / 16, (ty >> 8) / 16);

      // attribute 10 blocks the line
      if (10 == term) {
        return (false);
      }
    }

    return (true);
  }

  public static int randomRange(int min, int max) {
    // Both ends are inclusive: randomRange(2,5) yields 2, 3, 4 or 5.
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }
}
