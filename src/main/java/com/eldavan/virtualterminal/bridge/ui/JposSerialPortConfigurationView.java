/*
 * Configuration view for JPOS devices on a serial port, built on SerialPortConfigurationView and
 * its view model. load copies the device name, plus serial settings that carry the device's
 * encryption type, from a JposPosDeviceConfiguration into the model and keeps that object.
 * getSettings writes the model's device name, encryption type and serial settings back into that
 * same object and returns it. So getSettings depends on an earlier load or
 * setTerminalConfiguration.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;

import java.io.IOException;

public class JposSerialPortConfigurationView extends SerialPortConfigurationView implements IPosDeviceConfigurationView
{
    private JposPosDeviceConfiguration terminalConfiguration;

    /**
     * The constructor adds nothing; the superclass constructor runs implicitly and may throw
     * IOException.
     */
    public JposSerialPortConfigurationView() throws IOException
    {
    }

    @Override
    public void load(PosDeviceConfiguration configuration)
    {
        // The cast throws ClassCastException for any other configuration type.
        JposPosDeviceConfiguration cfg = (JposPosDeviceConfiguration) configuration;
        SerialPortConfigurationViewModel model = getModel();

        model.getDeviceModel().set(cfg.getDeviceName());
        ((JposPosDeviceConfiguration) configuration).getSerialPortConfiguration()
                .setEncryptionType(((JposPosDeviceConfiguration) configuration).getEncryptionType());
        model.fromSerialPortConfiguration(cfg.getSerialPortConfiguration());
        this.terminalConfiguration = cfg;
    }

    @Override
    public PosDeviceConfiguration getSettings()
    {
        // Changes the stored object in place and returns that same instance instead of a new one.
        fillConfiguration(terminalConfiguration);

        return terminalConfiguration;
    }

    public void fillConfiguration(JposPosDeviceConfiguration config)
    {
        SerialPortConfigurationViewModel model = getModel();

        config.setDeviceName(model.getDeviceModel().get());
        config.setEncryptionType(model.getEncryptionModel().get());
        config.setSerialPortConfiguration(model.getSerialPortConfiguration());
    }

    protected void setTerminalConfiguration(JposPosDeviceConfiguration terminalConfiguration)
    {
        this.terminalConfiguration = terminalConfiguration;
    }

    protected JposPosDeviceConfiguration getTerminalConfiguration()
    {
        return terminalConfiguration;
    }
}
