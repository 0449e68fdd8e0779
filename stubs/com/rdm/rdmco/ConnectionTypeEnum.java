// Stand-in for the RDM OPOS COM control (Windows COM, not available): how the scanner is connected.
package com.rdm.rdmco;

public enum ConnectionTypeEnum {
    ConnectionType_Usb
}
