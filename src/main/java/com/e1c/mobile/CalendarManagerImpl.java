package com.e1c.mobile;

import java.util.TimeZone;

/**
 * Calendar helpers for native code.
 */
public class CalendarManagerImpl
{
	/**
	 * Shifts a time by the difference of the two zones' offsets at that time, so that a time kept
	 * in fromTimeZone reads as the same wall-clock time in toTimeZone.
	 */
	public static long convertTimeZone(long millis, String fromTimeZone, String toTimeZone)
	{
		return millis + TimeZone.getTimeZone(toTimeZone).getOffset(millis)
			- TimeZone.getTimeZone(fromTimeZone).getOffset(millis);
	}
}
