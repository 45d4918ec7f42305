package com.welsarix.tengamipackage;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host's part around TengamiActivity: the expansion file, the device's GLES
 * version, Play services on the device, and the download service that startService/bindService
 * reach.
 */
final class TengamiTestHost
{
	/**
	 * The exact size the activity accepts; one byte short makes it delete the file and download.
	 */
	static final long EXPANSION_FILE_SIZE = 201078306L;

	static ServiceController<TengamiDownloaderService> s_service;

	private TengamiTestHost()
	{
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new device with its shared storage mounted (the host keeps that folder across tests), and a
	 * new process: the activity's statics outlive each test in the sandbox, so they are set as
	 * declared.
	 */
	static void prepareDevice()
	{
		ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED);
		// The folder outlives the test, so a file left by an earlier test is removed.
		expansionFile().delete();
		// Field names must match TengamiActivity; a static added there needs resetting here.
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_googleApiClient", null);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_isSignInClicked", false);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_isResolvingConnectionFailure", false);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_shouldAutoStartSignInFlow", true);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_didExplicitlySignOut", false);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_isSignInButtonVisible", true);
		ReflectionHelpers.setStaticField(TengamiActivity.class, "m_isSignOutButtonVisible", false);
	}

	static File expansionFile()
	{
		// The main expansion file for version 12, named main.<version>.<package>.obb.
		return new File(app().getObbDir(), "main.12." + app().getPackageName() + ".obb");
	}

	static void placeExpansionFile(long size) throws IOException
	{
		expansionFile().getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(expansionFile(), "rw"))
		{
			file.setLength(size);
		}
	}

	static void installPlayServices()
	{
		PackageInfo info = new PackageInfo();
		// The GooglePlayServicesUtil stub only checks that this package is installed.
		info.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static void saveFile(String name) throws IOException
	{
		new File(app().getFilesDir(), name).createNewFile();
	}

	/** Launches with the expansion file in place on a device that reports GLES 2. */
	static ActivityController<TengamiActivity> launchGame() throws IOException
	{
		placeExpansionFile(EXPANSION_FILE_SIZE);
		ActivityController<TengamiActivity> controller = Robolectric.buildActivity(TengamiActivity.class);
		ConfigurationInfo configurationInfo = new ConfigurationInfo();
		// 0x20000 is GLES 2.0, with the major version in the upper 16 bits; it is set before setup
		// so onCreate reads it.
		configurationInfo.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(configurationInfo);
		controller.setup();
		idle();
		return controller;
	}

	/** Launches as it is; the download service that the activity starts is then built and bound. */
	static ActivityController<TengamiActivity> launchDownload()
	{
		ActivityController<TengamiActivity> controller = Robolectric.buildActivity(TengamiActivity.class).create();
		// Peeked, not taken, so tests can still read it with getNextStartedService.
		Intent started = shadowOf(app()).peekNextStartedService();
		// Robolectric only records started services, so the test builds this one from that intent.
		s_service = Robolectric.buildService(TengamiDownloaderService.class, started).create().startCommand(0, 1);
		// Set before the rest of the lifecycle runs, so a bind from it reaches this binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TengamiDownloaderService.class), s_service.get().onBind(started));
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> engineLog() throws IOException
	{
		File log = new File(app().getFilesDir(), "engine.log");
		// Empty when the engine has written nothing yet.
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}
