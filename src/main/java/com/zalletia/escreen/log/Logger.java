package com.zalletia.escreen.log;

import android.util.Log;

/**
 * 日志工具类
 * 
 * <p>提供简单的日志输出功能，用于调试信息。
 * 日志使用标签 "devlog" 输出到 Android Logcat。</p>
 * 
 * <h3>使用说明：</h3>
 * <ul>
 *   <li>enabled 标志控制日志是否输出</li>
 *   <li>默认不启用，调试时需要设置为 true</li>
 * </ul>
 */
public final class Logger {
	
	/** 全局日志使能标志 */
	public static boolean enabled = false;

	/** 日志标签 */
	private static String tag = "devlog";

	/**
	 * 打印错误日志
	 * 
	 * @param message 日志内容
	 * @return 日志返回值
	 */
	public static int error(String message) {
		// This returns -1 when logging is off or the message is null, and Log.e's result
		// otherwise.
		return (enabled) ? (message != null) ? Log.e(tag, message) : -1 : -1;
	}

	/**
	 * 打印调试日志
	 * 
	 * @param message 日志内容
	 * @return 日志返回值
	 */
	public static int debug(String message) {
		return (enabled) ? (message != null) ? Log.d(tag, message) : -1 : -1;
	}
}
