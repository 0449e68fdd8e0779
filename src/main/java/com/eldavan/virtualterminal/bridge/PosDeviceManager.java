/*
 * Holds a fixed list of nine device drivers built at construction and acts on them as one. Device
 * listings from getSupportedDevices and autodetectDevices are merged across the drivers in list
 * order. Connecting picks the first driver whose id equals the configuration's driver id and
 * delegates to it. test connects and closes at once to report whether a configuration works.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.apg.ApgCashDrawerDriver;
import com.eldavan.virtualterminal.digitalcheck.DigitalCheckDriver;
import com.eldavan.virtualterminal.epson.EpsonDriver;
import com.eldavan.virtualterminal.hypercom.EquinoxDriver;
import com.eldavan.virtualterminal.ingenico.IngenicoDriver;
import com.eldavan.virtualterminal.magtek.MagtekDriver;
import com.eldavan.virtualterminal.rdm.RdmDriver;
import com.eldavan.virtualterminal.uic.UicDriver;
import com.eldavan.virtualterminal.verifone.VerifoneDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Manager for the device drivers.
 */
public class PosDeviceManager implements IPosDeviceManager {
    private static final Logger log = Logger.getLogger(PosDeviceManager.class);
    private Collection<IPosDeviceDriver> drivers;

    public PosDeviceManager() {
        // This order sets the order of the merged listings and decides which driver findDriver
        // returns when two ids are equal.
        this.drivers = new ArrayList<>();
        drivers.add(new VerifoneDriver());
        drivers.add(new IngenicoDriver());
        drivers.add(new UicDriver());
        drivers.add(new EquinoxDriver());
        drivers.add(new EpsonDriver());
        drivers.add(new RdmDriver());
        drivers.add(new MagtekDriver());
        drivers.add(new ApgCashDrawerDriver());
        drivers.add(new DigitalCheckDriver());
    }

    @Override
    public Collection<PosDeviceDescriptor> getSupportedDevices() {
        Collection<PosDeviceDescriptor> descriptors = new ArrayList<>();
        for (IPosDeviceDriver driver : getDrivers()) {
            Collection<PosDeviceDescriptor> supported = driver.getSupportedDevices();
            // A driver may return null, which is skipped instead of failing the whole listing.
            if (supported != null) {
                descriptors.addAll(supported);
            }
        }
        return descriptors;
    }

    @Override
    public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception {
        // When no driver id matches, findDriver returns null and the next call throws
        // NullPointerException.
        IPosDeviceDriver driver = findDriver(settings.getDriverId());
        return driver.connectDevice(settings);
    }

    public Collection<IPosDeviceDriver> getDrivers() {
        // Returns the live list, so changes made through it affect later lookups.
        return drivers;
    }

    public IPosDeviceDriver findDriver(String id) {
        Optional<IPosDeviceDriver> driver = getDrivers().stream().filter(x -> x.getDriverId().equals(id)).findFirst();
        return driver.isPresent() ? driver.get() : null;
    }

    @Override
    public Collection<PosDeviceDescriptor> autodetectDevices() {
        Collection<PosDeviceDescriptor> descriptors = new ArrayList<>();
        for (IPosDeviceDriver driver : getDrivers()) {
            Collection<PosDeviceDescriptor> detected = driver.autodetectDevices();
            if (detected != null) {
                descriptors.addAll(detected);
            }
        }
        return descriptors;
    }


    // used to test connecting a device
    public boolean test(PosDeviceConfiguration config) {
        try {
            IPosDevice device = connectDevice(config);
            // The device is closed right after connecting; any failure, including an unknown
            // driver id, is logged and reported as false.
            device.close();
            return true;
        } catch(Exception e) {
            log.warn("Testing device error: ", e);
            return false;
        }
    }
}
