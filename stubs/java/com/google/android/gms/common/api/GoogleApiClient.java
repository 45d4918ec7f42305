// Stand-in for the Google Play services API client: connect() succeeds when Play services are
// installed on the device and fails with SERVICE_MISSING otherwise; callbacks come on the main
// thread, as the real client delivers them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context m_context;
		private ConnectionCallbacks m_callbacks;
		private OnConnectionFailedListener m_failedListener;

		public Builder(Context context)
		{
			m_context = context;
		}

		/**
		 * Each call replaces the earlier listener in this stub, while the Play services builder
		 * keeps every listener added to it.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			m_failedListener = listener;
			return this;
		}

		/**
		 * The API and scope are ignored in this stub, unlike Play services, where the client
		 * connects only to the APIs and scopes added here.
		 */
		public Builder addApi(String api)
		{
			return this;
		}

		public Builder addScope(String scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Builder m_builder;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_isConnected;

	private GoogleApiClient(Builder builder)
	{
		m_builder = builder;
	}

	public void connect()
	{
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_builder.m_context);
		m_handler.post(new Runnable()
		{
			public void run()
			{
				if (status == ConnectionResult.SUCCESS)
				{
					m_isConnected = true;
					m_builder.m_callbacks.onConnected(null);
				}
				else
				{
					m_builder.m_failedListener.onConnectionFailed(new ConnectionResult(status, null));
				}
			}
		});
	}

	public void disconnect()
	{
		m_isConnected = false;
	}

	public boolean isConnected()
	{
		return m_isConnected;
	}
}
