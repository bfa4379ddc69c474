// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// draws a whole image turned counter-clockwise by 90, 180 or 270 degrees and/or
// flipped (8192 horizontally, 16384 vertically; the turn goes before the flip),
// done with MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 8192 + 90: transform = Sprite.TRANS_MIRROR_ROT90; break;
            case 8192 + 270: transform = Sprite.TRANS_MIRROR_ROT270; break;
            default: transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
