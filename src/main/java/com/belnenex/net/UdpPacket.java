/*
 * Wraps a DatagramPacket and, on first request, copies its received bytes into data, which caches
 * them. Label and timestamp are only stored.
 */
package com.belnenex.net;

import java.net.DatagramPacket;

public class UdpPacket {
	private DatagramPacket packet = null;
	private String label = "";
	private byte[] data = null;
	private long timestamp;
	
	protected UdpPacket() {
	}
	
	public UdpPacket(byte[] buf, int length) {
	    packet = new DatagramPacket(buf, length);
	}
	
	public DatagramPacket getPacket() {
		return packet;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLabel(String label) {
	    this.label = label;
    }
	
	public byte[] getData() {
		// After the first call the cached array is returned, so later changes to the datagram are
		// not seen.
		if (data != null) {
			return data;
		}
		DatagramPacket pkt = getPacket();
		// Only the first getLength() bytes are copied, not the whole receive buffer.
		int size = pkt.getLength();
		data = new byte[size];
		System.arraycopy(pkt.getData(), 0, data, 0, size);
		return data;
	}
	
	@Override
    public String toString() {
		// Decodes the bytes with the platform default charset.
		return new String(getData());
    }
}
