// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which only Nokia phones carry:
// DirectGraphics over a MIDP 2.0 Graphics; the screen is read back through MicroEmulator's
// DisplayGraphics.getImage(), by reflection: MIDlet code may not name MicroEmulator's classes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        // Nokia flips, then turns counter-clockwise; MIDP mirrors, then turns clockwise.
        static int transform(int manipulation) {
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int ccw = ((manipulation & 0xfff) + (flipV ? 180 : 0)) % 360;
            int cw = (360 - ccw) % 360;
            if (flipH != flipV) {
                return cw == 0 ? Sprite.TRANS_MIRROR : cw == 90 ? Sprite.TRANS_MIRROR_ROT90
                        : cw == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270;
            }
            return cw == 0 ? Sprite.TRANS_NONE : cw == 90 ? Sprite.TRANS_ROT90
                    : cw == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // The format argument is ignored: each short is always unpacked as 4444 ARGB,
                    // whereas Nokia's DirectGraphics decodes pixels according to format.
                    int argb = ((p >> 12) & 0xf) << 28 | ((p >> 8) & 0xf) << 20 | ((p >> 4) & 0xf) << 12 | (p & 0xf) << 4;
                    rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
                }
            }
            drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
        }

        public void getPixels(short[] pixels, int offset, int scanlength,
                              int x, int y, int width, int height, int format) {
            Image screen;
            try {
                // MicroEmulator's screen Graphics (org.microemu.device.DisplayGraphics) holds the image drawn so far
                screen = (Image) g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
                // If the Graphics has no getImage method, pixels stays unchanged, unlike Nokia's
                // API, which reads the drawn pixels.
                return;
            }
            int[] rgb = new int[width * height];
            screen.getRGB(rgb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    // Format is ignored here too, so the result is always packed as 4444 ARGB.
                    pixels[offset + row * scanlength + col] = (short) (((c >>> 28) & 0xf) << 12
                            | ((c >> 20) & 0xf) << 8 | ((c >> 12) & 0xf) << 4 | ((c >> 4) & 0xf));
                }
            }
        }
    }
}
