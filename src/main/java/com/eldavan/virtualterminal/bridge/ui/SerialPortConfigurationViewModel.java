/*
 * Holds the observable state behind the serial-port form: one property per selected setting and
 * one list property per set of choices. The constructor fills the fixed choices, which are baud
 * rates, data bits, every parity and stop-bit constant, and the port names the javax.comm library
 * reports at that moment. Selected values stay empty until loadDefaults or
 * fromSerialPortConfiguration sets them, or until a bound control writes to them.
 * getSerialPortConfiguration copies the current values into a new configuration object, so the
 * model and the view can stay in step through bindings.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.SerialPortConfiguration;
import com.eldavan.virtualterminal.bridge.SerialPortParity;
import com.eldavan.virtualterminal.bridge.SerialPortStopBits;

import java.util.Enumeration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import javax.comm.CommPortIdentifier;

public class SerialPortConfigurationViewModel {
	private final StringProperty deviceModel = new SimpleStringProperty();
	private final StringProperty encryptionModel = new SimpleStringProperty();
	/**
	 * Initial flags: device model selection starts enabled, encryption selection starts disabled.
	 */
	private final BooleanProperty disableDeviceModelSelection = new SimpleBooleanProperty(false);
	private final BooleanProperty disableEncryptionModelSelection = new SimpleBooleanProperty(true);
	private final StringProperty port = new SimpleStringProperty();
	/**
	 * These selected-value properties start as null and stay null until set by loadDefaults,
	 * fromSerialPortConfiguration or a bound control.
	 */
	private final ObjectProperty<Integer> baudRate = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<Integer> dataBits = new SimpleObjectProperty<Integer>(); 
	private final ObjectProperty<SerialPortParity> parity = new SimpleObjectProperty<SerialPortParity>();
	private final ObjectProperty<SerialPortStopBits> stopBits = new SimpleObjectProperty<SerialPortStopBits>();
	
	private final ObjectProperty<Object> encryptionType = new SimpleObjectProperty<Object>();
	
	/**
	 * Each list property wraps its own empty observable list, so the constructor can add items
	 * directly and bound combo boxes see every change.
	 */
	private final ListProperty<String> availablePorts = new SimpleListProperty<String>(FXCollections.observableArrayList());;
	private final ListProperty<Integer> availableBaudRates = new SimpleListProperty<Integer>(FXCollections.observableArrayList());;
	private final ListProperty<Integer> availableDataBits = new SimpleListProperty<Integer>(FXCollections.observableArrayList());
	private final ListProperty<SerialPortParity> availableParities = new SimpleListProperty<SerialPortParity>(FXCollections.observableArrayList());
	private final ListProperty<SerialPortStopBits> availableStopBits = new SimpleListProperty<SerialPortStopBits>(FXCollections.observableArrayList());
	private final ListProperty<String> availableDeviceModels = new SimpleListProperty<String>(FXCollections.observableArrayList());
	private final ListProperty<String> availableEncryptionModels = new SimpleListProperty<String>(FXCollections.observableArrayList());
	
	public SerialPortConfigurationViewModel() {		
		
		// Baud rates are listed in ascending order, and the combo box shows them in this order.
		availableBaudRates.add(9600);
		availableBaudRates.add(19200);
		availableBaudRates.add(28800);
		availableBaudRates.add(38400);
		availableBaudRates.add(56000);
		availableBaudRates.add(57600);
		availableBaudRates.add(115200);
		availableBaudRates.add(128000);
		availableBaudRates.add(256000);
		availableBaudRates.add(921600);
		availableBaudRates.add(923076);
		
		// Eight is listed first, so it appears at the top of the data-bits choices.
		availableDataBits.add(8);
		availableDataBits.add(7);
		
		// values() returns the constants in declaration order, which becomes the display order.
		availableParities.addAll(SerialPortParity.values());
		availableStopBits.addAll(SerialPortStopBits.values());
		
		// The port list is read once, when the model is built. The raw Enumeration needs the cast
		// below, and ports that appear later are not added by this class.
		final Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while( ports.hasMoreElements() ) {
            final CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
            availablePorts.add(port.getName());
        }
	}
	
	/**
	 * Sets the common 8N1 framing at 115200 baud. Port and device model are left untouched, so the
	 * current port selection survives a reset.
	 */
	public void loadDefaults() {
		baudRate.setValue(115200);
		dataBits.setValue(8);
		parity.setValue(SerialPortParity.NONE);
		stopBits.setValue(SerialPortStopBits.ONE);
		encryptionModel.setValue("None");
	}
	
	/**
	 * Copies every stored setting except the device model. The configuration's encryption type
	 * goes into the encryptionModel property, the same one that getSerialPortConfiguration reads
	 * back.
	 */
	public void fromSerialPortConfiguration(final SerialPortConfiguration cfg) {
		baudRate.set(cfg.getBaudRate());
		dataBits.set(cfg.getDataBits());
		parity.set(cfg.getParity());
		port.set(cfg.getPort());
		stopBits.set(cfg.getStopBits());
		encryptionModel.set(cfg.getEncryptionType());
	}
	
	/**
	 * Builds a new object on each call, so later edits in the form do not change a configuration
	 * that was already returned.
	 */
	public SerialPortConfiguration getSerialPortConfiguration() {
		final SerialPortConfiguration cfg = new SerialPortConfiguration();
		
		cfg.setBaudRate(baudRate.get());
		cfg.setDataBits(dataBits.get());
		cfg.setParity(parity.get());
		cfg.setPort(port.get());
		cfg.setStopBits(stopBits.get());
		
		// The encryption type is set only when a model is selected. Otherwise the new
		// configuration keeps whatever value its own constructor gives it.
		if (encryptionModel.get() != null)
			cfg.setEncryptionType(encryptionModel.get().toString());
		
		return cfg;
	}

	/**
	 * Getters return the live property objects rather than their values, so callers can bind to
	 * them or set them directly.
	 */
	public StringProperty getDeviceModel() {
		return deviceModel;
	}

	public StringProperty getEncryptionModel() {
		return encryptionModel;
	}

	public BooleanProperty getDisableDeviceModelSelection() {
		return disableDeviceModelSelection;
	}

	public BooleanProperty getDisableEncryptionModelSelection() {
		return disableEncryptionModelSelection;
	}

	public StringProperty getPort() {
		return port;
	}

	public ObjectProperty<Integer> getBaudRate() {
		return baudRate;
	}

	public ObjectProperty<Integer> getDataBits() {
		return dataBits;
	}

	public ObjectProperty<SerialPortParity> getParity() {
		return parity;
	}

	public ObjectProperty<SerialPortStopBits> getStopBits() {
		return stopBits;
	}

	public ObjectProperty<Object> getEncryptionType() {
		return encryptionType;
	}

	public ListProperty<String> getAvailablePorts() {
		return availablePorts;
	}

	public ListProperty<Integer> getAvailableBaudRates() {
		return availableBaudRates;
	}

	public ListProperty<Integer> getAvailableDataBits() {
		return availableDataBits;
	}

	public ListProperty<SerialPortParity> getAvailableParities() {
		return availableParities;
	}

	public ListProperty<SerialPortStopBits> getAvailableStopBits() {
		return availableStopBits;
	}

	public ListProperty<String> getAvailableDeviceModels() {
		return availableDeviceModels;
	}

	public ListProperty<String> getAvailableEncryptionModels() {
		return availableEncryptionModels;
	}
}
