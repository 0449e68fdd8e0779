/*
 * Holds a TCP host and port as JavaFX properties, so UI controls can bind to them. It also exposes
 * plain getters and setters for JAXB marshalling.
 */
package com.eldavan.virtualterminal.bridge;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.ToString;

@SuppressWarnings("WeakerAccess")
@XmlRootElement
@ToString
public class TcpIpConfiguration {
    /**
     * Each value lives only in its property object. The setter and getter both go through the
     * xxxProperty() accessor, so a binding sees every change.
     */
    private StringProperty hostAddress = new SimpleStringProperty(this, "hostAddress");
    public StringProperty hostAddressProperty() { return hostAddress; }
    public void setHostAddress(String value) { hostAddressProperty().set(value); }
    public String getHostAddress() { return hostAddressProperty().get(); }

    /**
     * An unset port reads as 0, and an unset host address reads as null.
     */
    private IntegerProperty port = new SimpleIntegerProperty(this, "port");
    public IntegerProperty portProperty() { return port; }
    public void setPort(int value) { portProperty().set(value); }
    public int getPort() { return portProperty().get(); }
}
