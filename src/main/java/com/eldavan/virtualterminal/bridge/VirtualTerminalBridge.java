/*
 * Starts a JavaFX desktop bridge that links point-of-sale devices to clients over an AMF message
 * bridge and a JSON message bridge, with a tray icon and a settings window. start turns the
 * unnamed launch arguments into a launch mode. initialize then builds the bridges, side servers,
 * message processor and devices from config.xml, and run shows the settings, autodetects devices
 * or starts the servers. The bridge start and stop callbacks, the tray close button and the state
 * indicator share one lock, and shutdown finishes once both bridges report stopped while
 * exitRequest is set. Accepting the settings writes config.xml in the working directory and ends
 * the process.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.services.ICashDrawerService;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.services.IHumanInterfaceService;
import com.eldavan.virtualterminal.bridge.services.ISignatureCaptureService;
import com.eldavan.virtualterminal.bridge.ui.BridgeConfigurationView;
import com.eldavan.virtualterminal.bridge.util.EmvUtil;
import com.eldavan.virtualterminal.bridge.util.FileUtils;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.eldavan.virtualterminal.bridge.vo.CompleteTransactionVO;
import com.eldavan.virtualterminal.bridge.vo.PinRequestVO;
import com.eldavan.virtualterminal.bridge.vo.PrintTransactionVO;
import com.eldavan.virtualterminal.bridge.vo.TipFormRequestVO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import jpos.JposException;

import merapi.AmfBridge;
import merapi.IBridge;
import merapi.JsonBridge;
import merapi.PolicyServer;
import merapi.io.JsonDecoder;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * JavaFX builds this class through launch and calls start on the application thread, so start and
 * initialize fill the fields below, not a constructor.
 */
public class VirtualTerminalBridge extends Application {
    /**
     * start picks the mode from the unnamed arguments. Every mode except NORMAL lets JavaFX exit
     * when its last window closes, as set at the end of initialize.
     */
    public enum LaunchMode {
        NORMAL,
        CONFIGURATION_UI,
        AUTODETECT_DEVICES,
        INIT_VERIFONE

    }

    private final static Logger log = Logger.getLogger(VirtualTerminalBridge.class);
    /**
     * Guards the tray indicator and the shutdown steps, because bridge start and stop callbacks
     * and the tray close button can arrive on different threads.
     */
    private final Object $lock = new Object[0];

    private final static String DEFAULT_SETTINGS_FILE = "config.xml";
    private static final String DEFAULT_LOG4J_CONFIGURATION_FILE = "log4j.xml";

    static {
        // Runs before any logger call, so log4j reads log4j.xml from the working directory first;
        // a failure is only printed to standard error.
        try {
            DOMConfigurator.configure(DEFAULT_LOG4J_CONFIGURATION_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MerapiBridgeMessageProcessor messageProcessor;
    private BridgeConfigurationView ui;
    private VirtualTerminalTrayIcon trayIcon;
    private AmfBridge amfBridge;
    private JsonBridge jsonBridge;
    private LegacyScanCheckServer checkServer;
    private UpdateServer updatServer;
    private RemoteUpdate remoteUpdateServer;
    private PolicyServer policyServer;
    private BridgeConfiguration configuration;
    private Stage primaryStage;
    /**
     * Holds only devices that connected and initialized; onBridgeStopped closes each of them at
     * shutdown.
     */
    private ArrayList<IPosDevice> activeDevices = new ArrayList<IPosDevice>();
    private LaunchMode launchMode = LaunchMode.NORMAL;
    private ModelLocator model = ModelLocator.getInstance();

    /**
     * Set by the close button and read under the lock in onBridgeStopped, which only finishes
     * shutdown while it is true.
     */
    private volatile boolean exitRequest;

    /**
     * Builds the whole runtime before run starts anything. A null config is replaced by the one
     * read from config.xml. Bridges, side servers, the message processor and the policy server
     * exist only in NORMAL mode, and the settings view is built in every mode.
     */
    public void initialize(BridgeConfiguration config) {
        showBridgeVersion();
        dumpBuildInfo();
        // The tray icon is created only in NORMAL mode, so later code checks trayIcon for null
        // before reporting through it.
        if(launchMode == LaunchMode.NORMAL) {
            trayIcon = new VirtualTerminalTrayIcon();
            trayIcon.addCloseListener(this::onCloseButton);
            trayIcon.addShowListener(this::onShowButton);
            trayIcon.setVisible(true);
            trayIcon.setOff();
            trayIcon.notifyInformationMessage("Initializing...");
        }

        performUtilChecks();

        // A caller-supplied configuration skips the file read; start always passes null.
        if(config == null) {
            config = loadConfiguration();
        }

        configuration = config;
        exitRequest = false;

        // Both bridges send their start, stop and error events to the same handlers, which compare
        // the two bridges' states to tell when both have changed.
        if(launchMode == LaunchMode.NORMAL) {
            amfBridge = new AmfBridge(config.getMerapiAmfPort());
            amfBridge.addStartListener(this::onBridgeStarted);
            amfBridge.addStopListener(this::onBridgeStopped);
            amfBridge.addErrorListener(this::onBridgeError);

            jsonBridge = new JsonBridge(config.getMerapiJsonPort());
            jsonBridge.addStartListener(this::onBridgeStarted);
            jsonBridge.addStopListener(this::onBridgeStopped);
            jsonBridge.addErrorListener(this::onBridgeError);
            // Only the JSON bridge gets these hints, which tell its decoder which class to build
            // for each named message type.
            JsonDecoder decoder = (JsonDecoder)jsonBridge.getReader();

            decoder.registerClassHint("EMVComplete", CompleteTransactionVO.class);
            decoder.registerClassHint("EMVStart", PrintTransactionVO.class);
            decoder.registerClassHint("ShowInfo",String.class);
            decoder.registerClassHint("ShowForm",String.class);
            decoder.registerClassHint("VerifyAmount",String.class);
            decoder.registerClassHint("CardNumber",String.class);
            decoder.registerClassHint("PinPad",PinRequestVO.class);
            decoder.registerClassHint("VerifyTip",TipFormRequestVO.class);
            // The servers are built in order, so the first failure leaves it and the servers after
            // it null, and run, the policy server port list and shutdown skip them.
            try {
                checkServer = new LegacyScanCheckServer(config.getLegacyScanCheckImagePort());
                updatServer = new UpdateServer(50914);
                remoteUpdateServer = new RemoteUpdate(50814);
            } catch (BindException ex) {
                // A BindException here means a listening port is already taken, most often by
                // another running copy of the bridge.
                log.error("Legacy check image server port is already used. May be other instance of this program is already open");
                if(trayIcon != null) trayIcon.notifyErrorMessage("Check image server port already used. May be other instance of this program is already open");
            } catch (Exception e) {
                log.error("Error setting up legacy check image server", e);
            }

            WindowsPowerMonitor powerMonitor = new WindowsPowerMonitor();

            // Each device service is cleared in setupMessageProcessor first, then set from the
            // configured devices.
            messageProcessor = new MerapiBridgeMessageProcessor(powerMonitor);
            messageProcessor.setLegacyCheckImageServer(checkServer);
            setupBridge(amfBridge, messageProcessor);
            setupBridge(jsonBridge, messageProcessor);
            setupMessageProcessor(config);

            // Each listening port goes in as "*:" plus its number, so a bridge on port 1234
            // appears as "*:1234" in the policy server's list.
            ArrayList<String> ports = new ArrayList<String>();
            if(amfBridge != null) {
                ports.add("*:" + amfBridge.getPortNumber());
            }
            if(jsonBridge != null) {
                ports.add("*:" + jsonBridge.getPortNumber());
            }
            if(checkServer != null) {
                ports.add("*:" + checkServer.getPortNumber());
            }
            // The fixed update port is listed even when its server could not be created.
            ports.add("*:50914");
            policyServer = new PolicyServer(config.getPolicyServerPort(), ports);
        }

        try{
            // The flag is copied into the shared ModelLocator, where other code reads it.
            model.defaultToCommonDebitBolean = configuration.isDefaultToCommonDebitBolean();
            getIpAddress();

            ui = new BridgeConfigurationView(new PosDeviceManager(), configuration, this);
            ui.getModel().addSaveListener(this::onConfigurationAccept);
            ui.getModel().addSaveWithoutCloseListener(this::onConfigurationSaveWithoutClose);
            // messageProcessor exists only in NORMAL mode, so the settings view gets the live card
            // reader service only then.
            if(messageProcessor != null){
                ui.getModel().getCardReaderService().set(messageProcessor.getCardReaderService());
                try{
                    // When remoteUpdateServer stayed null after a failed construction, the
                    // assignment throws; the exception is caught and only logged at debug level.
                    remoteUpdateServer.cardReaderService = messageProcessor.getCardReaderService();
                }catch (Exception e){
                    log.debug("Error remote update server");
                }
            }
            // The stage gets the scene but is not shown here; run shows it in CONFIGURATION_UI
            // mode, and the tray show button shows it in NORMAL mode.
            Scene scene = new Scene(ui);
            primaryStage.setTitle("VTBridge Settings");
            primaryStage.setScene(scene);
        } catch (IOException e) {
            log.error("Error loading UI", e);

            // Without the settings view the configuration mode has nothing to show, so the process
            // exits with status 200; other modes keep running.
            if(launchMode == LaunchMode.CONFIGURATION_UI) {
                Runtime.getRuntime().exit(200);
            }
        }
        readLastEmvConfiguration();
        // Implicit exit is false only in NORMAL mode, so closing the settings window just hides it
        // while the tray and servers keep running.
        Platform.setImplicitExit(Arrays.asList(LaunchMode.CONFIGURATION_UI, LaunchMode.AUTODETECT_DEVICES, LaunchMode.INIT_VERIFONE).contains(launchMode));
    }

    /**
     * Fills model.ipAddress from the local host address and model.macAddress from the network
     * interface that owns it. Lookup failures are printed and leave both model fields as they
     * were.
     */
    private void getIpAddress(){
        InetAddress ip;
        NetworkInterface network;
        try {

            ip = InetAddress.getLocalHost();
            model.ipAddress = ip.getHostAddress();
            network = NetworkInterface.getByInetAddress(ip);
            // Loopback or virtual interfaces may have no hardware address
            byte[] mac = network != null ? network.getHardwareAddress() : null;
            // With no hardware address, macAddress keeps its previous value while ipAddress is
            // already set.
            if (mac == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Each byte becomes two uppercase hex digits, joined by hyphens with none after
                // the last, so bytes 0x00, 0x1A, 0x2B give "00-1A-2B".
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            model.macAddress = sb.toString();
        } catch (UnknownHostException e) {

            e.printStackTrace();

        } catch (SocketException e){

            e.printStackTrace();

        }

    }

    /**
     * Puts the first line of Version.txt from the working directory into model.bridgeVersion. A
     * missing or unreadable file is only printed and leaves the version unset.
     */
    private void showBridgeVersion(){
        File file = new File(".//Version.txt");
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            model.bridgeVersion = dis.readLine();
            log.info("Bridge Version: " + model.bridgeVersion);
            fis.close();
            bis.close();
            dis.close();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads profileLoaded.txt from the working directory into model.configurationLoaded. It is
     * called at the end of initialize, after the settings view is built.
     */
    private void readLastEmvConfiguration(){
        File file = new File(".//profileLoaded.txt");
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            // Each line overwrites the field, so only the last line remains; for a file with lines
            // "A" and "B" the model holds "B".
            while (dis.available() != 0) {
                model.configurationLoaded = dis.readLine();
            }

            fis.close();
            bis.close();
            dis.close();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds only the settings window from the given or file-loaded configuration, without tray,
     * bridges, servers or devices. The card reader service is passed to the view only if
     * messageProcessor was already created by an earlier initialize.
     */
    public void initializeSettingsUi(BridgeConfiguration config) {
        performUtilChecks();

        if(config == null) {
            config = loadConfiguration();
        }

        configuration = config;
        exitRequest = false;

        try{
            ui = new BridgeConfigurationView(new PosDeviceManager(), configuration, this);
            ui.getModel().addSaveListener(this::onConfigurationAccept);
            ui.getModel().addSaveWithoutCloseListener(this::onConfigurationSaveWithoutClose);
            if(messageProcessor != null){
                ui.getModel().getCardReaderService().set(messageProcessor.getCardReaderService());
            }
            Scene scene = new Scene(ui);
            primaryStage.setTitle("VTBridge Settings");
            primaryStage.setScene(scene);
        } catch (IOException e) {
            log.error("Error loading UI", e);

            if(launchMode == LaunchMode.CONFIGURATION_UI) {
                Runtime.getRuntime().exit(200);
            }
        }
        Platform.setImplicitExit(Arrays.asList(LaunchMode.CONFIGURATION_UI, LaunchMode.AUTODETECT_DEVICES, LaunchMode.INIT_VERIFONE).contains(launchMode));
    }

    /**
     * A BindException means the bridge could not listen on its port; it is shown in the tray when
     * one exists. Every other error is only logged.
     */
    private void onBridgeError(IBridge b, Exception e) {
        if(e instanceof BindException) {
            if(trayIcon != null) trayIcon.notifyErrorMessage("Bridge port is already used. May be other instance of this program is already open");
            log.error("Bridge port is already used. May be other instance of this program is already open", e);
        }
        else {
            log.error("Error on bridge", e);
        }
    }

    /**
     * Logs the Revision and Build-Date attributes of the classpath manifest. One missing attribute
     * still logs with the text "null"; only both missing gives the no-data warning, and any
     * exception while reading is reported as a missing manifest.
     */
    private void dumpBuildInfo() {
        try {
            InputStream cl = this.getClass().getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(cl);
            Attributes atts = manifest.getMainAttributes();

            String revision = atts.getValue("Revision");
            String buildDate = atts.getValue("Build-Date");

            if(buildDate == null && revision == null) {
                log.warn("No manifest build data");
            }
            else {
                log.info(String.format("Bridge revision: %s, build: %s", revision, buildDate));
            }
        } catch (Exception e) {
            log.warn("No manifest found");
        }
    }

    /**
     * Makes sure JRE/lib contains javax.comm.properties naming the Win32 driver, which the log
     * messages link to the Verifone driver. An existing file is never touched, and a failed write
     * is logged without stopping startup.
     */
    private void performUtilChecks() {
        String jreFolder = System.getProperty("java.home");

        if(jreFolder != null && !jreFolder.equals("")) {
            File fileJavaxCommProps = new File(FileUtils.combinePaths(jreFolder, "lib", "javax.comm.properties"));

            if(!fileJavaxCommProps.exists()) {
                log.warn("JAVAX.COMM.PROPERTIES file is missing into JRE/lib folder, trying create it");

                try {
                    PrintWriter writer = new PrintWriter(fileJavaxCommProps.getAbsolutePath(), "UTF-8");
                    writer.println("Driver=com.sun.comm.Win32Driver");
                    writer.close();

                    log.info("JAVAX.COMM.PROPERTIES file created successfully");
                } catch (Exception e) {
                    log.error("Creation of JAVAX.COMM.PROPERTIES file was failed. In order to use VERIFONE driver you need to put this file manually into JRE/lib folder", e);
                }
            }
        }
    }

    /**
     * Subscribes the one message processor to a fixed set of message names on the given bridge;
     * only these names are registered here. Both bridges get the same list, so a client sees the
     * same message types on AMF and JSON.
     */
    private void setupBridge(IBridge bridge, MerapiBridgeMessageProcessor messageProcessor) {
        bridge.addMessageListener("PinPad", messageProcessor);
        bridge.addMessageListener("SignatureCapture", messageProcessor);
        bridge.addMessageListener("TimeOut", messageProcessor);
        bridge.addMessageListener("ShowInfo", messageProcessor);
        bridge.addMessageListener("MSR", messageProcessor);
        bridge.addMessageListener("Donations", messageProcessor);
        bridge.addMessageListener("UpdateKeys", messageProcessor);
        bridge.addMessageListener("MAC", messageProcessor);
        bridge.addMessageListener("VerifyAmount", messageProcessor);
        bridge.addMessageListener("CardNumber", messageProcessor);
        bridge.addMessageListener("ShowForm", messageProcessor);
        bridge.addMessageListener("LoadForms", messageProcessor);
        bridge.addMessageListener("VerifyTip", messageProcessor);
        bridge.addMessageListener("PinPadVerifone", messageProcessor);
        bridge.addMessageListener("ScanCheck", messageProcessor);
        bridge.addMessageListener("FrontImage", messageProcessor);
        bridge.addMessageListener("BackImage", messageProcessor);
        bridge.addMessageListener("Micr", messageProcessor);
        bridge.addMessageListener("ErrorAccept", messageProcessor);
        bridge.addMessageListener("EMVStart", messageProcessor);
        bridge.addMessageListener("EMVComplete", messageProcessor);
        bridge.addMessageListener("Drawel", messageProcessor);
        bridge.addMessageListener("AccountType",messageProcessor);
        bridge.addMessageListener("RemoveCard", messageProcessor);
    }


    private void setupMessageProcessor(BridgeConfiguration settings) {
        // Each service is cleared first, so a service stays null unless some configured device
        // provides it.
        messageProcessor.setHumanInterfaceService(null);
        messageProcessor.setCardReaderService(null);
        messageProcessor.setSignatureCaptureService(null);
        messageProcessor.setCheckScannerService(null);
        messageProcessor.setCashDrawerService(null);

        // EMV settings load only when a provider is named. A load failure is logged, and device
        // setup continues without an EMV configuration.
        if(settings.getEmvConfigurationProvider() != null && !settings.getEmvConfigurationProvider().isEmpty()) {
            try {
                EmvTerminalConfiguration cfg =
                        EmvUtil.resolveEmvTerminalConfiguration(settings.getEmvConfigurationProvider());

                messageProcessor.setEmvConfiguration(cfg);
            } catch (IOException e) {
                log.error("Error loading EMV configuration from provider: " + settings.getEmvConfigurationProvider(), e);
            }
        }

        // A null or empty device list warns through the tray and the log and leaves every service
        // null, so the tray indicator stays off.
        if (settings.getDevices() != null && settings.getDevices().size() != 0) {
            for (PosDeviceConfiguration devCfg : settings.getDevices()) {
                // Devices that fail to connect or initialize come back null and are skipped, so
                // one bad device does not stop the rest.
                IPosDevice terminalDevice = setupPosDevice(devCfg);

                if (terminalDevice == null) {
                    continue;
                }

                IHumanInterfaceService hid = terminalDevice.getService(IHumanInterfaceService.class);
                ICardReaderService crd = terminalDevice.getService(ICardReaderService.class);
                ISignatureCaptureService scd = terminalDevice.getService(ISignatureCaptureService.class);
                ICheckScannerService css = terminalDevice.getService(ICheckScannerService.class);
                ICashDrawerService cds = terminalDevice.getService(ICashDrawerService.class);

                // Each service type goes to the processor from the device that offers it, and a
                // later device replaces an earlier one; with two card readers configured, the
                // second one is used.
                messageProcessor.addDevice(terminalDevice);
                if (hid != null) {
                    messageProcessor.setHumanInterfaceService(hid);
                }
                if (crd != null) {
                    messageProcessor.setCardReaderService(crd);
                }
                if (scd != null) {
                    messageProcessor.setSignatureCaptureService(scd);
                }
                if (css != null) {
                    messageProcessor.setCheckScannerService(css);
                }
                if (cds != null) {
                    messageProcessor.setCashDrawerService(cds);
                }

                // Only devices that reached this point are closed at shutdown.
                activeDevices.add(terminalDevice);
            }
        }
        else {
            if(trayIcon != null) {
                trayIcon.notifyWarningMessage("No device configured");
            }
            log.warn("No device configured");
        }
    }

    /**
     * Connects and initializes one device through a new PosDeviceManager. It returns null for null
     * settings, a connect exception, a null connection or a failed initialize, and a device that
     * fails initialize is closed before null is returned.
     */
    private IPosDevice setupPosDevice(PosDeviceConfiguration settings) {
        IPosDeviceManager manager = new PosDeviceManager();
        IPosDevice posDevice = null;

        try {
            if(settings != null) {
                posDevice = manager.connectDevice(settings);
            }
        } catch (Exception e) {
            if(trayIcon != null) {
                trayIcon.notifyErrorMessage("Error connecting to POS device");
            }
            log.error("Error connecting to POS device", e);
        }

        // Also reached after a caught connect exception, so that case logs both the error and this
        // warning.
        if (posDevice == null) {
            log.warn("No device configured");
            return null;
        }

        try {
            posDevice.initialize();
            log.info("POS device initialized");
        } catch (JposException e) {
            if(trayIcon != null) {
                trayIcon.notifyErrorMessage("JPOS Error on device initialization");
            }
            log.error("Error JPOS initializing device", e);

            // JposException can wrap a lower-level cause, which is logged separately because the
            // wrapper message may not show it.
            if(e.getOrigException() != null) {
                log.error("JPOS original exception", e.getOrigException());
            }

            // Closing a failed device releases it before it is dropped; an error while closing is
            // logged only.
            try {
                posDevice.close();
            } catch (Exception e1) {
                log.error("Error closing device", e1);
            }

            posDevice = null;
        } catch (Exception e) {
            if(trayIcon != null) {
                trayIcon.notifyErrorMessage("Device initialization failed");
            }
            log.error("Device initialization failed", e);

            try {
                posDevice.close();
            } catch (Exception e1) {
                log.error("Error closing device", e1);
            }

            posDevice = null;
        }

        return posDevice;
    }

    /**
     * Turns the tray indicator on only when at least one device service is present and both
     * bridges are active; in every other case it is off. It does nothing without a tray icon.
     */
    private void updateStateIndicator() {
        synchronized ($lock) {
            if(trayIcon == null) {
                return;
            }


            boolean hasHis = messageProcessor.getHumanInterfaceService() != null;
            boolean hasCrs = messageProcessor.getCardReaderService() != null;
            boolean hasScs = messageProcessor.getSignatureCaptureService() != null;
            boolean hasCss = messageProcessor.getCheckScannerService() != null;
            boolean hasDrw = messageProcessor.getCashDrawerService() != null;
            // Both bridges are required; if one is still starting or has stopped, the indicator is
            // off.
            boolean areBridgesActive = amfBridge.isActive() && jsonBridge.isActive();

            if (!(hasHis || hasCrs || hasScs || hasCss || hasDrw) || !areBridgesActive) {
                trayIcon.setOff();
            } else {
                trayIcon.setOn();
            }
        }
    }

    /**
     * If a bridge or the policy server is still running, exit is deferred: their stop requests
     * lead to onBridgeStopped, which finishes shutdown because exitRequest is set. The side
     * servers are only told to stop here.
     */
    private void onCloseButton() {
        synchronized ($lock) {
            exitRequest = true;

            // Starts true and becomes false for each bridge or policy server still running,
            // because those stops finish asynchronously.
            boolean canCloseNow = true;

            if(amfBridge != null && amfBridge.isActive()) {
                amfBridge.requestStop();
                canCloseNow = false;
            }

            if(jsonBridge != null && jsonBridge.isActive()) {
                jsonBridge.requestStop();
                canCloseNow = false;
            }

            if(policyServer != null && policyServer.isAlive()) {
                policyServer.requestStop();
                canCloseNow = false;
            }

            // The side servers are only asked to stop here; onBridgeStopped later waits for them
            // before exiting.
            if(checkServer != null) {
                checkServer.stop();
            }
            if(updatServer != null) {
                updatServer.stop();
            }
            if(remoteUpdateServer != null) {
                remoteUpdateServer.stop();
            }

            // When nothing was running, no stop callback will come, so the process exits at once
            // with status 0.
            if (canCloseNow) {
                Platform.exit();
                Runtime.getRuntime().exit(0);
            }
        }
    }

    private void onShowButton() {
        // A Stage must be shown on the JavaFX application thread, so the tray callback queues the
        // call there.
        Platform.runLater(primaryStage::show);
    }

    private void onBridgeStarted(IBridge b) {
        synchronized ($lock) {
            // Each bridge fires this once. The first call sees the two bridges in different states
            // and does nothing, and the second, with both active, logs and updates the tray.
            if (jsonBridge.isActive() == amfBridge.isActive()) {
                log.info("Bridge started");
                updateStateIndicator();
            }
        }
    }

    private void onBridgeStopped(IBridge b) {
        synchronized ($lock) {
            // Shutdown goes on only once both bridges share a state, so the first bridge to stop
            // is ignored and the second does the work.
            if (jsonBridge.isActive() != amfBridge.isActive()) {
                return;
            }

            log.info("Bridge stopped");

            updateStateIndicator();

            // A stop the user did not ask for only updates the indicator and leaves the process
            // running.
            if (!exitRequest) {
                return;
            }

            // Each device is closed on its own, so an error closing one still lets the rest close.
            for (IPosDevice device : activeDevices) {
                try {
                    if (device != null) {
                        device.close();
                    }
                } catch (Exception e) {
                    log.error("Error closing POS device", e);
                }
            }

            // Waits for the side servers asked to stop in onCloseButton before the JVM exits with
            // status 0.
            if (checkServer != null) {
                checkServer.awaitForStop();
            }
            if(updatServer != null){
                updatServer.awaitForStop();
            }
            if(remoteUpdateServer != null){
                remoteUpdateServer.awaitForStop();
            }
            Platform.exit();
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Runs when the settings are accepted; saveConfiguration writes the shared configuration
     * object and then ends the process.
     */
    private void onConfigurationAccept() {
        saveConfiguration(configuration);
    }

    /**
     * Writes the same configuration object but keeps the process running.
     */
    private void onConfigurationSaveWithoutClose() {
        saveConfigurationWithoutExit(configuration);
    }

    /**
     * Acts on the chosen mode once initialize has finished. CONFIGURATION_UI shows the settings
     * window. AUTODETECT_DEVICES rewrites the device list and saves. Every other mode starts the
     * bridges, the side servers and the policy server.
     */
    public void run() {
        if(launchMode == LaunchMode.CONFIGURATION_UI) {
            primaryStage.show();
        } else if(launchMode == LaunchMode.AUTODETECT_DEVICES) {
            PosDeviceManager manager = new PosDeviceManager();
            Collection<PosDeviceDescriptor> devices = manager.autodetectDevices();

            // The device list is replaced, not merged: each detected device adds its default
            // settings, and earlier entries are dropped.
            configuration.setDevices(devices.stream().map(d -> d.getDefaultSettings()).collect(Collectors.toList()));

            // On success this ends the process, so autodetect mode never reaches the server start
            // below.
            saveConfiguration(configuration);
        } else {
            trayIcon.setOff();

            if(amfBridge != null) {
                amfBridge.start();
            }

            if(jsonBridge != null) {
                jsonBridge.start();
            }

            // The side servers start in order inside one try, so a failure skips the ones after
            // it; the policy server still starts.
            try {
                if (checkServer != null) {
                    checkServer.start();
                }
                if (updatServer != null) {
                    updatServer.start();
                }
                if (remoteUpdateServer != null) {
                    remoteUpdateServer.start();
                }
            } catch (Exception e) {
                log.error("Legacy check image server was not started", e);
            }

            if(policyServer != null) {
                policyServer.start();
            }
        }
    }

    /**
     * Reads config.xml from the working directory. A missing file, any read or parse error, or a
     * null result falls back to a default BridgeConfiguration, so callers never get null.
     */
    private BridgeConfiguration loadConfiguration() {
        BridgeConfiguration cfg = null;

        String filename = DEFAULT_SETTINGS_FILE;

        try (FileReader reader = new FileReader(filename)) {
            cfg = BridgeConfiguration.deserialize(reader);

            if (cfg != null) {
                log.info("Configuration file read successfully: " + filename);
            }
        } catch (FileNotFoundException e) {
            log.error("Configuration file was not found: " + filename);
        } catch (Exception e) {
            log.error("Error loading configuration", e);
        }

        if (cfg == null) {
            log.info("Loading plain default configuration");

            cfg = new BridgeConfiguration();
        }

        return cfg;
    }

    /**
     * Writes the configuration to config.xml and exits the JVM with status 0 on success. A failed
     * write is logged and the process keeps running.
     */
    private void saveConfiguration(BridgeConfiguration config) {
        String filename = DEFAULT_SETTINGS_FILE;

        try {
            FileWriter writer = new FileWriter(filename);
            BridgeConfiguration.serialize(config, writer);
            writer.close();

            log.info("Configuration file written successfully: " + filename);
            // Called both from the settings accept button and from autodetect mode, so a
            // successful save always ends the process.
            System.exit(0);
        } catch (Exception e) {
            log.error("Error saving configuration", e);
        }
    }

    /**
     * Same write as saveConfiguration, but the process keeps running after a successful save.
     */
    private void saveConfigurationWithoutExit(BridgeConfiguration config) {
        String filename = DEFAULT_SETTINGS_FILE;

        try {
            FileWriter writer = new FileWriter(filename);
            BridgeConfiguration.serialize(config, writer);
            writer.close();

            log.info("Configuration file written successfully: " + filename);
        } catch (Exception e) {
            log.error("Error saving configuration", e);
        }
    }

    /**
     * Receives the primary stage from JavaFX and keeps it for initialize and run. If initialize
     * throws, the error is logged and run is skipped, so nothing is started.
     */
    public void start(Stage primaryStage) throws Exception {
        this.primaryStage = primaryStage;
        boolean config = getParameters().getUnnamed().contains("config");
        boolean autodetect = getParameters().getUnnamed().contains("autodetect");
        boolean initverifone = getParameters().getUnnamed().contains("initverifone");
        boolean remoteupdate = getParameters().getUnnamed().contains("remoteupdate");

        if(config) {
            launchMode = LaunchMode.CONFIGURATION_UI;
        }

        // Checked after "config", so with both arguments autodetect mode wins.
        if(autodetect) {
            launchMode = LaunchMode.AUTODETECT_DEVICES;
        }
        // "initverifone" and "remoteupdate" only set model flags for the settings view and leave
        // the launch mode unchanged.
        if(initverifone){
            model.firstconfguration = true;
        }
        if(remoteupdate){
            model.remoteUpdateVisible = true;
        }

        log.debug("Launch mode: " + launchMode);

        try {
            initialize(null);
        } catch (Exception e) {
            log.error("Error initializing application", e);

            return;
        }

        run();
    }

    public static void main(String[] args) {
        log.info("JAVA library path: " + System.getProperty("java.library.path"));
        log.info("Working directory: " + System.getProperty("user.dir"));
        log.info("Starting VTBridge");

        // launch creates the Application instance and calls start on the JavaFX application
        // thread; it returns once the JavaFX runtime exits.
        launch(args);
    }
}
