// Stand-in for the engine's native side (Unreal Engine 4): the start. It runs the app under
// Robolectric, then reads the engine's calls from standard input, one a line, and makes each on the
// running app by name, as JNI would:
//   <target> <method> [args...]   target: "activity", or a path of public fields from GameActivity
//                                 (VGImpl, VGImpl.facebook, HttpRequestMap.5); a line that names a
//                                 field prints its value
//   result <code> [key=value...]  answers the screen the app last started for a result
//   pause | resume                moves the activity through its lifecycle
//   battery <level> <scale>       the system's sticky battery broadcast with a new level
// Arguments may be quoted; lists are comma-separated.
package com.evrivel.ue4;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.sun.management.OperatingSystemMXBean;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineConsole
{
	public static void main(String[] args)
	{
		org.junit.runner.Result result = new JUnitCore().run(Request.aClass(EngineConsole.class));
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		ActivityController<GameActivity> controller = start();
		GameActivity activity = controller.get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
		{
			List<String> words = split(line);
			if (words.isEmpty())
			{
				continue;
			}
			try
			{
				if (words.get(0).equals("pause"))
				{
					controller.pause();
				}
				else if (words.get(0).equals("resume"))
				{
					controller.resume();
				}
				else if (words.get(0).equals("result"))
				{
					answer(activity, words);
				}
				else if (words.get(0).equals("battery"))
				{
					activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
						.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(words.get(1)))
						.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(words.get(2))));
				}
				else
				{
					call(activity, words);
				}
			}
			catch (InvocationTargetException e)
			{
				System.out.println("error: " + e.getCause());
			}
			catch (Exception e)
			{
				System.out.println("error: " + e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Starts the app the way Android does: the launcher activity, created, started and resumed, on
	 * a device that allows background data (as every device since Android 4 does), has this
	 * machine's memory and keeps the sticky battery broadcast, with no level until the host gives one.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<GameActivity> start() throws ClassNotFoundException
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<GameActivity> launcher = (Class<GameActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
		GameActivity activity = controller.get();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		OperatingSystemMXBean machine = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = machine.getTotalMemorySize();
		memory.availMem = machine.getFreeMemorySize();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		return controller;
	}

	private static void answer(GameActivity activity, List<String> words)
	{
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = null;
		for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; )
		{
			started = next;
		}
		if (started == null)
		{
			System.out.println("error: no screen waits for a result");
			return;
		}
		Intent data = new Intent();
		for (String extra : words.subList(2, words.size()))
		{
			int equals = extra.indexOf('=');
			data.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
		}
		shadow.callOnActivityResult(started.requestCode, Integer.parseInt(words.get(1)), data);
	}

	private static void call(GameActivity activity, List<String> words) throws Exception
	{
		Object target = activity;
		if (!words.get(0).equals("activity"))
		{
			for (String name : words.get(0).split("\\."))
			{
				target = target instanceof Map ? ((Map<?, ?>) target).get(Integer.valueOf(name))
					: target.getClass().getField(name).get(target);
			}
		}
		List<String> args = words.subList(2, words.size());
		for (Method method : target.getClass().getMethods())
		{
			if (method.getName().equals(words.get(1)) && method.getParameterCount() == args.size())
			{
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++)
				{
					values[i] = convert(args.get(i), method.getParameterTypes()[i]);
				}
				Object returned = method.invoke(target, values);
				if (method.getReturnType() != void.class)
				{
					System.out.println(show(returned));
				}
				return;
			}
		}
		System.out.println(show(target.getClass().getField(words.get(1)).get(target)));
	}

	private static Object convert(String arg, Class<?> type)
	{
		if (type == int.class || type == Integer.class) return Integer.valueOf(arg);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(arg);
		if (type == byte[].class) return arg.getBytes(StandardCharsets.UTF_8);
		List<String> items = arg.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(arg.split(",")));
		if (type == String[].class) return items.toArray(new String[0]);
		if (type.isAssignableFrom(ArrayList.class)) return items;
		return arg;
	}

	private static String show(Object value)
	{
		if (value == null || !value.getClass().isArray())
		{
			return String.valueOf(value);
		}
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < Array.getLength(value); i++)
		{
			items.add(show(Array.get(value, i)));
		}
		return items.toString();
	}

	/**
	 * Splits a line at spaces outside double quotes; the quotes themselves are dropped.
	 */
	private static List<String> split(String line)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray())
		{
			if (c == '"')
			{
				quoted = !quoted;
				word = word == null ? new StringBuilder() : word;
			}
			else if (c == ' ' && !quoted)
			{
				if (word != null) words.add(word.toString());
				word = null;
			}
			else
			{
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null) words.add(word.toString());
		return words;
	}
}
