package com.zalletia.escreen.socket;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.log.CommandListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket 连接管理器
 * 
 * <p>管理 TCP Socket 的读写操作，使用独立的线程进行 I/O。</p>
 * 
 * <h3>功能说明：</h3>
 * <ul>
 *   <li>统一管理 SocketReader 和 SocketWriter 线程</li>
 *   <li>提供发送数据的接口</li>
 *   <li>提供停止读写的方法</li>
 * </ul>
 */
public class SocketConnection {

	/** 线程池 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/** Socket 读取器 */
	private SocketReader reader;

	/** Socket 写入器 */
	private SocketWriter writer;
	
	/**
	 * 创建 Socket 连接
	 * 
	 * @param callback 命令回调
	 * @param app 应用上下文
	 */
	public SocketConnection(CommandListener callback, ContextApp app) {
		reader = new SocketReader(callback, app);
		writer = new SocketWriter(app);
		
		// Reader and writer each hold a pooled thread until stopped. The pool is shared by every
		// connection.
		executor.execute(reader);
		executor.execute(writer);
	}
	
	/**
	 * 停止连接
	 * 
	 * <p>停止读取和写入线程</p>
	 */
	public void stop() {
		// Stopping only sets flags. The reader exits within about 500 ms, after its next read
		// timeout.
		reader.stop();
		writer.stop();
	}

    /**
     * 发送数据
     * 
     * <p>将数据放入发送队列</p>
     * 
     * @param data 要发送的数据
     */
	public void send(byte[] data) {
		writer.send(data);
	}
}
