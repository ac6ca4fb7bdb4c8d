/*
 * Binder interface for a remote HTTP server with four calls: set a root directory, start, ask
 * whether it is running, and get its port. asInterface hands a client either the local Stub itself
 * or a Proxy over an IBinder. The Proxy turns each call into a Parcel transaction, and
 * Stub.onTransact turns it back into a call on the implementation. Both sides must agree on
 * DESCRIPTOR, the transaction codes and the order in which arguments and results are written.
 */
package com.zalletia.belnenex;

public interface IHttpServer extends android.os.IInterface
{
	abstract class Stub extends android.os.Binder implements IHttpServer
	{
		/**
		 * The Proxy writes this token first and onTransact checks it with enforceInterface.
		 * attachInterface also registers it, so queryLocalInterface can find an implementation in
		 * the same process.
		 */
		private static final java.lang.String DESCRIPTOR = "com.zalletia.belnenex.IHttpServer";
		
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder. In the same process it returns the Stub directly, with
		 * no parceling; otherwise it wraps the binder in a Proxy.
		 */
		public static IHttpServer asInterface(android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHttpServer)))
			{
				return ((IHttpServer) iin);
			}
			return new Proxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * Each case checks the token, calls the implementation, and writes writeNoException before
		 * any result, because the Proxy calls readException before readInt. Unknown codes go to
		 * the default Binder handling.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_setRootDirectory:
				{
					data.enforceInterface(DESCRIPTOR);
					this.setRootDirectory(data.readString());
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_start:
				{
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isRunning:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isRunning();
					reply.writeNoException();
					// The boolean travels as an int, 1 or 0, and the Proxy reads any nonzero value
					// as true.
					reply.writeInt(((_result) ? 1 : 0));
					return true;
				}
				case TRANSACTION_getPort:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getPort();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The codes are offsets from FIRST_CALL_TRANSACTION; getPort, for example, is
		 * FIRST_CALL_TRANSACTION + 3. Changing a value on one side only would send calls to the
		 * wrong method.
		 */
		static final int TRANSACTION_setRootDirectory = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		
		/**
		 * Each method obtains two Parcels, writes the token and then its arguments, and transacts
		 * with flags 0, which waits for the reply. readException rethrows an exception raised on
		 * the remote side. The finally block recycles both Parcels even when the call fails.
		 */
		private static class Proxy implements IHttpServer
		{
			private android.os.IBinder remote;
			
			Proxy(android.os.IBinder remote)
			{
				this.remote = remote;
			}
			
			@Override
			public android.os.IBinder asBinder()
			{
				return this.remote;
			}
			
			@Override
			public void start() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_start, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setRootDirectory(java.lang.String rootPath) throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(rootPath);
					this.remote.transact(TRANSACTION_setRootDirectory, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isRunning() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				boolean _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_isRunning, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
			
			@Override
			public int getPort() throws android.os.RemoteException
			{
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				int _result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_getPort, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}			
		
	}

	/**
	 * Each call can throw RemoteException when it goes through a Proxy to another process.
	 */
	public void setRootDirectory(java.lang.String rootPath) throws android.os.RemoteException;
	public void start() throws android.os.RemoteException;
	public boolean isRunning() throws android.os.RemoteException;
    public int getPort() throws android.os.RemoteException;
}
