/*
 * Holds constant tables of key codes and bit masks; the first seventeen of each match by position.
 */
package jukebox;

public interface KeyFlags {

    /**
     * 48 to 57 are the standard MIDP codes for the keys 0 to 9.
     */
    public static final long[] keyCodes = new long[]
    {
        -1L,
        -2L,
        -3L,
        -5L,
        -4L,
        -6L,
        -7L,
        48L,
        49L,
        50L,
        51L,
        52L,
        53L,
        54L,
        55L,
        56L,
        57L,
    };

    /**
     * The last five masks each join two single bits; for example, 0x804 is bits 2 and 11.
     */
    public static final long[] bitMasks = new long[]
    {
        0x1L,
        0x2L,
        0x4L,
        0x8L,
        0x10L,
        0x20L,
        0x40L,
        0x80L,
        0x100L,
        0x200L,
        0x400L,
        0x800L,
        0x1000L,
        0x2000L,
        0x4000L,
        0x8000L,
        0x10000L,
        0x804L,
        0x2010L,
        0x1008L,
        0x201L,
        0x8002L,
    };
}
