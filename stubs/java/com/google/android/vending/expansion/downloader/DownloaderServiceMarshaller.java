// Stand-in for the APK expansion downloader library: the client's proxy that sends requests to
// the download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_PAUSE = 1;
	public static final int MSG_REQUEST_CONTINUE = 2;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	public static final int MSG_CLIENT_UPDATED = 4;

	private DownloaderServiceMarshaller()
	{
	}

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		// Has no abort or status requests, which the library's proxy sends.
		return new IDownloaderService()
		{
			public void requestPauseDownload()
			{
				send(Message.obtain(null, MSG_REQUEST_PAUSE));
			}

			public void requestContinueDownload()
			{
				send(Message.obtain(null, MSG_REQUEST_CONTINUE));
			}

			public void setDownloadFlags(int flags)
			{
				send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
				message.replyTo = clientMessenger;
				send(message);
			}

			private void send(Message message)
			{
				try
				{
					service.send(message);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
