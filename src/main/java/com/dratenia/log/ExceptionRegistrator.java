/*
 * Installs a DefaultExceptionHandler as the process-wide default uncaught-exception handler and
 * wraps whatever handler was set before. It skips this when a DefaultExceptionHandler is already
 * installed.
 */
package com.dratenia.log;

import android.content.Context;

public class ExceptionRegistrator {

	public static void register(Context context) {
		TLog.d(ExceptionRegistrator.class, "Registering default exceptions handler");

		Thread t = new Thread() {

			@Override
			public void run() {
				UncaughtExceptionHandler currentHandler = Thread
						.getDefaultUncaughtExceptionHandler();
				if (currentHandler != null) {
					TLog.d(ExceptionRegistrator.class,
							"current handler class="
									+ currentHandler.getClass().getName());
				}

				// don't register again if already registered
				if (!(currentHandler instanceof DefaultExceptionHandler)) {
					// Register default exceptions handler
					Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
							currentHandler));
				}
			}

		};
		// The handler is installed on the new thread, so it may not be in place yet when register
		// returns.
		t.start();
	}

}
