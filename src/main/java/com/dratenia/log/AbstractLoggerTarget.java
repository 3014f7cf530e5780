/*
 * Base logger target that holds the active and with-time flags, both starting true. Its
 * internalLog discards messages, so a subclass overrides it to write output.
 */
package com.dratenia.log;

public class AbstractLoggerTarget implements ILoggerTarget {

	private boolean _active = true;

	@Override
	public void setActive(boolean value) {
		_active = value;
	}

	@Override
	public boolean getActive() {
		return _active;
	}

	private boolean _withTime = true;

	@Override
	public void setWithTime(boolean value) {
		_withTime = value;
	}

	@Override
	public boolean getWithTime() {
		return _withTime;
	}

	@Override
	public void internalLog(String message, int level) {
	}

}
