/*
 * Loads one map with its two tile sets from /map.bin and keeps the ground, object and attribute
 * layers as one byte per tile in row-major order. Tiles are drawn into a 192 by 240 off-screen
 * image used as a ring buffer, where every map tile has a fixed slot at its pixel position modulo
 * the buffer size. updateView therefore redraws only the rows and columns the view has newly
 * reached, and renderView copies the 176 by 208 screen out in up to four pieces where it wraps.
 * initBuffers must run before drawing, and loadMap before any tile lookup.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Twelve by fifteen tiles, exactly the column and row span that updateView keeps drawn.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image mapImage;
    public static Graphics bufferGraphics;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapCols;
    public static int mapRows;
    public static int layerCount;
    /**
     * Indexed row * mapCols + col; a byte of -1 marks an empty tile.
     */
    public static byte[] groundTiles;
    public static byte[] objectTiles;
    public static byte[] tileAttributes;
    /**
     * Inclusive tile range currently drawn in the buffer, compared against the new range by
     * updateView.
     */
    public static int viewStartX;
    public static int viewEndX;
    public static int viewStartY;
    public static int viewEndY;
    private static byte spriteCount;
    /**
     * Tile set A, for the ground layer: spriteAttrA holds a (piece, transform) pair per tile value
     * and spriteIndexA a (sprite, part) pair per piece. Set B does the same for the object layer.
     */
    private static Sprite[] sprites;
    private static byte[] spriteIndexA;
    private static byte[] spriteAttrA;
    private static byte spriteCount2;
    private static Sprite[] sprites2;
    private static byte[] spriteIndexB;
    private static byte[] spriteAttrB;
    /**
     * When false, renderView draws ground tiles straight to the screen each frame instead of
     * copying from the buffer.
     */
    public static boolean drawTilesEnabled;

    /**
     * Loads the map with the given index from "/map.bin": its size, the ground,
     * object and attribute layers, and the two tile sets it refers to.
     */
    public static void loadMap(int mapIndex) {
        InputStream in = null;
        try {
            in = ("").getClass().getResourceAsStream("/map.bin");
            // If the resource is absent, in is null and the first read throws
            // NullPointerException, which the catch below reports; close in finally then fails
            // quietly.
            final DataInputStream dis = new DataInputStream(in);

            // First offset table (read but not used)
            int count = dis.readByte() + 1;
            final int[] layerOffsets = new int[count];
            for (int i = 0; i < layerOffsets.length; i++) {
                layerOffsets[i] = dis.readInt();
            }
            // The map table has count + 1 offsets measured from the end of the table, so skipping
            // mapOffsets[mapIndex] lands on the map's record, and each record must fill exactly
            // the gap to the next offset.
            count = dis.readByte();
            final int[] mapOffsets = new int[count + 1];
            for (int i = 0; i < mapOffsets.length; i++) {
                mapOffsets[i] = dis.readInt();
            }

            // Seek to the requested map
            dis.skip(mapOffsets[mapIndex]);

            // Columns are read unsigned, 0-255, but rows and tile sizes are signed. The drawing
            // code steps by a fixed 16 pixels rather than tileW and tileH.
            TileMap.mapCols = dis.readByte() & 0xFF;
            TileMap.mapRows = dis.readByte();
            final byte tileW = dis.readByte();
            final byte tileH = dis.readByte();
            TileMap.mapPixelWidth  = (short)(TileMap.mapCols * tileW);
            TileMap.mapPixelHeight = (short)(TileMap.mapRows * tileH);

            final byte tileSetA = dis.readByte();
            final byte tileSetB = dis.readByte();

            // The three layers follow in this order, each mapCols * mapRows bytes.
            TileMap.groundTiles     = new byte[TileMap.mapCols * TileMap.mapRows];
            dis.readFully(TileMap.groundTiles);
            TileMap.objectTiles     = new byte[TileMap.mapCols * TileMap.mapRows];
            dis.readFully(TileMap.objectTiles);
            TileMap.tileAttributes  = new byte[TileMap.mapCols * TileMap.mapRows];
            dis.readFully(TileMap.tileAttributes);
            // Remap collision attribute bytes to internal values
            for (int i = 0; i < TileMap.tileAttributes.length; i++) {
                // Each byte is remapped once from its stored value, so a 2 becomes 10 and stops
                // there rather than going on to 8. Since stored and internal values overlap, the
                // loop must run only once per load. Values not listed stay as they are.
                if      (TileMap.tileAttributes[i] == -1)  TileMap.tileAttributes[i] = 0;
                else if (TileMap.tileAttributes[i] == 2)   TileMap.tileAttributes[i] = 10;
                else if (TileMap.tileAttributes[i] == 3)   TileMap.tileAttributes[i] = 11;
                else if (TileMap.tileAttributes[i] == 5)   TileMap.tileAttributes[i] = 11;
                else if (TileMap.tileAttributes[i] == 13)  TileMap.tileAttributes[i] = 4;
                else if (TileMap.tileAttributes[i] == 10)  TileMap.tileAttributes[i] = 8;
                else if (TileMap.tileAttributes[i] == 4)   TileMap.tileAttributes[i] = 5;
                else if (TileMap.tileAttributes[i] == 9)   TileMap.tileAttributes[i] = 3;
                else if (TileMap.tileAttributes[i] == 8)   TileMap.tileAttributes[i] = 2;
                else if (TileMap.tileAttributes[i] == 1)   TileMap.tileAttributes[i] = 6;
                else if (TileMap.tileAttributes[i] == 16)  TileMap.tileAttributes[i] = 7;
            }

            // Example: offsets 0, 500, 900, 1300 with count 3 and map 1 skip 500, read map 1 up to
            // 900, then skip 400 to reach the tile set section.
            dis.skip(mapOffsets[count] - mapOffsets[mapIndex + 1]);

            // Tile set A
            count = dis.readByte();
            // Tile set sections use the same layout as the map table: a count, count + 1 offsets,
            // and the chosen record found by skipping its offset.
            final int[] spriteOffsetsA = new int[count + 1];
            for (int i = 0; i < spriteOffsetsA.length; i++) {
                spriteOffsetsA[i] = dis.readInt();
            }
            dis.skip(spriteOffsetsA[tileSetA]);
            // A tile set record holds a sprite count and sprites, then an unsigned count n
            // followed by 2n bytes of (sprite, part) pairs, then an unsigned count and the (piece,
            // transform) pairs.
            TileMap.spriteCount = dis.readByte();
            TileMap.sprites = new Sprite[TileMap.spriteCount];
            for (int i = 0; i < TileMap.spriteCount; i++) {
                TileMap.sprites[i] = Sprite.load(dis);
            }
            TileMap.spriteIndexA = new byte[(dis.readByte() & 0xFF) << 1];
            dis.readFully(TileMap.spriteIndexA);
            TileMap.spriteAttrA  = new byte[(dis.readByte() & 0xFF) << 1];
            dis.readFully(TileMap.spriteAttrA);
            // Moves to the end of the set A section so the set B table is next.
            dis.skip(spriteOffsetsA[count] - spriteOffsetsA[tileSetA + 1]);

            // Tile set B
            count = dis.readByte() & 0xFF;
            // Unlike set A, the set B count is read unsigned.
            final int[] spriteOffsetsB = new int[count + 1];
            for (int i = 0; i < spriteOffsetsB.length; i++) {
                spriteOffsetsB[i] = dis.readInt();
            }
            dis.skip(spriteOffsetsB[tileSetB]);
            TileMap.spriteCount2 = dis.readByte();
            TileMap.sprites2 = new Sprite[TileMap.spriteCount2];
            for (int i = 0; i < TileMap.spriteCount2; i++) {
                TileMap.sprites2[i] = Sprite.load(dis);
            }
            TileMap.spriteIndexB = new byte[(dis.readByte() & 0xFF) << 1];
            dis.readFully(TileMap.spriteIndexB);
            TileMap.spriteAttrB  = new byte[(dis.readByte() & 0xFF) << 1];
            dis.readFully(TileMap.spriteAttrB);

            dis.skip(spriteOffsetsB[count] - spriteOffsetsB[tileSetB + 1]);
        }
        catch (Exception e) {
            // Any failure is printed and swallowed: fields set before it keep their new values,
            // and the rest keep whatever the previous map left.
            e.printStackTrace();
        }
        finally {
            try { in.close(); } catch (Exception e) { }
        }
    }

    /**
     * Clears tile data and tile sets and zeroes the counts, so a second call, or a call before any
     * load, skips the loops. The buffer image and pixel sizes are kept.
     */
    public static void unloadMap() {
        TileMap.mapCols   = 0;
        TileMap.mapRows   = 0;
        TileMap.groundTiles    = null;
        TileMap.objectTiles    = null;
        TileMap.tileAttributes = null;
        for (int i = 0; i < TileMap.spriteCount; i++) {
            TileMap.sprites[i] = null;
        }
        TileMap.sprites      = null;
        TileMap.spriteIndexA = null;
        TileMap.spriteAttrA  = null;
        TileMap.spriteCount  = 0;
        for (int j = 0; j < TileMap.spriteCount2; j++) {
            TileMap.sprites2[j] = null;
        }
        TileMap.sprites2      = null;
        TileMap.spriteIndexB  = null;
        TileMap.spriteAttrB   = null;
        TileMap.spriteCount2  = 0;
        System.gc();
    }

    /**
     * Must run before updateView, drawTileRange or renderView, which draw into or from this image.
     */
    public static void initBuffers() {
        TileMap.bufferWidth  = 192;
        TileMap.bufferHeight = 240;
        TileMap.mapImage     = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
        TileMap.bufferGraphics = TileMap.mapImage.getGraphics();
    }

    /**
     * Scrolls the map buffer to keep the viewport aligned with the given pixel position.
     * If force is true, redraws all visible tiles unconditionally.
     */
    public static void updateView(final int pixelX, final int pixelY, final boolean force) {
        if (Debug.renderDisabled) {
            return;
        }
        // Example: pixelX 40 and pixelY 70 give columns 2..13 and rows 4..18, 12 by 15 tiles, the
        // buffer's full size.
        final int col0 = pixelX / 16;
        final int col1 = col0 + 11;
        final int row0 = pixelY / 16;
        final int row1 = row0 + 13 + 1;

        // Draws the whole range and records it, so the scroll checks below find nothing left to
        // draw.
        if (force) {
            TileMap.drawTileRange(col0, row0, col1, row1);
            TileMap.viewStartX = col0;
            TileMap.viewStartY = row0;
            TileMap.viewEndX   = col1;
            TileMap.viewEndY   = row1;
        }

        // Redraw on horizontal scroll
        if (TileMap.viewStartX != col0 || TileMap.viewEndX != col1) {
            int redraw0;
            int redraw1;
            // Scrolling right draws the columns past the old end up to col1; scrolling left draws
            // those from col0 up to the old start. Example: old columns 2..13 and new 4..15 draw
            // 14..15.
            if (TileMap.viewStartX < col0) {
                redraw0 = TileMap.viewEndX + 1;
                redraw1 = col1;
            }
            else {
                redraw0 = col0;
                redraw1 = TileMap.viewStartX - 1;
            }
            // New columns are drawn over the new rows. The vertical pass then uses the updated
            // columns, so after a diagonal scroll the corner is drawn by both passes.
            TileMap.drawTileRange(redraw0, row0, redraw1, row1);
            TileMap.viewStartX = col0;
            TileMap.viewEndX   = col1;
        }

        // Redraw on vertical scroll
        if (TileMap.viewStartY != row0 || TileMap.viewEndY != row1) {
            int redraw0;
            int redraw1;
            // Same rule for rows: old rows 4..18 and new 3..17 draw row 3 only.
            if (TileMap.viewStartY < row0) {
                redraw0 = TileMap.viewEndY + 1;
                redraw1 = row1;
            }
            else {
                redraw0 = row0;
                redraw1 = TileMap.viewStartY - 1;
            }
            TileMap.drawTileRange(col0, redraw0, col1, redraw1);
            TileMap.viewStartY = row0;
            TileMap.viewEndY   = row1;
        }
    }

    /**
     * Redraws the tile rectangle [col0..col1] × [row0..row1] into the map buffer.
     * Column and row are clamped to the map boundary.
     */
    public static void drawTileRange(int col0, int row0, int col1, int row1) {
        int value = 0;
        if (col0 < 0) col0 = 0;
        if (row0 < 0) row0 = 0;
        // After clamping, a range wholly outside the map leaves start past end and draws nothing.
        if (col1 >= TileMap.mapCols) col1 = TileMap.mapCols - 1;
        if (row1 >= TileMap.mapRows) row1 = TileMap.mapRows - 1;

        // A tile's slot is its pixel position modulo the buffer size, e.g. column 13 lands at x
        // 208 % 192 = 16, so redrawn tiles overwrite the ones that scrolled out.
        int screenY = row0 * 16 % TileMap.bufferHeight;
        for (int row = row0; row <= row1; ++row) {
            int screenX = col0 * 16 % TileMap.bufferWidth;
            for (int col = col0; col <= col1; ++col) {
                for (int layer = 0; layer < TileMap.layerCount; ++layer) {
                    final int tileIndex = TileMap.mapCols * row + col;
                    if (layer == 0) {
                        // A byte of -1 stays -1 and is skipped as empty; any other byte is read
                        // unsigned, so -56 becomes tile 200.
                        value = ((TileMap.groundTiles[tileIndex] == -1) ? TileMap.groundTiles[tileIndex] : (TileMap.groundTiles[tileIndex] & 0xFF));
                    }
                    else if (layer == 1) {
                        value = ((TileMap.objectTiles[tileIndex] == -1) ? TileMap.objectTiles[tileIndex] : (TileMap.objectTiles[tileIndex] & 0xFF));
                    }
                    else if (layer == 2) {
                        // Attribute values are masked to 0x4F and are never negative.
                        value = getTileAttributes(col, row);
                    }
                    if (value >= 0) {
                        if (layer == 0) {
                            try {
                                // Two lookups: tile value v gives spriteAttrA[2v], an unsigned
                                // piece number, and spriteAttrA[2v+1], the transform; piece p
                                // gives spriteIndexA[2p], the sprite, and spriteIndexA[2p+1], the
                                // part. Example: v 3 reads entries 6 and 7.
                                final int piece = TileMap.spriteAttrA[value << 1] & 0xFF;
                                final byte transform = TileMap.spriteAttrA[(value << 1) + 1];
                                value = piece << 1;
                                final byte spriteIndex = TileMap.spriteIndexA[value++];
                                final byte partIndex = TileMap.spriteIndexA[value];
                                TileMap.sprites[spriteIndex].drawPart(TileMap.bufferGraphics, partIndex, screenX, screenY, 20, transform);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (layer == 1) {
                            try {
                                final int piece = TileMap.spriteAttrB[value << 1] & 0xFF;
                                final byte transform = TileMap.spriteAttrB[(value << 1) + 1];
                                value = piece << 1;
                                final byte spriteIndex = TileMap.spriteIndexB[value++];
                                final byte partIndex = TileMap.spriteIndexB[value];
                                TileMap.sprites2[spriteIndex].drawPart(TileMap.bufferGraphics, partIndex, screenX, screenY, 20, transform);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (layer == 2 && Debug.debugDraw) {
                            // Only with debugDraw set, attribute 10 and 11 tiles are filled in one
                            // of two colours, 15 pixels square to leave a gap, with the row number
                            // written over them.
                            switch (value) {
                                case 10: {
                                    TileMap.bufferGraphics.setColor(65280);
                                    TileMap.bufferGraphics.fillRect(screenX, screenY, 15, 15);
                                    TileMap.bufferGraphics.setColor(0);
                                    TileMap.bufferGraphics.drawString(String.valueOf(row), screenX, screenY, 20);
                                    break;
                                }
                                case 11: {
                                    TileMap.bufferGraphics.setColor(16711680);
                                    TileMap.bufferGraphics.fillRect(screenX, screenY, 15, 15);
                                    TileMap.bufferGraphics.setColor(0);
                                    TileMap.bufferGraphics.drawString(String.valueOf(row), screenX, screenY, 20);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Wraps back to the buffer's left edge, keeping each column in its fixed slot.
                screenX += 16;
                if (screenX >= TileMap.bufferWidth) {
                    screenX -= TileMap.bufferWidth;
                }
            }
            screenY += 16;
            if (screenY >= TileMap.bufferHeight) {
                screenY -= TileMap.bufferHeight;
            }
        }
    }

    /**
     * Draws ground tiles straight to g without the buffer. The outer variable serves as the map
     * row, both in the index col * mapCols + row and in the y position, and the inner one as the
     * map column.
     */
    private static void drawGroundTiles(final Graphics g, final int normLeft, final int normTop, final int offsetX, final int offsetY) {
        final int startCol = normLeft + 0;
        final int startRow = normTop + 0;
        final int endCol = startCol + TileMap.mapCols - 1;
        final int endRow = startRow + TileMap.mapRows - 1;
        for (int col = startCol; col < endCol; ++col) {
            if (col >= 0) {
                if (col >= TileMap.mapRows) {
                    break;
                }
                for (int row = startRow; row < endRow; ++row) {
                    if (row >= 0) {
                        if (row >= TileMap.mapCols) {
                            break;
                        }
                        final int posX = (row - normLeft) * 16 - offsetX;
                        final int posY = (col - normTop) * 16 - offsetY;
                        final byte tileIndex = TileMap.groundTiles[col * TileMap.mapCols + row];
                        if (tileIndex > -1) {
                            final byte piece = TileMap.spriteAttrA[tileIndex << 1];
                            final byte transform = TileMap.spriteAttrA[(tileIndex << 1) + 1];
                            int offset = piece << 1;
                            final byte spriteIndex = TileMap.spriteIndexA[offset++];
                            final byte partIndex = TileMap.spriteIndexA[offset];
                            TileMap.sprites[spriteIndex].drawPart(g, partIndex, posX, posY, 20, transform);
                        }
                    }
                }
            }
        }
    }

    public static void renderView(final Graphics g, final int x, final int y) {
        // With rendering off, the screen is filled with a plain background and only the attribute
        // colour map is drawn.
        if (Debug.renderDisabled) {
            g.setClip(0, 0, 176, 208);
            g.setColor(10461087);
            g.fillRect(0, 0, 176, 208);
            drawTileTypes(x, y, g);
            return;
        }
        // left and top are the screen's origin inside the buffer; right and bottom are where its
        // far edge falls after wrapping, so right < left means the view wraps horizontally.
        final int left = x % TileMap.bufferWidth;
        final int top = y % TileMap.bufferHeight;
        final int right = (x + 176) % TileMap.bufferWidth;
        final int bottom = (y + 208) % TileMap.bufferHeight;
        final short normTop = (short)(y / 16);
        final short normLeft = (short)(x / 16);
        final byte offsetY = (byte)(y % 16);
        final byte offsetX = (byte)(x % 16);
        if (!TileMap.drawTilesEnabled) {
            drawGroundTiles(g, normLeft, normTop, offsetX, offsetY);
        }
        else if (right > left) {
            if (bottom > top) {
                drawMapImageRegion(g, left, top, 176, 208, 0, 0);
            }
            else {
                drawMapImageRegion(g, left, top, 176, 208 - bottom, 0, 0);
                drawMapImageRegion(g, left, 0, 176, bottom, 0, 208 - bottom);
            }
        }
        else if (bottom > top) {
            // Example: x 100 gives left 100 and right 84, so buffer columns 100..191 fill screen x
            // 0..91 and columns 0..83 fill x 92..175.
            drawMapImageRegion(g, left, top, 176 - right, 208, 0, 0);
            drawMapImageRegion(g, 0, top, right, 208, 176 - right, 0);
        }
        else {
            // Wraps both ways, so the four corners of the buffer are copied to the four quadrants
            // of the screen.
            drawMapImageRegion(g, left, top, 176 - right, 208 - bottom, 0, 0);
            drawMapImageRegion(g, left, 0, 176 - right, bottom, 0, 208 - bottom);
            drawMapImageRegion(g, 0, top, right, 208 - bottom, 176 - right, 0);
            drawMapImageRegion(g, 0, 0, right, bottom, 176 - right, 208 - bottom);
        }
    }

    /**
     * Paints a colour per attribute value over the screen area, one 15-pixel square per tile, from
     * the first column and row through those holding the far edge. Off-map tiles return 15, which
     * has no case and is left bare.
     */
    public static void drawTileTypes(final int screenLeft, final int screenTop, final Graphics g) {
        final int firstCol = screenLeft / 16;
        final int lastCol  = (screenLeft + 176) / 16;
        final int firstRow = screenTop / 16;
        final int lastRow  = (screenTop + 208) / 16;
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                final int tileX = col * 16;
                final int tileY = row * 16;
                g.setClip(0, 0, 176, 208);
                switch (getTileAttributes(col, row)) {
                    case 1:
                    case 11: {
                        g.setColor(11184640);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 2: {
                        g.setColor(11193514);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 3: {
                        g.setColor(16777215);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 4: {
                        g.setColor(11184895);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 5: {
                        g.setColor(16776960);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 6: {
                        g.setColor(0);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 7: {
                        g.setColor(0);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 8: {
                        g.setColor(43775);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 9: {
                        g.setColor(16711935);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                    case 10: {
                        if ((getTileAttributes(col, row) & 0x40) == 0x40) {
                            g.setColor(11141290);
                            g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                            break;
                        }
                        g.setColor(11141120);
                        g.fillRect(tileX - screenLeft, tileY - screenTop, 15, 15);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (x, y)
     * lands on (dstX, dstY). The clip stays set on g afterwards.
     */
    public static void drawMapImageRegion(final Graphics g, final int x, final int y, final int width, final int height, final int dstX, final int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(TileMap.mapImage, dstX - x, dstY - y, 20);
    }

    /**
     * Mask 0x4F keeps bits 0-3 and bit 6, e.g. 0x2A reads as 0x0A; positions outside the map read
     * as 15.
     */
    public static int getTileAttributes(final int col, final int row) {
        if (col >= 0 && col < TileMap.mapCols && row >= 0 && row < TileMap.mapRows) {
            return TileMap.tileAttributes[TileMap.mapCols * row + col] & 0x4F;
        }
        return 15;
    }

    /**
     * Works in place on the caller's rect. Once ActorManager.offsetRect has adjusted it, its pixel
     * coordinates become tiles. Rows rect[1]..rect[3] inclusive, and columns from rect[0] up to
     * but not including rect[2], are set to 10 when filling or 0 when clearing. Indices aren't
     * clamped, so the rectangle must stay inside the map. Example: {32, 48, 80, 64} becomes {2, 3,
     * 5, 4}, covering rows 3 and 4 and columns 2..4.
     */
    public static void fillTileRegion(final short[] rect, final boolean isFill) {
        ActorManager.offsetRect(rect, 8, 8);
        rect[0] /= 16;
        rect[2] /= 16;
        rect[1] /= 16;
        rect[3] /= 16;
        int index = TileMap.mapCols * rect[1] + rect[0];
        for (int row = rect[1]; row <= rect[3]; ++row) {
            int col = index;
            for (int x = rect[0]; x < rect[2]; ++x) {
                if (isFill) {
                    TileMap.tileAttributes[col] = 10;
                }
                else {
                    TileMap.tileAttributes[col] = 0;
                }
                ++col;
            }
            index += TileMap.mapCols;
        }
    }

    /**
     * Off-map positions give 10 here, where getTileAttributes gives 15; inside the map the byte is
     * returned unmasked, so it may be negative.
     */
    public static int getTileType(final int col, final int row) {
        final int index = getTileIndex(col, row, 2);
        if (index < 0) {
            return 10;
        }
        if (TileMap.tileAttributes[index] == -1) {
            return -1;
        }
        return TileMap.tileAttributes[index];
    }

    /**
     * Row-major index, or -1 for any position outside the map.
     */
    public static int getTileIndex(final int col, final int row, final int layer) {
        if (col >= 0 && col < TileMap.mapCols && row >= 0 && row < TileMap.mapRows) {
            return row * TileMap.mapCols + col;
        }
        return -1;
    }

    static {
        // Three layers, ground, object and attributes, drive the layer loop in drawTileRange.
        TileMap.layerCount = 3;
        TileMap.drawTilesEnabled = true;
    }
}
