// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): the Equinox models.
package com.hypercom.fpe.consts;

public enum TerminalType {
    L4250,
    L5200,
    L5300
}
