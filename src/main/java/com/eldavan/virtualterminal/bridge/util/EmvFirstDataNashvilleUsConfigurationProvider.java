/*
 * Adds country and currency code 840 and a class-name tag to the parent's default terminal
 * settings, and gives the provider its display name.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

public class EmvFirstDataNashvilleUsConfigurationProvider extends EmvFirstDataNashvilleConfigurationProviderBase {
	
	
	@Override
	public String getName() {
		return "US FDC EMV Nashville Platform";
	}
	
	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		// The parent runs first so the three values set after it win over anything it writes.
		super.provideDefaultTerminalConfiguration(settings);
		settings.setCountryCode(0x348); // 840
		settings.setCurrencyCode(0x348); // 840
		settings.setClassName("EmvFirstDataNashvilleUsConfigurationProvider");
	}

}
