// Stand-in for the APK expansion downloader library: starts the download service when no
// download has completed, and gives the client a stub that binds to the service and receives its
// state and progress on the main thread.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public final class DownloaderClientMarshaller
{
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	private DownloaderClientMarshaller()
	{
	}

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		// Completion here rests only on the version code stored in preferences, while the
		// library's check also looks at its download records and whether the expansion files
		// exist.
		if (DownloaderService.isDownloadCompleted(context))
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message message)
				{
					if (message.what == MSG_ONDOWNLOADSTATE_CHANGED)
					{
						client.onDownloadStateChanged(message.arg1);
					}
					else if (message.what == MSG_ONDOWNLOADPROGRESS)
					{
						client.onDownloadProgress((DownloadProgressInfo) message.obj);
					}
				}
			});

			private final ServiceConnection m_connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			private boolean m_isBound;

			public Messenger getMessenger()
			{
				return m_messenger;
			}

			public void connect(Context c)
			{
				m_isBound = c.bindService(new Intent(c, serviceClass), m_connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				if (m_isBound)
				{
					c.unbindService(m_connection);
					m_isBound = false;
				}
			}
		};
	}
}
