package com.belnenex.net;

/**
 * A fixed record carried in a UDP packet; subclasses name the fields.
 */
public abstract class DataPacket {
	private byte[] buffer;

	protected DataPacket() {
	}

	public DataPacket(UdpPacket packet) {
		// deserialize runs before the subclass's own field initializers, and they can overwrite
		// what it set.
		deserialize(packet.getData());
	}

	protected void allocate(int size) {
		buffer = new byte[size];
	}

	/**
	 * Bytes start through end inclusive.
	 */
	protected static byte[] copyRange(byte[] src, int start, int end) {
		// Both ends are inclusive: start 2 and end 5 give 4 bytes.
		byte[] range = new byte[end - start + 1];
		System.arraycopy(src, start, range, 0, range.length);
		return range;
	}

	/**
	 * Writes src into dst at start through end inclusive.
	 */
	protected static void putRange(byte[] dst, byte[] src, int start, int end) {
		System.arraycopy(src, 0, dst, start, end - start + 1);
	}

	protected abstract void deserialize(byte[] data);

	protected abstract byte[] serialize();
}
