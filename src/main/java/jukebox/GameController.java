/*
 * Runs the jukebox canvas. It first works through ResourceCache's queued loads on its own thread
 * while drawing a progress bar. Then it draws the product icons, the selected product's name and
 * picture, four option rows and a version line. start must run first: it queues the cache, fixes
 * the drawing size and starts the thread. After the queue empties, run fades the picture in by
 * raising alpha. keyPressed moves productIndex and option and calls choose, which hands control to
 * cMIDlet. The static thread field is the stop signal shared by run, start and shutdown.
 */
package jukebox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The jukebox screen: loads the packs, then shows the products and the options for the selected
 * one.
 */
public class GameController extends Canvas implements Runnable {

    /**
     * Written by choose just before destroyApp(true), and only for options 1 and 2; read outside
     * this class.
     */
    public static String pendingUrl = null;
    /**
     * Set once Play gets cMIDlet to state 1; while it is true, paint draws nothing and keys are
     * ignored.
     */
    public static boolean engineActive = false;

    /**
     * Entries of the /l string table after the product names; the options follow TEXT_PLAY.
     */
    static final int TEXT_PLAY = 5, TEXT_LOADING = 9, TEXT_VERSION = 10;
    /**
     * Options 0 to 3 are Play, Full version, More games and Exit, with labels at entries 5 to 8,
     * just below TEXT_LOADING.
     */
    static final int OPTION_COUNT = 4;

    /**
     * run loops only while this field holds the running thread, so clearing it or starting a new
     * thread ends the old loop after at most one 50 ms sleep.
     */
    static Thread thread = null;
    /**
     * Static, so a GameController made later opens on the same product.
     */
    static int productIndex = 0;

    /**
     * option is 0 to 3; alpha is the picture's fade level from 0 to 255; loadTotal is the queue
     * size at start and the progress bar's denominator.
     */
    int option, alpha, loadTotal, width, height;
    String loadingText;

    public GameController() {
        this.setFullScreenMode(true);
    }

    public static int getProductIndex() {
        return GameController.productIndex;
    }

    public void start() {
        try {
            ResourceCache.init();
        } catch (Exception exception) {}
        // markAll(true) queues every entry for loading; the count taken right after lets paint
        // show progress.
        ResourceCache.markAll(true);
        this.loadTotal = ResourceCache.getPendingCount();
        // The property is "WxH". With "176x208", split is 3, giving 176 and 208; split must be
        // above 0 so that a width precedes the 'x'.
        String size = cMIDlet.instance.getAppProperty(AttributeKeys.keys[1]);
        int split = size == null ? -1 : size.indexOf('x');
        if (split > 0) {
            this.width = GraphicsUtil.parseIntSafe(size.substring(0, split));
            this.height = GraphicsUtil.parseIntSafe(size.substring(split + 1));
        }
        // Covers a missing property and parts that parseIntSafe turned into 0, e.g. "176xab".
        if (this.width <= 0 || this.height <= 0) {
            this.width = this.getWidth();
            this.height = this.getHeight();
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        GameController.thread = new Thread(this);
        GameController.thread.start();
    }

    public static void shutdown() {
        GameController.thread = null;
    }

    public void release() {
        // Queues every entry for unloading and runs the whole queue at once, before release.
        ResourceCache.markAll(false);
        ResourceCache.processPending(true);
        ResourceCache.release();
    }

    public void run() {
        // getObject decodes the entry on demand, so the label is available while the queue still
        // runs.
        this.loadingText = (String)ResourceCache.getObject(1, TEXT_LOADING);
        while (GameController.thread == Thread.currentThread()) {
            // One queued step per 50 ms tick; once the queue is empty, alpha goes 0, 51, 102, 153,
            // 204, 255 over five ticks, then the loop idles without repainting.
            if (ResourceCache.getPendingCount() > 0) {
                ResourceCache.processPending(false);
                this.repaint();
            } else if (this.alpha < 255) {
                this.alpha = Math.min(255, this.alpha + 51);
                this.repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {}
        }
    }

    protected void paint(Graphics g) {
        if (GameController.engineActive) {
            return;
        }
        int w = this.width, h = this.height;
        int pending = ResourceCache.getPendingCount();
        if (pending > 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            if (this.loadingText != null) {
                g.drawString(this.loadingText, w / 2, h / 2 - 4, Graphics.HCENTER | Graphics.BOTTOM);
            }
            g.drawRect(w / 4, h / 2, w / 2, 8);
            // Width is w/2*(done)/loadTotal in that order: w=176, loadTotal=7, pending=3 gives
            // 88*4/7 = 50.
            g.fillRect(w / 4, h / 2, w / 2 * (this.loadTotal - pending) / this.loadTotal, 8);
            return;
        }
        // Direction 1 runs the colours down the y axis.
        GraphicsUtil.drawGradient(g, 0, 0, w, h, 0x102040, 0x4080C0, 1);
        SpriteSet icons = (SpriteSet)ResourceCache.getObject(4, 0);
        for (int i = 0; i < ProductCodes.codes.length; i++) {
            // Centres of equal columns: with w=176 and five codes, i=0 gives 17 and i=2 gives 88.
            int x = w * (2 * i + 1) / (2 * ProductCodes.codes.length);
            icons.drawFrame(g, i, x, 24);
            if (i == GameController.productIndex) {
                g.setColor(0xFFFF00);
                g.drawRect(x - 15, 9, 29, 29);
            }
        }
        g.setColor(0xFFFFFF);
        // Entries 0 onward of table 1 are the product names, indexed like the icons.
        g.drawString((String)ResourceCache.getObject(1, GameController.productIndex), w / 2, 42, Graphics.HCENTER | Graphics.TOP);
        // alpha is reset to 0 on each product change, so the new picture fades in.
        GraphicsUtil.drawImageAlpha(g, (Image)ResourceCache.getObject(2, GameController.productIndex), w / 2, 60, Graphics.HCENTER | Graphics.TOP, 0, this.alpha);
        for (int i = 0; i < OPTION_COUNT; i++) {
            if (i == this.option) {
                g.setColor(0x204080);
                g.fillRect(w / 4, 114 + 18 * i, w / 2, 18);
            }
            g.setColor(i == this.option ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((String)ResourceCache.getObject(1, TEXT_PLAY + i), w / 2, 116 + 18 * i, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0xFFFFFF);
        // The last argument false replaces only the first "%V".
        String version = GraphicsUtil.replaceText((String)ResourceCache.getObject(1, TEXT_VERSION), "%V", cMIDlet.instance.getAppProperty(AttributeKeys.keys[0]), false);
        g.drawString(version, w / 2, h - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The key code's index in KeyFlags.keyCodes gives its bit; bitMasks 17 to 21 join the
     * direction keys with the digits 4, 6, 5, 2 and 8.
     */
    protected void keyPressed(int keyCode) {
        if (ResourceCache.getPendingCount() > 0 || GameController.engineActive) {
            return;
        }
        // If a code appears twice, the later match wins; an unknown code leaves key 0, so only the
        // repaint runs.
        long key = 0;
        for (int i = 0; i < KeyFlags.keyCodes.length; i++) {
            if (KeyFlags.keyCodes[i] == keyCode) {
                key = KeyFlags.bitMasks[i];
            }
        }
        if ((key & (KeyFlags.bitMasks[17] | KeyFlags.bitMasks[18])) != 0) {
            // Mask 17 steps back and 18 forward; positiveMod wraps, so stepping back from 0 with
            // five codes gives 4.
            GameController.productIndex = GraphicsUtil.positiveMod(GameController.productIndex + ((key & KeyFlags.bitMasks[17]) != 0 ? -1 : 1), ProductCodes.codes.length);
            this.alpha = 0;
        } else if ((key & (KeyFlags.bitMasks[20] | KeyFlags.bitMasks[21])) != 0) {
            // Mask 20 moves up and 21 down, wrapping within 0 to 3, so up from 0 selects Exit.
            this.option = GraphicsUtil.positiveMod(this.option + ((key & KeyFlags.bitMasks[20]) != 0 ? -1 : 1), OPTION_COUNT);
        } else if ((key & (KeyFlags.bitMasks[19] | KeyFlags.bitMasks[5])) != 0) {
            this.choose();
        } else if ((key & KeyFlags.bitMasks[6]) != 0) {
            // Mask 6 selects Exit and acts on it at once.
            this.option = 3;
            this.choose();
        }
        this.repaint();
    }

    /**
     * Play swaps in the product's engine where one loads; Full version and More games leave a URL
     * that cMIDlet opens on exit; Exit leaves none.
     */
    void choose() {
        if (this.option == 0) {
            cMIDlet.loadEngine();
            // If loadEngine leaves any other state, the menu keeps running; this path never calls
            // shutdown.
            if (cMIDlet.state == 1) {
                GameController.engineActive = true;
                cMIDlet.instance.destroyApp(false);
            }
            return;
        }
        if (this.option < 3) {
            // Full version reads a per-product key, e.g. productIndex 2 reads keys[5]; More games
            // reads keys[2].
            GameController.pendingUrl = cMIDlet.instance.getAppProperty(AttributeKeys.keys[this.option == 1 ? 3 + GameController.productIndex : 2]);
        }
        // The loop is stopped before the MIDlet is destroyed.
        GameController.shutdown();
        cMIDlet.instance.destroyApp(true);
    }
}
