/*
 * Serves as a JavaFX panel for editing terminal settings, built from its FXML layout with itself
 * as both root and controller. load copies a configuration into the nested TCP and serial subviews
 * and selects the matching mode toggle. getSettings goes the other way, using the selected toggle
 * to decide which subview's values go into a new configuration. The serial subview's device-model
 * choice is disabled once, at initialization.
 */
package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.ui.JposSerialPortConfigurationView;
import com.eldavan.virtualterminal.bridge.ui.TcpConfigurationView;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class VerifoneConfigurationView extends VBox implements IPosDeviceConfigurationView, Initializable {
	@FXML
	protected ToggleGroup ConnMode;
	
	@FXML
	protected ToggleButton tbtnSerialPort;
	
	@FXML
	protected ToggleButton tbtnTcpConnection;
	
	@FXML
	protected JposSerialPortConfigurationView jposSerial;
	
	@FXML
	protected TcpConfigurationView tcpConfig;
	
	public VerifoneConfigurationView() throws IOException {
		FXMLLoader loader = new FXMLLoader(VerifoneConfigurationView.class.getResource("VerifoneConfigurationView.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		loader.load();
	}
	
	@Override
	public void load(PosDeviceConfiguration settings) {
		if (settings instanceof VerifoneConfiguration) {
			VerifoneConfiguration configuration = (VerifoneConfiguration) settings;

			// TCP fields are filled whatever the mode, so switching to TCP afterwards shows the
			// saved address and port.
			this.tcpConfig.setServerAddress(configuration.getNetworkAddress());
			Integer port = configuration.getNetworkPort();
			// A null port becomes 0 and a null mode becomes serial, matching the defaults of a new
			// configuration.
			if (port == null) {
				port = 0;
			}
			
			this.tcpConfig.setPort(port);
			
			VerifoneTerminalConnectionMode cmode = configuration.getConnectionMode();
			if (cmode == null) {
				cmode = VerifoneTerminalConnectionMode.SERIAL;
			}
			
			switch (cmode) {
			case SERIAL:
				this.jposSerial.load(configuration);

				// Only the serial path loads the serial subview, enables encryption selection and
				// adds the two encryption names the driver defines.
				this.jposSerial.getModel().getDisableEncryptionModelSelection().set(false);
				
				this.jposSerial.getModel().getAvailableEncryptionModels().add(VerifoneDriver.VERIFONE_ENCRYPTION_NONE);
				this.jposSerial.getModel().getAvailableEncryptionModels().add(VerifoneDriver.VERIFONE_ENCRYPTION_P2P);
				
				this.tbtnSerialPort.setSelected(true);
				break;
			case TCP_IP:
				this.tbtnTcpConnection.setSelected(true);
				break;
		}
		} else {
			// Any other configuration type is rejected here, and so is null, since instanceof is
			// false for null.
			throw new IllegalArgumentException("argument is not a VerifoneConfiguration object");
		}
	}

	@Override
	public PosDeviceConfiguration getSettings() {
		VerifoneConfiguration vf = new VerifoneConfiguration();
		fillConfiguration(vf);
		return vf;
	}
	
	public void fillConfiguration(VerifoneConfiguration vf) {
		// Any state other than the serial toggle being selected, including no toggle at all, saves
		// as TCP/IP. In serial mode the network fields keep their defaults: a null address and
		// port 0.
		if (tbtnSerialPort.isSelected()) {
			vf.setConnectionMode(VerifoneTerminalConnectionMode.SERIAL);
			this.jposSerial.fillConfiguration(vf);
		} else {
			vf.setConnectionMode(VerifoneTerminalConnectionMode.TCP_IP);
			vf.setNetworkAddress(this.tcpConfig.getServerAddress());
			vf.setNetworkPort(this.tcpConfig.getPort());
		}		
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.jposSerial.getModel().getDisableDeviceModelSelection().set(true);
	}
}
