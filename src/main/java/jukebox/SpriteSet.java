package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The data that load reads, little-endian: u16 frame count, then per
 * frame u16 x, y, width and height in the image, then the PNG to the end of the data.
 */
public class SpriteSet {

    /**
     * load never sets anchor; the owner must.
     */
    public int anchor;
    int[][] frames;
    Image image;

    public void load(byte[] data, int offset) {
        // The count is followed by 8 bytes per frame, so with 5 frames the PNG starts 42 bytes
        // after offset.
        frames = new int[GraphicsUtil.readLittleEndian(data, offset, 2)][4];
        offset += 2;
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 4; j++, offset += 2) {
                frames[i][j] = GraphicsUtil.readLittleEndian(data, offset, 2);
            }
        }
        image = GraphicsUtil.loadPaletteImage(data, offset, data.length - offset, null);
    }

    /**
     * Draws a frame at x, y by the set's anchor.
     */
    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        int[] f = frames[frame];
        graphics.drawRegion(image, f[0], f[1], f[2], f[3], 0, x, y, anchor);
    }
}
