/*
 * JavaFX configuration screen that loads BridgeConfigurationView.fxml with itself as both root and
 * controller, then builds a BridgeConfigurationViewModel from the given configuration and device
 * manager and stores it in ModelLocator. During loading, initialize binds the controls to model
 * properties, most of them bidirectionally, so text edits reach the model and model changes reach
 * the controls. Button handlers log the action and hand off to model methods. The two device lists
 * act as one selection: picking in one clears the other, guarded by onSelectionUpdate, and the
 * chosen device is written to the model's selected device.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.BridgeConfiguration;
import com.eldavan.virtualterminal.bridge.IPosDeviceManager;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.VirtualTerminalBridge;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

public class BridgeConfigurationView extends GridPane implements Initializable
{
    private static final Logger log = Logger.getLogger(BridgeConfigurationView.class);
    /**
     * Besides receiving the model, this instance supplies the profile label text and the remote
     * update flag read once in initialize.
     */
    private ModelLocator modelLocator = ModelLocator.getInstance();

    @FXML
    protected TextField txtMerapiJsonPort;
    @FXML
    protected TextField txtMerapiAmfPort;
    @FXML
    protected TextField txtFilePath;
    @FXML
    protected TextField txtPolicyServerPort;
    @FXML
    protected TextField txtLegacyScanCheckImageServerPort;

    @FXML
    protected TextField ipTextInput;
    @FXML
    protected TextField rangeIPTextInput;

    @FXML
    protected Button btnSaveAndClose;
    @FXML
    protected Button btnCancel;
    @FXML
    protected Button btnAutodetectDevice;
    @FXML
    protected TextField txtDeviceSearch;
    @FXML
    protected ListView<PosDeviceDescriptor> lstDevices;
    @FXML
    protected ListView<PosDeviceDescriptor> lstConfiguredDevices;
    @FXML
    protected Button btnAddDevice;
    @FXML
    protected Button btnRemoveDevice;
    @FXML
    protected StackPane pnlConfiguration;
    @FXML
    protected Label lblMessage;
    @FXML
    protected Label profileLoadedLabel;
    @FXML
    protected Button btnUpload;
    @FXML
    protected CheckBox onlinePinEncrypted;
    @FXML
    protected CheckBox defaultToCommonDebit;
    @FXML
    protected ComboBox<BridgeConfigurationViewModel.EmvProfile> cmbProfile;
    
    @FXML
    protected ComboBox<BridgeConfigurationViewModel.EmvProfile> cmbRemoteUploadProfile;

    @FXML
    protected TreeTableView<BridgeConfigurationViewModel.EmvConfigurationItem> tvEmvConfiguration;
    @FXML
    protected TreeTableColumn<BridgeConfigurationViewModel.EmvConfigurationItem, String> tvcPropertyName;
    @FXML
    protected TreeTableColumn<BridgeConfigurationViewModel.EmvConfigurationItem, String> tvcPropertyValue;
    @FXML
    protected ProgressBar pbUpload;

    @FXML
    protected Tab tabRemoteUpdate;

    /**
     * Reentrancy guard for onSelectedItemChanged: clearing one list's selection fires the other
     * list's listener, which without this flag would clear the list the user just picked from in
     * turn.
     */
    volatile boolean onSelectionUpdate;

    /**
     * Set by btnFileChooser_onAction and passed to updateTerminal; they stay empty strings until a
     * file is chosen.
     */
    private String fileName = "";
    private String filePath = "";
    
    private VirtualTerminalBridge virtualTerminalBridge;

    private BridgeConfigurationViewModel model;

    public BridgeConfigurationView(IPosDeviceManager deviceManager, BridgeConfiguration configuration,VirtualTerminalBridge virtualTerminalBridge) throws IOException
    {
        FXMLLoader loader = new FXMLLoader(BridgeConfigurationView.class.getResource("BridgeConfigurationView.fxml"));

        BridgeConfigurationViewModel model = new BridgeConfigurationViewModel(configuration, deviceManager);
        // The model must be set before loader.load(), because FXMLLoader injects the @FXML fields
        // and then calls initialize, which binds every control to model properties.
        setModel(model);

        // Stores the same model instance in the ModelLocator instance held by this view.
        modelLocator.model = model;

        loader.setRoot(this);
        loader.setController(this);

        loader.load();
        
        // Assigned after loading, so initialize cannot use it; only btnConnectDevice_onAction
        // reads it.
        this.virtualTerminalBridge = virtualTerminalBridge;
    }

    @FXML
    protected void btnSaveAndClose_onAction(ActionEvent e)
    {
        log.debug("Action: Save and close");

        // Saves before closing, so the save runs while the window is still open.
        model.save();

        // Every control in this view shares one window, so btnCancel's scene gives the stage even
        // in the save handler.
        Stage stage = (Stage) btnCancel.getScene().getWindow();
        stage.close();
    }

    @FXML
    protected void btnCancel_onAction(ActionEvent e)
    {
        log.debug("Action: Cancel");
        Stage stage = (Stage) btnCancel.getScene().getWindow();
        stage.close();

        // Unlike save, the window is closed first and model.cancel runs afterwards.
        model.cancel();
    }

    @FXML
    protected void btnAutodetect_onAction(ActionEvent e)
    {
        log.debug("Action: Autodetect devices");

        model.autodetect();
    }

    @FXML
    protected void btnShowAllDevices_onAction(ActionEvent e)
    {
        log.debug("Action: Show all devices");

        model.showAll();
    }

    @FXML
    protected void btnTestCurrentDevice_onAction(ActionEvent e)
    {
        log.debug("Action: Test current");

        model.testCurrent();
    }

    @FXML
    protected void btnAddDevice_onAction(ActionEvent e)
    {
        log.debug("Action: Add device");

        model.addSelectedDevice();
    }

    @FXML
    protected void btnRemoveDevice_onAction(ActionEvent e)
    {
        log.debug("Action: Remove device");

        model.removeSelectedDevice();
        // Clearing fires onSelectedItemChanged with a null value, which also resets the model's
        // selected device to null.
        lstConfiguredDevices.getSelectionModel().clearSelection();
    }
    
    @FXML
    protected void btnConnectDevice_onAction(ActionEvent e)
    {
        log.debug("Action: Remove device");

        model.connectSelectedDevice(this.virtualTerminalBridge);
    }
    
    @FXML
    protected void btnUpload_onAction(ActionEvent e)
    {
        log.debug("Action: Upload forms");
        model.uploadForms();
    }
    @FXML
    protected void btnRemoteUpload_onAction(ActionEvent e)
    {
        log.debug("Action: Upload forms");
        // Reads the model's IP and range properties, which are bidirectionally bound to
        // ipTextInput and rangeIPTextInput and so hold the text currently typed.
        model.uploadFormsRemotely(model.getIp().getValue(),model.getIpRange().getValue());
    }
    

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // Bidirectional bindings keep each text field and its model property equal in both
        // directions, starting from the model's value.
        txtMerapiJsonPort.textProperty().bindBidirectional(model.getMerapiJsonPort());
        txtMerapiAmfPort.textProperty().bindBidirectional(model.getMerapiAmfPort());
        
        ipTextInput.textProperty().bindBidirectional(model.getIp());
        rangeIPTextInput.textProperty().bindBidirectional(model.getIpRange());
        
        txtPolicyServerPort.textProperty().bindBidirectional(model.getPolicyServerPort());
        txtLegacyScanCheckImageServerPort.textProperty().bindBidirectional(model.getLegacyScanCheckImageServerPort());
        txtDeviceSearch.textProperty().bindBidirectional(model.getSearchDeviceText());
        // One-way bindings: these controls only display what the model holds, and the list
        // contents are owned by the model.
        lblMessage.textProperty().bind(model.getActionMessage());
        lstDevices.itemsProperty().bind(model.getAvailableDevices());
        lstDevices.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        lstConfiguredDevices.itemsProperty().bind(model.getConfiguredDevices());
        lstConfiguredDevices.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        defaultToCommonDebit.selectedProperty().bindBidirectional(model.getDefaultToCommonDebitBolean());
        // Read once here and not bound, so later changes in ModelLocator are not shown until the
        // view is rebuilt.
        profileLoadedLabel.setText(this.modelLocator.configurationLoaded);
        tabRemoteUpdate.setDisable(!this.modelLocator.remoteUpdateVisible);

        // The cast selects the InvalidationListener overload. The pane is emptied and then
        // refilled with the model's current device view, so it stays blank while that view is
        // null.
        getModel().getDeviceConfigurationView().addListener((InvalidationListener) (x) ->
        {
            pnlConfiguration.getChildren().clear();
            Node view = model.getDeviceConfigurationView().get();

            if (view != null)
            {
                pnlConfiguration.getChildren().add(view);
            }
        });

        tvEmvConfiguration.rootProperty().bind(model.getEmvConfigurationTreeRoot());
        // Both columns read from the EmvConfigurationItem of each tree row through the builder
        // methods below.
        tvcPropertyName.setCellValueFactory((features) -> buildTreePropertyNameCellValueFactory(features));
        tvcPropertyValue.setCellValueFactory((features) -> buildTreePropertyValueCellValueFactory(features));
        pbUpload.progressProperty().bind(model.getUploadProgress());
        btnUpload.disableProperty().bind(model.getDisableUpload());

        cmbProfile.itemsProperty().bind(model.getEmvProfiles());
        // Both combo boxes bind to the same selected profile property, so choosing a profile in
        // either one shows it in the other.
        cmbProfile.valueProperty().bindBidirectional(model.getSelectedEmvProfile());
        // toString shows the profile name, and fromString returns null, so this converter only
        // supports display.
        cmbProfile.setConverter(new StringConverter<BridgeConfigurationViewModel.EmvProfile>()
        {

            @Override
            public String toString(BridgeConfigurationViewModel.EmvProfile object)
            {
                return object.getName();
            }

            @Override
            public BridgeConfigurationViewModel.EmvProfile fromString(String string)
            {
                return null;
            }
        });
        cmbRemoteUploadProfile.itemsProperty().bind(model.getEmvProfiles());
        cmbRemoteUploadProfile.valueProperty().bindBidirectional(model.getSelectedEmvProfile());
        cmbRemoteUploadProfile.setConverter(new StringConverter<BridgeConfigurationViewModel.EmvProfile>()
        {

            @Override
            public String toString(BridgeConfigurationViewModel.EmvProfile object)
            {
                return object.getName();
            }

            @Override
            public BridgeConfigurationViewModel.EmvProfile fromString(String string)
            {
                return null;
            }
        });
        // Both lists render devices with DeviceListCell.
        lstDevices.setCellFactory((list) -> new DeviceListCell());
        lstConfiguredDevices.setCellFactory((list) -> new DeviceListCell());
        // Both selection listeners share one handler, which compares the observable's identity to
        // tell which list changed.
        lstDevices.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue)
                -> onSelectedItemChanged(observable, oldValue, newValue));
        lstConfiguredDevices.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> onSelectedItemChanged(observable, oldValue, newValue));

        // Starts with the guard released so the first selection change is handled.
        onSelectionUpdate = false;
    }

    @FXML
    protected void btnSaveConfiguration_onAction(ActionEvent e)
    {
        log.debug("Action: Upload forms");
        // Sends the file chosen through btnFileChooser_onAction, or two empty strings if none was
        // chosen.
        model.updateTerminal(this.filePath, this.fileName);
    }

    @FXML
    protected void btnFileChooser_onAction(ActionEvent e)
    {
        File file = abrirArchivo();
        // Dialog was cancelled
        if (file == null)
        {
            return;
        }
        this.fileName = file.getName();
        this.filePath= file.getPath();
        txtFilePath.setText(file.getPath());
    }

    /**
     * Shows a device as a bold "brand - name" line over a comma-joined list of models; brand "A",
     * name "B" and models [X, Y] give "A - B" and "X, Y". A null device clears the graphic so a
     * reused cell shows nothing.
     */
    public class DeviceListCell extends ListCell<PosDeviceDescriptor>
    {
        @Override
        protected void updateItem(PosDeviceDescriptor device, boolean empty)
        {
            super.updateItem(device, empty);

            if (device == null)
            {
                setGraphic(null);
            }
            else
            {
                // Stays an empty array when getModels returns null, so the second line is an empty
                // string.
                String[] models = new String[0];
                Collection<String> dModels = device.getModels();

                if (device.getModels() != null)
                {
                    models = dModels.toArray(new String[dModels.size()]);
                }

                VBox root = new VBox();
                Text header = new Text(device.getBrand() + " - " + device.getName());
                // Keeps the default font's family and size and changes only the weight.
                Font bolder = Font.font(header.getFont().getFamily(), FontWeight.BOLD, header.getFont().getSize());
                header.setFont(bolder);

                root.getChildren().add(header);
                root.getChildren().add(new Text(String.join(", ", models)));
                setGraphic(root);
            }
        }
    }
    
    /**
     * Opens a Swing file chooser with an OGZ extension filter added to its choices. The dialog's
     * result code is not read; the caller gets getSelectedFile and treats null as cancelled.
     */
    private File abrirArchivo()
   {
      JFileChooser file=new JFileChooser();
      FileNameExtensionFilter imageFilter = new FileNameExtensionFilter("OGZ files", "OGZ");
      file.addChoosableFileFilter(imageFilter);
      file.showOpenDialog(null);
      return file.getSelectedFile();
   }

    /**
     * Returns null, leaving the cell blank, when the tree item or its EmvConfigurationItem is
     * missing; otherwise wraps the item's name in a read-only property.
     */
    private ObservableValue<String> buildTreePropertyNameCellValueFactory(
            TreeTableColumn.CellDataFeatures<BridgeConfigurationViewModel.EmvConfigurationItem, String> features)
    {
        if (features.getValue() == null)
        {
            return null;
        }

        if (features.getValue().getValue() == null)
        {
            return null;
        }

        ObservableValue<String> r = new ReadOnlyStringWrapper(features.getValue().getValue().getName());
        return r;
    }

    /**
     * Same null handling as the name column, but wraps the item's value.
     */
    private ObservableValue<String> buildTreePropertyValueCellValueFactory(
            TreeTableColumn.CellDataFeatures<BridgeConfigurationViewModel.EmvConfigurationItem, String> features)
    {
        if (features.getValue() == null)
        {
            return null;
        }

        if (features.getValue().getValue() == null)
        {
            return null;
        }

        ObservableValue<String> r = new ReadOnlyStringWrapper(features.getValue().getValue().getValue());
        return r;
    }

    /**
     * When a device is picked in lstDevices, this clears lstConfiguredDevices, and the reverse.
     * That clearing fires this method again with a null value, which returns at once because the
     * flag is set. After the guard is released, the selected value, or null, is written to the
     * model's selected device.
     */
    private void onSelectedItemChanged(ObservableValue<? extends PosDeviceDescriptor> observable,
            PosDeviceDescriptor oldValue, PosDeviceDescriptor newValue)
    {
        if (onSelectionUpdate)
        {
            return;
        }

        onSelectionUpdate = true;

        // Clear the non-selected list
        if (observable == lstConfiguredDevices.getSelectionModel().selectedItemProperty())
        {
            lstDevices.getSelectionModel().clearSelection();
        }
        else
        {
            lstConfiguredDevices.getSelectionModel().clearSelection();
        }

        onSelectionUpdate = false;

        if (newValue != null)
        {
            model.getSelectedDevice().set(newValue);
        }
        else
        {
            model.getSelectedDevice().set(null);
        }
    }

    /**
     * Called by the constructor before the FXML is loaded, because initialize needs the model.
     */
    public void setModel(BridgeConfigurationViewModel model)
    {
        this.model = model;
    }

    public BridgeConfigurationViewModel getModel()
    {
        return model;
    }

}
