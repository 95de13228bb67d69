package jukebox;

import javax.microedition.lcdui.Graphics;

/**
 * With this anchor, drawFrame's x and y give the centre of the frame.
 */
public interface Defaults {

    /**
     * The anchor that SpriteSet draws its frames with.
     */
    public static final int spriteAnchor = Graphics.HCENTER | Graphics.VCENTER;
}
