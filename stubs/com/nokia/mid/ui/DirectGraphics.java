// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which only Nokia phones carry:
// the members the game calls, drawn through MIDP 2.0 Graphics by DirectUtils.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Lacks the triangle and polygon methods of Nokia's DirectGraphics.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
                   int x, int y, int width, int height, int format);
}
