/*
 * Static logging and diagnostics helpers switched by public flags. doLogMethods turns on call
 * tracing through logMethod and logMethodN, and doLogDebug turns on log and showToast; toasts also
 * need MASTER_BUILD false. The stack-depth indices assume each helper is called directly from the
 * method being traced. Calling one from inside another helper therefore names the wrong frame.
 * Other helpers read the app's package info (debuggable flag, APK path and the dex entry's
 * timestamp) and dump Build fields and secure settings.
 */
package fr.ralvatec.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Debug
{
	public static boolean MASTER_BUILD = false;
	public static final String TAG = "BB";			// package identifier
	public static boolean doLogMethods = false;
	public static boolean doLogDebug = false;

	/**
	 * back counts frames from the top of the current thread's stack trace, including the frames of
	 * these helpers themselves, so the right index depends on how deep the chain into here is.
	 */
	public static String getClassName(int back)
	{
		return (Thread.currentThread().getStackTrace()[back].getClassName());
	}

	public static String getMethodName(int back)
	{
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		return (stes[back].getMethodName());
	}

	/**
	 * The fixed depth 4 is meant to land on the method that called logReturn; it relies on exactly
	 * this chain of frames, so calling it from another helper reports the helper's name instead.
	 */
	public static <T> T logReturn(T returned) { log(getMethodName(4) + "() returns " + returned); return (returned); }
	public static void logReturn()           { log(getMethodName(4) + "() returns."); }

	/**
	 * Depth 5 is one more than logReturn because of the extra hop into the private overload.
	 * logMethod numbers each line from seq, while logMethodN prints "?" and goes through the
	 * repeat filter.
	 */
	public static void logMethod(Object... parameters) { logMethod(true, 5, parameters); }
	public static void logMethodN(Object... parameters) { logMethod(false, 5, parameters); }

	/**
	 * Shared by all threads: seq numbers the counted lines, while prevLine and sinceTime hold the
	 * last uncounted line and when it was printed.
	 */
	private static int seq = 0;

	private static String prevLine = null;
	private static long sinceTime = System.currentTimeMillis();

	// logs the calling method, without the package name; repeated non-counted lines are skipped for a second
	private static void logMethod(boolean inc, int depth, Object... parameters)
	{
		if (doLogMethods)
		{
			if (parameters == null) { parameters = new Object[1]; parameters[0] = null; } // prevent null parameters (array of 1 null)

			String args = TextUtils.join(", ", parameters);
			String name = getClassName(depth);
			// lastIndexOf gives -1 when there is no dot, so pos becomes 0 and the whole name is
			// kept; for "fr.ralvatec.common.AmazonStore" only "AmazonStore" remains.
			int pos = name.lastIndexOf('.') + 1;
			// The line ends in MT when logged from the main looper's thread and RT otherwise.
			String line = "pid=" + android.os.Process.myPid() + " #" + (inc ? (seq++) : "?") + " " + name.substring(pos) + "." + getMethodName(depth) + "(" + args + ")" + (areWeInMainThread() ? "MT" : "RT");

			if (!inc)
			{
				long time = System.currentTimeMillis();

				if (line.equals(prevLine) && ((time - sinceTime) < 1000L))
				{
					return;
				}

				prevLine = line;
				sinceTime = time;
			}

			Log.v(TAG, line);
		}
	}

	// ----------------------------------------------------------------
	// Log
	// ----------------------------------------------------------------

	public static String getAPKFilePath(Context context)
	{
		PackageManager pManager = context.getPackageManager();
		ApplicationInfo appInfo = null;

		try
		{
			appInfo = pManager.getApplicationInfo(context.getPackageName(),0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "Unable to retrieve ApplicationInfo");
			return (null);
		}

		if ((appInfo != null) && (appInfo.sourceDir != null))
		{
			String apkName = appInfo.sourceDir;

			try
			{
				// The classes.dex entry's timestamp is logged as the build time, with how long
				// opening the archive took. Any failure here only prints the stack trace, and the
				// source path is still returned.
				long time = System.currentTimeMillis();
				ZipFile zf = new ZipFile(apkName);
				ZipEntry ze = zf.getEntry("classes.dex");

				if (ze != null)
				{
					Log.d(TAG, "Build of " + (new Date(ze.getTime())) + " read in " + (System.currentTimeMillis() - time) + "msec");
				}

				zf.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return (Debug.logReturn(appInfo.sourceDir));
	}

	public static boolean areWeInMainThread()
	{
		// myLooper is null on a thread without a looper, which compares unequal, so such threads
		// count as not main.
		return (Looper.getMainLooper().equals(Looper.myLooper()));
	}

	// ----------------------------------------------------------------
	// Application Flags
	// ----------------------------------------------------------------

	public static boolean isDebuggable( Context ctx )
	{
		boolean debuggable = false;

		try
		{
			// Any exception, such as the package not being found, leaves debuggable false, so
			// callers see an unknown state as a non-debuggable build.
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			int flags = pinfo.applicationInfo.flags;

			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				debuggable = true;
			}
		}
		catch(Exception e) {}

		return (debuggable);
	}

	// ----------------------------------------------------------------
	// Utils
	// ----------------------------------------------------------------

	public static void log(String info)
	{
		if (doLogDebug)
		{
			Log.d(TAG + ".", info);
		}
	}

	// no check on doLogDebug or MASTER_BUILD
	public static void alwaysLog(String info)
	{
		Log.d(TAG + ".", info);
	}

	public static void showToast(Context ctx, String s)
	{
		if (! MASTER_BUILD)
		{
			if (doLogDebug)
			{
				Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
			}
		}
	}

	// ----------------------------------------------------------------
	// Reflection
	// ----------------------------------------------------------------

	private static void logField(Field f, Object objInstance)
	{
		// Instance fields are read only when an instance is given; static fields are read with
		// null. Access errors are dropped silently.
		if ((objInstance != null) || Modifier.isStatic(f.getModifiers()))
		{
			try { String value = f.get(objInstance).toString(); Log.d(TAG, ("." + f.getName() + " = " + value)); } catch(IllegalAccessException iae) {}
		}
	}

	private static void logStaticFields(Class<?> clazz, String[] includes, String[] excludes)
	{
		Log.d(TAG, (clazz.toString() + "."));

		// includes takes priority: when given, only those public field names are looked up,
		// missing ones are skipped, and excludes is ignored. Otherwise every public field is
		// logged except the excluded names.
		if (includes != null)
		{
			for(String n : includes) try { logField(clazz.getField(n), null); } catch(NoSuchFieldException e) {}
		}
		else for(Field f : clazz.getFields())
		{
			if (excludes == null)
			{
				logField(f, null);
			}
			else
			{
				if (! Arrays.asList(excludes).contains(f.getName()))
				{
					logField(f, null);
				}
			}
		}
	}


	public static void logDeviceInfo()
	{
		logMethod();

				// TIME is left out of the generic dump so it can be printed as a readable Date on
				// the next line.
				logStaticFields(Build.class, null, new String[]{"IS_DEBUGGABLE", "RADIO", "TYPE", "UNKNOWN", "USER", "TIME"});
				Log.d(TAG, (".TIME = " + (new Date(android.os.Build.TIME))));
				logStaticFields(Build.VERSION.class, new String[]{"INCREMENTAL", "SDK_INT"}, null);

				String[] keys = {"adb_enabled", "android_id", "data_roaming", "lock_pattern_autolock", "lock_pattern_visible_pattern", "wifi_on", "wifi_watchdog_on"};
				// Reads each setting through MainActivity.self's content resolver, so that
				// activity must already be set; an absent setting prints as null.
				for(String k : keys) { Log.d(TAG, "Secure[" + k + "] = " + Settings.Secure.getString(MainActivity.self.getContentResolver(), k)); }
	}


	public static void logDebugInfo()
	{
		logMethod();

			Log.d(TAG, "Debug");

			Log.d(TAG, (".LOG = " + (doLogDebug ? "enabled" : "disabled") + "."));
			Log.d(TAG, (".CALLS = " + (doLogMethods ? "enabled" : "disabled") + "."));
	}


}
