/*
 * Names the two forms a terminal can show.
 */
package com.eldavan.virtualterminal.bridge;

public enum TerminalForm {
	WELCOME,
	THANKS;

}
