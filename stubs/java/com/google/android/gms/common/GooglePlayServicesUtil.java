// Stand-in for Google Play services' availability check: the services count as available when
// the package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			// Only installation is checked here; the real library also returns other codes for an
			// outdated, disabled or invalid package.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener)
	{
		if (errorCode != ConnectionResult.SERVICE_MISSING)
		{
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage("This game needs Google Play services, which is missing from your device.").setNeutralButton(android.R.string.ok, null).setOnCancelListener(cancelListener).create();
	}
}
