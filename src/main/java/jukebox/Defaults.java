package jukebox;

import javax.microedition.lcdui.Graphics;

public interface Defaults {

    /**
     * The anchor that SpriteSet draws its frames with.
     */
    public static final int spriteSettings = Graphics.HCENTER | Graphics.VCENTER;
}
