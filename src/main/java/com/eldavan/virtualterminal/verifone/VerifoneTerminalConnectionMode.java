/*
 * Selects whether the terminal is reached over a serial port or over TCP/IP.
 */
package com.eldavan.virtualterminal.verifone;

public enum VerifoneTerminalConnectionMode {
	SERIAL,
	TCP_IP
}
