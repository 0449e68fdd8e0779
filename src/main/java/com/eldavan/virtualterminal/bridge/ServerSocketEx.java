package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.eldavan.virtualterminal.bridge.util.NoArgEventHandlerCollection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Wrapping over normal server socket, with start & stop listening functions
 * and events 
 * 
 *
 */
public class ServerSocketEx {
	private static final Logger log = Logger.getLogger(ServerSocketEx.class);

	private ServerThread serverThread;
	private ServerSocket serverSocket;
	private volatile boolean isStopped = false;
	private volatile CountDownLatch stopLatch;
	private int port;	

	EventHandlerCollection<Socket> connectionListeners; 
	NoArgEventHandlerCollection serverStartListeners;
	NoArgEventHandlerCollection serverStopListeners;

	/**
	 * Service that can be listen on a port
	 * 
	 * @param port
	 * @throws IOException 
	 */
	public ServerSocketEx(int port) throws IOException {
		serverThread = new ServerThread();

		connectionListeners = new EventHandlerCollection<Socket>();
		serverStartListeners = new NoArgEventHandlerCollection();
		serverStopListeners = new NoArgEventHandlerCollection();

		this.port = port;
		{
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(500);
		}
	}

	/**
	 * Start server, non-blocking call
	 */
	public void start() {
		stopLatch = new CountDownLatch(1);
		isStopped = false;
		serverThread.start();
	}

	/**
	 * Stop server
	 */
	public void stop() {
		isStopped = true;
	}
	
	/**
	 * Wait till server stop
	 * 
	 */
	public void awaitForStop() {
		try {
			stopLatch.await();
		} catch (InterruptedException e) {
			log.error(e);
		}
	}

	/**
	 * Add listener to detect when server started listening
	 * 
	 * This function is useful to know when server is ready to accept
	 * connections
	 * 
	 * @param listener
	 */
	public void addServerStartListener(Runnable listener) {
		serverStartListeners.add(listener);
	}

	/**
	 * Remove listener
	 * 
	 * @param listener
	 */
	public void removeServerStartListener(Runnable listener) {
		serverStartListeners.remove(listener);
	}

	/**
	 * Add listener that will receive notification when server stopped listening
	 * 
	 * @param listener
	 */
	public void addServerStopListener(Runnable listener) {
		serverStopListeners.add(listener);
	}

	/**
	 * Remove listener
	 * 
	 * @param listener
	 */
	public void removeServerStopListener(Runnable listener) {
		serverStopListeners.remove(listener);
	}

	/**
	 * Add listener that will receive notification on new connection
	 * 
	 * @param onConnectionListener
	 */
	public void addConnectionListener(Consumer<Socket> onConnectionListener) {
		connectionListeners.add(onConnectionListener);
	}

	/**
	 * Remove listener
	 * 
	 * @param onConnectionListener
	 */
	public void removeConnectionListener(Consumer<Socket> onConnectionListener) {
		connectionListeners.remove(onConnectionListener);
	}

	/**
	 * Get the port number the server was created for
	 * @return listen port
	 */
	public int getPort() {
		return port;
	}

	private class ServerThread extends Thread {

		@Override
		public void run() {
			setName("ServerSocketEx-Server");

			serverStartListeners.raise();
			do {
				try {
					Socket client;
					try {
						client = serverSocket.accept();
					} catch (SocketTimeoutException ex) {
						continue;
					}

					log.info("New client connection");
					connectionListeners.raise(client);

				} catch (IOException ex) {
					log.error("Error on server socket", ex);
				}

			} while (!isStopped);

			try {
				serverSocket.close();
			} catch (IOException e) {
				log.error("Error stopping server", e);
			}

			serverStopListeners.raise();
			stopLatch.countDown();
		}
	}
}
