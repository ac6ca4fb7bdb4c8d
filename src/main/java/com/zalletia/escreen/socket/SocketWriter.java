package com.zalletia.escreen.socket;

import com.zalletia.belnenex.ContextApp;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * SOCKET 数据发送模块
 * 
 * <p>独立线程，用于发送网络数据。数据从队列中取出并通过 TCP 连接发送。
 * 该线程由 SocketConnection 管理。</p>
 */
public class SocketWriter implements Runnable {

	/** 数据队列 */
	private BlockingQueue<byte[]> queue;

	/** 应用上下文 */
	private ContextApp app;

	/** 停止标志 */
	private volatile boolean stopped;
	
	/** 输出流 */
	private OutputStream output;
	
	/**
	 * 创建写入器
	 * 
	 * @param app 应用上下文
	 */
	public SocketWriter(ContextApp app) {
		this.app = app;
		// Capacity 10: send() blocks while ten packets are waiting.
		queue = new ArrayBlockingQueue<byte[]>(10);
		try {
			output = app.getSocket().getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止写入
	 * 
	 * <p>设置停止标志并唤醒队列等待线程</p>
	 */
	public void stop() {
		stopped = true;
		// The empty array wakes a take() blocked in run(). Empty packets are never written. If the
		// queue is full, offer drops the wake-up silently.
		queue.offer(new byte[0]);
		Thread.interrupted();
	}

    /**
     * 发送数据
     * 
     * <p>将数据放入发送队列，线程会自动取出并发送</p>
     * 
     * @param packet 要发送的数据
     */
	public void send(byte[] packet){
		try {
			queue.put(packet);
		} catch (InterruptedException e) {
			// 插入被中断异常
			e.printStackTrace();
		}
	}

    /**
     * 线程入口函数
     * 
     * <p>从队列取出数据并发送，直到停止</p>
     */
	@Override
	public void run() {
		byte[] packet = null;
		
		// 循环发送数据直到停止
		while (!stopped) {
			// 从队列获取数据
			try {
				packet = queue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}

			// 获取到数据后发送
			if (packet != null && packet.length > 0) {
				try {
					output.write(packet);
					output.flush();
				} catch (Exception e) {
					// 写入失败时忽略该数据
				}
			}
		}
	}
}
