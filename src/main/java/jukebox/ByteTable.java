/*
 * Exposes a constant six-element byte array for lookup by index.
 */
package jukebox;

public interface ByteTable {

    public static final byte[] values = {
        -1, 5, 5, 5, 5, 5,
    };
}
