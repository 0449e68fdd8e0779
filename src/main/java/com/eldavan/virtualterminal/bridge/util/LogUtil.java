/*
 * Formats JposException details for log4j. logJposError writes the message, the numeric code, its
 * symbolic name from toJposConstName and the extended code, then the original exception if there
 * is one. Any exception thrown while logging is swallowed.
 */
package com.eldavan.virtualterminal.bridge.util;

import jpos.JposException;

import org.apache.log4j.Logger;

public final class LogUtil {
	public static void logJposError(Logger log, String message, JposException e) {
		try {
			// For example: "open failed (code: 112 - JPOS_E_TIMEOUT, ex: 0)".
			String errMsg = String.format("%s (code: %d - %s, ex: %d)", message, e.getErrorCode(), toJposConstName(e.getErrorCode()), e.getErrorCodeExtended());
			log.error(errMsg, e);
			if (e.getOrigException() != null)
				log.error("Origin exception is: ", e.getOrigException());
		} catch (Exception _e) {
			// ignore issues in our logging
		}
	}
	
	public static String toJposConstName(int err) {
		// Codes 101 to 115 each have a name; any other value returns the "Unknown" text.
		switch (err) {
		case 106: return "JPOS_E_ILLEGAL";
		case 104: return "JPOS_E_NOSERVICE";
		case 103: return "JPOS_E_NOTCLAIMED";
		case 111: return "JPOS_E_FAILURE";
		case 112: return "JPOS_E_TIMEOUT";
		case 114: return "JPOS_E_EXTENDED";
		case 109: return "JPOS_E_NOEXIST";
		case 107: return "JPOS_E_NOHARDWARE";
		case 113: return "JPOS_E_BUSY";
		case 110: return "JPOS_E_EXISTS";
		case 108: return "JPOS_E_OFFLINE";
		case 101: return "JPOS_E_CLOSED";
		case 105: return "JPOS_E_DISABLED";
		case 102: return "JPOS_E_CLAIMED";
		case 115: return "JPOS_E_DEPRECATED";
		default: return "Unknown JPOS error constant";
		}
	}
}
