// Stand-in for Epson's StatusAPI structure (not available): the fields the code sets.
package com.epson;

import com.sun.jna.Structure;

@Structure.FieldOrder({"iSize", "iVersion"})
public class LPMF_BASE01 extends Structure {
    public int iSize;
    public int iVersion;
}
