package standin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import jukebox.GameEngine;
import jukebox.cMIDlet;

/**
 * Stand-in for the products' game engines, which are outside code: a full-screen canvas that shows
 * the product code (the package of the engine class) and, on any key, hands back to the jukebox.
 */
public class StandInEngine extends GameEngine {

    public void start() {
        final String name = getClass().getName();
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                g.drawString(name.substring(0, name.indexOf('.')), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
            }

            protected void keyPressed(int keyCode) {
                cMIDlet.instance.destroyApp(false);
            }
        };
        canvas.setFullScreenMode(true);
        Display.getDisplay(cMIDlet.instance).setCurrent(canvas);
    }
}
