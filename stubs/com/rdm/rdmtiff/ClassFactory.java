// Stand-in for the RDM TIFF COM class (Windows COM, not available): not registered here.
package com.rdm.rdmtiff;

import com4j.ComException;

public class ClassFactory {
    public static ITIFF createTIFF() {
        throw new ComException("RDM TIFF class is not registered on this system");
    }
}
