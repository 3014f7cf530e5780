/*
 * Output destination for TLog messages, with its own on/off switch and timestamp-prefix switch.
 */
package com.dratenia.log;

public interface ILoggerTarget {
	void setActive(boolean value);

	boolean getActive();

	void setWithTime(boolean value);

	boolean getWithTime();

	void internalLog(String message, int level);
}
