package com.eldavan.virtualterminal.bridge;

/**
 * A driver may return null instead of a view, as the APG driver does.
 */
public interface IPosDeviceConfigurationView {

    /**
     * Show settings of the device in the user interface.
     * @param settings settings to display
     */
    void load(PosDeviceConfiguration settings);

    /**
     * Read settings from the user interface.
     * @return settings read from the controls
     */
    PosDeviceConfiguration getSettings();
}
