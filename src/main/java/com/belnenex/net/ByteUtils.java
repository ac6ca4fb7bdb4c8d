/*
 * Converts between Java numbers and big-endian byte arrays for packet records. Floats go through
 * ByteBuffer, whose default byte order is big-endian, and integers are packed or unpacked one byte
 * at a time with shifts and masks.
 */
package com.belnenex.net;

import java.nio.ByteBuffer;

public class ByteUtils {
	
	public static float bytesToFloat(byte[] b) {
	    return ByteBuffer.wrap(b).asFloatBuffer().get();
	}
	
	/**
	 * Reads b[start..end], end included, as a big-endian integer: bytes 0x01, 0x02 give 0x0102 =
	 * 258. Given more than four bytes, the earliest ones are shifted out.
	 */
	public static int bytesToInt(byte[] b, int start, int end) {
		int var = 0;
		
		for(int i = start; i <= end; ++i) {
			var = (var << 8) | (b[i] & 0xff);
		}
		
		return var;
	}

	
	public static byte[] floatToBytes(float f) {
		int size = Float.SIZE / 8;
		ByteBuffer byteBuffer = ByteBuffer.allocate(Float.SIZE / 8);
		byte[] buffer = new byte[size];
		byteBuffer.asFloatBuffer().put(f);
		byteBuffer.get(buffer);
		
		return buffer;
	}
	
	public static byte[] intToBytes(int length, int size) {
		return longToBytes(length, size, 1);
	}
	
	/**
	 * order 1 writes the most significant byte first, and any other value writes the least
	 * significant first: 258 with size 2 gives {0x01, 0x02} for order 1, otherwise {0x02, 0x01}.
	 */
	public static byte[] longToBytes(long length, int size, int order) {

		byte bytes[] = new byte[size];
		if(order == 1) {
			for (int i=0; i<size; i++){
				bytes[i]=(byte)(0xff & (length >> (size-1-i) * 8));
			}
		} else {
			for (int i=size-1; i>=0; i--){
				bytes[i]=(byte)(0xff & (length >> i * 8));
			}
		}
		return bytes;
	}
}
