/*
 * Exposes the terminal to the host application as a pluggable device driver: it describes the
 * supported model, finds attached terminals on the ports reported by the WinUtils device lookups,
 * builds the settings panel and opens a device. Opening turns a configuration into a JavaPOS
 * registry entry of fixed service properties plus either serial or network settings. It registers
 * that entry under a logical name and wraps a new form control in a device object. Defaults for
 * both the static descriptor and each detected port come from one helper that produces a 115200
 * baud, 8 data bit, no parity, one stop bit serial configuration.
 */
package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.SerialPortConfiguration;
import com.eldavan.virtualterminal.bridge.SerialPortParity;
import com.eldavan.virtualterminal.bridge.SerialPortStopBits;
import com.eldavan.virtualterminal.bridge.util.WinUtils;
import com.verifone.javapos.services.VFForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jpos.JposException;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

public class VerifoneDriver implements IPosDeviceDriver {
    
    private static final Logger log = Logger.getLogger(VerifoneDriver.class);
    private static final String VENDOR_NAME = "VeriFone, Inc.";
  
    /**
     * Passed as the device ID to each service lookup in autodetectDevices.
     */
    private static final String MX915_USB_ID = "VID_11CA&PID_0201";
    private static final String MX915_USB_ID2 = "VID_11CA&PID_0201\\5&ECB7860&0&2";
    private static final String MX915_USB_ID3 = "VID_11CA&PID_0201\\5&203903BF&0&2";
    
    /**
     * Encryption names shared with the configuration view, which lists them in the serial subview.
     */
    public static final String VERIFONE_ENCRYPTION_NONE = "None";
    public static final String VERIFONE_ENCRYPTION_P2P = "P2P";
    /**
     * Overwritten by every connectDevice call, so it holds the encryption type of the most
     * recently opened configuration.
     */
    private String encryptionType = VERIFONE_ENCRYPTION_NONE;
    
  
    @Override
    public String getDriverId() {
        return getClass().getName();
    }

    @Override
    public String getName() {
        return "Verifone";
    }

    @Override
    public List<PosDeviceDescriptor> getSupportedDevices() {
        // The single descriptor's default settings have a null port, so connecting with them
        // unchanged in serial mode fails the port check in connectDevice.
        PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(),
                "Verifone MX Series", "VeriFone, Inc.", Arrays.asList("Verifone MX915"),
                "Verifone MX Series terminals", 
                createConfigurationForPort(null));
        return Arrays.asList(desc);
    }

    @Override
    public IPosDevice connectDevice(PosDeviceConfiguration config) throws JposException {
        // The cast throws ClassCastException for any configuration type other than this driver's
        // own.
        VerifoneConfiguration vfSettings = (VerifoneConfiguration)config;
        
        String deviceName = vfSettings.getDeviceName();
        encryptionType = vfSettings.getEncryptionType();
        String entryName = "";
        
        // Without a device name the mx915 entry is assumed. The name is then matched by substring,
        // e.g. vf.MX8xxx.VFFormService.mx850 selects the mx850 entry name.
        if(deviceName == null) {
            deviceName = "vf.MX8xxx.VFFormService.mx915";
        }
               
        if (deviceName.contains("mx915")) {
            entryName = "vf.MX8xxx.VFFormService.mx915";
        } 
        else if (deviceName.contains("mx850")) {
            entryName = "vf.MX8xxx.VFFormService.mx850";
        }
        
        // Each call builds a fresh entry of fixed service, signature-capture and proxy properties;
        // only the connection properties further down depend on the configuration.
        SimpleEntry jposEntry = new SimpleEntry();
        
        jposEntry.addProperty("logicalName",entryName);
        jposEntry.addProperty("serviceInstanceFactoryClass","com.verifone.javapos.services.VFJposServiceInstanceFactory");
        jposEntry.addProperty("serviceClass", "com.verifone.javapos.services.mx8xx.VFFormService");
        
        jposEntry.addProperty("vendorName", "VeriFone");
        jposEntry.addProperty("vendorURL", "http://www.verifone.com");
        jposEntry.addProperty("deviceCategory", "Form");
        jposEntry.addProperty("jposVersion", "1.09");
        jposEntry.addProperty("productName", "VeriFone Form");
        jposEntry.addProperty("productDescription", "VeriFone mx8xx VFFormService");
        jposEntry.addProperty("productURL", "http://www.javapos.com");
        jposEntry.addProperty("CommTimeout", 10000);
        jposEntry.addProperty("SIGCAP_FORM", "915_FA_SIGN");
        jposEntry.addProperty("deviceName", "MX915");
        jposEntry.addProperty("PROXYIPADDRESS", "127.0.0.1");
        jposEntry.addProperty("PROXYPORTNUMBER", 10800);
        jposEntry.addProperty("PROXYSTARTUP", "local");
        jposEntry.addProperty("TERMTYPE","MX8XX");
        jposEntry.addProperty("serviceType", "VFFormService");
        jposEntry.addProperty("PASSTENABLE", "FALSE");
        
        // Default device port. The network branch writes DEVPORTNUMBER again with the configured
        // port.
        jposEntry.addProperty("DEVPORTNUMBER", 9898);
        jposEntry.addProperty("SERVICEPORT", 10801);
        jposEntry.addProperty("configName", "MX8xxx");
        jposEntry.addProperty("SFLBLOCKSIZE", "480");
        jposEntry.addProperty("SCREENSHOT", "screenshot.png");
        jposEntry.addProperty("ColorOptions", "E4E1AE|000000|FF0000");
        jposEntry.addProperty("XDTXResp", "0");
        jposEntry.addProperty("ClearAreaFlag", "0");
        jposEntry.addProperty("Endian", "0");
        jposEntry.addProperty("StartX", "008");
        jposEntry.addProperty("StartY", "132");
        jposEntry.addProperty("EndX", "450");
        jposEntry.addProperty("EndY", "220");
        jposEntry.addProperty("SaveMode", "0");
        jposEntry.addProperty("signatureSaveMode", "0");
        jposEntry.addProperty("SigResolution", "100");
        jposEntry.addProperty("signatureStartTimeout", "100");
        jposEntry.addProperty("signatureDoneTimeout", "100");
        jposEntry.addProperty("signatureDisplayMode", "0");
        jposEntry.addProperty("TransmitBlockSize", "480");
        jposEntry.addProperty("CarrierDetect", false);
        jposEntry.addProperty("SFLXDAT", false);
        jposEntry.addProperty("RSA_ENCRYPT","1");
        jposEntry.addProperty("RFIDDATA","1");
        jposEntry.addProperty("RefreshPortList", true);
        jposEntry.addProperty("deviceinterface", "");
        jposEntry.addProperty("NFCTimeout", "2000");
        jposEntry.addProperty("NFCWAIT", true);
        jposEntry.addProperty("LOG_LEVEL", 6);
        
        // Serial settings are used only when the mode is serial and a serial configuration exists.
        // Otherwise the network settings are written, even in serial mode with no serial
        // configuration.
        if (vfSettings.getConnectionMode() == VerifoneTerminalConnectionMode.SERIAL && vfSettings.getSerialPortConfiguration() != null) {
            SerialPortConfiguration cfg = vfSettings.getSerialPortConfiguration();
            
            jposEntry.addProperty("PROTCLASSNAME","com.verifone.javapos.devices.PP201DeviceManager");
            
            // A null or empty port name or a null baud rate is rejected before the registry is
            // touched, so a bad configuration leaves the registry unchanged.
            if (cfg.getPort() == null || cfg.getPort().isEmpty()) {
                throw new IllegalArgumentException("Invalid serial port name");
            }

            if (cfg.getBaudRate() == null) {
                throw new IllegalArgumentException("Invalid serial port baud rate");
            }

            VerifoneConfiguration.setRs232Configuration(jposEntry, cfg);
        } else {
        	VerifoneConfiguration.setNetworkConfiguration(jposEntry, vfSettings);       	
        }
        
        // Modifying an existing entry instead of adding a second one means repeated connects under
        // the same logical name replace the earlier properties.
        JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
        
        if (reg.hasJposEntry(entryName)) {
            reg.modifyJposEntry(entryName, jposEntry);
        } else {
            reg.addJposEntry(jposEntry);
        }
        
        // The new form control goes to the device object together with the logical name it was
        // registered under, the device name and the encryption type.
        VFForm formDevice = new VFForm();
        
        return new VerifoneDevice(formDevice, entryName, deviceName, encryptionType);
    }
    
    @Override
    public IPosDeviceConfigurationView createConfigurationView() throws IOException {
        return new VerifoneConfigurationView();
    }
    
    /**
     * Shared default for the static descriptor, where the port is null, and for each detected
     * port.
     */
    private VerifoneConfiguration createConfigurationForPort(String port) {
    	VerifoneConfiguration cfg = new VerifoneConfiguration();
    	
        cfg.setDeviceName("vf.MX8xxx.VFFormService.mx915");
        
    	SerialPortConfiguration spcfg = new SerialPortConfiguration();
        spcfg.setBaudRate(115200);
        spcfg.setDataBits(8);
        spcfg.setParity(SerialPortParity.NONE);
        spcfg.setStopBits(SerialPortStopBits.ONE);
        spcfg.setPort(port);
    	cfg.setSerialPortConfiguration(spcfg);
    	cfg.setConnectionMode(VerifoneTerminalConnectionMode.SERIAL);
    	
    	return cfg;
    }

  
    @Override
    public List<PosDeviceDescriptor> autodetectDevices() {
        List<PosDeviceDescriptor> descriptors = new ArrayList<>();
          
        // Sets drop duplicates, so a device reported by more than one of the three service lookups
        // yields one path and each port yields one descriptor. Descriptor order follows HashSet
        // iteration.
        HashSet<String> devicePaths = new HashSet<>();
        HashSet<String> ports = new HashSet<>();
       
        WinUtils.findDevicePathsForDeviceService("VFMX800", MX915_USB_ID, devicePaths);
        WinUtils.findDevicePathsForDeviceService("VeriFoneMx", MX915_USB_ID, devicePaths);
        WinUtils.findDevicePathsForDeviceService("VFIUNIUSB", MX915_USB_ID, devicePaths);

        // When no path is found, ports stays empty and an empty list is returned.
        WinUtils.findPortsForDevicePaths(devicePaths, ports);
        
        createConfigurationsForPorts(ports, "vf.MX8xxx.VFFormService.mx915", "MX915", descriptors);
         
        return descriptors;
    }
    
    private void createConfigurationsForPorts(Iterable<String> ports, String deviceName, String modelName, List<PosDeviceDescriptor> descriptors) {
        for (String portName : ports) {
            VerifoneConfiguration cfg = createConfigurationForPort(portName);
            // Replaces the default device name with the caller's, which in autodetectDevices is
            // the same mx915 name.
            cfg.setDeviceName(deviceName);
            
            PosDeviceDescriptor desc = new PosDeviceDescriptor();
            desc.setDriverId(getDriverId());
            desc.setName(modelName);
            desc.setBrand(VENDOR_NAME);
            desc.setModels(Arrays.asList(modelName));
            desc.setDescription("Verifone auto detected terminal");
            desc.setDefaultSettings(cfg);
            
            descriptors.add(desc);
            
        }                
    }
   
}
