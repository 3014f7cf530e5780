/*
 * Static logging front end shared by all callers. Each level method checks the minimum level,
 * turns its arguments into one string, and passes it to every registered target in insertion
 * order. A global switch can add a level marker and timestamp before the message. Nothing is
 * written until addTarget has been called at least once.
 */
package com.dratenia.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TLog {

	private static final String TAB_CHAR = "\t";

	private static Boolean active = true;
	/**
	 * Global switch for the level-and-time prefix. A target whose own getWithTime is false still
	 * receives the bare message.
	 */
	public static Boolean withTime = true;
	public static int OBJECT_FIELDS_CNT = 1000;
	/**
	 * Minimum level written, using the android.util.Log constants DEBUG 3, INFO 4, WARN 5 and
	 * ERROR 6. With level set to Log.WARN, calls to d and i return before any message is built.
	 */
	public static int level = android.util.Log.DEBUG;

	private static ArrayList<ILoggerTarget> targets;

	/**
	 * The list is created on the first add. Adding the same target twice makes it receive each
	 * message twice.
	 */
	public static void addTarget(ILoggerTarget target) {
		if (targets == null)
			targets = new ArrayList<ILoggerTarget>();
		targets.add(target);
	}

	public static void removeTarget(ILoggerTarget target) {
		if (targets != null) {
			targets.remove(target);
		}
	}

	/**
	 * Returns the live list, or null before the first addTarget.
	 */
	public static ArrayList<ILoggerTarget> getTargets() {
		return targets;
	}

	public static void i(Object... args) {
		if (level <= android.util.Log.INFO)
			messageOut(argsToMsg(args), android.util.Log.INFO);
	}

	public static void d(Object... args) {
		if (level <= android.util.Log.DEBUG)
			messageOut(argsToMsg(args), android.util.Log.DEBUG);
	}

	public static void e(Object... args) {
		if (level <= android.util.Log.ERROR)
			messageOut(argsToMsg(args), android.util.Log.ERROR);
	}

	public static void w(Object... args) {
		if (level <= android.util.Log.WARN)
			messageOut(argsToMsg(args), android.util.Log.WARN);
	}

	/**
	 * Joins the arguments in order. An Exception adds its full stack trace with no trailing space.
	 * A simple-typed value adds its String.valueOf text and a space. Anything else adds
	 * "<TypeName>" and a space. For example, d(Foo.class, "hi", 3) gives "<Foo> hi 3 ".
	 */
	private static String argsToMsg(Object[] arr) {
		String msg = "";
		if (arr.length > 0) {
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] instanceof Exception) {
					msg += Log.getStackTraceString((Exception) arr[i]);
				} else {
					msg += isSimple(arr[i]) ? String.valueOf(arr[i]) : "<"
							+ getType(arr[i]) + ">";
					msg = msg + " ";
				}
			}
			return msg;
		}
		return msg;
	}

	/**
	 * Simple names whose values are printed as text. "null" covers null arguments, because getType
	 * reports them that way.
	 */
	private static final List<String> simpleTypes = Arrays.asList("Integer",
			"Byte", "Short", "Long", "Boolean", "null", "XML", "void",
			"Double", "Character", "Float", "String", "Exception");

	private static boolean isSimple(Object o) {
		String _type = getType(o);
		if (simpleTypes.indexOf(_type) >= 0)
			return true;
		return false;
	}

	/**
	 * A Class argument reports its own simple name. An anonymous class reports the last
	 * dot-separated part of its binary name, such as Outer$1. Other objects report their simple
	 * name. An Error thrown while the name is resolved leaves "null".
	 */
	private static String getType(Object o) {
		String type = "null";
		try {
			if (o != null) {
				if (o instanceof Class)
					type = ((Class<?>) o).getSimpleName();
				else if (o.getClass().isAnonymousClass()) {
					String[] tmp = o.getClass().getName().split("\\.");
					if (tmp.length > 0)
						type = tmp[tmp.length - 1];
				} else
					type = o.getClass().getSimpleName();
			}
		} catch (Error e) {
		}
		return type;
	}

	/**
	 * Returns silently when logging is off or no target was added. The prefix is built once per
	 * message: a marker such as "[W] ", then the dd-MM HH:mm:ss.SSS time, then two tabs.
	 */
	private static void messageOut(String message, int level) {
		if (!active || targets == null)
			return;
		String logTime = null;
		if (withTime) {
			switch (level) {
			case android.util.Log.DEBUG:
				logTime = "[D] ";
				break;
			case android.util.Log.INFO:
				logTime = "[i] ";
				break;
			case android.util.Log.WARN:
				logTime = "[W] ";
				break;
			case android.util.Log.ERROR:
				logTime = "[E] ";
				break;
			}
			logTime += getLogTimeSting() + TAB_CHAR + TAB_CHAR;
		}
		for (int i = 0; i < targets.size(); i++) {
			if (withTime && targets.get(i).getWithTime()) {
				targets.get(i).internalLog(logTime + message, level);
			} else {
				targets.get(i).internalLog(message, level);
			}
		}
	}

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MM HH:mm:ss.SSS", Locale.ROOT);
	// SimpleDateFormat is not thread-safe, and threads log at the same time.
	private static synchronized String getLogTimeSting() {
		return dateFormat.format(new Date());
	}

	/**
	 * Uses the cause's trace when the throwable's own trace string is empty. A non-empty message
	 * is placed on the first line, above the trace.
	 */
	public static Object getStackTraceString(Throwable e) {
		String result = Log.getStackTraceString(e);
		if (result != null && result.isEmpty()) {
			result = Log.getStackTraceString(e.getCause());
		}
		if (e.getMessage() != null && !e.getMessage().isEmpty()) {
			result = e.getMessage() + "\n" + result;
		}
		return result;
	}

}
