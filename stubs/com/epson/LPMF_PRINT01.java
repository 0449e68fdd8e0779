// Stand-in for Epson's StatusAPI structure (not available): the fields the code sets.
package com.epson;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"iSize", "iVersion", "lpString"})
public class LPMF_PRINT01 extends Structure {
    public int iSize;
    public int iVersion;
    public Pointer[] lpString = new Pointer[1];
}
