/*
 * Supplies EMV card entries and default terminal settings by filling caller-supplied objects,
 * since both provide methods return void; getName labels the provider.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.Collection;

public interface IEmvConfigurationProvider {

    String getName();

    void provideCardEntries(Collection<EmvCardConfiguration> cardEntries);

    void provideDefaultTerminalConfiguration(EmvTerminalConfiguration terminalConfiguration);
}
