package com.zalletia.escreen.socket;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.log.CommandListener;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Socket 读取器
 * 
 * <p>从 TCP Socket 连接中读取数据，主要用于接收命令。
 * 作为单独的线程运行，与 SocketWriter 分开。</p>
 * 
 * <h3>支持的命令：</h3>
 * <ul>
 *   <li>"next": 以命令 1 通知回调</li>
 *   <li>读取超时: 以命令 2 通知回调</li>
 * </ul>
 */
public class SocketReader implements Runnable {

	private ContextApp app;
	private volatile boolean stopped;
	private InputStream input;

	private CommandListener callback;

	/**
	 * 创建读取器
	 * 
	 * @param callback 命令回调
	 * @param app 应用上下文
	 */
	public SocketReader(CommandListener callback, ContextApp app) {
		this.app = app;
		this.callback = callback;
		try {
			// 设置读取超时为 500 毫秒
			app.getSocket().setSoTimeout(500);
			input = app.getSocket().getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止读取
	 * 
	 * <p>设置停止标志，读取线程将在下次循环时退出</p>
	 */
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		byte[] cache = new byte[1024];
		// 循环读取直到停止
		while (!stopped) {
			try {
				int len = input.read(cache);
				if (len > -1) {
					// Only a read holding exactly "next" matches. If it arrives split across reads
					// or joined with other bytes, it does not match.
					String comm = new String(cache, 0, len);
					// 处理 "next" 命令
					if (comm.equals("next")) {
						callback.onCommand(1);
					}
				} else {
					// At end of stream the peer is gone, and reading ends.
					break;
				}
			} catch (SocketTimeoutException e) {
				// 读取超时，通知回调
				callback.onCommand(2);
			} catch (Exception e) {
				// 读取出错（连接断开等），结束读取
				break;
			}
		}
	}
}
