/*
 * Implements IEmvConfigurationProvider under the name "DefaultEmvProvider" and adds nothing: both
 * provide methods leave the card list and the terminal configuration as they were passed in.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.Collection;

public class IngenicoConfigurationProvider implements IEmvConfigurationProvider{
	@Override
	public String getName() {
		return "DefaultEmvProvider";
	}
	
	@Override
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
	}
	
	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration config)
	{
	}
}
