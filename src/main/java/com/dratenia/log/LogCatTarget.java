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
			// Only DEBUG through ERROR (3 to 6) are written. Any other level is dropped silently.
			switch (level) {
			case 3:
				Log.d(tag, message);
				break;
			case 4:
				Log.i(tag, message);
				break;
			case 5:
				Log.w(tag, message);
				break;
			case 6:
				Log.e(tag, message);
				break;
			}
		}
	}

}
