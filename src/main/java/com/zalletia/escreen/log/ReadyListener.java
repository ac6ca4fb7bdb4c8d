package com.zalletia.escreen.log;

/**
 * 就绪通知接口
 */
public interface ReadyListener {
	
	/** 就绪回调 */
	public void onReady();
}
