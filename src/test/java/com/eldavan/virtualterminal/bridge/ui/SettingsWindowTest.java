/*
 * Drives BridgeConfigurationView on the JavaFX application thread. The toolkit is started once for
 * the class, and every read or change of a control goes through fx, which runs it there and waits
 * for its result. The tests cover the device list and its search, per-driver settings editors,
 * adding, removing and testing devices, saving and reopening a configuration, EMV profiles and
 * their upload to connected card readers, and a remote update sent to a RemoteUpdate server on
 * port 50814. The upload tests share uploadGenericProfile, which polls the progress bar until it
 * is full.
 */
package com.eldavan.virtualterminal.bridge.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.eldavan.virtualterminal.bridge.BridgeConfiguration;
import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.PosDeviceManager;
import com.eldavan.virtualterminal.bridge.RemoteUpdate;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.util.LoadEmvConfiguration;
import com.eldavan.virtualterminal.hypercom.EquinoxConfiguration;
import com.eldavan.virtualterminal.ingenico.IngenicoConfiguration;
import com.eldavan.virtualterminal.ingenico.IngenicoConnectionMode;
import com.eldavan.virtualterminal.uic.UicConfiguration;
import com.eldavan.virtualterminal.verifone.VerifoneConfiguration;
import com.eldavan.virtualterminal.verifone.VerifoneConfigurationView;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;
import jpos.loader.JposServiceLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import rba_sdk.PARAMETER_ID;
import rba_sdk.RBA_API;

/**
 * The settings window as the program builds it, driven on the JavaFX thread.
 */
class SettingsWindowTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup may run only once per JVM and throws IllegalStateException on any
            // later call, so a toolkit already started elsewhere is accepted.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Keeps the toolkit alive when the last stage closes; the save and cancel tests close
        // their stages, and later tests still need the JavaFX thread.
        Platform.setImplicitExit(false);
    }

    /**
     * Queues action on the JavaFX thread and blocks the caller until it finishes. A failure inside
     * action is rethrown from get wrapped in ExecutionException, and a wait beyond 30 seconds ends
     * in TimeoutException. Calling fx from inside an fx action would block the JavaFX thread
     * behind its own queued task until that timeout.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static BridgeConfigurationView window(BridgeConfiguration cfg) throws Exception {
        // Builds the window on the JavaFX thread from a fresh PosDeviceManager and the given
        // configuration.
        return fx(() -> new BridgeConfigurationView(new PosDeviceManager(), cfg, null));
    }

    static PosDeviceDescriptor device(BridgeConfigurationView view, String brand) {
        // Takes the first listed descriptor whose brand starts with the prefix; get throws
        // NoSuchElementException when none matches, which fails the test.
        return view.lstDevices.getItems().stream().filter(d -> d.getBrand().startsWith(brand)).findFirst().get();
    }

    @Test
    void showAllSearchAndAutodetectFillTheDeviceList() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        // The unfiltered list holds nine descriptors. Typing "magtek" narrows it to one, and
        // clearing the text followed by Show All restores all nine.
        assertEquals(9, fx(() -> view.lstDevices.getItems().size()));
        assertEquals(1, fx(() -> {
            view.txtDeviceSearch.setText("magtek");
            return view.lstDevices.getItems().size();
        }));
        assertEquals(9, fx(() -> {
            view.txtDeviceSearch.setText("");
            view.btnShowAllDevices_onAction(null);
            return view.lstDevices.getItems().size();
        }));
        // Autodetect reports the number of devices it found in lblMessage, one in this setup.
        assertEquals("Auto-detected 1 devices", fx(() -> {
            view.btnAutodetect_onAction(null);
            return view.lblMessage.getText();
        }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void selectingADeviceShowsItsDriverViewAndKeepsEdits() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        PosDeviceDescriptor verifone = device(view, "VeriFone");
        ((VerifoneConfiguration) verifone.getDefaultSettings()).setEncryptionType("P2P");
        // Selecting the descriptor puts its driver's editor first in pnlConfiguration. The editor
        // shows the descriptor's default settings, so the P2P encryption type set just above
        // appears in it.
        VerifoneConfigurationView editor = fx(() -> {
            view.lstDevices.getSelectionModel().select(verifone);
            return (VerifoneConfigurationView) view.pnlConfiguration.getChildren().get(0);
        });
        assertEquals("P2P", fx(() -> ((VerifoneConfiguration) editor.getSettings()).getEncryptionType()));
        // A port typed into the editor has reached the VeriFone descriptor's default settings by
        // the time another device has been selected, as the next assertion checks.
        fx(() -> {
            ((ComboBox<String>) editor.lookup("#cmbPort")).setValue("/dev/ttyS7");
            view.lstDevices.getSelectionModel().select(device(view, "MagTek"));
            return null;
        });
        assertEquals("/dev/ttyS7", ((VerifoneConfiguration) verifone.getDefaultSettings()).getSerialPortConfiguration().getPort());

        // Of these brands, only Ingenico, Uniform, Equinox and MagTek bring an editor; the rest
        // leave pnlConfiguration empty. The brand doubles as the assertion message, so a failure
        // names the device.
        for (String brand : new String[] {"Ingenico", "Uniform", "Equinox", "MagTek", "SEIKO", "RDM", "APG", "Digital"}) {
            boolean hasView = brand.equals("Ingenico") || brand.equals("Uniform") || brand.equals("Equinox") || brand.equals("MagTek");
            assertEquals(hasView, fx(() -> {
                view.lstDevices.getSelectionModel().select(device(view, brand));
                return !view.pnlConfiguration.getChildren().isEmpty();
            }), brand);
        }
    }

    @Test
    void addRemoveAndTestTheSelectedDevice() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        // Add and Test both act on the device selected in lstDevices, so the selection has to come
        // first.
        fx(() -> {
            view.lstDevices.getSelectionModel().select(device(view, "MagTek"));
            view.btnAddDevice_onAction(null);
            view.btnTestCurrentDevice_onAction(null);
            return null;
        });
        assertEquals(1, fx(() -> view.lstConfiguredDevices.getItems().size()));
        // The reader template names no serial port, so it cannot connect.
        assertEquals("Selected device failed", fx(() -> view.lblMessage.getText()));
        // Remove empties the configured list again after the single add.
        assertEquals(0, fx(() -> {
            view.btnRemoveDevice_onAction(null);
            return view.lstConfiguredDevices.getItems().size();
        }));
        // The PP795 connects through its registry entries and gets the chosen port written there.
        PosDeviceDescriptor pp795 = device(view, "Uniform");
        ((UicConfiguration) pp795.getDefaultSettings()).getSerialPortConfiguration().setPort("/dev/ttyS5");
        // Testing the PP795 with the port set on its template reports success. It also writes
        // /dev/ttyS5 as portName of the PP795_PP entry in the JavaPOS registry, read back through
        // JposServiceLoader.
        assertEquals("Selected device works", fx(() -> {
            view.lstDevices.getSelectionModel().select(pp795);
            view.btnTestCurrentDevice_onAction(null);
            return view.lblMessage.getText();
        }));
        assertEquals("/dev/ttyS5", JposServiceLoader.getManager().getEntryRegistry().getJposEntry("PP795_PP").getPropertyValue("portName"));
    }

    @Test
    void saveWritesAConfigurationThatReadsBackAndCancelCloses() throws Exception {
        File file = File.createTempFile("config", ".xml");
        BridgeConfiguration cfg = new BridgeConfiguration();
        BridgeConfigurationView view = window(cfg);
        // The window edits cfg itself, so serializing that same object after Save captures the
        // edits, as the round trip below shows.
        view.getModel().addSaveListener(() -> {
            try (FileWriter writer = new FileWriter(file)) {
                BridgeConfiguration.serialize(cfg, writer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Sets the port, common debit, the first EMV profile and one APG device before Save and
        // Close. The file is read as soon as fx returns, so the save listener must run before the
        // handler finishes.
        fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();
            view.txtMerapiJsonPort.setText("50857");
            view.defaultToCommonDebit.setSelected(true);
            view.cmbProfile.getSelectionModel().select(0);
            view.lstDevices.getSelectionModel().select(device(view, "APG"));
            view.btnAddDevice_onAction(null);
            view.btnSaveAndClose_onAction(null);
            return null;
        });
        BridgeConfiguration saved;
        try (FileReader reader = new FileReader(file)) {
            saved = BridgeConfiguration.deserialize(reader);
        }
        // The port and the common debit flag survive serialization and deserialization.
        assertEquals(50857, saved.getMerapiJsonPort());
        assertTrue(saved.isDefaultToCommonDebitBolean());
        // A window opened on the deserialized configuration shows the port text, the one
        // configured device, and a selected profile named after the saved provider.
        BridgeConfigurationView reopened = window(saved);
        assertEquals("50857", fx(() -> reopened.txtMerapiJsonPort.getText()));
        assertEquals(1, fx(() -> reopened.lstConfiguredDevices.getItems().size()));
        assertEquals(saved.getEmvConfigurationProvider(), fx(() -> reopened.cmbProfile.getValue().getName()));

        // Cancel closes the stage that shows the window, so isShowing turns false.
        assertFalse(fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(reopened));
            stage.show();
            reopened.btnCancel_onAction(null);
            return stage.isShowing();
        }));
    }

    @Test
    void emvProfileFillsTheTreeAndUploadNeedsAProfileAndAReader() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        // With no profile selected, Upload stops at this message before any check for a reader.
        assertEquals("None EMV profile selected", fx(() -> {
            view.btnUpload_onAction(null);
            return view.lblMessage.getText();
        }));
        // Choosing the Generic profile fills the EMV tree with at least one child under its root.
        assertTrue(fx(() -> {
            view.cmbProfile.getSelectionModel().select(view.cmbProfile.getItems().stream()
                    .filter(p -> p.getName().equals("Generic")).findFirst().get());
            return view.tvEmvConfiguration.getRoot().getChildren().size();
        }) > 0);
        // With a profile chosen but no card reader service set in the model, Upload reports the
        // missing reader instead.
        assertEquals("None EMV capable device is set up", fx(() -> {
            view.btnUpload_onAction(null);
            return view.lblMessage.getText();
        }));
    }

    @Test
    void aProfileWithoutTerminalCapabilitiesStillLoads() throws Exception {
        File folder = Files.createTempDirectory("emv").toFile();
        // Copies Generic.xml into a fresh folder without the 0x9F33 tag element. The replace
        // matches that exact text only, so any difference in spacing would leave the tag in place.
        Files.writeString(new File(folder, "Plain.xml").toPath(), Files.readString(Paths.get("res/MX915/emv/Generic.xml"))
                .replace("<tag tag=\"0x9F33\">E0 F8 C8</tag>", ""));
        LoadEmvConfiguration profiles = new LoadEmvConfiguration();
        // Loading the folder adds its profiles to dinamixEmvConfigurationsList, and the last entry
        // is taken as the copy just written.
        profiles.listFilesForFolder(folder);
        List<EmvCardConfiguration> cards = new ArrayList<>();
        profiles.dinamixEmvConfigurationsList.get(profiles.dinamixEmvConfigurationsList.size() - 1).provideCardEntries(cards);
        assertEquals(2, cards.size());
    }

    @Test
    void remoteUpdateReachesTheRemoteUpdateServer() throws Exception {
        // The server has to be listening before the remote upload is sent to 127.0.0.1.
        RemoteUpdate server = new RemoteUpdate(50814);
        server.start();
        try {
            BridgeConfigurationView view = window(new BridgeConfiguration());
            // A range equal to the start address limits the remote upload to this one host.
            fx(() -> {
                view.cmbRemoteUploadProfile.getSelectionModel().select(view.cmbRemoteUploadProfile.getItems().stream()
                        .filter(p -> p.getName().equals("Generic")).findFirst().get());
                view.ipTextInput.setText("127.0.0.1");
                view.rangeIPTextInput.setText("127.0.0.1");
                view.btnRemoteUpload_onAction(null);
                return null;
            });
            // The server hands "Update:Generic" to the window's model, which has no reader here.
            String message = "";
            // Polls lblMessage every 250 ms for at most 40 rounds, about 10 seconds, until the
            // server's update has produced a message.
            for (int i = 0; i < 40 && message.isEmpty(); i++) {
                Thread.sleep(250);
                message = fx(() -> view.lblMessage.getText());
            }
            assertEquals("None EMV capable device is set up", message);
            // Once sent, and also when the range cannot be read, upload can be used again.
            assertFalse(fx(() -> view.btnUpload.isDisabled()));
            // A range of "5" cannot be read. The handler may throw on the JavaFX thread, so it is
            // caught inside the action, and the button still ends up enabled.
            assertFalse(fx(() -> {
                view.rangeIPTextInput.setText("5");
                try {
                    view.btnRemoteUpload_onAction(null);
                } catch (RuntimeException unreadableRange) {
                    // reported by the JavaFX thread
                }
                return view.btnUpload.isDisabled();
            }));
        } finally {
            // Stopping and then waiting for the stop frees port 50814 before the next run.
            server.stop();
            server.awaitForStop();
        }
    }

    /** Uploads the Generic EMV profile to the reader and waits until it is done without error. */
    static void uploadGenericProfile(BridgeConfigurationView view, IPosDevice reader) throws Exception {
        fx(() -> {
            // Putting the reader's card reader service in the model gives Upload an EMV reader to
            // send the profile to.
            view.getModel().getCardReaderService().set(reader.getService(ICardReaderService.class));
            view.cmbProfile.getSelectionModel().select(view.cmbProfile.getItems().stream()
                    .filter(p -> p.getName().equals("Generic")).findFirst().get());
            view.btnUpload_onAction(null);
            return null;
        });
        // Polls the progress bar every 250 ms for at most 240 rounds, about a minute; a value of 1
        // means the upload has finished.
        for (int i = 0; i < 240 && fx(() -> view.pbUpload.getProgress()) < 1; i++) {
            Thread.sleep(250);
        }
        assertEquals(1.0, fx(() -> view.pbUpload.getProgress()), 0.001);
        // An empty message after full progress means the upload reported no error.
        assertEquals("", fx(() -> view.lblMessage.getText()));
    }

    @Test
    void uploadSendsTheProfileToTheVerifoneTerminal() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        VerifoneConfiguration cfg = (VerifoneConfiguration) device(view, "VeriFone").getDefaultSettings();
        cfg.getSerialPortConfiguration().setPort("/dev/ttyS4");
        cfg.getSerialPortConfiguration().setBaudRate(115200);
        // Connects and initializes the VeriFone on /dev/ttyS4 at 115200 baud before any upload.
        IPosDevice reader = new PosDeviceManager().connectDevice(cfg);
        reader.initialize();
        File loaded = new File("profileLoaded.txt");
        // Deleting any earlier profileLoaded.txt means its existence afterwards proves this upload
        // wrote it.
        loaded.delete();
        uploadGenericProfile(view, reader);
        reader.close();
        // The loaded profile is recorded where the program reads it back for the settings window.
        assertTrue(loaded.exists());
    }

    @Test
    void uploadRecordsTheProfileForTheEquinox() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        EquinoxConfiguration cfg = (EquinoxConfiguration) device(view, "Equinox").getDefaultSettings();
        cfg.setDeviceName("Equinox L5200");
        File recorded = new File("HypercomEmvConfig.txt");
        // Deleting any earlier HypercomEmvConfig.txt means its existence afterwards proves this
        // upload recorded the profile.
        recorded.delete();
        // The Equinox keeps the profile's provider in a file it reads when it is next set up.
        uploadGenericProfile(view, new PosDeviceManager().connectDevice(cfg));
        assertTrue(recorded.exists());
    }

    @Test
    void uploadAndUpdateTerminalReachTheConnectedCardReader() throws Exception {
        BridgeConfigurationView view = window(new BridgeConfiguration());
        IngenicoConfiguration cfg = new IngenicoConfiguration();
        cfg.setDeviceName("ingenico rba");
        cfg.setMode(IngenicoConnectionMode.USB_HID);
        // Connects the Ingenico in USB HID mode under the device name "ingenico rba", then
        // initializes it before the upload.
        IPosDevice reader = new PosDeviceManager().connectDevice(cfg);
        reader.initialize();
        uploadGenericProfile(view, reader);
        // The profile's last file went to the terminal, which could read it.
        assertEquals("EMVCLESS.XML", RBA_API.GetParam(PARAMETER_ID.P62_REQ_FILE_NAME));
        assertEquals("0", RBA_API.GetParam(PARAMETER_ID.P62_RES_STATUS));

        // An empty temporary .OGZ file is enough to check what updateTerminal asks of the
        // terminal: its file name as the request name and the unpack flag "1".
        File update = File.createTempFile("terminal", ".OGZ");
        view.getModel().updateTerminal(update.getPath(), update.getName());
        assertEquals(update.getName(), RBA_API.GetParam(PARAMETER_ID.P62_REQ_FILE_NAME));
        assertEquals("1", RBA_API.GetParam(PARAMETER_ID.P62_REQ_UNPACK_FLAG));
        reader.close();
    }
}
