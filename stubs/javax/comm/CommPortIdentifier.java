// Stand-in for javax.comm (not available): serial port identifiers, handed on to jSerialComm.
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPort;

public class CommPortIdentifier {
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /** The serial ports of this system. */
    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.add(new CommPortIdentifier(port.getSystemPortPath()));
        }
        return ports.elements();
    }

    /** A port by its name or device path, e.g. COM3 or /dev/ttyUSB0. */
    public static CommPortIdentifier getPortIdentifier(String name) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IOException("No such port: " + name);
        }
        return new CommPortIdentifier(name);
    }

    public String getName() {
        return name;
    }

    /** Opens the port; fails when it cannot be opened within the time given. */
    public CommPort open(String owner, int timeoutMillis) throws IOException {
        SerialPort port = SerialPort.getCommPort(name);
        if (!port.openPort(timeoutMillis)) {
            throw new IOException("Port " + name + " cannot be opened for " + owner);
        }
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        return new CommPort(port);
    }
}
