/*
 * Declares a public class that declares no members.
 */
package com.eldavan.virtualterminal.bridge.util;

public class BridgeConfigurationUtil {
}
