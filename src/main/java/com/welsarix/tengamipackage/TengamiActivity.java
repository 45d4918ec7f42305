package com.welsarix.tengamipackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TengamiActivity extends Activity implements SurfaceHolder.Callback,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	IDownloaderClient
{

	// Echo debug and error messages to the log.
	private static String TAG = "TENGAMI_APP";

	// Current instance of this activity.
	public static TengamiActivity m_app = null;
	public static boolean m_hasSurfaceChanged;
	public static int m_screenWidth;
	public static int m_screenHeight;
	public static StorageManager m_storageManager;
	private static String m_saveRootPath;
	private static String m_contentRootPath;
	private static String m_binaryFolder;
	private static int m_glESVersion;

	// Opengl surface view.
	private GLSurfaceView m_glSurfaceView;

	// Request codes for Google Play Services.
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_RESOLVE = 5000;
	private static final int RC_UNUSED = 5001;
	private static final int RC_ACHIEVEMENTS = 10001;

	// Current Google API client.
	private static GoogleApiClient m_googleApiClient = null;

	// Boolean automatically connect (or retry connection) to Google Play Services.
	private static boolean m_isSignInClicked = false;
	private static boolean m_isResolvingConnectionFailure = false;
	private static boolean m_shouldAutoStartSignInFlow = true;
	private static boolean m_didExplicitlySignOut = false;
	private static boolean m_isSignInButtonVisible = true;
	private static boolean m_isSignOutButtonVisible = false;

	// Booleans to state how and where is the game reading external resources from.
	private static boolean m_areResourcesStoredInObb = true;
	/**
	 * This version has to match the main obb file for both the size check and the path built here.
	 */
	private static int m_expansionFileVersion = 12; // ONLY USED IF ABOVE IS TRUE

	private static volatile boolean m_isContentRootPathSet = false;

	// LOADING LIBRARY
	static // run when class is referenced, called only once
	{
		Log.i(TAG, "Attempting LoadingLib");
		// The library is loaded when the class is first referenced, before any native method can
		// be called.
		System.loadLibrary("Tengami_and_gcc_4-6-api19_release");
		Log.i(TAG, "Compeleted LoadingLib");
	}

	/**
	 * Immersive system UI flags exist only from KitKat onward.
	 */
	private static boolean isKitKatOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	private static boolean isMarshmallowOrNewer()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Toast.makeText(this, "A N D R O P A L A C E . N E T", Toast.LENGTH_LONG).show();

		super.onCreate(savedInstanceState);

		// save
		m_app = this;

		Log.i(TAG, "onCreate()");

		// Get context
		Context context = getApplicationContext();

		// If the download service starts, onCreate returns early and the download UI replaces the
		// game. The native side is then never created, and m_glSurfaceView and m_googleApiClient
		// stay null. Later lifecycle methods check for null because of this.
		if (m_areResourcesStoredInObb)
		{
			if (!isExpansionFileDelivered())
			{
				Log.i(TAG, "Expansion file missing");
				boolean downloadInitiated = downloadExpansionFile(context);
				// If the file is missing but no download is started, startup continues anyway. The
				// content path then points to the expected obb file whether or not it exists.
				if (downloadInitiated)
				{
					Log.i(TAG, "Downloading expansion file");
					return;
				}
			}
			else
			{
				Log.i(TAG, "Expansion file already downloaded");
			}
		}
		Log.i(TAG, "Starting main app");

		// Set content path and save path
		setContentRootPath(context);

		// Save path in the app's internal files folder
		m_saveRootPath = context.getFilesDir().getAbsolutePath();
		Log.d(TAG, "Save root = " + m_saveRootPath);
		Log.d(TAG, "Content root = " + m_contentRootPath);

		// On create native side of application
		nativeOnCreate(m_contentRootPath, m_binaryFolder, m_saveRootPath);

		// Android systems
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

		// No title bar, fullscreen and keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is ES 2.0. Below
		// that, no surface, touch handling or Games client is created.
		boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000; // Requested GLES version. This code < 0x20000 for older devices

		// Initial screen size, replaced once the surface reports its own
		m_screenWidth = 1920;
		m_screenHeight = 1104;
		m_hasSurfaceChanged = false;

		// Initiate surface
		if (supportsEs2)
		{
			// Create GLSurfaceView
			m_glSurfaceView = new GLSurfaceView(this);

			Log.i(TAG, "created GLES 2.0 surface");

			// Setup appropriate GL context and renderer
			m_glSurfaceView.setEGLContextClientVersion(2); // Needs to be called before GL renderer
			m_glESVersion = 2;

			// The EGL context is kept across pause, so destroyContext, and with it
			// nativeReleaseEngine, runs only when the context is really lost.
			m_glSurfaceView.setPreserveEGLContextOnPause(true);

			m_glSurfaceView.setEGLConfigChooser(new NymAndroidEGLConfigChooser());
			m_glSurfaceView.setEGLContextFactory(new NymAndroidEGLContextFactory());
			m_glSurfaceView.setRenderer(new NymAndroidRenderer());
			setContentView(m_glSurfaceView);
			m_glSurfaceView.getHolder().addCallback(this);

			m_glSurfaceView.setOnTouchListener(new GLSurfaceView.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					int actionCode = event.getActionMasked();
					int numPointers = event.getPointerCount();
					for (int i = 0; i < numPointers; i++)
					{
						// Each pointer is sent separately with the shared masked action. The
						// engine has to match pointers by id, not by index.
						nativeOnTouch(event.getPointerId(i), actionCode, event.getX(i), event.getY(i));
					}
					return true;
				}
			});

			if (isKitKatOrNewer())
			{
				m_glSurfaceView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// Immersive mode is applied again whenever the navigation bar or the
						// status bar comes back.
						if ((visibility&(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) != (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN))
						{
							m_glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_FULLSCREEN |
									View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
			}

			// Initialize the GoogleApiClient
			m_didExplicitlySignOut = nativeDidExplicitlySignOut();
			m_googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		nativeOnDestroy();

		// GPS Services
		m_googleApiClient = null;
	}

	boolean isExpansionFileDelivered()
	{
		boolean isExpFileDelivered = true;
		// Helpers.doesFileExist compares this byte count against the file on disk, so it must
		// match the shipped main expansion file exactly. A file of any other size counts as
		// missing.
		int expansionFileSize = 201078306;
		boolean isMainExpansionFile = true;
		// The file name is built from the main flag, m_expansionFileVersion and the package, in
		// the same main.<version>.<package>.obb form used by setContentRootPath.
		String expFileFullName = Helpers.getExpansionAPKFileName(this, isMainExpansionFile, m_expansionFileVersion);
		if (!Helpers.doesFileExist(this, expFileFullName, expansionFileSize, true))
		{
			Log.d(TAG, "Expansion file missing is " + expFileFullName);
			isExpFileDelivered = false;
		}
		return isExpFileDelivered;
	}

	boolean downloadExpansionFile(Context context)
	{
		boolean downloadInitiated = false;

		try
		{
			// Create obb folder if it does not exist
			if (context.getObbDir().exists() == false)
			{
				Log.i(TAG, "Creating obb folder");
				context.getObbDir().mkdir();
			}

			// Intent configuring
			Intent appIntent = getIntent();
			Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
			// NEW_TASK together with CLEAR_TOP makes the notification reopen the existing task.
			// The action and categories of the launch intent are copied so the launcher entry
			// matches.
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(appIntent.getAction());
			if (appIntent.getCategories() != null)
			{
				for (String category : appIntent.getCategories())
				{
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}

			// Build PendingIntent used to open this activity from notification
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

			// Request to start the download
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, TengamiDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED, including one where the download is
			// already running, shows the download UI.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// Download is required display download UI
				initializeDownloadUI();
				Log.i(TAG, "Initialised download UI");
				downloadInitiated = true;
			}
			else
			{
				Log.i(TAG, "Unable to initialised download UI");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}

		return downloadInitiated;
	}

	private void initializeDownloadUI()
	{
		// The stub is created before onStart runs, so onStart can connect it. onServiceConnected
		// then gives the service this stub's messenger to send progress back to.
		m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, TengamiDownloaderService.class);
		setContentView(R.layout.main);
		m_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		m_statusText = (TextView) findViewById(R.id.statusText);
		m_progressFraction = (TextView) findViewById(R.id.progressAsFraction);
		m_progressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		m_averageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		m_timeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		m_dashboard = findViewById(R.id.downloaderDashboard);
		m_cellMessage = findViewById(R.id.approveCellular);
		m_pauseButton = (Button) findViewById(R.id.pauseButton);
		m_wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		m_pauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button toggles the state locally right away. A later onDownloadStateChanged
				// call overwrites it with the service's own state.
				if (m_remoteService == null)
				{
					return;
				}
				if (m_isStatePaused)
				{
					m_remoteService.requestContinueDownload();
				}
				else
				{
					m_remoteService.requestPauseDownload();
				}
				setButtonPausedState(!m_isStatePaused);
			}
		});
		m_wifiSettingsButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } });
		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Downloading over the cellular network has to be allowed explicitly. The message
				// is hidden immediately, without waiting for the next state callback.
				if (m_remoteService == null)
				{
					return;
				}
				m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				m_remoteService.requestContinueDownload();
				m_cellMessage.setVisibility(View.GONE);
			}
		});
	}

	private IStub m_downloaderClientStub;
	private IDownloaderService m_remoteService;

	private ProgressBar m_progressBar;
	private TextView m_statusText;
	private TextView m_progressFraction;
	private TextView m_progressPercent;
	private TextView m_averageSpeed;
	private TextView m_timeRemaining;
	private View m_dashboard;
	private View m_cellMessage;
	private Button m_pauseButton;
	private Button m_wifiSettingsButton;

	private int m_downloadState;
	private boolean m_isStatePaused;

	@Override
	public void onServiceConnected(Messenger m)
	{
		m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
	}

	private void setDownloadState(int newState) 
	{
		// The status text is updated only on a real change of state.
		if (m_downloadState != newState)
		{
			m_downloadState = newState;
			m_statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setButtonPausedState(boolean paused)
	{
		m_isStatePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
		m_pauseButton.setText(stringResourceID);
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		setDownloadState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused = false;
		boolean indeterminate = false;
		switch (newState)
		{
			// Active but indeterminate
			case IDownloaderClient.STATE_IDLE:
			case IDownloaderClient.STATE_FETCHING_URL:
			case IDownloaderClient.STATE_CONNECTING:
				indeterminate = true;
				break;
			// Active and determinate
			case IDownloaderClient.STATE_DOWNLOADING:
				break;
			// Download complete, the game starts in place of this screen
			case IDownloaderClient.STATE_COMPLETED:
				recreate();
				return; 
			// Paused and determinate
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				paused = true;
				break;
			// Paused by app requesting permission
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				// Show cellular permission message
				paused = true;
				showDashboard = false;
				showCellMessage = true;
				break;
			// Failed, hide download progress
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
				paused = true;
				showDashboard = false;
				break;
			// Any state not listed is treated as paused with an indeterminate bar, and the
			// dashboard stays visible.
			default:
				// Paused and indeterminate
				paused = true;
				indeterminate = true;
				showDashboard = true;
		} 
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is changed only when it differs from the current value, which avoids
		// redundant layout passes.
		if (m_dashboard.getVisibility() != newDashboardVisibility)
		{
			m_dashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (m_cellMessage.getVisibility() != cellMessageVisibility)
		{
			m_cellMessage.setVisibility(cellMessageVisibility);
		}
		m_progressBar.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		m_averageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
		m_timeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));
		// Progress and total are shifted right by 8 (divided by 256) before the int cast, so files
		// up to about 512 GiB still fit in the bar's int range. A 201078306-byte total becomes a
		// max of 785462.
		m_progressBar.setMax((int) (progress.mOverallTotal >> 8));
		m_progressBar.setProgress((int) (progress.mOverallProgress >> 8));
		// The percentage uses the unshifted long values, so it keeps full precision. A total of
		// zero would throw an ArithmeticException here.
		m_progressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
		m_progressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}

	public void setContentRootPath(Context context)
	{
		if (m_areResourcesStoredInObb)
		{
			// Get package name
			String packageName = context.getPackageName();

			// Create string to obb file
			String contentRootPath = context.getObbDir() + "/main." + m_expansionFileVersion + "." + packageName + ".obb";

			// Does file exist?
			File obbMainFile = new File(contentRootPath);

			if (obbMainFile.exists())
			{
				Log.d("STORAGE", "FILE: " + contentRootPath + " Exists");
			}
			else
			{
				Log.d("STORAGE", "FILE: " + contentRootPath + " DOESNT EXIST");
			}

			// Static-set content path
			m_contentRootPath = contentRootPath;
			m_binaryFolder = "Android";
			m_isContentRootPathSet = true;
		}
		else
		{
			// Static-set code path
			m_contentRootPath = context.getPackageCodePath();

			// Static-set configuration
			m_binaryFolder = "assets/Android";
			m_isContentRootPathSet = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == RC_SIGN_IN)
		{
			// Both flags are cleared whatever the result, so the next failure can be resolved
			// again.
			m_isSignInClicked = false;
			m_isResolvingConnectionFailure = false;
			if (resultCode == RESULT_OK)
			{
				m_googleApiClient.connect();
			}
			else
			{
				showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		Log.i(TAG, "onConnected(): connected to Google APIs");
		m_isSignInButtonVisible = false;
		m_isSignOutButtonVisible = true;
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i(TAG, "onConnectionSuspended(): attempting to connect");
		// Reconnects right away. The client is non-null here because these callbacks come only
		// from a built client.
		m_googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Log.i(TAG, "onConnectionFailed(): attempting to resolve");
		if (m_isResolvingConnectionFailure)
		{
			Log.d(TAG, "onConnectionFailed(): already resolving");
			return;
		}

		// Resolution starts only after a user click or on the first automatic attempt, since the
		// auto flag is cleared here. Later failures without a click are ignored quietly.
		if (m_isSignInClicked || m_shouldAutoStartSignInFlow)
		{
			m_isSignInClicked = false;
			m_shouldAutoStartSignInFlow = false;
			// The flag is set before resolving so that failures arriving meanwhile are not
			// resolved twice. It is reset if resolution cannot start, or in onActivityResult.
			m_isResolvingConnectionFailure = true;

			if (!resolveConnectionFailure(this, m_googleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error)))
			{
				m_isResolvingConnectionFailure = false;
			}
		}
	}

	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart()");
		super.onStart();

		if (m_downloaderClientStub != null)
		{
			m_downloaderClientStub.connect(this);
		}

		// A sign-out recorded by the native side, or during this session, stops the automatic
		// connect on start.
		if (m_googleApiClient != null && !m_didExplicitlySignOut)
		{
			m_googleApiClient.connect();
		}
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop()");
		super.onStop();

		if (m_downloaderClientStub != null)
		{
			m_downloaderClientStub.disconnect(this);
		}

		if (m_googleApiClient != null && m_googleApiClient.isConnected())
		{
			m_googleApiClient.disconnect();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the activity only from the main menu, or when no game surface exists, as on
		// the download screen. Otherwise the engine handles it.
		if ((m_glSurfaceView == null) || nativeIsMainMenu())
		{
			super.onBackPressed();
		}
		else
		{
			nativeOnBackButtonPressed();
		}
	}

	// Handle activity window lose and regain focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus can be regained with the system bars showing, so the immersive flags are set again
		// here.
		if (isKitKatOrNewer() && hasFocus && (m_glSurfaceView != null))
		{
			m_glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// Activity state
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.i(TAG, "onResume()");

		if (m_glSurfaceView != null)
		{
			m_glSurfaceView.onResume();
		}
		nativeOnResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Log.i(TAG, "onPause()");

		if (m_glSurfaceView != null)
		{
			m_glSurfaceView.onPause();
		}
		nativeOnPause();
	}

	// ########## GOOGLE API HELPER METHODS
	public static void onButtonSignInPressed()
	{
		Log.i(TAG, "onButtonSignInPressed()");
		if (m_googleApiClient == null)  // Google API client not set up yet
		{
			return;
		}
		m_isSignInClicked = true;
		m_didExplicitlySignOut = false;
		m_googleApiClient.connect();
	}

	public static void onButtonSignOutPressed()
	{
		Log.i(TAG, "onButtonSignOutPressed()");
		if (m_googleApiClient == null)  // Google API client not set up yet
		{
			return;
		}
		m_isSignInClicked = false;
		m_didExplicitlySignOut = true;
		// The explicit sign-out flag is set even when no connection exists, so onStart will not
		// reconnect automatically.
		if (isSignedIn())
		{
			Games.signOut(m_googleApiClient);
			m_googleApiClient.disconnect();
		}
		// These flags only record visibility for callers to query. Nothing here shows or hides the
		// buttons.
		m_isSignInButtonVisible = true;
		m_isSignOutButtonVisible = false;
	}

	public static void onButtonAchievementsPressed()
	{
		if (isSignedIn())
		{
			Intent intent = Games.Achievements.getAchievementsIntent(m_googleApiClient);
			// m_app is the most recently created instance and is used to start the achievements
			// screen.
			m_app.startActivityForResult(intent, RC_ACHIEVEMENTS);
		}
	}

	// Returns if sign-in button is visible.
	public static boolean isButtonSignInVisible()
	{
		return m_isSignInButtonVisible;
	}

	// Returns if sign-out button is visible.
	public static boolean isButtonSignOutVisible()
	{
		return m_isSignOutButtonVisible;
	}

	public static boolean isSignedIn()
	{
		return (m_googleApiClient != null) && m_googleApiClient.isConnected();
	}

	// ########## NATIVE METHODS
	public static native void nativeOnCreate(String contentRootPath, String binaryFolder, String saveRootPath);
	public static native void nativeOnDestroy();
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native boolean nativeIsMainMenu();
	public static native void nativeOnBackButtonPressed();
	public static native void nativeOnTouch(int pointerId, int actionCode, float mx, float my);
	public static native void nativeSetSurface(Surface surface);
	public static native void nativeInitialiseEngine(int screenWidth, int screenHeight, int glesVersion, String language);
	public static native void nativeSurfaceChanged(int screenWidth, int screenHeight);
	public static native void nativeReleaseEngine();
	public static native boolean nativeDidExplicitlySignOut();
	public static native boolean nativeIsTaskComplete(int completedPrevTaskIdAsInt);
	public static native void nativeDoFrame(float dt);

	// ########## SURFACE HOLDER CALLBACK(S)
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "creating Surface");
		nativeSetSurface(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "destroy Surface");
		// The native side gets null when the surface goes away and must stop using the old
		// Surface.
		nativeSetSurface(null);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	// ########## UPDATE METHODS FROM GLSurfaceView CLASS
	private class NymAndroidRenderer implements GLSurfaceView.Renderer
	{
		// Smoothed delta real time variables.
		static final float m_movingAveragePeriod = 40.0f; // Number of frames in the moving average
		static final float m_smoothFactor = 0.1f;

		// Real time estimates.
		float m_smoothedDeltaRealTime = 17.5f;
		float m_movingAverageDeltaTime = m_smoothedDeltaRealTime;
		long m_lastRealTimeMeasurement;

		// REAL TIME METHOD
		// Time between frames (in ms). The smallest frame time is set to ~60Hz.
		static final float m_minimumFrameTime = 1000.0f / 60.0f;

		// The biggest frame time is set to 20Hz.
		static final float m_maximumFrameTime = 1000.0f / 20.0f;

		// Welcome achievement types.
		private int GAME_TASK_ID_PR1_WINTER = 4;
		private int GAME_TASK_ID_CH1_COLLECT_SAKURA = 22;
		private int GAME_TASK_ID_CH2_COLLECT_SAKURA = 36;
		private int GAME_TASK_ID_CH3_COLLECT_SAKURA = 63;
		private int GAME_TASK_ID_EP3_PLACE_SAKURA = 64;

		// Achievement booleans.
		private boolean m_isWelcomeAchieved = false;
		private boolean m_isHowlingWolvesAchieved = false;
		private boolean m_isChangingSeasonsAchieved = false;
		private boolean m_isMovingSeaAchieved = false;
		private boolean m_isEnlightenmentAchieved = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			m_hasSurfaceChanged = true;
			m_screenWidth = width;
			m_screenHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// This is called on every frame, not only once, with the current size, GLES version
			// and device language. Any once-only guard must therefore live on the native side.
			nativeInitialiseEngine(m_screenWidth, m_screenHeight, m_glESVersion, Locale.getDefault().getLanguage());

			// Ensure that the native engine is only notified once of surface change
			if (m_hasSurfaceChanged)
			{
				Log.d(TAG, "Surface changed w = " + m_screenWidth + " h = " + m_screenHeight);
				nativeSurfaceChanged(m_screenWidth, m_screenHeight);
				m_hasSurfaceChanged = false;
			}

			// Call the main update function
			nativeDoFrame(m_smoothedDeltaRealTime / 1000.0f);

			// Update achievements.
			updateAchievements();

			// Record execution time and update smoothed delta time
			long currentFrameTime = SystemClock.uptimeMillis();

			// Current frame time
			float currentRealDiffTime;

			// Reset frame time at start so that loading time is not taken into account
			if (m_lastRealTimeMeasurement > 0)
			{
				currentRealDiffTime = currentFrameTime - m_lastRealTimeMeasurement;
			}
			else
			{
				currentRealDiffTime = m_smoothedDeltaRealTime;
			}

			// Update moving average time
			m_movingAverageDeltaTime = ((m_movingAveragePeriod - 1.0f) * m_movingAverageDeltaTime + currentRealDiffTime) / m_movingAveragePeriod;

			// Update smoothed delta time
			m_smoothedDeltaRealTime += (m_movingAverageDeltaTime - m_smoothedDeltaRealTime) * m_smoothFactor;

			// Quantise smoothed delta time
			if (m_smoothedDeltaRealTime < m_minimumFrameTime)
			{
				m_smoothedDeltaRealTime = m_minimumFrameTime;
			}
			else if (m_smoothedDeltaRealTime > m_maximumFrameTime)
			{
				m_smoothedDeltaRealTime = m_maximumFrameTime;
			}

			// Save last frame time
			m_lastRealTimeMeasurement = currentFrameTime;
		}

		// Unlocks achievements whose game tasks are complete.
		private void updateAchievements()
		{
			// Each achievement is unlocked at most once per renderer instance. After a new
			// renderer is created, unlock may be sent again.

			// check for achievements
			if (isSignedIn())
			{
				// Welcome!
				if (!m_isWelcomeAchieved)
				{
					if (nativeIsTaskComplete(GAME_TASK_ID_PR1_WINTER))
					{
						Games.Achievements.unlock(m_googleApiClient, getString(R.string.achievement_welcome));
						m_isWelcomeAchieved = true;
					}
				}
				// Howling Wolves! Complete CH1 Sakura Collection.
				if (!m_isHowlingWolvesAchieved)
				{
					if (nativeIsTaskComplete(GAME_TASK_ID_CH1_COLLECT_SAKURA))
					{
						Games.Achievements.unlock(m_googleApiClient, getString(R.string.achievement_howling_wolves));
						m_isHowlingWolvesAchieved = true;
					}
				}
				// Changing Seasons! Complete CH2 Sakura Collection.
				if (!m_isChangingSeasonsAchieved)
				{
					if (nativeIsTaskComplete(GAME_TASK_ID_CH2_COLLECT_SAKURA))
					{
						Games.Achievements.unlock(m_googleApiClient, getString(R.string.achievement_changing_seasons));
						m_isChangingSeasonsAchieved = true;
					}
				}
				// Moving Sea! Complete CH3 Sakura Collection.
				if (!m_isMovingSeaAchieved)
				{
					if (nativeIsTaskComplete(GAME_TASK_ID_CH3_COLLECT_SAKURA))
					{
						Games.Achievements.unlock(m_googleApiClient, getString(R.string.achievement_moving_sea));
						m_isMovingSeaAchieved = true;
					}
				}
				// Enlightenment! Place EP3 Sakura.
				if (!m_isEnlightenmentAchieved)
				{
					if (nativeIsTaskComplete(GAME_TASK_ID_EP3_PLACE_SAKURA))
					{
						Games.Achievements.unlock(m_googleApiClient, getString(R.string.achievement_enlightenment));
						m_isEnlightenmentAchieved = true;
					}
				}
			}
		}
	}

	// ########## NEW METHODS FROM GLSurfaceView CLASS
	private class NymAndroidEGLConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		private int[] m_value;

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// Specify a configuration
			int configSpec[] = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};

			// Based on specification, get the corresponding configuration
			m_value = new int[1];

			// Get number of supported configurations
			if (!egl.eglChooseConfig(display, configSpec, null, 0, m_value))
			{
				throw new IllegalArgumentException("eglChooseConfig failed 1");
			}

			// Cache number of supported configurations
			int numConfigs = m_value[0];

			if (numConfigs <= 0)
			{
				throw new IllegalArgumentException("No matching configurations found");
			}

			// Get list of configurations
			EGLConfig[] configs = new EGLConfig[numConfigs];
			// Second pass fills an array sized to the count from the first pass. m_value is then
			// reused as scratch space for attribute queries.
			if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, m_value))
			{
				throw new IllegalArgumentException("eglChooseConfig failed 2");
			}

			// Attempt to pick desired attributes
			int match_score = -1;
			int match_index = -1;
			for (int i = 0; i < configs.length; i++)
			{
				boolean isDepthSupported = findConfigAttrib(egl, display, configs[i], EGL10.EGL_DEPTH_SIZE, 0) >= 24;
				boolean isRedGreenBlueSupported = findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0) >= 8;
				boolean isStencilSupported = findConfigAttrib(egl, display, configs[i], EGL10.EGL_STENCIL_SIZE, 0) >= 8;

				// Check if the current configuration is higher than the previous
				int new_match_score = 0;
				if (isDepthSupported)
				{
					new_match_score |= 4;
				}
				if (isRedGreenBlueSupported)
				{
					new_match_score |= 2;
				}
				if (isStencilSupported)
				{
					new_match_score |= 1;
				}
				// If so, set the match score accordingly
				if (new_match_score > match_score)
				{
					match_score = new_match_score;
					match_index = i;
				}

				// Debug
				int redSize = findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0);
				int depthSize = findConfigAttrib(egl, display, configs[i], EGL10.EGL_DEPTH_SIZE, 0);
				int stencilSize = findConfigAttrib(egl, display, configs[i], EGL10.EGL_STENCIL_SIZE, 0);
				Log.d(TAG, "Config (" + i + ") (C = " + redSize  + " D = " + depthSize + " S = " + stencilSize + ")");
			}

			// Handle chosen configuration
			EGLConfig config = configs.length > 0 ? configs[match_index] : null;
			if (config == null)
			{
				throw new IllegalArgumentException("No config chosen");
			}

			// Debug string
			int redSize = findConfigAttrib(egl, display, configs[match_index], EGL10.EGL_RED_SIZE, 0);
			int depthSize = findConfigAttrib(egl, display, configs[match_index], EGL10.EGL_DEPTH_SIZE, 0);
			int stencilSize = findConfigAttrib(egl, display, configs[match_index], EGL10.EGL_STENCIL_SIZE, 0);
			Log.d(TAG, "Best config (C = " + redSize  + " D = " + depthSize + " S = " + stencilSize + ")");

			return config;
		}

		// Reads one attribute of a configuration, or the default if the query fails
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
		{
			// The one-element m_value array is shared, so this method is not reentrant across
			// threads.
			return egl.eglGetConfigAttrib(display, config, attribute, m_value) ? m_value[0] : defaultValue;
		}
	}

	// ########## NEW METHODS FROM GLSurfaceView CLASS
	private class NymAndroidEGLContextFactory implements GLSurfaceView.EGLContextFactory
	{
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			// Create GLES script
			int[] attribute_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, m_glESVersion, EGL10.EGL_NONE};

			// Create context
			Log.i(TAG, "Creating context");
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribute_list);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			Log.i(TAG, "Destroying context");

			// Release the native engine
			nativeReleaseEngine();

			// Destroy the context
			if (!egl.eglDestroyContext(display, context))
			{
				throw new RuntimeException("eglDestroyContext failed");
			}
		}
	}

	// ########## SHOW ERROR MESSAGES ########## //
	public static void showAlert(Activity activity, String message)
	{
		(new AlertDialog.Builder(activity)).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}

	/**
	 * Attempts to resolve a failed connection.
	 * If the google play services is old, disabled or not present, shows a user-friendly dialog
	 * to resolve the problem.
	 *
	 * @param activity The parent activity.
	 * @param googleApiClient The client found that failed to connect.
	 * @param result The result returned from GoogleApiClient.OnConnectionFailedListener.onConnectionFailed().
	 * @param requestCode The request code to identify with which request the result is back.
	 * @param fallbackErrorMessage Shown to the user if the Google Play Services resolve mechanism is not possible.
	 * @return true if the connection failure could be started resolving.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient googleApiClient, ConnectionResult result, int requestCode, String fallbackErrorMessage)
	{
		// Check if there is a resolution available to connect from the connection result
		if (result.hasResolution())
		{
			try
			{
				// The activity will get the callback in its onActivityResult().
				result.startResolutionForResult(activity, requestCode);
				return true;
			}
			catch (IntentSender.SendIntentException e)
			{
				// Attempt failed, re-connect to try again
				googleApiClient.connect();
			}
		}
		else
		{
			// No Google Play Services resolution available, show error to user.
			int errorCode = result.getErrorCode();
			// getErrorDialog may return null for codes that have no standard dialog, so the
			// fallback alert is needed.
			Dialog dialogToShow = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);

			if (dialogToShow != null)
			{
				dialogToShow.show();
			}
			else
			{
				// No standard or usable dialog for the error code.
				showAlert(activity, fallbackErrorMessage);
			}
		}
		// Also returned when the resolution intent fails. The reconnect then reports a new
		// failure.
		return false;
	}

	/**
	 * Build a dialog to help the user fix a Google Play Services issue.
	 *
	 * @param activity The parent activity.
	 * @param requestCode The request code associated with the calling startActivityForResult() call.
	 * @param actResp The result code returned from Activity.onActivityResult().
	 * @param errorDescription Error description via a StringRes to output to the end user, if this method cannot resolve the issue
	 */
	public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription)
	{
		if (activity == null)
		{
			return;
		}

		Dialog errorDialog = null;
		switch (actResp)
		{
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				errorDialog = makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed));
				break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				errorDialog = makeSimpleDialog(activity, activity.getString(R.string.license_failed));
				break;
			default:
				// Check for problems pointed out by Google Play Services.
				int errorCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
				// The error dialog is based on the current availability of Google Play Services,
				// not on the result code.
				errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,activity,requestCode,null);

				if (errorDialog == null)
				{
					// No idea what is wrong.
					errorDialog = makeSimpleDialog(activity, activity.getString(errorDescription));
				}
				break;
		}

		errorDialog.show();
	}

	/**
	 * Helper function to create a basic dialog with a message and a neutral button.
	 *
	 * @param activity The parent activity.
	 * @param text Text to display above a single OK button.
	 * @return The newly created dialog.
	 */
	public static Dialog makeSimpleDialog(Activity activity, String text)
	{
		return (new AlertDialog.Builder(activity)).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}
}
