package com.ericsson.cmsmetrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

/**
 * Loopback socket that plays Graphite on the port of the test metrics.properties.
 */
final class GraphiteSocket {

	/**
	 * GraphiteSocket constructor.
	 */
	private GraphiteSocket() {

	}

	/**
	 * Wait at most 90 seconds for the reporter's first report; the reporter closes the connection
	 * after each one.
	 * 
	 * @return the plaintext lines of the report
	 * @throws IOException
	 */
	static String firstReport() throws IOException {
		try (ServerSocket server = new ServerSocket(42003, 50, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(90000);
			try (Socket socket = server.accept(); Scanner scanner = new Scanner(socket.getInputStream(), "UTF-8")) {
				socket.setSoTimeout(90000);
				return scanner.useDelimiter("\\A").next();
			}
		}
	}
}
