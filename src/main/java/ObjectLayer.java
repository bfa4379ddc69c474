/*
 * Holds one actor graphics set read from a stream: sprites, a lookup from piece ids to sprite
 * parts, cells of positioned pieces, animations as runs of two-short frame entries, and body and
 * attack boxes per cell. load must run first, and it also registers each sprite in
 * ActorManager.pool under a running global index. drawCell maps an animation and frame to a cell
 * and draws its pieces, optionally mirrored. getBoxData returns one box of that cell in a shared
 * static buffer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ObjectLayer {
    /**
     * Reused by every getBoxData call of the matching type, so a returned box is overwritten by
     * the next call; copy it to keep it.
     */
    private static short[] sharedBufferA;
    private static short[] sharedBufferB;
    private short spriteCount;
    public Sprite[] sprites;
    private short cellLookupCount;
    private short[] cellLookup;
    private short cellCount;
    private byte[] frameBoxes;
    private byte[] cellLayerCounts;
    public short[] cellStarts;
    private short pieceCount;
    private int[] pieces;
    private short animCount;
    public byte[] animMotions;
    public byte[] animLengths;
    /**
     * Frame f of animation a starts at frameData[animStarts[a] + 2f]; each frame takes two shorts,
     * and only the low 10 bits of the first, the cell index, are read here.
     */
    public short[] animStarts;
    private short frameCount;
    public short[] frameData;
    private short bodyBoxCount;
    private short attackBoxCount;
    private short[] bodyBoxes;
    private short[] attackBoxes;
    private short motionCount;
    public byte[] motionData;
    public static int totalLoaded;
    public int[] spriteGlobalIds;

    public void drawCell(final Graphics g, final int anim, final int frame, final int x, final int y, final boolean mirrored) {
        final int cellIndex = this.frameData[this.animStarts[anim] + (frame << 1)] & 0x3FF;
        for (int i = 0; i < this.cellLayerCounts[cellIndex]; ++i) {
            final int piece = this.cellStarts[cellIndex] + i;
            // Packed entry: transform (bits 28-30), id (18-27), signed x (9-17), signed y (0-8)
            int id = this.pieces[piece] >> 18 & 0x3FF;
            int tX = this.pieces[piece] >> 9 & 0x1FF;
            int tY = this.pieces[piece] & 0x1FF;
            int transform = this.pieces[piece] >> 28 & 0x7;
            // Sign-extends the 9-bit offsets to -256..255, e.g. 0x1FF becomes -1 and 0x100 becomes
            // -256.
            if ((tX & 0x100) != 0x0) {
                tX |= 0xFFFFFE00;
            }
            if ((tY & 0x100) != 0x0) {
                tY |= 0xFFFFFE00;
            }
            ObjectLayer objRef;
            // Ids of 700 and above resolve against ActorManager.layers[0] with 700 subtracted, so
            // id 703 uses entry 3 of that layer's lookup and sprites.
            if (id >= 700) {
                objRef = ActorManager.layers[0];
                id -= 700;
            }
            else {
                objRef = this;
            }
            // A lookup entry packs the sprite index in bits 13-15 and the part index in the low 13
            // bits.
            final int spriteIndex = objRef.cellLookup[id] >> 13 & 0x7;
            final int partIndex = objRef.cellLookup[id] & 0x1FFF;
            if (mirrored) {
                // Mirroring swaps transforms in the pairs 0 and 4, 2 and 5, 1 and 6, 3 and 7.
                switch (transform) {
                    case 0: {
                        transform = 4;
                        break;
                    }
                    case 4: {
                        transform = 0;
                        break;
                    }
                    case 2: {
                        transform = 5;
                        break;
                    }
                    case 5: {
                        transform = 2;
                        break;
                    }
                    case 1: {
                        transform = 6;
                        break;
                    }
                    case 3: {
                        transform = 7;
                        break;
                    }
                    case 6: {
                        transform = 1;
                        break;
                    }
                    case 7: {
                        transform = 3;
                        break;
                    }
                }
                // The offset is reflected: tX becomes -tX minus the part's height for transforms
                // 1, 3, 6 and 7, or minus its width otherwise. Example: tX 4 with width 10 gives
                // -14, so the piece spans -14..-4 instead of 4..14.
                if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
                    tX = -tX - objRef.sprites[spriteIndex].partHeight(partIndex);
                }
                else {
                    tX = -tX - objRef.sprites[spriteIndex].partWidth(partIndex);
                }
            }
            // Resets the clip to the full 176 by 208 screen before each piece, since
            // TileMap.drawMapImageRegion leaves a narrower clip on g.
            g.setClip(0, 0, 176, 208);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x + tX, y + tY is the piece's top-left
            // corner.
            objRef.sprites[spriteIndex].drawPart(g, partIndex, x + tX, y + tY, 20, transform);
        }
    }

    /**
     * Box type 1 reads the body box and 2 the attack box; any other type returns null. frameBoxes
     * holds two bytes per cell, body index then attack index, read unsigned and scaled by four
     * shorts per box, so cell 3 with a body byte of 5 copies bodyBoxes[20..23].
     */
    public short[] getBoxData(final int boxType, final int anim, final int frame) {
        final int cell = this.frameData[this.animStarts[anim] + (frame << 1)] & 0x3FF;
        switch (boxType) {
            case 1: {
                final int boxIndex = (this.frameBoxes[cell << 1] & 0xFF) << 2;
                System.arraycopy(this.bodyBoxes, boxIndex, ObjectLayer.sharedBufferA, 0, 4);
                return ObjectLayer.sharedBufferA;
            }
            case 2: {
                final int boxIndex = (this.frameBoxes[(cell << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.attackBoxes, boxIndex, ObjectLayer.sharedBufferB, 0, 4);
                return ObjectLayer.sharedBufferB;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Sections are read in a fixed order that must match the stream. Start tables hold one entry
     * more than their count; frames take two shorts, boxes four shorts and motions five bytes
     * each.
     */
    public void load(final DataInputStream dis) throws Exception {
        this.spriteCount = (short)dis.readByte();
        this.sprites = new Sprite[this.spriteCount];
        this.spriteGlobalIds = new int[this.spriteCount];
        for (int i = 0; i < this.spriteCount; ++i) {
            this.sprites[i] = Sprite.load(dis);
            // totalLoaded starts at -1 and is incremented first, so the very first sprite goes to
            // pool[0]; the counter is static and keeps rising across every layer loaded.
            ActorManager.pool[++ObjectLayer.totalLoaded] = this.sprites[i];
            this.spriteGlobalIds[i] = ObjectLayer.totalLoaded;
        }
        this.cellLookupCount = dis.readShort();
        this.cellLookup = new short[this.cellLookupCount];
        for (int i = 0; i < this.cellLookupCount; ++i) {
            this.cellLookup[i] = dis.readShort();
        }
        this.cellCount = dis.readShort();
        this.frameBoxes = new byte[this.cellCount << 1];
        dis.readFully(this.frameBoxes);
        this.cellLayerCounts = new byte[this.cellCount];
        dis.readFully(this.cellLayerCounts);
        this.cellStarts = new short[this.cellCount + 1];
        for (int i = 0; i < this.cellStarts.length; ++i) {
            this.cellStarts[i] = dis.readShort();
        }
        this.pieceCount = dis.readShort();
        this.pieces = new int[this.pieceCount];
        for (int i = 0; i < this.pieceCount; ++i) {
            this.pieces[i] = dis.readInt();
        }
        this.animCount = dis.readShort();
        this.animMotions = new byte[this.animCount];
        dis.readFully(this.animMotions);
        this.animLengths = new byte[this.animCount];
        dis.readFully(this.animLengths);
        this.animStarts = new short[this.animCount + 1];
        for (int i = 0; i < this.animStarts.length; ++i) {
            this.animStarts[i] = dis.readShort();
        }
        this.frameCount = dis.readShort();
        this.frameData = new short[this.frameCount << 1];
        for (int i = 0; i < this.frameData.length; ++i) {
            this.frameData[i] = dis.readShort();
        }
        this.bodyBoxCount = dis.readShort();
        this.attackBoxCount = dis.readShort();
        this.bodyBoxes = new short[this.bodyBoxCount << 2];
        this.attackBoxes = new short[this.attackBoxCount << 2];
        for (int i = 0; i < this.bodyBoxes.length; ++i) {
            this.bodyBoxes[i] = dis.readShort();
        }
        for (int i = 0; i < this.attackBoxes.length; ++i) {
            this.attackBoxes[i] = dis.readShort();
        }
        this.motionCount = dis.readShort();
        this.motionData = new byte[this.motionCount * 5];
        dis.readFully(this.motionData);
    }

    /**
     * Releases each sprite before dropping the array; a second call skips the loop because sprites
     * is then null.
     */
    public void release() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i].release();
            }
            this.sprites = null;
        }
        this.cellLookup = null;
        this.frameBoxes = null;
        this.cellLayerCounts = null;
        this.pieces = null;
        this.animMotions = null;
        this.animLengths = null;
        this.frameData = null;
        this.bodyBoxes = null;
        this.attackBoxes = null;
        this.motionData = null;
        System.gc();
    }

    static {
        ObjectLayer.sharedBufferA = new short[4];
        ObjectLayer.sharedBufferB = new short[4];
        ObjectLayer.totalLoaded = -1;
    }
}
