// Writes the game's placeholder art and level data into src/main/resources, in the layouts that
// GameCanvas.loadConfig/loadScene/loadAnimations, TileMap.loadMap, ObjectLayer.load and Sprite.load read.
// Run from the project's root: java tools/MakeData.java (the build does not run it).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/";

    // map characters: collision byte as the map holds it (TileMap.loadMap remaps it) and colour
    static final String KINDS = "#HTR~EBL-^";
    /**
     * KINDS, RAW and COLOURS run in parallel: a kind's character position picks its raw collision
     * byte and its colour, so all three need the same length.
     */
    static final int[] RAW = { 2, 13, 10, 9, 8, 4, 1, 3, 0x19, 14 };
    static final int[] COLOURS = { 0x8B5A2B, 0xE0C000, 0xA08000, 0xC0C0C0, 0x2060FF, 0xFFFFFF, 0x6B8E23, 0xB03060, 0xD2B48C, 0xFF4000 };

    // animation layers: [layer][cell] = body box x0, y0, x1, y1, attack box x0, y0, x1, y1
    static final int[][][] CELLS = {
        { { -2, -2, 2, 2, -2, -2, 2, 2 }, { -8, -8, 8, 8, -8, -8, 8, 8 } },              // 0: shots, explosions, aim
        { { -24, -2, 24, 14, 0, 0, 1, 1 } },                                            // 1: platforms
        { { -6, -28, 6, 0, 10, -20, 14, -16 }, { -6, -14, 6, 0, 10, -10, 14, -6 },        // 2: hero on foot,
          { 2, 0, 14, 28, 0, 0, 1, 1 }, { -4, -28, 8, 0, 10, -20, 14, -16 } },            //    hanging from a ledge, climbing
        { { -16, -24, 16, 0, 20, -16, 24, -12 } },                                      // 3: hero in the vehicle
        { { -8, -16, 8, 0, 10, -12, 14, -8 } },                                         // 4: turret, switch, checkpoint
        { { -8, -16, 8, 0, 10, -12, 14, -8 } },                                         // 5: spawner, sentry, flame, falling bomb
        { { -6, -28, 6, 0, 10, -20, 14, -16 } },                                        // 6: enemies
    };
    /**
     * One colour per CELLS layer, by index. Boxes are relative to the actor's feet at (0, 0), so
     * the hero's standing cell is 12 by 28.
     */
    static final int[] LAYER_COLOURS = { 0xFFFF00, 0x808080, 0x00FFFF, 0x4060A0, 0xFF8000, 0x800080, 0xFF0000 };
    // [layer] = rows of anim, cell, frames, duration, velX, velY, accelX, accelY (pixels a frame);
    // an anim not named has one frame of cell 0, 5 long, that does not move
    static final int[][][] ANIMS = {
        { { 0, 1, 1, 4 }, { 2, 1, 1, 5 }, { 3, 1, 1, 5 }, { 4, 1, 1, 5 }, { 6, 1, 1, 5 }, { 16, 0, 1, 5, 3, 0, 0, 1 } },
        { },
        { { 1, 0, 1, 10 }, { 2, 0, 1, 2 }, { 3, 0, 2, 3, 3 }, { 4, 1, 2, 4, 5 }, { 5, 1, 1, 2 }, { 6, 1, 1, 10 },
          { 7, 1, 1, 2 }, { 8, 0, 1, 2 }, { 9, 0, 1, 20, 2, -9, 0, 1 }, { 10, 0, 1, 30, 2, 0, 0, 1 }, { 11, 0, 1, 2 }, { 14, 2, 1, 6 },
          { 15, 0, 1, 30, 0, 1, 0, 1 }, { 21, 0, 1, 10 }, { 24, 0, 1, 10 }, { 25, 0, 1, 10 }, { 26, 1, 1, 10 },
          { 45, 0, 1, 10 }, { 46, 0, 1, 10 }, { 53, 1, 1, 10 }, { 56, 3, 2, 3 }, { 57, 3, 1, 5 }, { 58, 3, 1, 5 }, { 60, 3, 1, 10 }, { 61, 0, 1, 10 } },
        { { 0, 0, 1, 10 }, { 1, 0, 1, 10, 2 } },
        { },
        { { 8, 0, 1, 5, 0, 1, 0, 1 } },
        { { 1, 0, 2, 5, 1 }, { 57, 0, 2, 5, 2 } },
    };
    /**
     * Every layer gets 80 animations; anim numbers in ANIMS must stay below 80, and a later row
     * with the same number wins.
     */
    static final int GRID_COUNT = 80;

    // class: animation layer (animRefs), draw order (drawOrders), actorFlags
    static final int[][] CLASSES = {
        { 2, 10, 0x10 }, { 6, 8, 0x10 }, { 6, 8, 0 }, { 6, 8, 0 }, { 1, 5, 0x08 }, { 4, 6, 0 }, { 5, 6, 0 },
        { 4, 6, 0 }, { 4, 6, 0 }, { 6, 8, 0 }, { 0, 0, 0 }, { 0, 12, 0 }, { 0, 0, 0 }, { 5, 6, 0 }, { 1, 5, 0x08 },
        { 5, 6, 0 }, { 3, 10, 0x10 }, { 5, 8, 0 }, { 0, 12, 0 },
    };

    // levels: the map's size, then rectangles of tiles (first column, last column, first row, last row, kind),
    // and the actors (class, flags, start anim, x, y, parameters 14-17); record 0 is the hero
    static final String[] MAPS = {
        "20 16, 0 19 14 15 #, 0 1 14 14 ^, 14 14 12 13 E",
        "28 16, 0 27 14 15 #, 6 9 12 13 L, 10 10 11 11 B, 14 17 12 12 -, 24 24 12 13 E",
        "24 16, 0 23 14 15 #, 0 11 8 8 #, 6 6 8 8 T, 6 6 9 13 H, 20 20 12 13 E",
        "36 21, 0 7 6 6 #, 9 9 3 12 R, 0 19 13 20 #, 20 23 13 13 -, 24 31 9 13 ~, 20 31 14 18 ~, 20 35 19 20 #, 34 34 17 18 E",
        "20 32, 0 5 5 5 #, 0 19 30 31 #, 17 17 28 29 E",
        "28 16, 0 27 14 15 #, 10 10 12 13 #, 22 22 12 13 E",
        "60 16, 0 59 14 15 #, 58 58 12 13 E",
        "64 16, 0 63 14 15 #, 56 58 12 13 L, 62 62 12 13 E",
        "60 16, 0 7 14 15 #, 11 49 14 15 #, 11 13 10 10 #, 53 59 14 15 #, 58 58 12 13 E",
        "24 16, 0 23 14 15 #, 22 22 12 13 E",
    };
    /**
     * Indexed like MAPS. Flag 0x04 gives an actor the whole-map activation box; at most four
     * parameters fit, in fields 14 to 17.
     */
    static final int[][][] ACTORS = {
        { { 0, 0x0C, 1, 72, 223 } },
        { { 0, 0x0C, 1, 40, 223 } },
        { { 0, 0x0C, 1, 40, 127 } },
        { { 0, 0x0C, 1, 40, 95 } },
        { { 0, 0x0C, 1, 40, 79 } },
        { { 16, 0x0C, 0, 40, 223 }, { 9, 0x08, 0, 120, 223 } },
        { { 0, 0x0C, 1, 40, 223 }, { 1, 0x09, 69, 150, 223, 0 }, { 1, 0x09, 17, 300, 223, 3, 30 },
          { 2, 0x09, 1, 500, 223, 1, 40, 80 }, { 2, 0x09, 0, 750, 223, 0 } },
        { { 0, 0x0C, 1, 40, 223 }, { 1, 0x09, 34, 260, 223, 4 }, { 0, 0x09, 43, 360, 223 }, { 1, 0x09, 49, 520, 223, 1 },
          { 1, 0x09, 15, 720, 223, 2 }, { 1, 0x09, 0, 912, 191, 5 } },
        { { 0, 0x0C, 1, 40, 223 }, { 4, 0x08, 0, 152, 223, 64, 2, 1 }, { 5, 0x09, 0, 330, 223, 60, 30 },
          { 7, 0x08, 0, 450, 223, 4, 5 }, { 6, 0x08, 0, 500, 223 }, { 15, 0x08, 0, 540, 223 }, { 6, 0x09, 4, 680, 223 },
          { 14, 0x08, 0, 824, 223, 48, 2, 1, 1 } },
        { { 0, 0x0C, 1, 232, 223 }, { 17, 0x08, 6, 232, 150 }, { 3, 0x08, 2, 180, 223 }, { 9, 0x08, 15, 140, 223 },
          { 13, 0x08, 2, 100, 223 }, { 15, 0x08, 0, 60, 223 }, { 8, 0x08, 21, 20, 223 } },
    };

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    /**
     * All writers share one stream, and begin drops the buffer in use, so a nested writer must
     * finish first; blocks(List.of(tileSet(...))) builds the tile set as an argument before blocks
     * begins.
     */
    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static byte[] end() {
        return bytes.toByteArray();
    }

    // a blank single-colour PNG
    static byte[] png(int width, int height, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha, so every pixel is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, "png", data);
        return data.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        // OUT is relative, so this writes into the project only when run from its root, and the
        // folder must already exist.
        Files.write(new File(OUT + name).toPath(), data);
    }

    // Sprite.load: the part sizes, their places in the atlas (all at 0, 0), the atlas PNG
    static void sprite(int[][] sizes, int rgb) throws Exception {
        // Starting at 1 keeps the atlas at least 1 by 1; it takes the largest part's width and
        // height, since every part sits at its top-left.
        int width = 1, height = 1;
        out.writeShort(sizes.length);
        for (int[] size : sizes) {
            out.writeShort(size[0]);
            out.writeShort(size[1]);
            width = Math.max(width, size[0]);
            height = Math.max(height, size[1]);
        }
        for (int i = 0; i < sizes.length; i++) {
            out.writeInt(0);
        }
        byte[] image = png(width, height, rgb);
        out.writeInt(image.length);
        out.write(image);
    }

    // one ObjectLayer: a sprite with a part per cell, each cell drawn as one piece over its body box
    static byte[] layer(int index) throws Exception {
        int[][] cells = CELLS[index];
        begin();
        out.writeByte(1);
        int[][] sizes = new int[cells.length][];
        for (int c = 0; c < cells.length; c++) {
            sizes[c] = new int[] { cells[c][2] - cells[c][0], cells[c][3] - cells[c][1] };
        }
        sprite(sizes, LAYER_COLOURS[index]);
        out.writeShort(cells.length);
        for (int c = 0; c < cells.length; c++) {
            out.writeShort(c);                      // sprite 0, part c
        }
        out.writeShort(cells.length);
        for (int c = 0; c < cells.length; c++) {
            out.writeByte(c);                       // body box c
            out.writeByte(c);                       // attack box c
        }
        for (int c = 0; c < cells.length; c++) {
            out.writeByte(1);
        }
        // There are cells.length + 1 starts: cell c's pieces run from c to c + 1, one piece each.
        for (int c = 0; c <= cells.length; c++) {
            out.writeShort(c);
        }
        out.writeShort(cells.length);
        for (int c = 0; c < cells.length; c++) {
            // The part index sits from bit 18 up, and x and y as 9-bit two's complement (-256 to
            // 255); the hero's cell 0 at (-6, -28) packs to 0x1FA << 9 | 0x1E4 = 0x3F5E4.
            out.writeInt(c << 18 | (cells[c][0] & 0x1FF) << 9 | cells[c][1] & 0x1FF);
        }
        int[][] anims = new int[GRID_COUNT][];
        for (int a = 0; a < GRID_COUNT; a++) {
            anims[a] = new int[] { a, 0, 1, 5, 0, 0, 0, 0 };
        }
        for (int[] anim : ANIMS[index]) {
            // A short row overwrites only the fields it gives; the rest keep the defaults above.
            System.arraycopy(anim, 0, anims[anim[0]], 0, anim.length);
        }
        out.writeShort(GRID_COUNT);
        for (int a = 0; a < GRID_COUNT; a++) {
            out.writeByte(a);                       // motion entry a
        }
        for (int[] anim : anims) {
            out.writeByte(anim[2]);
        }
        int start = 0;
        for (int[] anim : anims) {
            out.writeShort(start);
            // Starts count shorts, two per frame: 80 single-frame anims end at 160, and start >> 1
            // gives 80 frames; the hero layer's three two-frame anims make it 166 and 83.
            start += anim[2] << 1;
        }
        out.writeShort(start);
        out.writeShort(start >> 1);
        for (int[] anim : anims) {
            for (int f = 0; f < anim[2]; f++) {
                // The cell goes in the low 10 bits and the duration above them: cell 1 for 10
                // frames is 1 | 10 << 10 = 10241.
                out.writeShort(anim[1] | anim[3] << 10);
                out.writeShort(0);
            }
        }
        out.writeShort(cells.length);
        out.writeShort(cells.length);
        // All body boxes come first, then all attack boxes.
        for (int part = 0; part < 8; part += 4) {
            for (int[] cell : cells) {
                for (int i = 0; i < 4; i++) {
                    out.writeShort(cell[part + i]);
                }
            }
        }
        out.writeShort(GRID_COUNT);
        for (int[] anim : anims) {
            // Each value is cut to a byte, so speeds and pulls must stay within -128 to 127.
            out.write(new byte[] { (byte) anim[4], (byte) anim[5], (byte) anim[6], (byte) anim[7], 0 });
        }
        return end();
    }

    // a tile set: one sprite per tile kind, a 16x16 part each
    static byte[] tileSet(int[] colours) throws Exception {
        begin();
        out.writeByte(colours.length);
        for (int colour : colours) {
            sprite(new int[][] { { 16, 16 } }, colour);
        }
        for (int table = 0; table < 2; table++) {  // tile kind i: entry i, untransformed; entry i: sprite i, part 0
            out.writeByte(colours.length);
            for (int i = 0; i < colours.length; i++) {
                out.writeByte(i);
                out.writeByte(0);
            }
        }
        return end();
    }

    // a file of blocks: an offset table (count, count + 1 offsets from the table's end), then the blocks
    static byte[] blocks(List<byte[]> blocks, boolean shortCount) throws Exception {
        begin();
        if (shortCount) {
            out.writeShort(blocks.size());
        } else {
            // A byte count holds at most 255 blocks; animation.bin uses a short count instead.
            out.writeByte(blocks.size());
        }
        int offset = 0;
        for (byte[] block : blocks) {
            // Offsets count from the table's end, and the extra last one is the total length, e.g.
            // blocks of 10 and 20 bytes give 0, 10, 30.
            out.writeInt(offset);
            offset += block.length;
        }
        out.writeInt(offset);
        for (byte[] block : blocks) {
            out.write(block);
        }
        return end();
    }

    public static void main(String[] args) throws Exception {
        // GameCanvas.loadImage: the screens, the menus (cut by GameCanvas.spriteDefs) and the health bar
        write("logo.png", png(176, 208, 0x203060));
        write("bg.png", png(176, 208, 0x304020));
        write("gamename.png", png(120, 30, 0xC0A000));
        write("zi.png", png(58, 113, 0x606060));
        write("curor.png", png(15, 21, 0xC00000));
        write("UI.png", png(176, 35, 0x008000));
        write("bg1.png", png(176, 208, 0x402030));
        write("zi1.png", png(58, 113, 0x606080));

        // map.bin: an unused table, the maps, then the ground and the object tile sets
        List<byte[]> maps = new ArrayList<>();
        for (String spec : MAPS) {
            String[] parts = spec.split(", ");
            int cols = size(spec)[0], rows = size(spec)[1];
            begin();
            // Columns and rows go out as single bytes and must fit in one; tiles are 16 by 16
            // pixels.
            out.write(new byte[] { (byte) cols, (byte) rows, 16, 16, 0, 0 });
            byte[] ground = new byte[cols * rows];
            byte[] objects = new byte[ground.length];
            byte[] collision = new byte[ground.length];
            // -1 marks a cell with no object and no collision; the ground stays 0, the sky tile.
            java.util.Arrays.fill(objects, (byte) -1);
            java.util.Arrays.fill(collision, (byte) -1);
            for (int p = 1; p < parts.length; p++) {
                String[] f = parts[p].split(" ");
                // A character that is not in KINDS gives -1, and RAW[-1] then throws.
                int kind = KINDS.indexOf(f[4]);
                for (int r = Integer.parseInt(f[2]); r <= Integer.parseInt(f[3]); r++) {
                    // Rectangles are inclusive and later ones overwrite earlier ones, e.g. "14 14
                    // 12 13 E" fills two tiles of column 14.
                    for (int c = Integer.parseInt(f[0]); c <= Integer.parseInt(f[1]); c++) {
                        objects[r * cols + c] = (byte) kind;
                        collision[r * cols + c] = (byte) RAW[kind];
                    }
                }
            }
            out.write(ground);
            out.write(objects);
            out.write(collision);
            maps.add(end());
        }
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(new byte[] { 0, 0, 0, 0, 0 });
        map.write(blocks(maps, false));
        map.write(blocks(List.of(tileSet(new int[] { 0x87CEEB })), false));
        map.write(blocks(List.of(tileSet(COLOURS)), false));
        write("map.bin", map.toByteArray());

        // animation.bin
        List<byte[]> layers = new ArrayList<>();
        for (int i = 0; i < CELLS.length; i++) {
            layers.add(layer(i));
        }
        write("animation.bin", blocks(layers, true));

        // scenes.bin: per level the record count, the records' offsets and the records (18 shorts each)
        List<byte[]> scenes = new ArrayList<>();
        for (int level = 0; level < MAPS.length; level++) {
            int[][] actors = ACTORS[level];
            int width = size(MAPS[level])[0] * 16, height = size(MAPS[level])[1] * 16;
            begin();
            out.writeShort(width);
            // Each actor takes 36 bytes, 18 shorts.
            out.writeInt(actors.length * 36);
            out.writeShort(actors.length);
            for (int i = 0; i <= actors.length; i++) {
                out.writeInt(i * 36);
            }
            for (int[] actor : actors) {
                // the activation box: the whole map for the hero, the spot itself for a checkpoint, else around the actor
                int x = actor[3], y = actor[4];
                // For example, the checkpoint at (20, 223) gets the box 12, 207, 28, 223, and
                // other actors get one 200 wide, from 100 above to 20 below.
                int[] box = (actor[1] & 4) != 0 ? new int[] { 0, 0, width, height }
                    : actor[0] == 8 ? new int[] { x - 8, y - 16, x + 8, y }
                    : new int[] { x - 100, y - 100, x + 100, y + 20 };
                // Fields: 0 class, 2 flags, 7 start anim, 8 and 9 position, 10 to 13 activation
                // box, 14 to 17 parameters; the others stay 0.
                int[] record = { actor[0], 0, actor[1], 0, 0, 0, 0, actor[2], x, y, box[0], box[1], box[2], box[3], 0, 0, 0, 0 };
                System.arraycopy(actor, 5, record, 14, actor.length - 5);
                for (int field : record) {
                    out.writeShort(field);
                }
            }
            scenes.add(end());
        }
        write("scenes.bin", concat(scenes));

        // config.bin: the levels' scene offsets, layer masks, then per class its three bytes
        begin();
        out.writeByte(MAPS.length);
        int offset = 0;
        for (byte[] scene : scenes) {
            // These are offsets into scenes.bin, which is the scenes joined with no header of its
            // own.
            out.writeInt(offset);
            offset += scene.length;
        }
        out.writeInt(offset);
        out.writeByte(CELLS.length);
        for (int level = 0; level < MAPS.length; level++) {
            long mask = 0;
            for (int[] actor : ACTORS[level]) {
                // One mask bit per animation layer a level needs: level index 5 (classes 16 and 9)
                // gets layers 3 and 6, plus hero layer 2, giving 0x4C.
                mask |= 1L << CLASSES[actor[0]][0];
                if (actor[0] == 6) {
                    mask |= 1L << CLASSES[1][0];    // what a spawner spawns
                }
            }
            // The on-foot hero's layer is always set, even where he starts in the vehicle.
            out.writeLong(mask | 1L << CLASSES[0][0]);
        }
        out.writeByte(CLASSES.length);
        for (int[] entry : CLASSES) {
            out.write(new byte[] { (byte) entry[0], (byte) entry[1], (byte) entry[2] });
        }
        write("config.bin", end());
    }

    // a map's columns and rows
    static int[] size(String spec) {
        // The size is the text before the first comma, "cols rows".
        String[] size = spec.split(",")[0].split(" ");
        return new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]) };
    }

    static byte[] concat(List<byte[]> parts) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part);
        }
        return all.toByteArray();
    }
}
