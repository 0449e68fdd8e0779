/*
 * Lists the parity modes a serial port configuration can select.
 */
package com.eldavan.virtualterminal.bridge;

public enum SerialPortParity {
	NONE, EVEN, ODD, MARK, SPACE;
}
