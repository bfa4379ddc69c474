// Writes the game's placeholder art and level data into src/main/resources.
// Run from the project's root: java tools/MakeData.java (the build does not run it).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/";

    // a blank single-colour PNG
    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        java.nio.file.Files.write(new File(OUT + name).toPath(), data);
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
    }
}
