/*
 * Robolectric tests of TLog: level filtering and message format through a recording target,
 * LogCatTarget's mapping onto Android log calls, and ExceptionRegistrator installing
 * DefaultExceptionHandler. TLog's targets and level are static, so reset removes the recorder and
 * restores DEBUG after each test.
 */
package com.dratenia;

import static org.junit.Assert.*;

import android.util.Log;

import com.dratenia.log.AbstractLoggerTarget;
import com.dratenia.log.DefaultExceptionHandler;
import com.dratenia.log.ExceptionRegistrator;
import com.dratenia.log.LogCatTarget;
import com.dratenia.log.TLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	/**
	 * Records each message prefixed with its numeric level, for example "5:" for WARN.
	 */
	static class Recorder extends AbstractLoggerTarget {
		final List<String> lines = new ArrayList<String>();

		@Override
		public void internalLog(String message, int level) {
			lines.add(level + ":" + message);
		}
	}

	private final Recorder recorder = new Recorder();

	@After
	public void reset() {
		TLog.removeTarget(recorder);
		TLog.level = Log.DEBUG;
	}

	@Test
	public void levelPrefixAndArguments() {
		Recorder plain = new Recorder();
		plain.setWithTime(false);
		TLog.addTarget(recorder);
		TLog.addTarget(plain);
		// At WARN, d and i are dropped, w joins its arguments with spaces and shows an Object as
		// <Object>, and e of an exception logs its trace at level 6.
		TLog.level = Log.WARN;
		TLog.d("dropped");
		TLog.i("dropped");
		TLog.w("text", 5, new Object());
		TLog.e(new IllegalStateException("boom"));
		TLog.removeTarget(plain);

		assertEquals(2, recorder.lines.size());
		// With time on, a line is "[W] ", a date and time with milliseconds, two tabs and the
		// text; plain, with setWithTime(false), gets only the bare text.
		assertTrue(recorder.lines.get(0), recorder.lines.get(0)
				.matches("5:\\[W\\] \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\t\ttext 5 <Object> "));
		assertTrue(recorder.lines.get(1).startsWith("6:[E] "));
		assertTrue(recorder.lines.get(1).contains("java.lang.IllegalStateException: boom"));
		assertEquals("5:text 5 <Object> ", plain.lines.get(0));

		Exception wrapped = new RuntimeException("outer", new Exception("inner"));
		// The string starts with the exception's message on its own line, followed by the trace.
		assertTrue(((String) TLog.getStackTraceString(wrapped)).startsWith("outer\njava.lang.RuntimeException: outer"));
	}

	@Test
	public void logCatTargetLevels() {
		LogCatTarget target = new LogCatTarget("tag");
		assertFalse(target.getWithTime());
		ShadowLog.clear();
		// VERBOSE through ASSERT are levels 2 to 7, and only DEBUG through ERROR (3 to 6) reach
		// the log; after setActive(false), nothing is logged.
		for (int level = Log.VERBOSE; level <= Log.ASSERT; level++) {
			target.internalLog("m" + level, level);
		}
		target.setActive(false);
		target.internalLog("inactive", Log.ERROR);
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("tag");
		assertEquals(4, items.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(Log.DEBUG + i, items.get(i).type);
			assertEquals("m" + (Log.DEBUG + i), items.get(i).msg);
		}
	}

	@Test
	public void crashHandlerLogsAndHandsOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			TLog.addTarget(recorder);
			// The handler may be installed on another thread, so the test polls for up to five
			// seconds.
			ExceptionRegistrator.register(RuntimeEnvironment.getApplication());
			long deadline = System.currentTimeMillis() + 5000;
			while (!(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler)) {
				assertTrue("handler not installed", System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
			Error crash = new Error("crashed");
			// Calling the installed handler directly logs at ERROR through TLog and passes the
			// same Error on to the handler that was the default before.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handedOn);
			assertTrue(recorder.lines.stream().anyMatch(l -> l.startsWith("6:") && l.contains("crashed")));
		} finally {
			// Restores the original handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
