package com.zalletia.escreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 截屏服务的 AIDL 接口
 * 
 * <p>通过 Binder 机制实现远程过程调用，
 * 允许其他进程控制截屏行为。</p>
 * 
 * <h3>使用方式：</h3>
 * <ol>
 *   <li>通过 bindService 获取 Binder 对象</li>
 *   <li>调用相应方法控制截屏服务</li>
 * </ol>
 */
public interface IScreenCapController extends IInterface {

	/** 开始屏幕捕获 */
	public void startCapture();

	/** 停止屏幕捕获 */
	public void stopCapture();

	/**
	 * 设置截屏的旋转角度
	 * @param rotation 旋转角度
	 */
	public void setRotation(int rotation);

	/** 检查是否正在进行屏幕捕获 */
	public boolean isCapturing();

	/** 获取当前截屏服务的状态 */
	public int getStatus();

	/**
	 * IScreenCapController 的 Binder 实现类
	 * 
	 * <p>继承 Binder 并实现 IScreenCapController 接口，
	 * 作为服务端的 IBinder 对象。</p>
	 */
	public static abstract class Stub extends Binder implements IScreenCapController {

		/** Binder 接口描述符 */
		private static final String DESCRIPTOR = "com.zalletia.escreen.ScreenCapController";

		/** 开始捕获的事务码 */
		static final int TRANSACTION_startCapture = (IBinder.FIRST_CALL_TRANSACTION + 1);
		/** 停止捕获的事务码 */
		static final int TRANSACTION_stopCapture = (IBinder.FIRST_CALL_TRANSACTION + 2);
		/** 设置旋转的事务码 */
		static final int TRANSACTION_setRotation = (IBinder.FIRST_CALL_TRANSACTION + 3);
		/** 检查捕获状态的事务码 */
		static final int TRANSACTION_isCapturing = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/** 获取状态的事务码 */
		static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 4);

		/** 构造函数，注册接口到 Binder */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
			// when the caller is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * The transaction codes must match the caller's numbering exactly: isCapturing is
		 * FIRST_CALL_TRANSACTION + 0 and the others run from +1 to +4.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION replies with the descriptor so callers can check which
			// interface this binder serves.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_startCapture:
				// enforceInterface rejects a parcel whose interface token is not DESCRIPTOR, so
				// callers must write that token first.
				data.enforceInterface(DESCRIPTOR);
				this.startCapture();
				reply.writeNoException();
				return true;

			case TRANSACTION_stopCapture:
				data.enforceInterface(DESCRIPTOR);
				this.stopCapture();
				reply.writeNoException();
				return true;

			case TRANSACTION_setRotation:
				data.enforceInterface(DESCRIPTOR);
				int arg0 = data.readInt();
				this.setRotation(arg0);
				reply.writeNoException();
				return true;

			// The boolean is sent as an int, 1 or 0, and the caller reads it back as non-zero.
			case TRANSACTION_isCapturing: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isCapturing();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}

			case TRANSACTION_getStatus: {
				data.enforceInterface(DESCRIPTOR);
				int result = this.getStatus();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
			// Unknown codes go to Binder, which handles the system transactions and returns false
			// for anything else.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
