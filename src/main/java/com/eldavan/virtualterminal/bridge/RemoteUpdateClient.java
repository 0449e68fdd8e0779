/*
 * Opens a TCP connection to the given host on fixed port 50814 and sends the text "Update:"
 * followed by the file path. Any IOException is printed, and the constructor still returns
 * normally.
 */
package com.eldavan.virtualterminal.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class RemoteUpdateClient {

	public RemoteUpdateClient(String remoteIP, String pathToFile) {
		try {
			int port = 50814;
			Socket socket = new Socket(remoteIP, port);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

			pathToFile = "Update:" + pathToFile;
			// The message goes out as raw bytes in the platform default charset, with no
			// terminator or length prefix.
			socket.getOutputStream().write(pathToFile.getBytes());

		} catch (IOException e) {

			e.printStackTrace();
		}

	}
}
