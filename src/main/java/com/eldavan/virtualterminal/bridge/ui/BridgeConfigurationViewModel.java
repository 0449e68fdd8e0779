/*
 * JavaFX view model for a bridge settings dialog: it copies ports, the common-debit flag, the
 * stored devices and the EMV provider name out of a BridgeConfiguration into bindable properties,
 * and save or saveWithoutClose write them back and then notify listeners. Listeners tie the state
 * together: search text re-filters the device list, a device selection swaps the driver's editor
 * node, and an EMV profile selection resolves a terminal configuration and rebuilds a tree of its
 * bean properties. The upload methods send that configuration to the card reader on a new thread
 * and post results back with Platform.runLater, or build one RemoteUpdateClient per target
 * address.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.BridgeConfiguration;
import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.IPosDeviceManager;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.RemoteUpdateClient;
import com.eldavan.virtualterminal.bridge.VirtualTerminalBridge;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.util.EmvConfigurationProviders;
import com.eldavan.virtualterminal.bridge.util.EmvUtil;
import com.eldavan.virtualterminal.bridge.util.NoArgEventHandlerCollection;
import com.verifone.util.Ascii;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.log4j.Logger;

public class BridgeConfigurationViewModel {
	
	private static final Logger log = Logger.getLogger(BridgeConfigurationViewModel.class);
	
	/**
	 * Ports are kept as text so fields can bind to them directly; save parses them in this order,
	 * so a non-numeric value throws NumberFormatException after the earlier ports have already
	 * been written.
	 */
	private final StringProperty merapiJsonPort = new SimpleStringProperty();
	private final StringProperty merapiAmfPort = new SimpleStringProperty();
	private final BooleanProperty defaultToCommonDebitBolean = new SimpleBooleanProperty() ;
	
	private final StringProperty ip = new SimpleStringProperty(); 
	
	private final StringProperty ipRange= new SimpleStringProperty();

	private final StringProperty policyServerPort = new SimpleStringProperty();
	private final StringProperty legacyScanCheckImageServerPort = new SimpleStringProperty();
	private final StringProperty searchDeviceText = new SimpleStringProperty();
	private final StringProperty actionMessage = new SimpleStringProperty();

	/**
	 * Each change runs onSelectedDeviceChanged, which first copies the open editor's settings into
	 * the previously selected descriptor.
	 */
	private final ObjectProperty<PosDeviceDescriptor> selectedDevice = new SimpleObjectProperty<>();
	/**
	 * Holds filteredTerminalDevices, so bound views see allDevices through the current search
	 * predicate.
	 */
	private final ListProperty<PosDeviceDescriptor> availableDevices = new SimpleListProperty<>();
	/**
	 * The node placed here is cast to IPosDeviceConfigurationView when read, so every view a
	 * driver returns must be both a Node and that interface.
	 */
	private final ObjectProperty<Node> deviceConfigurationView = new SimpleObjectProperty<>();
	/**
	 * Descriptors whose default settings become configuration.getDevices() on save, kept in list
	 * order.
	 */
	private final ListProperty<PosDeviceDescriptor> configuredDevices = new SimpleListProperty<>();

	private final ListProperty<EmvProfile> emvProfiles = new SimpleListProperty<>();
	private final ObjectProperty<EmvProfile> selectedEmvProfile = new SimpleObjectProperty<>();
	/**
	 * The root item keeps one placeholder EmvConfigurationItem; only its children are replaced
	 * when the profile changes.
	 */
	private final ObjectProperty<TreeItem<EmvConfigurationItem>> emvConfigurationTreeRoot = new SimpleObjectProperty<>(new TreeItem<>(new EmvConfigurationItem())); 
	
	private final ObjectProperty<ICardReaderService> cardReaderService = new SimpleObjectProperty<>();
	/**
	 * Set to -0.1 when an upload starts and to 1 when it ends; a negative value puts a JavaFX
	 * ProgressBar into indeterminate mode.
	 */
	private final FloatProperty uploadProgress = new SimpleFloatProperty();
	/**
	 * True while an upload is in progress; it is reset on the FX thread once the worker finishes,
	 * whether or not it failed.
	 */
	private final BooleanProperty disableUpload = new SimpleBooleanProperty();
	
	/**
	 * Raised at the end of save; saveWithoutCloseListeners is raised at the end of
	 * saveWithoutClose instead.
	 */
	private final NoArgEventHandlerCollection saveListeners = new NoArgEventHandlerCollection();
	
	private final NoArgEventHandlerCollection saveWithoutCloseListeners = new NoArgEventHandlerCollection();

	/**
	 * Live view over allDevices; every predicate used here hides descriptors that have no default
	 * settings.
	 */
	private final FilteredList<PosDeviceDescriptor> filteredTerminalDevices;  
	private final ObservableList<PosDeviceDescriptor> allDevices = FXCollections.observableArrayList();
	private final IPosDeviceManager manager;
	
	private final ObservableList<EmvProfile> emvProfilesObservableList = FXCollections.observableArrayList();

	/**
	 * Replaced only when a selected profile resolves without error, and null until then; the
	 * upload methods refuse to run while it is null, and the uploadForms worker thread also reads
	 * it.
	 */
	private EmvTerminalConfiguration terminalConfiguration;
	
	
	private final BridgeConfiguration configuration;
	
	/**
	 * The manager and configuration fields are assigned near the end, so showAll and
	 * updateConfiguredDevices, which need them, run last.
	 */
	public BridgeConfigurationViewModel(BridgeConfiguration bridgeConfig, IPosDeviceManager manager) {
		merapiAmfPort.setValue(Integer.toString(bridgeConfig.getMerapiAmfPort()));
		merapiJsonPort.setValue(Integer.toString(bridgeConfig.getMerapiJsonPort()));
		policyServerPort.setValue(Integer.toString(bridgeConfig.getPolicyServerPort()));
		legacyScanCheckImageServerPort.setValue(Integer.toString(bridgeConfig.getLegacyScanCheckImagePort()));
		filteredTerminalDevices = new FilteredList<>(allDevices);
		filteredTerminalDevices.setPredicate(item -> item.getDefaultSettings() != null);
		availableDevices.setValue(filteredTerminalDevices);
		
		ObservableList<PosDeviceDescriptor> configuredDevicesBacking = FXCollections.observableArrayList();
		configuredDevices.setValue(configuredDevicesBacking);
		

		defaultToCommonDebitBolean.setValue(bridgeConfig.isDefaultToCommonDebitBolean());
		
		
		// One profile per registered provider, named after the provider so it can be matched
		// against the stored provider name.
		for (IEmvConfigurationProvider provider : EmvConfigurationProviders.getProviders()) {
			EmvProfile profile = new EmvProfile(provider.getName(), provider);
			emvProfilesObservableList.add(profile);
		}
		emvProfiles.setValue(emvProfilesObservableList);
		// Registered before the initial selection below, so a matching stored profile already
		// resolves terminalConfiguration and fills the tree during construction.
		selectedEmvProfile.addListener(this::onSelectedEmvProfileChanged);
		// When no profile has the stored name, nothing is selected and terminalConfiguration stays
		// null.
		if (bridgeConfig.getEmvConfigurationProvider() != null) {
			Optional<EmvProfile> first = emvProfiles.stream().filter(x -> x.getName().equals(bridgeConfig.getEmvConfigurationProvider())).findFirst();
			if (first.isPresent())
				selectedEmvProfile.set(first.get());
		}
		
		emvConfigurationTreeRoot.get().getValue().setName("Root");
		emvConfigurationTreeRoot.get().setExpanded(true);
		
		// An invalidation listener: it reads the current text itself rather than taking the new
		// value.
		searchDeviceText.addListener(this::onSearchDeviceTextChanged);
		selectedDevice.addListener(this::onSelectedDeviceChanged);
		
		this.configuration = bridgeConfig;
		this.manager = manager;
		
		showAll();
		updateConfiguredDevices();
	}


	/**
	 * A null or blank search restores the base predicate; otherwise the trimmed text is
	 * upper-cased and matched as a substring of the upper-cased brand or name, so " ab " matches
	 * the name "Lab Reader".
	 */
	private void onSearchDeviceTextChanged(Observable x) {
		String text = searchDeviceText.get();
		if (text == null) {
			filteredTerminalDevices.setPredicate(item -> item.getDefaultSettings() != null);
			return;
		}
		text = text.trim();
		if (text.isEmpty())
		{
			filteredTerminalDevices.setPredicate(item -> item.getDefaultSettings() != null);
			return;
		}
		String stext = text.toUpperCase();
		filteredTerminalDevices.setPredicate(item -> item.getDefaultSettings() != null && (item.getBrand().toUpperCase().contains(stext) || item.getName().toUpperCase().contains(stext)));
	}


	/**
	 * The outgoing device keeps the edits made in the current editor before a new editor is built
	 * from the incoming device's driver and loaded with that device's default settings.
	 */
	private void onSelectedDeviceChanged(ObservableValue<? extends PosDeviceDescriptor> observable, PosDeviceDescriptor oldValue, PosDeviceDescriptor newValue) {
		actionMessage.set("");
		IPosDeviceConfigurationView view = (IPosDeviceConfigurationView) deviceConfigurationView.get();
		if (oldValue != null && view != null)
			oldValue.setDefaultSettings(view.getSettings());
		
		if (newValue == null) {
			deviceConfigurationView.set(null);
			return;
		}

		// Any failure here, including a failed cast of the driver's view, clears the editor and
		// reports an action message instead of leaving the old editor shown.
		try {
			IPosDeviceDriver driver = manager.findDriver(newValue.getDriverId());
			view = driver.createConfigurationView();
			// A driver that returns no view leaves the editor empty, because the null is stored as
			// the node.
			if (view != null)
				view.load(newValue.getDefaultSettings());
			deviceConfigurationView.setValue((Node) view);
		} catch (Exception e) {
			actionMessage.set("Error creating configuration view");
			log.error("Error creating configuration view", e);
			deviceConfigurationView.setValue(null);
		}
	}
	
	/**
	 * Clearing the selection empties the tree. Otherwise terminalConfiguration is replaced by the
	 * resolved one, which uploadForms and uploadFormsRemotely then use.
	 */
	private void onSelectedEmvProfileChanged(ObservableValue<? extends EmvProfile> observable, EmvProfile oldValue, EmvProfile newValue) {
		if (newValue == null) {
			emvConfigurationTreeRoot.get().getChildren().clear();
			return;
		}
		try {
			// If resolving throws, the previous terminalConfiguration and tree are left as they
			// were; if only buildTree throws, the new configuration is kept with a partly built
			// tree.
			terminalConfiguration = EmvUtil.resolveEmvTerminalConfiguration(newValue.getName());
			buildTree(emvConfigurationTreeRoot.get(), terminalConfiguration);
		} catch (Exception e) {
			actionMessage.set("Error loading CA keys or building tree");
			log.error(e);
		}
	}
	
	/**
	 * Builds the tree by bean introspection, stopping at Object so getClass is not listed: the
	 * given node's children are cleared, then each property gets one child whose label is its
	 * display name and whose value is formatted text, and nested beans and collection elements are
	 * expanded recursively.
	 */
	private void buildTree(TreeItem<EmvConfigurationItem> root, Object objectToInspect) throws IntrospectionException {
		BeanInfo info = Introspector.getBeanInfo(objectToInspect.getClass(), Object.class);
		PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
		
		root.getChildren().clear();
		
		for (PropertyDescriptor descriptor : descriptors) {
				
			EmvConfigurationItem value = new EmvConfigurationItem();
			value.setName(descriptor.getDisplayName());
			TreeItem<EmvConfigurationItem> item = new TreeItem<>(value);
			root.getChildren().add(item);
			
			Object v = null;
			try {
				// A getter that fails is logged and its item keeps a null value.
				v = descriptor.getReadMethod().invoke(objectToInspect);
			} catch (IllegalAccessException | InvocationTargetException e) {
				log.error(e);
			}
			
			List<Class> excludeClasses = Arrays.asList(String.class, Integer.class, Long.class, Short.class);
			
			// Formats the value first; the collection branch below then overwrites it with an item
			// count.
			extractValueString(value, v);
			
			// For example, a list of three entries shows "Collection with 3 items" and gets one
			// child per non-null entry, named by the entry's simple class name and expanded in
			// turn.
			if (v != null && v instanceof Collection) {
				Collection collection = (Collection)v;
				value.setValue("Collection with " + collection.size() + " items");
				
				for (Object i : collection) {
					if (i == null) continue;
					TreeItem<EmvConfigurationItem> colItem = new TreeItem<>();
					EmvConfigurationItem emvItem = new EmvConfigurationItem();
					emvItem.setName(i.getClass().getSimpleName());
					extractValueString(emvItem, i);
					colItem.setValue(emvItem);
					buildTree(colItem, i);
					item.getChildren().add(colItem);
				}
			} else if (v != null && !descriptor.getPropertyType().isPrimitive() && !descriptor.getPropertyType().isEnum() && !excludeClasses.contains(v.getClass())) {
				buildTree(item, v);
			}
			
		}
		
	}
	
	/**
	 * Integers, shorts and longs become upper-case hex with a 0x prefix, so Integer 255 shows
	 * "0xFF"; a short is widened to int first, byte arrays go through the Ascii helper, card
	 * configurations show their application label, and a null value leaves the item's value
	 * unchanged.
	 */
	private void extractValueString(EmvConfigurationItem value, Object v) {
		if (v != null) {
			if (v instanceof Integer) {
				value.setValue("0x" + Integer.toHexString((Integer)v).toUpperCase());
			} else if (v instanceof Short) {
				value.setValue("0x" + Integer.toHexString((Short)v).toUpperCase());
			} else if (v instanceof Long) {
				value.setValue("0x" + Long.toHexString((Long)v).toUpperCase());
			} else if (v instanceof byte[]) {
				value.setValue(Ascii.byteArrayToHexString((byte[])v, true));
			} else if (v instanceof EmvCardConfiguration) {
				value.setValue(((EmvCardConfiguration)v).getApplicationLabel());
			} else {
				value.setValue(v.toString());
			}
		}
	}

	/**
	 * Replaces the device list with what the manager detects; the message counts the detected
	 * devices before filtering, so it can be higher than the number of rows shown.
	 */
	public void autodetect() {
		allDevices.clear();
		Collection<PosDeviceDescriptor> devs = manager.autodetectDevices();
		allDevices.addAll(devs);
		actionMessage.set(String.format("Auto-detected %d devices", devs.size()));
	}
	
	/**
	 * Refills the list with every supported device and clears the message.
	 */
	public void showAll() {
		allDevices.clear();
		Collection<PosDeviceDescriptor> devs = manager.getSupportedDevices();
		allDevices.addAll(devs);
		actionMessage.set("");
	}
	
	/**
	 * Rebuilds the configured list from the saved configuration, making one descriptor per
	 * non-null stored entry, branded with its driver's name; each stored driver id has to resolve
	 * through manager.findDriver, since the driver's name is read.
	 */
	public void updateConfiguredDevices() {
		configuredDevices.clear();
		Collection<PosDeviceConfiguration> tcfgs = configuration.getDevices();
		for (PosDeviceConfiguration tcfg : tcfgs) {
			if (tcfg == null) continue;
			PosDeviceDescriptor item = new PosDeviceDescriptor();
			item.setDriverId(tcfg.getDriverId());
			IPosDeviceDriver driver = manager.findDriver(tcfg.getDriverId());
			item.setBrand(driver.getName());
			item.setName("Current configuration loaded");
			item.setDefaultSettings(tcfg);
			configuredDevices.add(item);
		}
	}
	
	/**
	 * The named configuration is resolved before the reader check. An IOException from resolving
	 * is logged and shown as the action message.
	 */
	public void uploadFormWithTerminalConfiguration(String terminalConfigurationName){
		try {
		EmvTerminalConfiguration configuration = EmvUtil.resolveEmvTerminalConfigurationContaining(terminalConfigurationName);
		//Make check for card reader before doing anything rest
		if (cardReaderService.get() == null) {
			actionMessage.set("None EMV capable device is set up");
			return;
		}
		disableUpload.setValue(true);
		
		// Unlike uploadForms, progress is not set to -0.1 first; the worker calls configureEmv off
		// the FX thread and posts all property changes back through Platform.runLater.
		new Thread(()->{
			try {
				cardReaderService.get().configureEmv(configuration);
			} catch (Exception e) {
				Platform.runLater(()->{
					log.error("Error on configure EMV", e);
					actionMessage.set("Error on configure EMV, check log for details");
				});
			} finally {
				Platform.runLater(()-> {
					uploadProgress.set(1f);
					disableUpload.setValue(false);
				});
			}
		}).start();
		
		
		} catch (IOException e) {
			log.error("Error resolving EMV profile " + terminalConfigurationName, e);
			actionMessage.set("Error on configure EMV, check log for details");
		}
		
	}
	
	
	/**
	 * Needs both a resolved profile and a card reader; otherwise it only sets a message and leaves
	 * the upload controls unchanged.
	 */
	public void uploadForms() {
		
		if (terminalConfiguration == null) {
			actionMessage.set("None EMV profile selected");
			return;
		}
		
		//Make check for card reader before doing anything rest
		if (cardReaderService.get() == null) {
			actionMessage.set("None EMV capable device is set up");
			return;
		}
		disableUpload.setValue(true);
		uploadProgress.set(-0.1f);
		
		// configureEmv runs on a new thread so the FX thread is not blocked; an error message is
		// posted before the finally block re-enables upload.
		new Thread(()->{
			try {
				
			
				cardReaderService.get().configureEmv(terminalConfiguration);
			} catch (Exception e) {
				Platform.runLater(()->{
					log.error("Error on configure EMV", e);
					actionMessage.set("Error on configure EMV, check log for details");
				});
			} finally {
				Platform.runLater(()-> {
					uploadProgress.set(1f);
					disableUpload.setValue(false);
				});
			}
		}).start();
	}
	
	/**
	 * Runs on the calling thread, building one RemoteUpdateClient per target address with the
	 * configuration's class name; the ip and ipRange arguments are used, not the ip and ipRange
	 * properties.
	 */
	public void uploadFormsRemotely(String  ip , String ipRange) {
		
		
		if (terminalConfiguration == null) {
			actionMessage.set("None EMV profile selected");
			return;
		}
		disableUpload.setValue(true);
		uploadProgress.set(-0.1f);
		
		// Upload is enabled again once the requests are sent, also when the range cannot be read.
		try {
		// Range given: update every address from the last octet of ip up to the last octet of ipRange
		if (ipRange != null && !ipRange.isEmpty()) {
			
			String lastrange[] = ipRange.split("\\.");
			int lastDigits = Integer.parseInt(lastrange[3]);
			
			
			
			String firtrage[] = ip.split("\\.");
			int firtDigits = Integer.parseInt(firtrage[3]);
			
			for(int i=firtDigits; i <= lastDigits; i++ ) {
				String newip = firtrage[0]+"."+firtrage[1]+"."+firtrage[2]+"."+i;
				new RemoteUpdateClient(newip, terminalConfiguration.getClassName());
			}
			
			
		} else {
			new RemoteUpdateClient(ip, terminalConfiguration.getClassName());
		}
		} finally {
			uploadProgress.set(1f);
			disableUpload.setValue(false);
		}
	}
	
	/**
	 * Runs on the calling thread; a missing reader sets the message directly, while a failure is
	 * logged and reported through Platform.runLater.
	 */
	public void updateTerminal(String filePath, String fileName) {
		if (cardReaderService.get() == null) {
			actionMessage.set("None EMV capable device is set up");
			return;
		}
		
		try {
			cardReaderService.get().updateTerminal(filePath, fileName);
		} catch (Exception e) {
			Platform.runLater(()->{
				log.error("Error on configure EMV", e);
				actionMessage.set("Error on configure EMV, check log for details");
			});
		}
		
	}
	
	/**
	 * Returns an empty string both when no reader is set and when the reader call fails, so
	 * callers cannot tell these cases apart from the result alone.
	 */
	public String getTerminalInformation(){
		if (cardReaderService.get() == null) {
			actionMessage.set("None EMV capable device is set up");
			return "";
		}
		
		try {
			return cardReaderService.get().getTerminalInformation();
		} catch (Exception e) {
			Platform.runLater(()->{
				log.error("Error on configure EMV", e);
				actionMessage.set("Error on configure EMV, check log for details");
			});
			return "";
		}
	}
	
	/**
	 * Same reader check and error reporting as updateTerminal, with no return value.
	 */
	public void resetTerminal(){
		if (cardReaderService.get() == null) {
			actionMessage.set("None EMV capable device is set up");
			return;
		}
		
		try {
			cardReaderService.get().resetTerminal();
		} catch (Exception e) {
			Platform.runLater(()->{
				log.error("Error on configure EMV", e);
				actionMessage.set("Error on configure EMV, check log for details");
			});
		}
	}
	

	
	/**
	 * A device counts as selected only if it also has default settings; the manager's test result
	 * picks the success or failure message.
	 */
	public void testCurrent() {
		if (selectedDevice.get() == null || selectedDevice.get().getDefaultSettings() == null) {
			String message = "No selected device";
			actionMessage.set(message);
			log.warn(message);
			return;
		}
		if (manager.test(selectedDevice.get().getDefaultSettings())) {
			String message = "Selected device works";
			actionMessage.set(message);
			log.debug(message);
		} else {
			String message = "Selected device failed";
			actionMessage.set(message);
			log.debug(message);
		}
	}
	
	/**
	 * The open editor's settings are copied into the selected descriptor first, so unsaved edits
	 * reach the saved devices when that descriptor is in configuredDevices.
	 */
	public void save() {
		IPosDeviceConfigurationView view = (IPosDeviceConfigurationView) deviceConfigurationView.get();
		if (view != null && selectedDevice.get() != null)
			selectedDevice.get().setDefaultSettings(view.getSettings());
		
		configuration.setMerapiAmfPort(Integer.parseInt(merapiAmfPort.get()));
		configuration.setMerapiJsonPort(Integer.parseInt(merapiJsonPort.get()));
		configuration.setPolicyServerPort(Integer.parseInt(policyServerPort.get()));
		configuration.setLegacyScanCheckImagePort(Integer.parseInt(legacyScanCheckImageServerPort.get()));
		
		configuration.setDefaultToCommonDebitBolean(getDefaultToCommonDebitBolean().getValue());
		
		
		
		// A fresh list on every save, so devices removed from configuredDevices drop out of the
		// configuration.
		configuration.setDevices(new ArrayList<>());
		if (selectedEmvProfile.get() == null) {
			configuration.setEmvConfigurationProvider(null);
		} else {
			configuration.setEmvConfigurationProvider(selectedEmvProfile.get().getName());
		}
		for (PosDeviceDescriptor d : configuredDevices) {
			configuration.getDevices().add(d.getDefaultSettings());
		}
		// Raised only after every field is written, so listeners see the complete configuration.
		saveListeners.raise();
	}
	
	/**
	 * Same steps as save except that the common-debit flag is not written back and the other
	 * listener collection is raised.
	 */
	public void saveWithoutClose() {
		IPosDeviceConfigurationView view = (IPosDeviceConfigurationView) deviceConfigurationView.get();
		if (view != null && selectedDevice.get() != null)
			selectedDevice.get().setDefaultSettings(view.getSettings());
		
		configuration.setMerapiAmfPort(Integer.parseInt(merapiAmfPort.get()));
		configuration.setMerapiJsonPort(Integer.parseInt(merapiJsonPort.get()));
		configuration.setPolicyServerPort(Integer.parseInt(policyServerPort.get()));
		configuration.setLegacyScanCheckImagePort(Integer.parseInt(legacyScanCheckImageServerPort.get()));
		
		configuration.setDevices(new ArrayList<>());
		if (selectedEmvProfile.get() == null) {
			configuration.setEmvConfigurationProvider(null);
		} else {
			configuration.setEmvConfigurationProvider(selectedEmvProfile.get().getName());
		}
		for (PosDeviceDescriptor d : configuredDevices) {
			configuration.getDevices().add(d.getDefaultSettings());
		}
		saveWithoutCloseListeners.raise();
	}
	
	public void cancel() {
	}
	
	/**
	 * Does nothing when no device is selected or the selected one is already in the list according
	 * to contains.
	 */
	public void addSelectedDevice() {
		if (selectedDevice.get() == null) return;
		if (configuredDevices.contains(selectedDevice.get())) return;
		configuredDevices.add(selectedDevice.get());
	}
	
	public void removeSelectedDevice() {
		if (selectedDevice.get() == null) return;
		// Removing a descriptor that is not in the list leaves it unchanged.
		configuredDevices.remove(selectedDevice.get());
	}
	
	/**
	 * With no device selected it returns without saving or reinitializing.
	 */
	public void connectSelectedDevice(VirtualTerminalBridge virtualTerminalBridge) {
		if (selectedDevice.get() == null) return;
		
		// Apply the pending settings to the configuration before reinitializing the bridge
		saveWithoutClose();
		virtualTerminalBridge.initialize(null);
	}

	
	
	/**
	 * Listeners run when save finishes writing the configuration.
	 */
	public void addSaveListener(Runnable listener) {
		saveListeners.add(listener);
	}
	
	/**
	 * Listeners run when saveWithoutClose finishes, which includes connectSelectedDevice.
	 */
	public void addSaveWithoutCloseListener(Runnable listener) {
		saveWithoutCloseListeners.add(listener);
	}
	
	public void removeSaveListener(Runnable listener) {
		saveListeners.remove(listener);
	}



	/**
	 * The getters return the live property objects, so bindings made through them read and write
	 * this model's state directly.
	 */
	public StringProperty getMerapiJsonPort() {
		return merapiJsonPort;
	}

	public StringProperty getMerapiAmfPort() {
		return merapiAmfPort;
	}
	
	public BooleanProperty getDefaultToCommonDebitBolean() {
		return defaultToCommonDebitBolean;
	}

	public StringProperty getIp() {
		return ip;
	}

	public StringProperty getIpRange() {
		return ipRange;
	}

	public StringProperty getPolicyServerPort() {
		return policyServerPort;
	}

	public StringProperty getLegacyScanCheckImageServerPort() {
		return legacyScanCheckImageServerPort;
	}

	public StringProperty getSearchDeviceText() {
		return searchDeviceText;
	}

	public StringProperty getActionMessage() {
		return actionMessage;
	}

	public ObjectProperty<PosDeviceDescriptor> getSelectedDevice() {
		return selectedDevice;
	}

	public ListProperty<PosDeviceDescriptor> getAvailableDevices() {
		return availableDevices;
	}

	public ObjectProperty<Node> getDeviceConfigurationView() {
		return deviceConfigurationView;
	}

	public ListProperty<PosDeviceDescriptor> getConfiguredDevices() {
		return configuredDevices;
	}

	public ListProperty<EmvProfile> getEmvProfiles() {
		return emvProfiles;
	}

	public ObjectProperty<EmvProfile> getSelectedEmvProfile() {
		return selectedEmvProfile;
	}

	public ObjectProperty<TreeItem<EmvConfigurationItem>> getEmvConfigurationTreeRoot() {
		return emvConfigurationTreeRoot;
	}

	public ObjectProperty<ICardReaderService> getCardReaderService() {
		return cardReaderService;
	}

	public FloatProperty getUploadProgress() {
		return uploadProgress;
	}

	public BooleanProperty getDisableUpload() {
		return disableUpload;
	}

	public BridgeConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * A non-static inner class, so each profile is tied to this view model instance; Lombok
	 * generates equality from the name and provider.
	 */
	@Data
	@AllArgsConstructor
	public class EmvProfile {
		private String name;
		private IEmvConfigurationProvider provider;
	}

	/**
	 * Payload of one tree node: the name is a property's display name or an element's simple class
	 * name, and the value is the formatted text from extractValueString.
	 */
	@Data
	public class EmvConfigurationItem {
		private String name;
		private String value;
	}

}
