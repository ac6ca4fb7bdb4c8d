package com.belnenex.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * A UDP socket bound to a local port with address reuse, so two listeners of the app can share
 * the port.
 */
public class UdpEndpoint {
	private static final int MAX_PACKET = 2048;
	private DatagramSocket socket;

	public UdpEndpoint(int port) {
		try {
			// Created unbound so that address reuse is turned on before bind.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Blocks for the next datagram; null once the socket is closed.
	 */
	public UdpPacket receive() {
		// A datagram longer than 2048 bytes is cut to 2048.
		UdpPacket packet = new UdpPacket(new byte[MAX_PACKET], MAX_PACKET);
		try {
			socket.receive(packet.getPacket());
			// The time of arrival, taken once receive returns.
			packet.setTimestamp(System.currentTimeMillis());
			return packet;
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		socket.close();
	}
}
