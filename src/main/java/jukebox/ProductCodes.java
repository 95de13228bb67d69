/*
 * Lists five product codes; cMIDlet builds an engine class name from the one picked by index.
 */
package jukebox;

public interface ProductCodes {

    public static final String[] codes = {
        "BLB2",
        "MBRC",
        "PSOL15",
        "MPL2",
        "BUBA",
    };
}
