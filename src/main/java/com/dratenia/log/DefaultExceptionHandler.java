package com.dratenia.log;

/**
 * Logs an uncaught exception through TLog, then hands it on to the handler it replaced.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		TLog.e(DefaultExceptionHandler.class, "Uncaught exception in thread " + thread.getName() + "\n"
				+ TLog.getStackTraceString(exception));
		if (previous != null) {
			previous.uncaughtException(thread, exception);
		}
	}
}
