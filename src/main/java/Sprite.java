/*
 * A sprite is a set of rectangular parts cut from one atlas image. load reads the part count, a
 * width and height per part, each part's x and y in the atlas, and then a length-prefixed PNG
 * decoded with Image.createImage. drawPart crops the chosen part and passes it to
 * GameCanvas.drawTransformedImage. When no atlas is set, it instead draws a separate whole image
 * per part from partImages.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private short partCount;
    private short[] partSizes;
    private short[] partOffsets;
    private Image atlasImage;
    public Image[] partImages;

    public void drawPart(final Graphics g, final int partIndex, final int x, final int y, final int anchor, final int transform) {
        // Only the low 8 bits select the part, so 256 draws part 0; partWidth and partHeight do
        // not mask.
        final int i = partIndex & 0xFF;
        final short offsetX = this.partOffsets[i << 1];
        final short offsetY = this.partOffsets[(i << 1) + 1];
        final short width = this.partSizes[i << 1];
        final short height = this.partSizes[(i << 1) + 1];
        if (this.atlasImage == null) {
            GameCanvas.drawTransformedImage(g, this.partImages[i], 0, 0, width, height, x, y, anchor, transform);
        }
        else {
            GameCanvas.drawTransformedImage(g, this.atlasImage, offsetX, offsetY, width, height, x, y, anchor, transform);
        }
    }

    /**
     * Sizes are stored interleaved, width at 2n and height at 2n+1; offsets use the same layout.
     */
    public int partWidth(final int n) {
        return this.partSizes[n << 1];
    }

    public int partHeight(final int n) {
        return this.partSizes[(n << 1) + 1];
    }

    public static Sprite load(final DataInputStream dis) throws Exception {
        final Sprite spr = new Sprite();
        spr.partCount = dis.readShort();
        spr.partSizes = new short[spr.partCount << 1];
        for (int i = 0; i < spr.partCount; ++i) {
            spr.partSizes[i << 1] = dis.readShort();
            spr.partSizes[(i << 1) + 1] = dis.readShort();
        }
        spr.partOffsets = new short[spr.partCount << 1];
        for (int i = 0; i < spr.partCount; ++i) {
            spr.partOffsets[i << 1] = dis.readShort();
            spr.partOffsets[(i << 1) + 1] = dis.readShort();
        }
        // readFully either fills the whole buffer or throws EOFException, so a truncated image
        // fails the load.
        final int pngDataLen = dis.readInt();
        final byte[] pngData = new byte[pngDataLen];
        dis.readFully(pngData, 0, pngDataLen);
        spr.atlasImage = Image.createImage(pngData, 0, pngDataLen);
        return spr;
    }

    public void release() {
        this.partSizes = null;
        this.partOffsets = null;
        this.atlasImage = null;
        if (this.partImages != null) {
            for (int i = 0; i < this.partImages.length; ++i) {
                this.partImages[i] = null;
            }
        }
        this.partImages = null;
        System.gc();
    }
}
