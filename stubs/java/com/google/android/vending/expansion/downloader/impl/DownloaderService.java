// Stand-in for the APK expansion downloader library's download service. It keeps the download's
// state, reports it to the bound client and in a notification, and asks the licence server first.
// The licence-server stand-in always refuses, so every download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	public static final String EXTRA_PENDING_INTENT = "EPI";
	public static final String PREFERENCES = "com.google.android.vending.expansion.downloader";
	public static final String PREF_COMPLETED_VERSION = "completedVersionCode";
	private static final String CHANNEL_ID = "download";
	private static final int NOTIFICATION_ID = 1;

	private int m_state = IDownloaderClient.STATE_IDLE;
	private int m_flags;
	private PendingIntent m_pendingIntent;
	private Messenger m_client;

	private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
					setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
					checkLicence();
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					// The flags are only stored and nothing in this stub reads them, unlike the
					// library's service, which saves them in its download database.
					m_flags = message.arg1;
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
					m_client = message.replyTo;
					setState(m_state);
					break;
			}
		}
	});

	/**
	 * A download counts as completed when one was recorded for the installed version code.
	 */
	public static boolean isDownloadCompleted(Context context) throws PackageManager.NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(PREF_COMPLETED_VERSION, -1) == versionCode;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PendingIntent pendingIntent = intent == null ? null : (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		if (pendingIntent != null)
		{
			m_pendingIntent = pendingIntent;
		}
		checkLicence();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_messenger.getBinder();
	}

	// The licence server stand-in: it refuses every request.
	private void checkLicence()
	{
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int state)
	{
		m_state = state;
		if (m_client != null)
		{
			try
			{
				m_client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			}
			catch (RemoteException e)
			{
				m_client = null;
			}
		}
		showNotification();
	}

	private void showNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(label)
			.setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(m_state)))
			.setContentIntent(m_pendingIntent);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
