/*
 * Launches TengamiActivity through TengamiTestHost with and without a full-size expansion file and
 * checks what each start leaves. With the file, that is the engine's first log line and a
 * GLSurfaceView as content. Without it, that is the started download service, the PendingIntent it
 * carries, the screen's first state and the notification.
 */
package com.welsarix.tengamipackage;

import static com.welsarix.tengamipackage.TengamiTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's start, one test for each branch of TengamiActivity.onCreate. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Before
	public void setUp()
	{
		prepareDevice();
	}

	@Test
	public void withExpansionFileTheEngineIsCreatedOnAGameSurface() throws Exception
	{
		TengamiActivity activity = launchGame().get();

		String expected = "nativeOnCreate " + expansionFile().getPath() + " Android " + app().getFilesDir().getAbsolutePath();
		assertEquals(expected, engineLog().get(0));
		// The first child of the content frame is the view the activity set.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof GLSurfaceView);
	}

	@Test
	public void withoutExpansionFileTheDownloadScreenShowsTheServiceState()
	{
		TengamiActivity activity = launchDownload().get();

		// launchDownload only peeked at this start, so it is still queued.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(TengamiDownloaderService.class.getName(), started.getComponent().getClassName());
		// Under the key EPI the start carries a PendingIntent back to TengamiActivity.
		PendingIntent pendingIntent = started.getParcelableExtra("EPI");
		assertEquals(TengamiActivity.class.getName(), shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
		TextView status = activity.findViewById(R.id.statusText);
		String unlicensed = activity.getString(R.string.state_failed_unlicensed);
		// Before any progress the screen shows the unlicensed failure, with the dashboard hidden
		// and the button reading Resume.
		assertEquals(unlicensed, status.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(activity.getString(R.string.text_button_resume), ((TextView) activity.findViewById(R.id.pauseButton)).getText().toString());

		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted during launch shows the same text and opens the same
		// PendingIntent.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(unlicensed, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(pendingIntent, notification.contentIntent);
	}
}
