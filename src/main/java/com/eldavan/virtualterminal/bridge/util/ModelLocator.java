/*
 * Holds process-wide state for the bridge. getInstance creates one ModelLocator on first use and
 * returns it from then on, and callers read and write its public fields directly.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.ui.BridgeConfigurationViewModel;

public class ModelLocator {
	
	private static ModelLocator instance = null;

	/**
	 * Being protected, the constructor can also be called by subclasses and classes in the same
	 * package, not only by getInstance.
	 */
	protected ModelLocator() {
	}

	public static ModelLocator getInstance() {
		if (instance == null) {
			instance = new ModelLocator();
		}
		return instance;
	}
	
	public boolean firstconfguration = false;
	public boolean pinentered = false;
	public boolean ingenicopin = false;
	public BridgeConfigurationViewModel model;
	public String configurationLoaded;
	public boolean defaultToCommonDebitBolean = false;
	public boolean remoteUpdateVisible = false;
	public boolean cardWasRemoved = false;
	public String ipAddress;
	public String macAddress;
	public String bridgeVersion;
}
