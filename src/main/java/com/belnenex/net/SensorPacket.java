/*
 * Carries one sensor reading as a fixed 20-byte record: x, y and z as big-endian floats at offsets
 * 0, 4 and 8, then accuracy at 12 and the sensor type at 16 as four-byte big-endian ints.
 * setFromEvent fills the fields from an Android SensorEvent before serialize runs, and deserialize
 * fills them from received bytes.
 */
package com.belnenex.net;

import android.hardware.SensorEvent;

public class SensorPacket extends DataPacket {
	private float valueX;
	private float valueY;
	private float valueZ;
	private int accuracy;
	private int sensorType;
	
	public SensorPacket(int size) {
		allocate(size);
	}
	
	public SensorPacket(UdpPacket packet) {
		super(packet);
	}
	
	/**
	 * The record's type field; the receiver sends 1536 to show the keyboard.
	 */
	public int getKeyCode() {
		return sensorType;
	}
	
	public void setFromEvent(SensorEvent event) {
		// The event must carry at least three values, or this indexing throws.
		valueX = event.values[0];
		valueY = event.values[1];
		valueZ = event.values[2];
		accuracy = event.accuracy;
		sensorType = event.sensor.getType();
	}
	
	@Override
	protected void deserialize(byte[] data) {
		// data must hold at least 20 bytes, and the index pairs follow the same layout that
		// serialize writes.
		valueX = ByteUtils.bytesToFloat(copyRange(data, 0, 3));
		valueY = ByteUtils.bytesToFloat(copyRange(data, 4, 7));
		valueZ = ByteUtils.bytesToFloat(copyRange(data, 8, 11));
		accuracy = ByteUtils.bytesToInt(data, 12, 15);
		sensorType = ByteUtils.bytesToInt(data, 16, 19);
	}
	
	@Override
	protected byte[] serialize() {
		// 20 bytes is five four-byte fields.
		byte[] record = new byte[20];
		
		putRange(record, ByteUtils.floatToBytes(valueX), 0, 3);
		putRange(record, ByteUtils.floatToBytes(valueY), 4, 7);
		putRange(record, ByteUtils.floatToBytes(valueZ), 8, 11);
		putRange(record, ByteUtils.intToBytes(accuracy, 4), 12, 15);
		putRange(record, ByteUtils.intToBytes(sensorType, 4), 16, 19);
		
		return record;
	}
}
