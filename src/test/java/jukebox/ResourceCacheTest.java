/*
 * Exercises the MIDlet's ResourceCache on the project's packs through Emulator's reflective call
 * and get. Each test gets a fresh Emulator. loaded counts the non-null slots of the static objects
 * table, which shows what is decoded at each step. The pack holds seven queueable entries, which
 * fixes the counts checked here.
 */
package jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The running MIDlet's own ResourceCache with the project's packs; the menu's thread is stopped
 * first so that only the test uses the cache.
 */
public class ResourceCacheTest {

    Emulator emulator;

    @Before
    public void stopMenu() {
        emulator = new Emulator();
        Thread menu = (Thread) emulator.get("GameController", "thread");
        // shutdown only clears the field, so the loop ends after its current sleep, hence the
        // wait.
        emulator.call("GameController", "shutdown");
        Emulator.waitFor("the menu's thread to stop", () -> !menu.isAlive());
    }

    Object[][] objects() {
        return (Object[][]) emulator.get("ResourceCache", "objects");
    }

    int loaded() {
        int count = 0;
        for (Object[] row : objects()) {
            for (Object object : row) {
                count += object == null ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    public void getObjectDecodesEachTypeOnceAndKeepsIt() throws Exception {
        // Unloads everything first, so the getObject calls below start from an empty cache.
        emulator.call("ResourceCache", "markAll", false);
        emulator.call("ResourceCache", "processPending", true);
        // Entry 6 of table 1 is option 1's label.
        assertEquals("Full version", emulator.call("ResourceCache", "getObject", 1, 6));
        Image picture = (Image) emulator.call("ResourceCache", "getObject", 2, 2);
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x3C5AC8, pixel[0] & 0xFFFFFF);
        Object sprites = emulator.call("ResourceCache", "getObject", 4, 0);
        Field field = emulator.type("SpriteSet").getDeclaredField("frames");
        field.setAccessible(true);
        int[][] frames = (int[][]) field.get(sprites);
        // Five frames, one per product icon; frame 2 sits at x 48 in 24 by 24 cells.
        assertEquals(5, frames.length);
        assertArrayEquals(new int[] {48, 0, 24, 24}, frames[2]);
        assertEquals(Defaults.spriteAnchor, emulator.type("SpriteSet").getField("anchor").get(sprites));

        // A second fetch returns the same object without queueing anything.
        assertSame(picture, emulator.call("ResourceCache", "getObject", 2, 2));
        assertEquals(0, emulator.call("ResourceCache", "getPendingCount"));
        // Exactly the three objects fetched above are held.
        assertEquals(3, loaded());
    }

    @Test
    public void markAllQueuesAndProcessPendingWorksThroughTheQueue() {
        emulator.call("ResourceCache", "markAll", false);
        // markAll(false) queues all seven entries; processPending(true) drains them in one call.
        assertEquals(7, emulator.call("ResourceCache", "getPendingCount"));
        emulator.call("ResourceCache", "processPending", true);
        assertEquals(0, emulator.call("ResourceCache", "getPendingCount"));
        assertEquals(0, loaded());

        emulator.call("ResourceCache", "markAll", true);
        // Each processPending(false) decodes one entry, so pending plus loaded stays 7.
        for (int pending = 7; pending > 0; pending--) {
            assertEquals(pending, emulator.call("ResourceCache", "getPendingCount"));
            assertEquals(7 - pending, loaded());
            emulator.call("ResourceCache", "processPending", false);
        }
        assertEquals(7, loaded());
        assertEquals("BUBA", emulator.call("ResourceCache", "getObject", 1, 4));
    }

    @Test
    public void getObjectLoadsTheIndexAgainAfterProcessPendingClearedIt() {
        emulator.call("ResourceCache", "markAll", false);
        // Marking twice must not queue anything twice; the full drain also clears currentPath.
        emulator.call("ResourceCache", "markAll", false);
        emulator.call("ResourceCache", "processPending", true);
        assertNull(emulator.get("ResourceCache", "currentPath"));
        // getObject loads the index again by itself.
        assertEquals("Full version", emulator.call("ResourceCache", "getObject", 1, 6));
    }

    @Test
    public void setIndexTakesOnlyExistingTables() {
        assertEquals(0, emulator.call("ResourceCache", "setIndex", 1));
        assertEquals(0, emulator.call("ResourceCache", "setIndex", -1));
        assertEquals("Loading", emulator.call("ResourceCache", "getObject", 1, 9));
        // An entry index past the five products gives null rather than an exception.
        assertNull(emulator.call("ResourceCache", "getObject", 2, 5));
    }
}
