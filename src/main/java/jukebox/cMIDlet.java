/*
 * MIDlet entry point that switches between a GameController and a product engine loaded by class
 * name, tracked in state: 0 idle, 1 loaded, 2 started, 3 stopped. destroyApp acts as the switch.
 * From state 1 it shuts down the controller and starts the engine. From state 2 it stops the
 * engine and starts a new controller. Otherwise it opens any pending URL and exits.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static cMIDlet instance = null;
    public static GameController game = null;
    public static GameEngine engine = null;
    public static int state = 0;

    public cMIDlet() {
        cMIDlet.instance = this;
        cMIDlet.game = new GameController();
    }

    public void startApp() {
        if (cMIDlet.game != null) {
            cMIDlet.game.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean force) {
        switch (cMIDlet.state) {
            case 1: {
                GameController.shutdown();
                cMIDlet.game.release();
                cMIDlet.game = null;
                cMIDlet.startEngine();
                return;
            }
            default: {
                try {
                    if (GameController.pendingUrl != null) {
                        cMIDlet.instance.platformRequest(GameController.pendingUrl);
                        GameController.pendingUrl = null;
                    }
                } catch (Exception exception) {}
                this.notifyDestroyed();
                return;
            }
            case 2: {
                cMIDlet.stopEngine();
                cMIDlet.game = new GameController();
                this.startApp();
                return;
            }
        }
    }

    public static boolean isIdle() {
        return cMIDlet.state == 0;
    }

    /**
     * Builds a name such as BLB2.GloftBLB2 from the product index; any failure, such as a bad
     * index or missing class, leaves state unchanged.
     */
    public static void loadEngine() {
        int productIndex = GameController.getProductIndex();
        if (cMIDlet.state == 1 || cMIDlet.state == 2) {
            return;
        }
        try {
            cMIDlet.engine = (GameEngine)Class.forName(ProductCodes.codes[productIndex] + ".Gloft" + ProductCodes.codes[productIndex]).newInstance();
            if (cMIDlet.engine != null) {
                cMIDlet.state = 1;
            }
        } catch (Throwable t) {}
    }

    /**
     * Starts the engine only if loading succeeded, moving state from 1 to 2.
     */
    public static void startEngine() {
        cMIDlet.loadEngine();
        if (cMIDlet.state == 1) {
            cMIDlet.engine.start();
            cMIDlet.state = 2;
        }
    }

    /**
     * State 3 is neither 1 nor 2, so a later loadEngine can load again.
     */
    public static void stopEngine() {
        cMIDlet.engine = null;
        cMIDlet.state = 3;
        GameController.engineActive = false;
    }
}
