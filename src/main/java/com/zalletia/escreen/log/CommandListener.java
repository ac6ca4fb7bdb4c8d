package com.zalletia.escreen.log;

/**
 * 命令接口
 * 
 * <p>定义了从 Socket 读取命令后的回调接口。
 * 当收到控制命令时，会调用此接口的 onCommand 方法。</p>
 * 
 * <h3>命令类型：</h3>
 * <ul>
 *   <li>1: 收到 "next" 命令</li>
 *   <li>2: 读取超时</li>
 * </ul>
 */
public interface CommandListener {
	
	/**
	 * 收到命令回调
	 * 
	 * @param command 命令类型（1="next" 命令，2=读取超时）
	 */
	public void onCommand(int command);
}
