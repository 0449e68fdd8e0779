/*
 * Edits an IngenicoConfiguration in a JavaFX form. The constructor loads the FXML layout with this
 * object as both root and controller, and initialize then fills the mode choice and ties which
 * sub-form is shown to the chosen mode. load copies a stored configuration into the controls, and
 * getSettings reads them back into a new object. The serial and TCP/IP sub-forms keep their own
 * values, so switching modes hides a sub-form without clearing it.
 */
package com.eldavan.virtualterminal.ingenico;

import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.ui.SerialPortConfigurationView;
import com.eldavan.virtualterminal.bridge.ui.TcpConfigurationView;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

public class IngenicoConfigurationView extends VBox implements IPosDeviceConfigurationView, Initializable {
    @FXML
    protected ChoiceBox<IngenicoConnectionMode> connectionMode;
    @FXML
    protected SerialPortConfigurationView serialPort;
    @FXML
    protected TcpConfigurationView tcpIp;

    public IngenicoConfigurationView() throws IOException {
        FXMLLoader loader = new FXMLLoader(IngenicoConfigurationView.class.getResource("IngenicoConfigurationView.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        loader.load();
    }

    @Override
    public void load(PosDeviceConfiguration config) {
        // A null config leaves the form untouched. A sub-form is only overwritten when the stored
        // config has that part, so values already in it survive a config that lacks it.
        if (config == null) {
            return;
        }
        if (!(config instanceof IngenicoConfiguration)) {
            throw new IllegalArgumentException("argument is not a IngenicoConfiguration object");
        }
        IngenicoConfiguration cfg = (IngenicoConfiguration) config;
        this.connectionMode.setValue(cfg.getMode());
        if (cfg.getTcpIp() != null) {
            this.tcpIp.fromTcpIpConfiguration(cfg.getTcpIp());
        }
        if (cfg.getSerialPort() != null) {
            this.serialPort.getModel().fromSerialPortConfiguration(cfg.getSerialPort());
        }
    }

    @Override
    public PosDeviceConfiguration getSettings() {
        // Both sub-forms are copied whatever the mode. deviceName stays null, and
        // IngenicoDriver.connectDevice turns that into "ingenico rba".
        IngenicoConfiguration cfg = new IngenicoConfiguration();
        cfg.setMode(this.connectionMode.getValue());
        cfg.setSerialPort(this.serialPort.getModel().getSerialPortConfiguration());
        cfg.setTcpIp(this.tcpIp.getTcpConfiguration());
        return cfg;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.serialPort.getModel().getDisableDeviceModelSelection().set(true);
        this.connectionMode.getItems().addAll(IngenicoConnectionMode.values());
        // Only the sub-form matching the mode is visible, so with USB_HID or no selection neither
        // shows; binding managed to visible makes a hidden sub-form take no layout space.
        this.tcpIp.visibleProperty().bind(
                Bindings.equal(this.connectionMode.valueProperty(), IngenicoConnectionMode.TCP_IP));
        this.tcpIp.managedProperty().bind(this.tcpIp.visibleProperty());

        this.serialPort.visibleProperty().bind(
                Bindings.equal(this.connectionMode.valueProperty(), IngenicoConnectionMode.SERIAL));
        this.serialPort.managedProperty().bind(this.serialPort.visibleProperty());
    }
}
