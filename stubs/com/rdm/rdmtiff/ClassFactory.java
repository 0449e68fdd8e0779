// Stand-in for the RDM TIFF COM class (Windows COM, not available): the code calls none of its
// members, so an empty instance serves.
package com.rdm.rdmtiff;

public class ClassFactory {
    public static ITIFF createTIFF() {
        return new ITIFF() { };
    }
}
