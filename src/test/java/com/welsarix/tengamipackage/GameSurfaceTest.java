/*
 * Checks the game path of TengamiActivity through what the engine writes to engine.log. launch()
 * goes through TengamiTestHost.launchGame, which places a full-size expansion file and reports
 * GLES 2, and then takes the activity's GLSurfaceView. The tests read its renderer, config chooser
 * and context factory from the view's fields, with FakeEgl answering for the EGL driver. The Play
 * Games tests pair saved task files with the achievements screen.
 */
package com.welsarix.tengamipackage;

import static com.welsarix.tengamipackage.TengamiTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The game surface and the engine, launched with the expansion file on a GLES 2 device. The GL
 * thread does not draw here, so each test plays its part by calling the surface view's renderer,
 * config chooser and context factory as GLSurfaceView would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSurfaceTest
{
	private ActivityController<TengamiActivity> m_controller;
	private TengamiActivity m_activity;
	private GLSurfaceView m_surfaceView;

	@Before
	public void setUp()
	{
		prepareDevice();
	}

	private void launch() throws Exception
	{
		m_controller = launchGame();
		m_activity = m_controller.get();
		m_surfaceView = ReflectionHelpers.getField(m_activity, "m_glSurfaceView");
	}

	private <T> T surfacePart(String field)
	{
		// Field names are GLSurfaceView's own: mRenderer, mEGLConfigChooser and mEGLContextFactory
		// hold what the activity handed to the view.
		return ReflectionHelpers.getField(m_surfaceView, field);
	}

	private void drawFrames(int count)
	{
		GLSurfaceView.Renderer renderer = surfacePart("mRenderer");
		for (int i = 0; i < count; i++)
		{
			renderer.onDrawFrame(null);
		}
	}

	/** The calls the engine logged since its creation, those that start with the given name. */
	private List<String> engineCalls(String name) throws Exception
	{
		List<String> calls = new ArrayList<String>();
		for (String line : engineLog())
		{
			if (line.startsWith(name))
			{
				calls.add(line);
			}
		}
		return calls;
	}

	@Test
	public void framesInitialiseTheEngineOnceAndRunWithAClampedDeltaTime() throws Exception
	{
		// After launch, the surface size is set before any frame, in the order GLSurfaceView uses.
		launch();
		((GLSurfaceView.Renderer) surfacePart("mRenderer")).onSurfaceChanged(null, 1280, 720);
		drawFrames(3);

		String language = Locale.getDefault().getLanguage();
		// Each frame asks to initialise with the size, GLES version 2 and the locale's language;
		// the engine marks the second and third requests as already initialised.
		assertEquals(Arrays.asList("nativeInitialiseEngine 1280 720 2 " + language,
			"nativeInitialiseEngine 1280 720 2 " + language + " (already initialised)",
			"nativeInitialiseEngine 1280 720 2 " + language + " (already initialised)"), engineCalls("nativeInitialiseEngine"));
		assertEquals(Arrays.asList("nativeSurfaceChanged 1280 720"), engineCalls("nativeSurfaceChanged"));
		List<String> frames = engineCalls("nativeDoFrame");
		assertEquals(3, frames.size());
		for (String frame : frames)
		{
			float deltaTime = Float.parseFloat(frame.split(" ")[1]);
			// Whatever the wall-clock gap between calls, each delta must lie between 1/60 s and
			// 1/20 s, with 1e-6 allowed for float rounding.
			assertTrue(frame, deltaTime >= 1 / 60f - 1e-6f && deltaTime <= 1 / 20f + 1e-6f);
		}
	}

	@Test
	public void completedTasksUnlockTheirAchievementsOnceWhileSignedIn() throws Exception
	{
		installPlayServices();
		// Files task_4 and task_22 in the files folder mark those tasks as completed for the
		// activity to pick up.
		saveFile("task_4");
		saveFile("task_22");
		launch();
		drawFrames(3);

		// Opening achievements starts the Play Games screen for result; its EXTRA_UNLOCKED_IDS
		// list shows what has been unlocked so far.
		TengamiActivity.onButtonAchievementsPressed();

		ShadowActivity.IntentForResult shown = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(10001, shown.requestCode);
		// task_4 gives the welcome achievement and task_22 howling wolves, in that order and each
		// once, though three frames were drawn.
		assertEquals(Arrays.asList(m_activity.getString(R.string.achievement_welcome), m_activity.getString(R.string.achievement_howling_wolves)),
			shown.intent.getStringArrayListExtra(Games.Achievements.EXTRA_UNLOCKED_IDS));
	}

	@Test
	public void nothingIsUnlockedWhileSignedOut() throws Exception
	{
		saveFile("task_4");
		launch();
		drawFrames(2);
		// Signed out, the achievements button starts nothing, though task_4 is saved and frames
		// were drawn.
		TengamiActivity.onButtonAchievementsPressed();
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());

		installPlayServices();
		TengamiActivity.onButtonSignInPressed();
		idle();
		TengamiActivity.onButtonAchievementsPressed();
		// Signing in afterwards, with no frame drawn since, leaves the unlocked list empty:
		// completions seen while signed out were not held back for later.
		assertTrue(shadowOf(m_activity).getNextStartedActivityForResult().intent.getStringArrayListExtra(Games.Achievements.EXTRA_UNLOCKED_IDS).isEmpty());
	}

	@Test
	public void everyPointerReachesTheEngineWithItsIdAndTheMaskedAction() throws Exception
	{
		launch();
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[0].id = 7;
		pointers[1].id = 3;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		// ACTION_POINTER_DOWN is 5, and pointer index 1 shifted by 8 bits gives 5 | 256 = 261.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		// Two pointers; the arguments after the coords are meta state, buttons, x and y precision
		// of 1, device, edge flags, source and flags.
		m_surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		// Both pointers arrive with their own id and coordinates and with action 5, the masked
		// value of 261.
		assertEquals(Arrays.asList("nativeOnTouch 7 5 10.0 20.0", "nativeOnTouch 3 5 30.0 40.0"), engineCalls("nativeOnTouch"));
	}

	@Test
	public void backGoesToTheEngineInPlayAndClosesAtTheMainMenu() throws Exception
	{
		launch();
		// A single touch comes first; after it the first back press goes to the engine and the
		// activity stays open.
		m_surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));

		m_activity.onBackPressed();
		assertFalse(m_activity.isFinishing());
		assertEquals(1, engineCalls("nativeOnBackButtonPressed").size());

		// The second press finishes the activity without reaching the engine, whose count stays at
		// one.
		m_activity.onBackPressed();
		assertTrue(m_activity.isFinishing());
		assertEquals(1, engineCalls("nativeOnBackButtonPressed").size());
	}

	@Test
	public void lifecycleSurfaceAndContextLossReachTheEngine() throws Exception
	{
		launch();
		// The first nativeOnResume in the log is launch's own; this pause and resume add the next
		// two entries.
		m_controller.pause().resume();
		// The surface callbacks, then the context factory's destroyContext, are called by hand;
		// the context loss is what logs nativeReleaseEngine.
		m_activity.surfaceCreated(m_surfaceView.getHolder());
		m_activity.surfaceDestroyed(m_surfaceView.getHolder());
		((GLSurfaceView.EGLContextFactory) surfacePart("mEGLContextFactory")).destroyContext(new FakeEgl(new EGLConfig[0], null), null, null);
		// Stop adds no entry: the final steps log only nativeOnPause and nativeOnDestroy.
		m_controller.pause().stop().destroy();

		// The host's surface holder has no Surface to hand on, so both surface calls carry null.
		List<String> log = engineLog();
		assertEquals(Arrays.asList("nativeOnResume", "nativeOnPause", "nativeOnResume", "nativeSetSurface null", "nativeSetSurface null", "nativeReleaseEngine", "nativeOnPause", "nativeOnDestroy"),
			log.subList(1, log.size()));
	}

	@Test
	public void configChooserPrefersDepthThenColourThenStencil() throws Exception
	{
		launch();
		GLSurfaceView.EGLConfigChooser chooser = surfacePart("mEGLConfigChooser");
		// Each config's depth, red and stencil sizes.
		Map<EGLConfig, int[]> sizes = new HashMap<EGLConfig, int[]>();
		EGLConfig stencil = config(sizes, 16, 5, 8);
		EGLConfig colour = config(sizes, 16, 8, 0);
		EGLConfig colourAndStencil = config(sizes, 16, 8, 8);
		EGLConfig depth = config(sizes, 24, 5, 0);

		// Depth is compared first: 24 bits wins over the 16 of the other three, though that config
		// has only 5-bit red and no stencil.
		assertSame(depth, chooser.chooseConfig(new FakeEgl(new EGLConfig[] {stencil, colour, colourAndStencil, depth}, sizes), null));
		// With depth tied at 16, red 8 beats red 5 though the loser has an 8-bit stencil, so
		// colour ranks above stencil.
		assertSame(colour, chooser.chooseConfig(new FakeEgl(new EGLConfig[] {stencil, colour}, sizes), null));
		try
		{
			// When eglChooseConfig reports no configs at all, the chooser throws
			// IllegalArgumentException.
			chooser.chooseConfig(new FakeEgl(new EGLConfig[0], sizes), null);
			throw new AssertionError("no matching config must throw");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	private static EGLConfig config(Map<EGLConfig, int[]> sizes, int depth, int red, int stencil)
	{
		// An empty anonymous subclass of the abstract EGLConfig gives each config its own identity
		// for the map and assertSame.
		EGLConfig config = new EGLConfig()
		{
		};
		sizes.put(config, new int[] {depth, red, stencil});
		return config;
	}

	/**
	 * The test's own EGL driver: it offers the given configs and destroys any context. A class of
	 * its own, not a Proxy: a Proxy initialises EGL10, whose constants need the GL driver.
	 */
	private static final class FakeEgl implements EGL10
	{
		private final EGLConfig[] m_configs;
		private final Map<EGLConfig, int[]> m_sizes;

		FakeEgl(EGLConfig[] configs, Map<EGLConfig, int[]> sizes)
		{
			m_configs = configs;
			m_sizes = sizes;
		}

		public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count)
		{
			// A null array asks only for the count; otherwise the array must hold every offered
			// config.
			if (configs != null)
			{
				System.arraycopy(m_configs, 0, configs, 0, m_configs.length);
			}
			count[0] = m_configs.length;
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
		{
			int[] sizes = m_sizes.get(config);
			// Any attribute other than depth and red gets the stencil size.
			value[0] = attribute == EGL_DEPTH_SIZE ? sizes[0] : attribute == EGL_RED_SIZE ? sizes[1] : sizes[2];
			return true;
		}

		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
		public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) { return null; }
		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
		public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
		public int eglGetError() { return EGL11.EGL_SUCCESS; }
		public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
		public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
		public String eglQueryString(EGLDisplay display, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
		public boolean eglTerminate(EGLDisplay display) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
	}
}
