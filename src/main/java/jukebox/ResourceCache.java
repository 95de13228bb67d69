/*
 * Caches decoded resources from six packed files, one per kind. Each entry has a state in
 * refCounts: positive means loaded, 0 unloaded, -1 queued to load and -2 queued to free. Only one
 * pack's offsets, and optionally its bytes, are open at a time, through currentPath, offsets and
 * data. init must run first. adjustRef and markAll queue work counted in pendingCount, which
 * processPending or getObject carries out.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    /**
     * Paths of the six packs; the position is the type number used everywhere, and init demands
     * exactly six.
     */
    static final String[] typeSuffixes = {
        "/s",
        "/l",
        "/i",
        "/f",
        "/spr",
        "/fm",
    };

    static String currentPath;
    /**
     * entryCount includes the final end offset, so a pack has entryCount - 1 entries; indexLimit
     * is that count for type 1.
     */
    static int entryCount, indexLimit, currentIndex;
    static int[] offsets;
    static byte[][] data;

    static int pendingCount;
    static int[][] refCounts;
    static Object[][] objects;

    private static final class StringTable {
        public String[] strings;
    }

    /**
     * Pack layout: a 2-byte little-endian count, that many 4-byte little-endian offsets, then the
     * entry bytes, with offsets counted from the end of the header. Any failure returns false.
     */
    private static boolean loadIndex(String path, boolean preloadData) {
        clearIndex();
        ResourceCache.currentPath = path;
        try {
            System.gc();
            InputStream istream = "a".getClass().getResourceAsStream(path);
            System.gc();
            ResourceCache.entryCount = istream.read() & 255;
            ResourceCache.entryCount += (istream.read() & 255) << 8;
            ResourceCache.offsets = new int[ResourceCache.entryCount];
            for (int i = 0; i < ResourceCache.entryCount; i++) {
                ResourceCache.offsets[i] = istream.read() & 255;
                ResourceCache.offsets[i] += (istream.read() & 255) << 8;
                ResourceCache.offsets[i] += (istream.read() & 255) << 16;
                ResourceCache.offsets[i] += (istream.read() & 255) << 24;
            }
            if (preloadData) {
                ResourceCache.data = new byte[ResourceCache.entryCount][];
                // The last offset only marks the end, so entryCount - 1 entries are read in
                // sequence; entries of zero size stay null.
                for (int i = 0; i < ResourceCache.entryCount - 1; i++) {
                    int size;
                    if ((size = ResourceCache.offsets[i + 1] - ResourceCache.offsets[i]) > 0) {
                        ResourceCache.data[i] = new byte[size];
                        new DataInputStream(istream).readFully(ResourceCache.data[i]);
                    }
                }
            }
            istream.close();
            istream = null;
            System.gc();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private static void clearIndex() {
        ResourceCache.currentPath = null;
        ResourceCache.offsets = null;
        ResourceCache.data = null;
        ResourceCache.entryCount = 0;
        System.gc();
    }

    private static byte[] readEntry(int index, boolean copy) {
        // Valid indexes run from 0 to entryCount - 2, because entry i ends at offsets[i + 1].
        if (index < 0 || index >= ResourceCache.entryCount - 1) {
            return null;
        }
        int size;
        if ((size = ResourceCache.offsets[index + 1] - ResourceCache.offsets[index]) == 0) {
            return null;
        }
        if (ResourceCache.data != null) {
            // With copy set, the caller gets a fresh array that outlives clearIndex; otherwise it
            // gets the shared preloaded array.
            if (copy) {
                byte[] buffer = new byte[size];
                System.arraycopy(ResourceCache.data[index], 0, buffer, 0, size);
                return buffer;
            }
            return ResourceCache.data[index];
        } else {
            byte[] source = null;
            try {
                InputStream reader = "a".getClass().getResourceAsStream(ResourceCache.currentPath);
                // Skips the header and the earlier bytes: 11 offsets and entry offset 100 give 2 +
                // 44 + 100 = 146.
                reader.skip(2 + 4 * ResourceCache.entryCount + ResourceCache.offsets[index]);
                source = new byte[size];
                new DataInputStream(reader).readFully(source);
                reader.close();
                reader = null;
            } catch (Exception ex) {}
            System.gc();
            return source;
        }
    }

    /**
     * An index out of range leaves the selection unchanged; the current index is returned either
     * way.
     */
    public static int setIndex(int index) {
        if (index >= 0 && index < indexLimit) {
            currentIndex = index;
        }
        return currentIndex;
    }

    /**
     * Does nothing once refCounts exists, so a second run needs release first. Only offset tables
     * are read here; a pack that fails leaves its type's arrays null.
     */
    public static void init() throws Exception {
        if (ResourceCache.refCounts != null) {
            return;
        }
        currentIndex = 0;
        pendingCount = 0;
        ResourceCache.refCounts = new int[6][];
        ResourceCache.objects = new Object[6][];
        if (typeSuffixes == null || typeSuffixes.length != 6) {
            throw new Exception("HAX DETECTED >:D");
        }
        for (int i = 0; i < typeSuffixes.length; i++) {
            if (loadIndex(typeSuffixes[i], false)) {
                final int entryCount = ResourceCache.entryCount - 1;
                ResourceCache.refCounts[i] = new int[entryCount];
                ResourceCache.objects[i] = new Object[entryCount];
                if (i == 1) {
                    indexLimit = entryCount;
                }
            }
        }
    }

    public static void release() {
        clearIndex();
        ResourceCache.refCounts = null;
        ResourceCache.objects = null;
    }

    private static boolean isValid(int type, int index) {
        if (ResourceCache.refCounts == null || type < 0 || type >= ResourceCache.refCounts.length || index < 0 || index >= ResourceCache.refCounts[type].length) {
            return false;
        }
        return true;
    }

    /**
     * For a loaded entry, raises or lowers the count. Otherwise it queues the entry, -1 to load on
     * increment or -2 to free on decrement, and grows pendingCount. Bad indexes are ignored
     * through the catch.
     */
    private static void adjustRef(int type, int index, boolean increment) {
        try {
            if (ResourceCache.refCounts[type][index] > 0) {
                if (increment) {
                    ResourceCache.refCounts[type][index]++;
                } else {
                    ResourceCache.refCounts[type][index]--;
                }
            } else if (increment) {
                ResourceCache.refCounts[type][index] = -1;
                pendingCount++;
            } else {
                ResourceCache.refCounts[type][index] = -2;
                pendingCount++;
            }
        } catch (Throwable throwable) {}
    }

    /**
     * With false, every entry is queued to be freed. With true, every entry without a positive
     * count is queued to load. Each one adds to pendingCount.
     */
    public static void markAll(boolean unreferencedOnly) {
        for (int i = 0; i < ResourceCache.refCounts.length; i++) {
            for (int j = 0; j < ResourceCache.refCounts[i].length; j++) {
                if (!unreferencedOnly) {
                    ResourceCache.refCounts[i][j] = -2;
                } else {
                    if (ResourceCache.refCounts[i][j] > 0) {
                        continue;
                    }
                    ResourceCache.refCounts[i][j] = -1;
                }
                pendingCount++;
            }
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static int getEntrySize(int type) {
        try {
            return ResourceCache.refCounts[type].length;
        } catch (Throwable t) {}
        return -1;
    }

    /**
     * With all set to false, it handles one queued entry and returns; with true, it goes on until
     * pendingCount reaches zero.
     */
    public static void processPending(boolean all) {
        if (pendingCount <= 0) {
            return;
        }
        for (int i = 0; i < ResourceCache.refCounts.length; i++) {
            if (ResourceCache.refCounts[i] != null) {
                for (int j = 0; j < ResourceCache.refCounts[i].length; j++) {
                    if (processEntry(i, j)) {
                        if (pendingCount <= 0 || !all) {
                            return;
                        }
                    }
                }
            }
        }
        // Reached only when the scan ends without an early return; the open pack and its preloaded
        // bytes are dropped.
        if (pendingCount <= 0 || all) {
            clearIndex();
        }
    }

    /**
     * Returns false only for loaded entries. A -1 entry is decoded and becomes loaded. A -2 entry
     * loses its object and goes back to 0.
     */
    private static boolean processEntry(int type, int index) {
        if (ResourceCache.refCounts[type][index] > 0) {
            return false;
        }
        if (ResourceCache.refCounts[type][index] == -1) {
            // Opening with preloadData reads the whole pack, so later entries of the same type
            // come from memory.
            if (currentPath == null || currentPath.compareTo(typeSuffixes[type]) != 0) {
                loadIndex(typeSuffixes[type], true);
            }
            storeDecoded(type, index, readEntry(index, true));
        } else if (ResourceCache.refCounts[type][index] == -2) {
            ResourceCache.objects[type][index] = null;
            ResourceCache.refCounts[type][index] = 0;
        }
        pendingCount--;
        return true;
    }

    /**
     * Decodes bytes by type and marks the entry loaded with count 1, even when the value is null.
     */
    private static void storeDecoded(int type, int index, byte[] data) {
        Object value = null;
        switch (type) {
            default: {
                break;
            }
            case 0: {
                value = new ByteArrayInputStream(data);
                break;
            }
            case 1: {
                // Byte 0 is skipped and the count is in bytes 1-2. Each string is a 2-byte length
                // plus UTF-8 bytes, so count 2 and a first length of 3 put the second length at
                // offset 8.
                final int count = GraphicsUtil.readLittleEndian(data, 1, 2);
                final String[] strings = new String[count];
                int i = 3;
                for (int j = 0; j < count; j++) {
                    int len = GraphicsUtil.readLittleEndian(data, i, 2);
                    i += 2;
                    try {
                        strings[j] = new String(data, i, len, "UTF-8");
                    } catch (Exception ex) {}
                    i += len;
                }
                StringTable table = new StringTable();
                table.strings = strings;
                value = table;
                break;
            }
            case 2: {
                value = Image.createImage(data, 0, data.length);
                break;
            }
            case 3: {
                // Layout: length L, L bytes, then the row count, field count and start, then rows
                // made of a number and three values, all 2-byte little-endian. With L = 4, the row
                // count is at 6 and the first row at 12. Rows not listed stay null.
                final int length = GraphicsUtil.readLittleEndian(data, 0, 2);
                final byte[] bytes = new byte[length];
                System.arraycopy(data, 2, bytes, 0, length);
                int i = length + 2;
                final int rowCount = GraphicsUtil.readLittleEndian(data, i, 2);
                i += 2;
                final int numFields = GraphicsUtil.readLittleEndian(data, i, 2);
                i += 2;
                final int[][] fields = new int[numFields + 1][];
                final int start = GraphicsUtil.readLittleEndian(data, i, 2);
                i += 2;
                for (int j = 0; j < rowCount; j++) {
                    int row = GraphicsUtil.readLittleEndian(data, i, 2);
                    fields[row] = new int[3];
                    i += 2;
                    for (int k = 0; k < 3; k++) {
                        fields[row][k] = GraphicsUtil.readLittleEndian(data, i, 2);
                        i += 2;
                    }
                }
                value = new Object(){
                    public byte[] data = bytes;
                    public int mode = start;
                    public int[][] table = fields;
                };
                break;
            }
            case 4: {
                final SpriteSet sprites = new SpriteSet();
                sprites.load(data, 0);
                sprites.anchor = Defaults.spriteAnchor;
                value = sprites;
                break;
            }
            case 5: {
                try {
                    value = new String(data, "UTF-8");
                    break;
                } catch (Throwable t) {
                    break;
                }
            }
        }
        ResourceCache.objects[type][index] = value;
        ResourceCache.refCounts[type][index] = 1;
    }

    /**
     * For type 1, the index picks a string in the table chosen by setIndex: after setIndex(2),
     * getObject(1, 5) returns string 5 of table 2. An unloaded entry is decoded at once; an
     * out-of-range slot gives null.
     */
    public static Object getObject(int type, int index) {
        // string tables are selected by the current index; the given index picks the string
        int slot = type == 1 ? currentIndex : index;
        if (!isValid(type, slot)) {
            return null;
        }
        // Only unloaded entries pass through adjustRef, so repeated calls leave a loaded entry's
        // count unchanged.
        if (ResourceCache.refCounts[type][slot] == 0) {
            adjustRef(type, slot, true);
        }
        if (ResourceCache.refCounts[type][slot] == -1) {
            processEntry(type, slot);
        }
        switch (type) {
            default: {
                return ResourceCache.objects[type][slot];
            }
            case 1: {
                return ((StringTable)ResourceCache.objects[type][slot]).strings[index];
            }
        }
    }
}
