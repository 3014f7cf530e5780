package com.dratenia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates in UTC with milliseconds, for example 2026-12-16T10:15:30.000Z, the one format
 * used both ways with the backend.
 */
public class DateTimeUtils {

	private static SimpleDateFormat iso8601() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String convertISO8601(Date date) {
		return iso8601().format(date);
	}

	public static Date convertISO8601(String date) throws ParseException {
		return iso8601().parse(date);
	}
}
