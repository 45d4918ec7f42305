/*
 * Drives the download screen: setUp launches through TengamiTestHost.launchDownload, which also
 * builds, starts and binds a TengamiDownloaderService. Each test then feeds state or progress
 * messages into the activity's client stub or clicks its buttons, and reads the widgets by id.
 * After a click the looper is idled so the bound service can answer, and the state it reports back
 * is what the screen ends on.
 */
package com.welsarix.tengamipackage;

import static com.welsarix.tengamipackage.TengamiTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The download screen, the download service and the alarm receiver, launched without the expansion file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest
{
	private TengamiActivity m_activity;

	@Before
	public void setUp()
	{
		prepareDevice();
		// prepareDevice has just deleted the expansion file, so this launch takes the download
		// path.
		m_activity = launchDownload().get();
	}

	/** Sends to the stub's messenger as the service does once the download has passed the licence check. */
	private void fromService(int what, int state, Object progress) throws Exception
	{
		IStub stub = ReflectionHelpers.getField(m_activity, "m_downloaderClientStub");
		// Message.obtain sets what, puts the state in arg1 with arg2 at 0, and carries the
		// progress object, which is null for a bare state change.
		stub.getMessenger().send(Message.obtain(null, what, state, 0, progress));
		// The message is queued, so the looper is idled before any view is read.
		idle();
	}

	private void sendState(int state) throws Exception
	{
		fromService(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, null);
	}

	private String text(int id)
	{
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return m_activity.findViewById(id).getVisibility();
	}

	@Test
	public void pauseButtonAsksTheServiceAndItsNextStateWins() throws Exception
	{
		sendState(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals("Pause", text(R.id.pauseButton));

		m_activity.findViewById(R.id.pauseButton).performClick();
		// The label flips as soon as the button is clicked, before the service has answered.
		assertEquals("Resume", text(R.id.pauseButton));
		idle();
		assertEquals(m_activity.getString(R.string.state_paused_by_request), text(R.id.statusText));

		m_activity.findViewById(R.id.pauseButton).performClick();
		assertEquals("Pause", text(R.id.pauseButton));
		idle();
		// Resuming makes the service try again, which here ends in the unlicensed failure and
		// turns the button back to Resume.
		assertEquals(m_activity.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
		assertEquals("Resume", text(R.id.pauseButton));
	}

	@Test
	public void cellularMessageButtonsAllowCellularAndOpenWifiSettings() throws Exception
	{
		sendState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, visibility(R.id.approveCellular));

		m_activity.findViewById(R.id.wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());

		m_activity.findViewById(R.id.resumeOverCellular).performClick();
		// The approval panel hides at once on the click, before the service answers.
		assertEquals(View.GONE, visibility(R.id.approveCellular));
		idle();
		// m_flags, a field of DownloaderService read by reflection, shows that the cellular flag
		// reached the service.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(s_service.get(), "m_flags"));
		assertEquals(m_activity.getString(R.string.state_failed_unlicensed), text(R.id.statusText));
	}

	@Test
	public void progressShowsPercentFractionSpeedAndTimeLeft() throws Exception
	{
		fromService(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, new DownloadProgressInfo(201078306L, 100539153L, 3723000L, 512f));

		assertEquals("50%", text(R.id.progressAsPercentage));
		// Byte counts are divided by 1048576 and shown to two places: 100539153 gives 95.88 and
		// 201078306 gives 191.76.
		assertEquals("95.88MB / 191.76MB", text(R.id.progressAsFraction));
		// 512 becomes 512 × 1000 / 1024 = 500.00.
		assertEquals("500.00 KB/s", text(R.id.progressAverageSpeed));
		// 3723000 ms is 3723 s, that is 1 hour, 2 minutes and 3 seconds.
		assertEquals("Time left: 1:02:03", text(R.id.progressTimeRemaining));
		ProgressBar bar = m_activity.findViewById(R.id.progressBar);
		// The bar counts in steps of 256 bytes: 201078306 / 256 truncates to 785462, and 100539153
		// / 256 to 392731.
		assertEquals(785462, bar.getMax());
		assertEquals(392731, bar.getProgress());
	}

	@Test
	public void eachStateSetsItsTextAndScreenForm() throws Exception
	{
		// state, its string, dashboard, cellular message, indeterminate bar, button text
		Object[][] forms = {
			{IDownloaderClient.STATE_CONNECTING, R.string.state_connecting, View.VISIBLE, View.GONE, true, "Pause"},
			{IDownloaderClient.STATE_DOWNLOADING, R.string.state_downloading, View.VISIBLE, View.GONE, false, "Pause"},
			{IDownloaderClient.STATE_PAUSED_ROAMING, R.string.state_paused_roaming, View.VISIBLE, View.GONE, false, "Resume"},
			{IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, R.string.state_paused_wifi_disabled_need_cellular_permission, View.GONE, View.VISIBLE, false, "Resume"},
			{IDownloaderClient.STATE_FAILED_FETCHING_URL, R.string.state_failed_fetching_url, View.GONE, View.GONE, false, "Resume"},
			{99, R.string.state_unknown, View.VISIBLE, View.GONE, true, "Resume"},
		};
		// The last row, 99, matches no downloader state and checks the fallback form.
		for (Object[] form : forms)
		{
			sendState((Integer) form[0]);
			String state = "state " + form[0];
			assertEquals(state, m_activity.getString((Integer) form[1]), text(R.id.statusText));
			assertEquals(state, form[2], visibility(R.id.downloaderDashboard));
			assertEquals(state, form[3], visibility(R.id.approveCellular));
			assertEquals(state, form[4], ((ProgressBar) m_activity.findViewById(R.id.progressBar)).isIndeterminate());
			assertEquals(state, form[5], text(R.id.pauseButton));
		}
	}

	@Test
	public void completedDownloadStartsTheGame() throws Exception
	{
		// The full-size file must be in place when the completed state arrives.
		placeExpansionFile(EXPANSION_FILE_SIZE);
		sendState(IDownloaderClient.STATE_COMPLETED);

		assertTrue(engineLog().contains("nativeOnCreate " + expansionFile().getPath() + " Android " + app().getFilesDir().getAbsolutePath()));
	}

	@Test
	public void alarmRestartsTheServiceUntilADownloadIsRecorded() throws Exception
	{
		// The queue still holds the service start from launch, so it is emptied before the
		// receiver's own start is looked for.
		shadowOf(app()).clearStartedServices();
		new TengamiAlarmReceiver().onReceive(app(), new Intent());
		assertEquals(TengamiDownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// Storing a completed version, 12 as in the expansion file's name, makes a second
		// broadcast start nothing.
		app().getSharedPreferences(DownloaderService.PREFERENCES, Context.MODE_PRIVATE).edit().putInt(DownloaderService.PREF_COMPLETED_VERSION, 12).commit();
		new TengamiAlarmReceiver().onReceive(app(), new Intent());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void expansionFileOfTheWrongSizeIsDeletedAndDownloaded() throws Exception
	{
		placeExpansionFile(EXPANSION_FILE_SIZE - 1);

		TengamiActivity activity = launchDownload().get();

		// The second launch removes the short file and shows the same unlicensed failure as a
		// launch with no file.
		assertFalse(expansionFile().exists());
		assertEquals(m_activity.getString(R.string.state_failed_unlicensed), ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
	}
}
