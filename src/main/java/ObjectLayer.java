import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ObjectLayer {
    private static short[] sharedBufferA;
    private static short[] sharedBufferB;
    private short spriteCount;
    public Sprite[] sprites;
    private short cellLookupCount;
    private short[] cellLookup;
    private short cellCount;
    private byte[] cellTransforms;
    private byte[] cellLayerCounts;
    public short[] cellStarts;
    private short pieceCount;
    private int[] boxData;
    private short gridCount;
    public byte[] gridKindA;
    public byte[] gridKindB;
    public short[] gridStarts;
    private short boxCount;
    public short[] pieceData;
    private short animCount;
    private short animCount2;
    private short[] animFrames;
    private short[] animFrames2;
    private short paletteCount;
    public byte[] paletteData;
    public static int totalLoaded;
    public int[] spriteGlobalIds;

    public void drawCell(final Graphics g, final int regionIndex, final int pieceIndex, final int x, final int y, final boolean isReverse) {
        final int cellIndex = this.pieceData[this.gridStarts[regionIndex] + (pieceIndex << 1)] >> 0 & 0x3FF;
        for (int i = 0; i < this.cellLayerCounts[cellIndex]; ++i) {
            final int layer = this.cellStarts[cellIndex] + i;
            // Packed entry: transform (bits 28-30), id (18-27), signed x (9-17), signed y (0-8)
            int id = this.boxData[layer] >> 18 & 0x3FF;
            int tX = this.boxData[layer] >> 9 & 0x1FF;
            int tY = this.boxData[layer] & 0x1FF;
            int transform = this.boxData[layer] >> 28 & 0x7;
            if ((tX & 0x100) != 0x0) {
                tX |= 0xFFFFFE00;
            }
            if ((tY & 0x100) != 0x0) {
                tY |= 0xFFFFFE00;
            }
            ObjectLayer objRef;
            if (id >= 700) {
                objRef = ActorManager.layers[0];
                id -= 700;
            }
            else {
                objRef = this;
            }
            final int pId = objRef.cellLookup[id] >> 13 & 0x7;
            final int bId = objRef.cellLookup[id] & 0x1FFF;
            if (isReverse) {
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
                if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
                    tX = -tX - objRef.sprites[pId].partHeight(bId);
                }
                else {
                    tX = -tX - objRef.sprites[pId].partWidth(bId);
                }
            }
            g.setClip(0, 0, 176, 208);
            objRef.sprites[pId].drawPart(g, bId, x + tX, y + tY, 20, transform);
        }
    }

    public short[] getBoxData(final int boxCategory, final int objIndex, final int gridIndex) {
        final int actIndex = this.pieceData[this.gridStarts[objIndex] + (gridIndex << 1)] >> 0 & 0x3FF;
        final int i = 0;
        switch (boxCategory) {
            case 1: {
                final int sbIdx = (this.cellTransforms[actIndex << 1] & 0xFF) << 2;
                System.arraycopy(this.animFrames, sbIdx, ObjectLayer.sharedBufferA, i, 4);
                return ObjectLayer.sharedBufferA;
            }
            case 2: {
                final int sbIdx = (this.cellTransforms[(actIndex << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.animFrames2, sbIdx, ObjectLayer.sharedBufferB, i, 4);
                return ObjectLayer.sharedBufferB;
            }
            default: {
                return null;
            }
        }
    }

    public void load(final DataInputStream dis) throws Exception {
        this.spriteCount = (short)dis.readByte();
        this.sprites = new Sprite[this.spriteCount];
        this.spriteGlobalIds = new int[this.spriteCount];
        for (int i = 0; i < this.spriteCount; ++i) {
            this.sprites[i] = Sprite.load(dis);
            ActorManager.pool[++ObjectLayer.totalLoaded] = this.sprites[i];
            this.spriteGlobalIds[i] = ObjectLayer.totalLoaded;
        }
        this.cellLookupCount = dis.readShort();
        this.cellLookup = new short[this.cellLookupCount];
        for (int i = 0; i < this.cellLookupCount; ++i) {
            this.cellLookup[i] = dis.readShort();
        }
        this.cellCount = dis.readShort();
        this.cellTransforms = new byte[this.cellCount << 1];
        dis.readFully(this.cellTransforms);
        this.cellLayerCounts = new byte[this.cellCount];
        dis.readFully(this.cellLayerCounts);
        this.cellStarts = new short[this.cellCount + 1];
        for (int i = 0; i < this.cellStarts.length; ++i) {
            this.cellStarts[i] = dis.readShort();
        }
        this.pieceCount = dis.readShort();
        this.boxData = new int[this.pieceCount];
        for (int i = 0; i < this.pieceCount; ++i) {
            this.boxData[i] = dis.readInt();
        }
        this.gridCount = dis.readShort();
        this.gridKindA = new byte[this.gridCount];
        dis.readFully(this.gridKindA);
        this.gridKindB = new byte[this.gridCount];
        dis.readFully(this.gridKindB);
        this.gridStarts = new short[this.gridCount + 1];
        for (int i = 0; i < this.gridStarts.length; ++i) {
            this.gridStarts[i] = dis.readShort();
        }
        this.boxCount = dis.readShort();
        this.pieceData = new short[this.boxCount << 1];
        for (int i = 0; i < this.pieceData.length; ++i) {
            this.pieceData[i] = dis.readShort();
        }
        this.animCount = dis.readShort();
        this.animCount2 = dis.readShort();
        this.animFrames = new short[this.animCount << 2];
        this.animFrames2 = new short[this.animCount2 << 2];
        for (int i = 0; i < this.animFrames.length; ++i) {
            this.animFrames[i] = dis.readShort();
        }
        for (int i = 0; i < this.animFrames2.length; ++i) {
            this.animFrames2[i] = dis.readShort();
        }
        this.paletteCount = dis.readShort();
        this.paletteData = new byte[this.paletteCount * 5];
        dis.readFully(this.paletteData);
    }

    public void release() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i].release();
            }
            this.sprites = null;
        }
        this.cellLookup = null;
        this.cellTransforms = null;
        this.cellLayerCounts = null;
        this.boxData = null;
        this.gridKindA = null;
        this.gridKindB = null;
        this.pieceData = null;
        this.animFrames = null;
        this.animFrames2 = null;
        this.paletteData = null;
        System.gc();
    }

    static {
        ObjectLayer.sharedBufferA = new short[4];
        ObjectLayer.sharedBufferB = new short[4];
        ObjectLayer.totalLoaded = -1;
    }
}
