package com.eldavan.virtualterminal.bridge;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Describes a device a driver supports or has detected, with the settings to connect it.
 * Equality is by identity, so the settings window can hold the same model twice.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PosDeviceDescriptor {
    private String driverId;
    private String name;
    private String brand;
    private Collection<String> models;
    private String description;
    private PosDeviceConfiguration defaultSettings;
}
