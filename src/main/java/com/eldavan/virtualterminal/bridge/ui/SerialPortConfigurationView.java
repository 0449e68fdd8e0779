/*
 * Builds a serial-port settings form whose layout comes from the FXML file next to this class,
 * with this object acting as both the layout root and its controller. The constructor creates a
 * fresh view model before loading, because loading calls initialize, which binds each combo box to
 * that model. After that, reading or changing the model is how other code reads or sets the form,
 * and the form writes user choices back into it. Choice lists are bound one way from the model,
 * and selected values are bound both ways.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.SerialPortParity;
import com.eldavan.virtualterminal.bridge.SerialPortStopBits;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.util.converter.IntegerStringConverter;

import org.apache.log4j.Logger;

public class SerialPortConfigurationView extends GridPane implements Initializable {
	private final static Logger log = Logger.getLogger(SerialPortConfigurationView.class);
	
	@FXML
	protected ComboBox<String> cmbPort;
	
	@FXML
	protected ComboBox<Integer> cmbBaudRate;
	
	@FXML
	protected ComboBox<Integer> cmbDataBits;
	
	@FXML
	protected ComboBox<SerialPortParity> cmbParity;
	
	@FXML
	protected ComboBox<SerialPortStopBits> cmbStopBits;
	
	@FXML
	protected ComboBox<String> cmbDeviceModel;
	
	@FXML
	protected ComboBox<String> cmbEncryptionModel;
	
	@FXML
	protected Button btnBackToDefaults;
	
	private SerialPortConfigurationViewModel model;
	
	public SerialPortConfigurationView() throws IOException {
		
		final URL url = SerialPortConfigurationView.class.getResource("SerialPortConfigurationView.fxml");
		
		final FXMLLoader loader = new FXMLLoader(url);		
		
		// create a new model
		final SerialPortConfigurationViewModel model = new SerialPortConfigurationViewModel();
		
		setModel(model);
		
		// Setting this as controller makes the loader inject the @FXML fields and call initialize
		// on this instance, and setting it as root makes the FXML content fill this GridPane.
		loader.setController(this);
		loader.setRoot(this);
		loader.load();
		
	}

	/**
	 * Runs once, during load. Bindings target whatever model was set at that moment, so a later
	 * setModel call leaves the controls bound to the first model.
	 */
	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		
		cmbPort.valueProperty().bindBidirectional(model.getPort());
		// One-way item binding means the model owns the choice lists, and edits to the model's
		// list show up in the combo box.
		cmbPort.itemsProperty().bind(model.getAvailablePorts());
		
		cmbBaudRate.valueProperty().bindBidirectional(model.getBaudRate());
		cmbBaudRate.itemsProperty().bind(model.getAvailableBaudRates());
		// Converts between the Integer items and their text, for example 115200 and "115200".
		cmbBaudRate.setConverter(new IntegerStringConverter());
		
		cmbDataBits.valueProperty().bindBidirectional(model.getDataBits());
		cmbDataBits.itemsProperty().bind(model.getAvailableDataBits());
		cmbDataBits.setConverter(new IntegerStringConverter());
		
		cmbParity.valueProperty().bindBidirectional(model.getParity());
		cmbParity.itemsProperty().bind(model.getAvailableParities());
		cmbParity.setConverter(new EnumStringConverter<SerialPortParity>(SerialPortParity.class));
		
		cmbStopBits.valueProperty().bindBidirectional(model.getStopBits());
		cmbStopBits.itemsProperty().bind(model.getAvailableStopBits());
		cmbStopBits.setConverter(new EnumStringConverter<SerialPortStopBits>(SerialPortStopBits.class));
		
		cmbDeviceModel.valueProperty().bindBidirectional(model.getDeviceModel());
		// Bound both ways so the model can enable or disable the selector. The model starts with
		// device selection enabled and encryption selection disabled.
		cmbDeviceModel.disableProperty().bindBidirectional(model.getDisableDeviceModelSelection());
		cmbDeviceModel.itemsProperty().bind(model.getAvailableDeviceModels());
		
		cmbEncryptionModel.valueProperty().bindBidirectional(model.getEncryptionModel());
		cmbEncryptionModel.disableProperty().bindBidirectional(model.getDisableEncryptionModelSelection());
		cmbEncryptionModel.itemsProperty().bind(model.getAvailableEncryptionModels());
	}
	
	public SerialPortConfigurationViewModel getModel() {
		return model;
	}

	/**
	 * Only replaces the reference and does not rebind controls already bound in initialize.
	 */
	public void setModel(SerialPortConfigurationViewModel model) {
		this.model = model;
	}
}
