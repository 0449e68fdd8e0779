// Stand-in for the RDM TIFF COM interface (Windows COM, not available); the code calls no member.
package com.rdm.rdmtiff;

public interface ITIFF {
}
