package com.zalletia.escreen.log;

import java.io.ByteArrayOutputStream;

/**
 * 数据包发送器
 * 
 * <p>负责将图片数据分块封装成数据包并发送。
 * 每个数据包包含协议头和负载数据，用于在网络上传输图片。</p>
 * 
 * <h3>说明：</h3>
 * <ul>
 *   <li>将大图片数据分割成小块，每块不超过 1400 字节</li>
 *   <li>每个数据包包含完整的协议头信息</li>
 *   <li>支持通过 ChunkListener 回调传递数据包</li>
 * </ul>
 */
public class PacketSender {

	/** 字节数组输出流 */
	private ByteArrayOutputStream out;
	
	/** 数据块监听器 */
	private ChunkListener listener;
	
	/** 发送器是否有效 */
	private boolean active;
	
	/**
	 * 创建数据包发送器
	 */
	public PacketSender() {
		out = new ByteArrayOutputStream();
		active = true;
	}
	
	/**
	 * 将整数写入缓冲区
	 * 
	 * @param buffer 目标缓冲区
	 * @param offset 写入偏移量
	 * @param val 要写入的整数值
	 */
	public static void writeInt(byte[] buffer, int offset, int val) {
		// 按网络字节顺序（大端序）写入整数
		buffer[offset]=(byte)((val>>24)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>16)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>8)&0xFF);
		offset++;
		buffer[offset]=(byte)((val)&0xFF);
	}
	
	/**
	 * 将长整数写入缓冲区
	 * 
	 * @param buffer 目标缓冲区
	 * @param offset 写入偏移量
	 * @param val 要写入的长整数值
	 */
	public static void writeLong(byte[] buffer, int offset, long val) {
		// 按网络字节顺序（大端序）写入长整数
		buffer[offset]=(byte)((val>>56)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>48)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>40)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>32)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>24)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>16)&0xFF);
		offset++;
		buffer[offset]=(byte)((val>>8)&0xFF);
		offset++;
		buffer[offset]=(byte)((val)&0xFF);
	}
	
	/**
	 * 发送图片数据块
	 * 
	 * <p>将图片数据分割成 1400 字节的数据块，并为每个块封装协议头</p>
	 * 
	 * @param type 数据类型标识
	 * @param timestamp 时间戳
	 * @param frameIndex 帧索引
	 * @param frameRate 帧率
	 * @param chunk 数据块缓冲区
	 * @param data 图片数据
	 */
	public void sendChunks(int type, long timestamp, long frameIndex, int frameRate, byte[] chunk, byte[] data) {
		int length = data.length;
		final int size = 1400;
		int numFull = length/size;
		// numChunks is the index of the last chunk. For 3000 bytes: 2 full chunks plus 200 bytes
		// gives 2. For 2800 bytes it gives 1. Empty data sends nothing.
		int numChunks = length%size>0?numFull:numFull-1;
		int dataSize;

		for(int i=0; i<numFull; i++) {
			dataSize = size;
			
			// The header is 44 bytes at offsets 0, 4, 8, 16, 20, 24, 28, 36 and 40, so chunk must
			// hold at least 1444 bytes.
			writeInt(chunk, 0, 1);
			writeInt(chunk, 4, type);
			writeLong(chunk, 8, frameIndex);
			writeInt(chunk, 16, length);
			writeInt(chunk, 20, i);
			writeInt(chunk, 24, numChunks);
			writeLong(chunk, 28, timestamp);
			writeInt(chunk, 36, dataSize);
			writeInt(chunk, 40, frameRate);
	        System.arraycopy(data, i*size, chunk, 44, dataSize);
			
	        // The same chunk buffer is overwritten for the next piece, so the listener must use or
	        // copy it before returning.
	        if(listener!= null)
	        	listener.onChunk(chunk);
		}
		
		if(length%size>0) {
			// 剩余不足 1400 字节的数据作为最后一块发送
			dataSize = length%size;
			
			writeInt(chunk, 0, 1);
			writeInt(chunk, 4, type);
			writeLong(chunk, 8, frameIndex);
			writeInt(chunk, 16, length);
			writeInt(chunk, 20, numFull);
			writeInt(chunk, 24, numChunks);
			writeLong(chunk, 28, timestamp);
			writeInt(chunk, 36, dataSize);
			writeInt(chunk, 40, frameRate);
	        System.arraycopy(data, numFull*size, chunk, 44, dataSize);
	        
	        if(listener!= null)
	        	listener.onChunk(chunk);
		}
	}
	
    /** 数据块监听器接口 */
	public interface ChunkListener {
		/**
		 * 收到数据块回调
		 * 
		 * @param chunk 数据包缓冲区
		 */
		public void onChunk(byte[] chunk);
	}
	
	/**
	 * 设置数据块监听器
	 * 
	 * @param listener 监听器实例
	 */
	public void setListener(ChunkListener listener) {
		this.listener = listener;
	}
}
