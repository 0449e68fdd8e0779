/*
 * Exposes Ingenico terminals to the application as a single driver: it advertises one RBA
 * descriptor, builds the configuration form, probes USB for an RBA terminal and turns a saved
 * IngenicoConfiguration into a live device. connectDevice branches on the device name. "ingenico
 * rba" produces an IngenicoRbaDevice driven by RBA SDK Comm_Settings built from the connection
 * mode. Other names produce an IngenicoDevice whose JavaPOS entry names come from a per-model
 * Properties table. IngenicoConfiguration.getDriverId returns this class's name, as getDriverId
 * here does, so saved configurations map back to this driver.
 */
package com.eldavan.virtualterminal.ingenico;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;

import rba_sdk.Comm_Settings;
import rba_sdk.ERROR_ID;
import rba_sdk.MESSAGE_ID;
import rba_sdk.PARAMETER_ID;
import rba_sdk.RBA_API;

/**
 * a driver for Ingenico terminals, RBA based or jpos based
 * 
 */
public class IngenicoDriver implements IPosDeviceDriver {

    public static final String VENDOR_NAME = "Ingenico Inc.";

    @Override
    public String getDriverId() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "Ingenico";
    }

    @Override
    public List<PosDeviceDescriptor> getSupportedDevices() {
        // The default settings only name the RBA family; mode and transport stay unset until the
        // user picks them in the configuration view.
        IngenicoConfiguration rbaCfg = new IngenicoConfiguration();
        rbaCfg.setDeviceName("ingenico rba");
        PosDeviceDescriptor desc = new PosDeviceDescriptor(
                this.getDriverId(),
                "Ingenico RBA",
                VENDOR_NAME,
                Arrays.asList(new String[] { "iSC250", "iSC350", "iPP320" }),
                "Ingenico RBA based terminals",
                rbaCfg);
        return Arrays.asList(new PosDeviceDescriptor[] { desc });
    }

    @Override
    public IPosDevice connectDevice(PosDeviceConfiguration config) {
        // The cast throws ClassCastException for any other configuration type. A missing or empty
        // name is written back into the caller's object as "ingenico rba", which makes the RBA
        // path the default.
        IngenicoConfiguration iSettings = (IngenicoConfiguration) config;
        if (iSettings.getDeviceName() == null || iSettings.getDeviceName().isEmpty()) {
            iSettings.setDeviceName("ingenico rba");
        }
        // Lowercasing and trimming make " Ingenico RBA" and "ingenico rba" reach the same branch.
        String deviceName = iSettings.getDeviceName().toLowerCase().trim();
        Properties settings = new Properties();
        if (deviceName.equals("ingenico rba")) {
            // Switching on a null mode throws NullPointerException, so the RBA path needs a mode.
            // With TCP_IP or SERIAL but no matching sub-configuration, only the interface id is
            // set and the other fields keep their Comm_Settings initial values.
            Comm_Settings com1 = new Comm_Settings();
            // RBA interface ids: 0 = TCP/IP, 1 = serial, 2 = USB
            switch (iSettings.getMode()) {
            case TCP_IP:
                com1.Interface_id = 0;
                break;
            case USB_HID:
                com1.Interface_id = 2;
                break;
            case SERIAL:
                com1.Interface_id = 1;
                break;
            }
            // For USB HID the SDK locates the terminal itself, so no port or address is filled in.
            if (iSettings.getMode() == IngenicoConnectionMode.USB_HID) {
                com1.AutoDetect = 1; // set autodetect
            }
            if (iSettings.getTcpIp() != null && iSettings.getMode() == IngenicoConnectionMode.TCP_IP) {
                com1.IP_Address = iSettings.getTcpIp().getHostAddress();
                // The SDK takes the port as text; for example, port 12000 becomes "12000".
                com1.Port_Num = Integer.toString(iSettings.getTcpIp().getPort());
            }
            if (iSettings.getSerialPort() != null && iSettings.getMode() == IngenicoConnectionMode.SERIAL) {
                // The baud rate falls back to 115200 and data bits to 8 when unset, and flow
                // control is always off.
                com1.AutoDetect = 0; // force disable autodetect
                com1.Com_Port = iSettings.getSerialPort().getPort();
                if (iSettings.getSerialPort().getBaudRate() != null) {
                    com1.BaudRate = iSettings.getSerialPort().getBaudRate();
                } else {
                    com1.BaudRate = 115200;
                }
                if (iSettings.getSerialPort().getDataBits() != null) {
                    com1.DataBits = iSettings.getSerialPort().getDataBits();
                } else {
                    com1.DataBits = 8;
                }
                com1.FlowControl = 0; // disabled
                if (iSettings.getSerialPort().getStopBits() != null) {
                    // ONE maps to 1 and ONE_AND_HALF to 2; any other stop-bit value, like a null
                    // one, leaves StopBits unchanged.
                    switch (iSettings.getSerialPort().getStopBits()) {
                    case ONE:
                        com1.StopBits = 1;
                        break;
                    case ONE_AND_HALF:
                        com1.StopBits = 2;
                        break;
                    default:
                        break;
                    }
                }
                if (iSettings.getSerialPort().getParity() != null) {
                    // Parity codes are NONE 0, ODD 1 and EVEN 2; other values leave Parity
                    // unchanged.
                    switch (iSettings.getSerialPort().getParity()) {
                    case NONE:
                        com1.Parity = 0;
                        break;
                    case EVEN:
                        com1.Parity = 2;
                        break;
                    case ODD:
                        com1.Parity = 1;
                        break;
                    default:
                        break;
                    }
                }
            }
            return new IngenicoRbaDevice(com1);
        }
        // Non-RBA names select JavaPOS entry names per model. ipp300 and ipp350 share the iPP320
        // entries, and an empty value reaches IngenicoDevice as empty instead of being replaced by
        // its default.
        if (deviceName.equals("ingenico 3070")) {
            settings.setProperty("ingenico.jcl.msrEntry", "ingenico-i3070-msr");
            settings.setProperty("ingenico.jcl.pinPadEntry", "ingenico-i3070-pinpad");
            settings.setProperty("ingenico.jcl.signatureCaptureEntry", "PP795_SIG");
            settings.setProperty("ingenico.jcl.lineDisplayEntry", "");
            settings.setProperty("ingenico.jcl.smartCardRwEntry", "");
        }
        if (deviceName.equals("ingenico 6580")) {
            settings.setProperty("ingenico.jcl.msrEntry", "ingenico-i6580-msr");
            settings.setProperty("ingenico.jcl.pinPadEntry", "ingenico-i6580-pinpad");
            settings.setProperty("ingenico.jcl.signatureCaptureEntry", "ingenico-i6580-sigcap");
            settings.setProperty("ingenico.jcl.lineDisplayEntry", "");
            settings.setProperty("ingenico.jcl.smartCardRwEntry", "");
        }
        if (deviceName.equals("ingenico ipp300")) {
            settings.setProperty("ingenico.jcl.msrEntry", "MSR_iPP320");
            settings.setProperty("ingenico.jcl.pinPadEntry", "PINPad_iPP320");
            settings.setProperty("ingenico.jcl.signatureCaptureEntry", "");
            settings.setProperty("ingenico.jcl.lineDisplayEntry", "LineDisp_iPP320");
            settings.setProperty("ingenico.jcl.smartCardRwEntry", "");
        }
        if (deviceName.equals("ingenico ipp350")) {
            settings.setProperty("ingenico.jcl.msrEntry", "MSR_iPP320");
            settings.setProperty("ingenico.jcl.pinPadEntry", "PINPad_iPP320");
            settings.setProperty("ingenico.jcl.signatureCaptureEntry", "");
            settings.setProperty("ingenico.jcl.lineDisplayEntry", "LineDisp_iPP320");
            settings.setProperty("ingenico.jcl.smartCardRwEntry", "");
        }
        // A name not matched above arrives with empty Properties, so IngenicoDevice opens its
        // default entries.
        return new IngenicoDevice(settings, new MSR(), new PINPad(),
                new SignatureCapture(), new LineDisplay());
    }

    @Override
    public IPosDeviceConfigurationView createConfigurationView() throws IOException {
        return new IngenicoConfigurationView();
    }

    @Override
    public List<PosDeviceDescriptor> autodetectDevices() {
        // Returns an empty list when no terminal answers; at most one descriptor is ever added.
        ArrayList<PosDeviceDescriptor> descriptors = new ArrayList<>();
        // RBA terminals are auto detected over USB HID
        Comm_Settings com1 = new Comm_Settings();
        com1.Interface_id = 2;
        com1.AutoDetect = 1; // set autodetect
        // Initialize must come before Connect, and the model name can only be read after the
        // unit-data message is processed, so these calls must stay in this order. The link is
        // closed before the descriptor is built, so the probe does not keep the connection open.
        RBA_API.Initialize();
        if (RBA_API.Connect(com1) == ERROR_ID.RESULT_SUCCESS) {
            RBA_API.ProcessMessage(MESSAGE_ID.M07_UNIT_DATA);
            String modelName = RBA_API.GetParam(PARAMETER_ID.P07_RES_DEVICE);
            RBA_API.Disconnect();
            IngenicoConfiguration cfg = new IngenicoConfiguration();
            cfg.setDeviceName("ingenico rba");
            cfg.setMode(IngenicoConnectionMode.USB_HID);
            PosDeviceDescriptor desc = new PosDeviceDescriptor();
            desc.setDriverId(this.getDriverId());
            desc.setName(modelName);
            desc.setBrand(VENDOR_NAME);
            desc.setModels(Arrays.asList(new String[] { modelName }));
            desc.setDescription("Ingenico auto detected RBA terminal");
            desc.setDefaultSettings(cfg);
            descriptors.add(desc);
        }
        return descriptors;
    }
}
