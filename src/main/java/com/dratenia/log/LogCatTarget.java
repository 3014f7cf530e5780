package com.dratenia.log;

import android.util.Log;

public class LogCatTarget extends AbstractLoggerTarget implements ILoggerTarget {

	private String tag;

	public LogCatTarget(String tag) {
		this.tag = tag;
		// Logcat output therefore never gets the TLog level and time prefix.
		setWithTime(false);
	}

	@Override
	public void internalLog(String message, int level) {
		if (getActive()) {
			// Only DEBUG through ERROR are written. Any other level is dropped silently.
			switch (level) {
			case Log.DEBUG:
				Log.d(tag, message);
				break;
			case Log.INFO:
				Log.i(tag, message);
				break;
			case Log.WARN:
				Log.w(tag, message);
				break;
			case Log.ERROR:
				Log.e(tag, message);
				break;
			}
		}
	}

}
