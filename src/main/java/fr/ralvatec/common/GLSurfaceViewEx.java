/*
 * A GLSurfaceView subclass that drives a native engine through MainActivity's static native calls.
 * The constructor wires a ContextFactory, ConfigChooser and Renderer, and stores the renderer in
 * MainActivity.self.renderer. The renderer runs nativeMain once, on the first surface creation. On
 * each frame it then performs any queued start or resume calls, the pending events and native
 * rendering. Its onStart, onStop, onPause and onResume methods adjust those queues and the render
 * mode. ContextFactory records the render context. It lazily builds a shared second context and a
 * small pbuffer, so that activateMainContext and activateAltContext can make GL contexts current
 * on another thread.
 */
package fr.ralvatec.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GLSurfaceViewEx extends GLSurfaceView
{
	private ContextFactory contextFactory = null;

	public GLSurfaceViewEx(Context context)
	{
		super(context);

		// GLSurfaceView requires the client version, context factory and config chooser to be set
		// before setRenderer, which starts the render thread.
		setEGLContextClientVersion(2);

		setEGLContextFactory(contextFactory = new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		setRenderer(MainActivity.self.renderer = new Renderer());
		// Asks GLSurfaceView to keep the EGL context across pauses where the device allows it, so
		// the contexts tracked by ContextFactory are less often torn down.
		setPreserveEGLContextOnPause(true);
	}


	@Override public void surfaceDestroyed(SurfaceHolder holder)
	{
		Debug.logMethodN();

		super.surfaceDestroyed(holder);
	}


	public void activateMainContext(boolean activate) { contextFactory.activateMainContext(activate); }
	public void activateAltContext(boolean activate)  { contextFactory.activateAltContext(activate); }


	protected static class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * When true, onStart and onResume only set flags, and the native resume runs on the render
		 * thread at the next frame; when false, it runs at once on the caller's thread.
		 */
		public static boolean resumeInOnDrawFrame = true;

		protected boolean isPaused;
		protected boolean callOnStart, callOnResume;

		/**
		 * onSurfaceCreated runs again whenever the EGL context is rebuilt, so this flag keeps
		 * nativeMain to a single call.
		 */
		boolean alreadyCreated;

		public Renderer()
		{
			isPaused = false;
			callOnStart = callOnResume = false;
			alreadyCreated = false;
		}


		/**
		 * Synchronized with the lifecycle methods below, so the call flags and isPaused cannot
		 * change while a frame is being processed.
		 */
		@Override public synchronized void onDrawFrame(GL10 gl)
		{
			if (MainActivity.self.resumed && (!MainActivity.self.terminated) && (!MainActivity.self.finished))
			{
				if (isPaused)
				{
					Debug.log("onDrawFrame() called when it shouldn't?");
				}
				else
				{
					// A queued start is delivered before a queued resume, so nativeOnResume(true)
					// comes before nativeOnResume(false) within one frame.
					if (callOnStart)
					{
						callOnStart = false;
						Debug.log("RT callOnStart");
						MainActivity.nativeOnResume(true);
					}

					if (callOnResume)
					{
						callOnResume = false;
						Debug.log("RT callOnResume");
						MainActivity.nativeOnResume(false);
					}

					MainActivity.processPendingEvents();
					// A false return from native rendering ends the process right away.
					if (! MainActivity.nativeOnRender())
					{
						System.exit(0);
					}

					// hide the splash screen once the second frame is rendered
					if (MainActivity.frameCount++ == 1) MainActivity.self.runOnUiThread(new Runnable() { public void run() { MainActivity.self.toggleSplashScreen(false); }});
				}
			}
		}

		@Override public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			Debug.logMethodN(width, height);

			// Sizes that fail the orientation check are not forwarded to native code.
			if (MainActivity.hasCorrectOrientation(width, height))
			{
				MainActivity.nativeOnSurfaceChanged(width, height);
			}
		}

		@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			Debug.logMethodN();

			if (! alreadyCreated)
			{
				// Native code gets two arguments: the storage path returned by checkStorage(null)
				// and the literal "/?".
				String[] args = new String[]{MainActivity.checkStorage(null), "/?" };
				MainActivity.nativeMain(args);
				alreadyCreated = true;

					Log.d(Debug.TAG, ("GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER)));
					Log.d(Debug.TAG, ("GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR)));
					Log.d(Debug.TAG, ("GL_VERSION = " + gl.glGetString(GL10.GL_VERSION)));
					// The extension string is space-separated; replacing each space with a newline
					// prints one extension per line.
					Log.i(Debug.TAG, ("GL_EXTENSIONS =\n" + gl.glGetString(GL10.GL_EXTENSIONS).replace(' ', '\n')));
			}
		}

		/**
		 * Nothing happens before the first frame has been counted. Otherwise the start is queued
		 * for the render thread, or sent immediately with pending events processed on this thread.
		 */
		public synchronized void onStart() { if (MainActivity.frameCount > 0) { if (resumeInOnDrawFrame) { callOnStart = true; } else { MainActivity.nativeOnResume(true); /* catch up */ MainActivity.self.onProcessPendingEventsMT(); }}}
		/**
		 * The stop is always sent immediately, and callOnStart is cleared, so a start queued but
		 * not yet drawn is dropped.
		 */
		public synchronized void onStop() { if (MainActivity.frameCount > 0) { { MainActivity.nativeOnPause(true); /* catch up */ MainActivity.self.onProcessPendingEventsMT(); } callOnStart = false; }}
		/**
		 * Switching to RENDERMODE_WHEN_DIRTY stops continuous frames, and isPaused makes any
		 * onDrawFrame that still runs skip its work.
		 */
		public synchronized void onPause()  { if (MainActivity.self.resumed) { MainActivity.nativeOnPause(false); callOnResume = false; isPaused = true; MainActivity.self.surfaceView.setRenderMode(RENDERMODE_WHEN_DIRTY); }}
		public synchronized void onResume() { if (MainActivity.self.resumed) { if (resumeInOnDrawFrame) { callOnResume = true; } else { MainActivity.nativeOnResume(false); } isPaused = false; MainActivity.self.surfaceView.setRenderMode(RENDERMODE_CONTINUOUSLY); }}
	}

	// ----------------------------------------------------------------
	//
	// ----------------------------------------------------------------

	protected class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		private void printConfig(EGL10 egl, EGLDisplay display, String prefix, EGLConfig config)
		{
			int[] value = { 0 };

			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, value); prefix += " configId=" + value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, value); prefix += " samples=" + value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value); prefix += " rgbaSize=" + value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value); prefix += value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value); prefix += value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value); prefix += value[0];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value); prefix += " depthSize=" + value[0];

			egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value); prefix += " stencilSize=" + value[0];
			Log.d("EGL", prefix);
		}


		/**
		 * Each query runs twice: first with a null array to learn the count, then to fill an array
		 * of that size. The first config returned for ES2 with a 16-bit depth minimum and stencil
		 * 0 is the one used. The second, looser query lists every ES2 config only for logging and
		 * does not affect the choice.
		 */
		@Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] configSpec = new int[]{
					EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_NONE
			};

			int[] num_conf = new int[1];
			egl.eglChooseConfig(display, configSpec, null, 0, num_conf );

			int numConfigs = num_conf[0];
			EGLConfig[] configs = new EGLConfig[numConfigs];

			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_conf );

			int[] configSpec_SAMPLES = new int[]{
					EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
					EGL10.EGL_NONE
			};

			egl.eglChooseConfig(display, configSpec_SAMPLES, null, 0, num_conf );

			EGLConfig[] configs_SAMPLES = new EGLConfig[num_conf[0]];

			egl.eglChooseConfig(display, configSpec_SAMPLES, configs_SAMPLES, num_conf[0], num_conf );

			for(EGLConfig config : configs_SAMPLES)
			{
				printConfig(egl, display, "", config);
			}

			printConfig(egl, display, "Chosen config: ", configs[0]);

			return (configs[0]);
		}
	}

	// ----------------------------------------------------------------
	//
	// ----------------------------------------------------------------

	private static class ContextFactory implements EGLContextFactory
	{
		/**
		 * EGL attribute key that selects the client API version; it is passed with the value 2.
		 */
		private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098; // decimal: 12440

		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLConfig mEglConfig;

		private EGLContext mRenderContext;
		private EGLContext mMainContext;
		private EGLSurface mAltSurface;

		/**
		 * True only while activateAltContext itself has bound the render context to the pbuffer,
		 * so a release undoes only its own binding.
		 */
		private boolean mActiveAltContext;

		/**
		 * The display, config and EGL object captured here are needed by the lazy helpers below,
		 * so none of them may run before the first createContext.
		 */
		@Override public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			Debug.logMethodN();

			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE }; // opengl-es ver = 2.0+
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

			mEgl = egl;
			mEglDisplay = display;
			mEglConfig = config;

			mRenderContext = context;
			return (context);
		}

		@Override public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			// Cleared before destroying so activateAltContext no longer binds it; the main-thread
			// context shared with it and the pbuffer go too, and are made again for the next one.
			mRenderContext = null;
			destroyMainThreadContext();
			freeAltSurface();
			egl.eglDestroyContext(display, context);
		}


		/**
		 * A 32x32 pbuffer with the render config, used as the drawable when a context is made
		 * current off-screen. It is created once and reused until freeAltSurface. On failure the
		 * field is reset to null and a RuntimeException is thrown, so the next call tries again.
		 */
		private EGLSurface getAltSurface()
		{
			if (mAltSurface == null)
			{
				try
				{
					int[] attribList = { EGL10.EGL_HEIGHT, 32, EGL10.EGL_WIDTH, 32, EGL10.EGL_NONE };
					mAltSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, attribList);
				}
				catch (IllegalArgumentException iae)
				{
					Debug.log("getAltSurface failed!");
				}

				if ((mAltSurface == null) || (mAltSurface == EGL10.EGL_NO_SURFACE))
				{
					mAltSurface = null;
					throw(new RuntimeException("mAltSurface not initialised"));
				}
			}

			return (mAltSurface);
		}

		private void freeAltSurface()
		{
			if (mAltSurface != null)
			{
				mEgl.eglDestroySurface(mEglDisplay, mAltSurface);
				mAltSurface = null;
			}
		}


		/**
		 * Passing mRenderContext as the share context makes objects created in this context
		 * visible to the renderer. The method returns null when no render context exists, before
		 * createContext or after destroyContext.
		 */
		public EGLContext getMainThreadContext()
		{
			if ((mMainContext == null) && (mRenderContext != null))
			{
				mMainContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, mRenderContext, new int[]{ EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});

				if ((mMainContext == null) || (mMainContext == EGL10.EGL_NO_CONTEXT))
				{
					mMainContext = null;
					throw(new RuntimeException("mMainContext not initialised"));
				}
			}

			return (mMainContext);
		}

		public void destroyMainThreadContext()
		{
			if (mMainContext != null)
			{
				mEgl.eglDestroyContext(mEglDisplay, mMainContext);
				mMainContext = null;
			}
		}


		/**
		 * Activation binds the shared context to the pbuffer on the calling thread; deactivation
		 * unbinds whatever is current on that thread. Both paths go through getMainThreadContext
		 * first, so a release call can still create the context.
		 */
		public void activateMainContext(boolean activate)
		{
			EGLContext mainThreadContext = getMainThreadContext();

			if (mainThreadContext != null)
			{
				EGLSurface altSurface = getAltSurface();

				if (activate)
				{
					mEgl.eglMakeCurrent(mEglDisplay, altSurface, altSurface, mainThreadContext);
				}
				else
				{
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				}
			}
		}

		/**
		 * Binds the render context on the calling thread only if it is not already current there.
		 * For example, on the render thread this logs "no" and leaves mActiveAltContext false, so
		 * the matching release keeps that thread's binding.
		 */
		public void activateAltContext(boolean acquire)
		{
			EGLContext renderContext = mRenderContext;

			if (renderContext != null)
			{
				if (acquire)
				{
					EGLContext context = mEgl.eglGetCurrentContext();

					if (context != renderContext)
					{
						EGLSurface altSurface = getAltSurface();
						mEgl.eglMakeCurrent(mEglDisplay, altSurface, altSurface, renderContext);
						mActiveAltContext = true;
						Debug.log("activateAltContext() yes");
					}
					else
					{
						Debug.log("activateAltContext() no");
					}
				}
				else
				{
					if (mActiveAltContext)
					{
						Debug.log("activateAltContext() end");
						mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
						mActiveAltContext = false;
						Debug.log("activateAltContext() end2");
					}
				}
			}
		}
	}
}
