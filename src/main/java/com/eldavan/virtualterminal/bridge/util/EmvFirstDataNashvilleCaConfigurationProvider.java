/*
 * Reuses the Nashville base provider and changes only the name and the terminal defaults: country
 * and currency code become 124, and the class name is recorded.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

public class EmvFirstDataNashvilleCaConfigurationProvider extends EmvFirstDataNashvilleConfigurationProviderBase {
	@Override
	public String getName() {
		return "CA FDC EMV Nashville Platform";
	}

	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		// Called first so that the three overrides below win over whatever the base writes.
		super.provideDefaultTerminalConfiguration(settings);
		settings.setCountryCode(124);
		settings.setCurrencyCode(124);
		settings.setClassName("EmvFirstDataNashvilleCaConfigurationProvider");
	}
}
