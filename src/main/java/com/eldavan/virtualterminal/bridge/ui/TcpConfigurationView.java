/*
 * Builds a TCP host-and-port form from the FXML file next to this class, with this object acting
 * as both the layout root and its controller. The server address is exposed straight through the
 * server text field's text property. The port lives in a separate IntegerProperty that is kept in
 * step with the port text field. The two configuration methods copy between these properties and a
 * TcpIpConfiguration object.
 */
package com.eldavan.virtualterminal.bridge.ui;

import com.eldavan.virtualterminal.bridge.TcpIpConfiguration;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.converter.NumberStringConverter;

public class TcpConfigurationView extends GridPane implements Initializable {

	@FXML
	protected TextField txtPort;
	
	@FXML
	protected TextField txtServer;
	
	public TcpConfigurationView() throws IOException {
		final FXMLLoader fxmlLoader = new FXMLLoader(
				TcpConfigurationView.class.getResource("TcpConfigurationView.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		fxmlLoader.load();
	}

	/**
	 * txtServer is injected during load, so this accessor and the ones that use it work only after
	 * the constructor finishes.
	 */
	public StringProperty serverAddressProperty() {
		return txtServer.textProperty();
	}
	
	public void setServerAddress(final String value) {
		serverAddressProperty().set(value);
	}
	
	public String getServerAddress() {
		return serverAddressProperty().get();
	}
	
	/**
	 * Field initializers run before the constructor body, so this property already exists when
	 * load() calls initialize and binds it.
	 */
	private final IntegerProperty port = new SimpleIntegerProperty();
	 
	public IntegerProperty portProperty() {
	    return port;
	}
	 
	/**
	 * The value is unboxed into an int, so passing null throws a NullPointerException.
	 */
	public void setPort(final Integer value) {
		port.set(value);
	}
	
	/**
	 * Returns 0 until a port is set or typed.
	 */
	public Integer getPort() {
		return port.getValue();
	}

	public TcpIpConfiguration getTcpConfiguration() {
		final TcpIpConfiguration cfg = new TcpIpConfiguration();
		cfg.setHostAddress(getServerAddress());
		cfg.setPort(getPort());
		return cfg;
	}
	
	public void fromTcpIpConfiguration(final TcpIpConfiguration cfg) {
		setServerAddress(cfg.getHostAddress());
		setPort(cfg.getPort());
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Typed text is parsed into the port and the port is formatted back into text.
		// NumberStringConverter uses the default locale's number format, so in an English locale
		// 8080 displays as "8,080".
		Bindings.bindBidirectional(txtPort.textProperty(), portProperty(), new NumberStringConverter());
	}
	
}
