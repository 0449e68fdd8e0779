/*
 * Plugs Equinox terminals into the virtual-terminal bridge: it advertises the supported models,
 * builds default serial settings, scans Windows device services for attached L5200 and L4250
 * units, and turns a saved EquinoxConfiguration into an EquinoxDevice. connectDevice maps the
 * normalized model name to per-component property entries, converts the bridge's serial enums into
 * SerialOptions on a fresh EquinoxConnection, and hands both, plus new JPOS control objects, to
 * the device. getSupportedDevices and autodetectDevices both build their default settings through
 * createConfigurationForPort.
 */
package com.eldavan.virtualterminal.hypercom;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.SerialPortConfiguration;
import com.eldavan.virtualterminal.bridge.SerialPortParity;
import com.eldavan.virtualterminal.bridge.SerialPortStopBits;
import com.eldavan.virtualterminal.bridge.util.WinUtils;
import com.hypercom.commservice.serial.SerialOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.POSKeyboard;
import jpos.SignatureCapture;

import org.apache.log4j.Logger;

public class EquinoxDriver implements IPosDeviceDriver {

    private static final Logger log = Logger.getLogger(EquinoxDriver.class);

    /**
     * USB hardware id strings passed as the filter to WinUtils device-service lookups in
     * autodetectDevices.
     */
    private static final String L5200_USB_ID = "VID_1513&PID_0030";
    private static final String L4250_USB_ID = "VID_1513&PID_0001";

    /**
     * Model names offered in the configuration view and in auto-detected descriptors;
     * connectDevice compares against their lowercase form.
     */
    public static final String L4250_DEVICE_NAME = "Equinox L4250";
    public static final String L5200_DEVICE_NAME = "Equinox L5200";
    public static final String L5300_DEVICE_NAME = "Equinox L5300";
    /**
     * Encryption choices shown in the configuration view; connectDevice passes the selected one to
     * EquinoxDevice unchanged.
     */
    public static final String L5200_ENCRYPTION_NONE = "None";
    public static final String L5200_ENCRYPTION_TRANSARMOR = "Transarmor";
    public static final String L5300_ENCRYPTION_P2P = "P2P";

    private static final String VENDOR_NAME = "Equinox, Inc. - Hypercom, Inc.";

    /**
     * Holds the encryption type read by the latest connectDevice call; each call overwrites it.
     */
    private String encryptionType = "";

    @Override
    public String getDriverId() {
        return getClass().getName();
    }

    @Override
    public String getName() {
        return "Equinox";
    }

    @Override
    public List<PosDeviceDescriptor> getSupportedDevices() {
        // Single catalog entry covering all three models; its default settings come from
        // createConfigurationForPort(null), so no port is set.
        PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(),
                "Equinox LXXXX Series",
                VENDOR_NAME,
                Arrays.asList(L4250_DEVICE_NAME, L5200_DEVICE_NAME, L5300_DEVICE_NAME),
                "Equinox terminals",
                createConfigurationForPort(null));
        return Arrays.asList(desc);
    }

    @Override
    public IPosDevice connectDevice(PosDeviceConfiguration config) {

        // Any other configuration type makes this cast throw ClassCastException. A null device
        // name is replaced with an empty string on the caller's object so the normalization below
        // cannot throw; an empty name matches no model.
        EquinoxConfiguration eqSettings = (EquinoxConfiguration) config;
        if (eqSettings.getDeviceName() == null) {
            eqSettings.setDeviceName("");
        }
        encryptionType = eqSettings.getEncryptionType();

        // Lowercases, trims and replaces "hypercom" with "equinox", e.g. " Hypercom L5200 "
        // becomes "hypercom l5200", then "equinox l5200", which takes the L5200 branch.
        String deviceName = eqSettings.getDeviceName().toLowerCase().trim().replace("hypercom", "equinox");

        // Component entry names keyed per JPOS device type; an unrecognized model leaves these
        // properties empty.
        Properties settings = new Properties();

        if (deviceName.equals("equinox l4250")) {
            settings.setProperty("equinox.jcl.msrEntry", "hypercom-l4250-msr");
            settings.setProperty("equinox.jcl.pinPadEntry", "hypercom-l4250-pinpad");
            settings.setProperty("equinox.jcl.signatureCaptureEntry", "hypercom-l4250-sigcap");
            settings.setProperty("equinox.jcl.lineDisplayEntry", "hypercom-l4250-linedisplay");
            settings.setProperty("equinox.jcl.posKeyboardEntry", "hypercom-l4250-keyboard");

        }

        if (deviceName.equals("equinox l5200")) {
            settings.setProperty("equinox.jcl.msrEntry", "hypercom-l5200-msr");
            settings.setProperty("equinox.jcl.pinPadEntry", "hypercom-l5200-pinpad");
            settings.setProperty("equinox.jcl.signatureCaptureEntry", "hypercom-l5200-sigcap");
            settings.setProperty("equinox.jcl.lineDisplayEntry", "hypercom-l5200-linedisplay");
            settings.setProperty("equinox.jcl.posKeyboardEntry", "hypercom-l5200-keyboard");

        }
        if (deviceName.equals("equinox l5300")) {
            settings.setProperty("equinox.jcl.msrEntry", "hypercom-l5300-msr");
            settings.setProperty("equinox.jcl.pinPadEntry", "hypercom-l5300-pinpad");
            settings.setProperty("equinox.jcl.signatureCaptureEntry", "hypercom-l5300-sigcap");
            settings.setProperty("equinox.jcl.lineDisplayEntry", "hypercom-l5300-linedisplay");
            settings.setProperty("equinox.jcl.posKeyboardEntry", "hypercom-l5300-keyboard");

        }

        // Only the options field of the connection is filled in here.
        EquinoxConnection connection = new EquinoxConnection();

        SerialOptions serial = new SerialOptions();
        serial.setBaudRate(eqSettings.getSerialPortConfiguration().getBaudRate());
        serial.setDataBits(eqSettings.getSerialPortConfiguration().getDataBits());
        serial.setSerialPort(eqSettings.getSerialPortConfiguration().getPort());

        // NONE is logged as invalid and, like any value without a case, leaves stop bits unset on
        // SerialOptions; ONE_AND_HALF is sent as code 3.
        switch (eqSettings.getSerialPortConfiguration().getStopBits()) {
            case NONE:
                log.error("Invalid stop zero bits for serial port");
                break;
            case ONE:
                serial.setStopBits(1);
                break;
            case ONE_AND_HALF:
                serial.setStopBits(3);
                break;
            default:
                break;
        }
        // Translates the parity enum into the integer codes passed to SerialOptions; EVEN maps to
        // 2 and ODD to 1.
        switch (eqSettings.getSerialPortConfiguration().getParity()) {
            case NONE:
                serial.setParity(0);
                break;
            case EVEN:
                serial.setParity(2);
                break;
            case ODD:
                serial.setParity(1);
                break;
            case MARK:
                serial.setParity(3);
                break;
            case SPACE:
                serial.setParity(4);
                break;
            default:
                break;
        }
        connection.setOptions(serial);

        // Each call creates new JPOS control objects, so separately connected devices never share
        // MSR, PIN pad, keyboard or display instances.
        return new EquinoxDevice(settings,
                connection, new MSR(),
                new PINPad(), new SignatureCapture(), new POSKeyboard(), new LineDisplay(),
                encryptionType);

    }

    @Override
    public IPosDeviceConfigurationView createConfigurationView() throws IOException {
        return new EquinoxConfigurationView();
    }

    /**
     * Default settings are 115200 baud, 8 data bits, no parity and one stop bit on the given port,
     * with an empty device name that autodetection overwrites.
     */
    public EquinoxConfiguration createConfigurationForPort(String port) {
        EquinoxConfiguration cfg = new EquinoxConfiguration();
        cfg.setDeviceName("");
        SerialPortConfiguration spcfg = new SerialPortConfiguration();
        spcfg.setBaudRate(115200);
        spcfg.setDataBits(8);
        spcfg.setParity(SerialPortParity.NONE);
        spcfg.setStopBits(SerialPortStopBits.ONE);
        spcfg.setPort(port);
        cfg.setSerialPortConfiguration(spcfg);
        return cfg;
    }

    @Override
    public List<PosDeviceDescriptor> autodetectDevices() {

        List<PosDeviceDescriptor> descriptors = new ArrayList<>();
        List<String> ports = new ArrayList<>();
        List<String> devicePaths = new ArrayList<>();

        // Find the L5200 devices
        WinUtils.findDevicePathsForDeviceService("hyc2ser", L5200_USB_ID, devicePaths);
        // Resolves the matching device paths to serial port names, appended to ports.
        WinUtils.findPortsForDevicePaths(devicePaths, ports);
        createDescriptorsForPorts(ports, L5200_DEVICE_NAME, L5200_DEVICE_NAME, descriptors);

        // Find the L4250 devices
        devicePaths.clear();
        // Both lists are reused, so they must be emptied before the L4250 search, or the L5200
        // ports would be described a second time.
        ports.clear();
        WinUtils.findDevicePathsForDeviceService("RS232ToUSB", L4250_USB_ID, devicePaths);
        // The RS232ToUSB match only shows that an L4250 is attached; those paths are discarded and
        // ports come from every HypSerPort device instead, with no USB id filter.
        if (devicePaths.size() > 0) {
            devicePaths.clear();
            WinUtils.findDevicePathsForDeviceService("HypSerPort", null, devicePaths);
            WinUtils.findPortsForDevicePaths(devicePaths, ports);
        }
        createDescriptorsForPorts(ports, L4250_DEVICE_NAME, L4250_DEVICE_NAME, descriptors);

        return descriptors;
    }

    /**
     * Appends one descriptor per port to the caller's list, each with its own default
     * configuration carrying deviceName; an empty port list adds nothing.
     */
    private void createDescriptorsForPorts(List<String> ports, String deviceName, String modelName, List<PosDeviceDescriptor> descriptors) {
        for (String portName : ports) {
            EquinoxConfiguration cfg = createConfigurationForPort(portName);
            cfg.setDeviceName(deviceName);
            PosDeviceDescriptor desc = new PosDeviceDescriptor();
            desc.setDriverId(getDriverId());
            desc.setName(modelName);
            desc.setBrand(VENDOR_NAME);
            desc.setModels(Arrays.asList(modelName));
            desc.setDescription("Equinox auto detected terminal");
            desc.setDefaultSettings(cfg);
            descriptors.add(desc);
        }
    }
}
