/*
 * Checks the activity's Play Games sign-in through its static state queries. Availability comes
 * from TengamiTestHost.installPlayServices and GooglePlayServicesUtil, which counts the services
 * present when com.google.android.gms is installed. Tests restart the activity with
 * ActivityController and call its button handlers and its onConnectionFailed and onActivityResult
 * callbacks directly. They read dialogs and started intents from Robolectric's shadows, and
 * prepareDevice resets the shared statics before each test.
 */
package com.welsarix.tengamipackage;

import static com.welsarix.tengamipackage.TengamiTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Play Games sign-in and sign-out, and the handling of connection failures and sign-in results. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	@Before
	public void setUp()
	{
		prepareDevice();
	}

	private static String latestDialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signOutHoldsAcrossStartsUntilSignIn() throws Exception
	{
		installPlayServices();
		ActivityController<TengamiActivity> controller = launchGame();
		// With the services present, launch signs in on its own and shows only the sign-out
		// button.
		assertTrue(TengamiActivity.isSignedIn());
		assertFalse(TengamiActivity.isButtonSignInVisible());
		assertTrue(TengamiActivity.isButtonSignOutVisible());

		TengamiActivity.onButtonSignOutPressed();
		// An explicit sign-out holds through a full stop and restart: the new start does not
		// connect.
		controller.pause().stop().restart().start().resume();
		idle();
		assertFalse(TengamiActivity.isSignedIn());
		assertTrue(TengamiActivity.isButtonSignInVisible());
		assertFalse(TengamiActivity.isButtonSignOutVisible());

		TengamiActivity.onButtonSignInPressed();
		idle();
		assertTrue(TengamiActivity.isSignedIn());
	}

	@Test
	public void aSignOutTheEngineRemembersStopsTheConnectOnStart() throws Exception
	{
		installPlayServices();
		// A signed_out file in the files folder blocks the connect at start, as a sign-out in this
		// run does.
		saveFile("signed_out");
		launchGame();
		assertFalse(TengamiActivity.isSignedIn());
	}

	@Test
	public void missingPlayServicesShowTheirDialogOnce() throws Exception
	{
		ActivityController<TengamiActivity> controller = launchGame();
		// Without com.google.android.gms, the missing-services dialog from GooglePlayServicesUtil
		// appears at launch.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(latestDialogMessage().contains("Google Play services"));

		controller.pause().stop().restart().start().resume();
		idle();
		// The restart shows no second dialog and stays signed out.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(TengamiActivity.isSignedIn());
	}

	@Test
	public void aFailureWithAResolutionIsResolvedForResultThenConnects() throws Exception
	{
		installPlayServices();
		TengamiActivity activity = launchGame().get();
		((GoogleApiClient) ReflectionHelpers.getStaticField(TengamiActivity.class, "m_googleApiClient")).disconnect();
		// The client was just disconnected, so the failure below arrives while signed out; its
		// resolution is an ordinary activity PendingIntent.
		PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("com.google.android.gms.SIGN_IN"), 0);

		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		// Code 4 with a resolution is handled by starting its IntentSender for result under
		// request code 9001.
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(TengamiActivity.isSignedIn());

		// RESULT_OK under 9001 connects again, without any dialog.
		activity.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertTrue(TengamiActivity.isSignedIn());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void failedSignInResultsShowTheirMessages() throws Exception
	{
		installPlayServices();
		TengamiActivity activity = launchGame().get();
		int[] results = {GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, GamesActivityResultCodes.RESULT_LICENSE_FAILED, Activity.RESULT_CANCELED};
		int[] messages = {R.string.sign_in_failed, R.string.license_failed, R.string.signin_other_error};
		// Each result under 9001 shows its own message; RESULT_CANCELED gets the general
		// signin_other_error text.
		for (int i = 0; i < results.length; i++)
		{
			activity.onActivityResult(9001, results[i], null);
			assertEquals(activity.getString(messages[i]), latestDialogMessage());
		}
	}

	@Test
	public void playGamesCallsOnTheDownloadScreenDoNothing()
	{
		TengamiActivity activity = launchDownload().get();

		// None of these static calls may sign in or start a screen while the download screen is
		// up.
		TengamiActivity.onButtonSignInPressed();
		TengamiActivity.onButtonSignOutPressed();
		TengamiActivity.onButtonAchievementsPressed();
		idle();

		assertFalse(TengamiActivity.isSignedIn());
		assertTrue(TengamiActivity.isButtonSignInVisible());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
