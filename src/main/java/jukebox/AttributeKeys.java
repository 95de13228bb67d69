/*
 * Lists eight application-descriptor attribute names; the last five end with the ProductCodes
 * entries, in the same order.
 */
package jukebox;

public interface AttributeKeys {

    public static final String[] keys = new String[]
    {
        "MIDlet-Version",
        "SEMC-Screen-Size",
        "URL-OPERATOR",
        "Full-Version-URL-BLB2",
        "Full-Version-URL-MBRC",
        "Full-Version-URL-PSOL15",
        "Full-Version-URL-MPL2",
        "Full-Version-URL-BUBA",
    };
}
