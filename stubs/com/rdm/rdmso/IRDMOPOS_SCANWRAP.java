// Stand-in for the RDM scanner wrapper COM interface (Windows COM, not available); the code calls
// no member.
package com.rdm.rdmso;

public interface IRDMOPOS_SCANWRAP {
}
