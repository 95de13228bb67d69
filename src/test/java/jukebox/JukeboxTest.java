/*
 * Drives the whole jukebox in the emulator through key codes, with a fresh Emulator per test. It
 * checks the selected product, the recorded platform requests, the exits and the swap to a
 * product's engine and back. Keys are handled on the MIDlet's event thread after key returns, so
 * each check polls with waitFor.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class JukeboxTest {

    /**
     * Device codes for the direction, fire and soft keys; digit keys are sent as their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void menuComesUpOnTheFirstProductWithItsPicture() {
        Emulator emulator = new Emulator();
        assertEquals(0, emulator.call("GameController", "getProductIndex"));
        int[] pixel = new int[1];
        Emulator.waitFor("the first product's picture", () -> {
            // The centre column at y=84 lies inside the picture drawn from y=60; polling waits out
            // the fade-in from alpha 0.
            emulator.screen().getRGB(pixel, 0, 1, 88, 84, 1, 1);
            return (pixel[0] & 0xFFFFFF) == 0xC83C3C;
        });
    }

    @Test
    public void rightAndLeftChangeTheProductAndWrap() {
        Emulator emulator = new Emulator();
        // Left from product 0 wraps to 4, the last of five.
        emulator.key(LEFT);
        Emulator.waitFor("last product", () -> (Integer) emulator.call("GameController", "getProductIndex") == 4);
        emulator.key(RIGHT);
        Emulator.waitFor("first product", () -> (Integer) emulator.call("GameController", "getProductIndex") == 0);
        emulator.key('6');
        Emulator.waitFor("second product", () -> (Integer) emulator.call("GameController", "getProductIndex") == 1);
        // From product 1, two '4' presses go to 0 and then wrap to 4.
        emulator.key('4');
        emulator.key('4');
        Emulator.waitFor("last product again", () -> (Integer) emulator.call("GameController", "getProductIndex") == 4);
    }

    @Test
    public void fullVersionRequestsTheSelectedProductsUrlAndExits() {
        Emulator emulator = new Emulator();
        // Two RIGHTs select product 2, and DOWN selects option 1 before FIRE chooses it.
        emulator.key(RIGHT);
        emulator.key(RIGHT);
        emulator.key(DOWN);
        emulator.key(FIRE);
        Emulator.waitFor("exit", emulator::ended);
        assertEquals(Collections.singletonList("http://localhost/full/PSOL15"), emulator.requests);
    }

    @Test
    public void moreGamesRequestsTheOperatorUrl() {
        Emulator emulator = new Emulator();
        // UP twice goes 0, 3, 2, landing on More games, which the left soft key then chooses.
        emulator.key(UP);
        emulator.key(UP);
        emulator.key(LEFT_SOFT);
        Emulator.waitFor("exit", emulator::ended);
        assertEquals(Collections.singletonList("http://localhost/more-games"), emulator.requests);
    }

    @Test
    public void exitEndsWithoutRequest() {
        Emulator emulator = new Emulator();
        // The right soft key selects Exit and chooses it.
        emulator.key(RIGHT_SOFT);
        Emulator.waitFor("exit", emulator::ended);
        assertTrue(emulator.requests.isEmpty());
    }

    @Test
    public void playSwapsInTheProductsEngineAndBackToTheMenu() {
        Emulator emulator = new Emulator();
        emulator.key(RIGHT);
        Emulator.waitFor("second product", () -> (Integer) emulator.call("GameController", "getProductIndex") == 1);
        Thread menuThread = (Thread) emulator.get("GameController", "thread");
        Object menu = emulator.current();
        // Play on product 1 loads that product's engine class.
        emulator.key(FIRE);
        Emulator.waitFor("the engine", () -> (Integer) emulator.get("cMIDlet", "state") == 2);
        assertEquals("MBRC.GloftMBRC", emulator.get("cMIDlet", "engine").getClass().getName());
        assertEquals("StandInEngine", emulator.current().getClass().getEnclosingClass().getSimpleName());
        Emulator.waitFor("the menu's thread to stop", () -> !menuThread.isAlive());
        // Size -1 for entry 2 shows that the menu's resources were released.
        assertEquals(-1, emulator.call("ResourceCache", "getEntrySize", 2));

        // Any key on the engine's canvas calls destroyApp(false), which brings back a new
        // GameController.
        emulator.key('0');
        Emulator.waitFor("the menu again", () -> emulator.isCurrent("GameController") && emulator.current() != menu
                && (Integer) emulator.call("ResourceCache", "getPendingCount") == 0);
        assertEquals(3, emulator.get("cMIDlet", "state"));
        // The static productIndex keeps product 1 across the new menu instance.
        assertEquals(1, emulator.call("GameController", "getProductIndex"));
        assertEquals(5, emulator.call("ResourceCache", "getEntrySize", 2));

        emulator.key(RIGHT);
        emulator.key(FIRE);
        Emulator.waitFor("the next engine", () -> (Integer) emulator.get("cMIDlet", "state") == 2);
        assertEquals("PSOL15.GloftPSOL15", emulator.get("cMIDlet", "engine").getClass().getName());
    }
}
