/*
 * Reads the device call log for native code. doFindQuery combines an optional caller filter with a
 * restriction to incoming, outgoing and missed calls, queries the call log provider newest first,
 * and hands each row to the native addRecordToResult along with the result value it received.
 * mapCallType and getAndroidCallType translate between the provider's type constants and the codes
 * 0 outgoing, 1 incoming, 2 missed.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.annotation.Keep;

import java.util.TimeZone;

public class CallLogImpl
{

	/**
	 * Any provider type other than the three handled falls through to 0, the same code as
	 * outgoing; doFindQuery's selection keeps such rows out of its results.
	 */
	public static int mapCallType(int androidCallType)
	{
		switch(androidCallType)
		{
		case CallLog.Calls.OUTGOING_TYPE:
			return 0;
		case CallLog.Calls.INCOMING_TYPE:
			return 1;
		case CallLog.Calls.MISSED_TYPE:
			return 2;
		}
		
		return 0;
	}
	
	/**
	 * Reverse of mapCallType, except that every code other than 0 and 1 yields the missed type;
	 * the constant comes back as a string, the form of the quoted TYPE values compared in
	 * doFindQuery's selection.
	 */
	@Keep
	public static String getAndroidCallType(int callType)
	{
		switch(callType)
		{
		case 0:
			return String.valueOf(CallLog.Calls.OUTGOING_TYPE);
		case 1:
			return String.valueOf(CallLog.Calls.INCOMING_TYPE);
		default:
			return String.valueOf(CallLog.Calls.MISSED_TYPE);
		}
	}
	
    public static native void addRecordToResult(long result, String number, long timeStamp, int callType, int duration);

	@Keep
    @SuppressLint("Range")
	public static void doFindQuery(String androidFilter, long result, boolean restoreTimeZone)
	{
		String[] fields = {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
		
		// The caller's filter is parenthesized before the AND so that an OR inside it cannot
		// bypass the type restriction; with no filter, only the type restriction remains.
		if (androidFilter == null)
			androidFilter = "(" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "' OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "' OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "')";
		else
			androidFilter = "(" + androidFilter + ") AND (" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "' OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "' OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "')";
		
		Cursor callCursor;
		
		// Records are requested in descending order of date
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // Trying to apply 'sort direction' native (Android) feature
		{
			// Android R and later take the selection, sort column and direction as query arguments
			// in a Bundle; the Samsung logtype clause below is added only on older versions.
			Bundle bundle = new Bundle();
			bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, androidFilter);
			bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { CallLog.Calls.DATE });
			bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
			
			callCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, fields, bundle, null);
		}
		else
		{
			String androidMaker = Build.MANUFACTURER;
			// Matches the manufacturer only in its lowercase or capitalized spelling.
			if(androidMaker.contains("samsung") || androidMaker.contains("Samsung")) // Extra log type filter on Samsung devices
			{
				androidFilter += " AND logtype='100'";
			}
			
			callCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, fields, androidFilter, null, CallLog.Calls.DATE + " DESC");
		}
		
		if (callCursor != null)
		{
			// moveToFirst is false for an empty result, so nothing is added, but the cursor is
			// still closed below.
			if (callCursor.moveToFirst())
			{
				// The loop runs getCount times and advances with moveToNext at its end, so each
				// row is read once, in the descending date order requested.
				for(int i = 0; i < callCursor.getCount(); i++)
				{
					String  number    = callCursor.getString(callCursor.getColumnIndex(CallLog.Calls.NUMBER));
					long    date      = callCursor.getLong(callCursor.getColumnIndex(CallLog.Calls.DATE));
					int     type      = callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.TYPE));
					int 	duration  = callCursor.getInt(callCursor.getColumnIndex(CallLog.Calls.DURATION));
					
					if(restoreTimeZone) // Convert the call time from UTC to the device time zone
					{
						String currentTimeZone = TimeZone.getDefault().getID();
						date = CalendarManagerImpl.convertTimeZone(date, "UTC", currentTimeZone);
					}
					
					// The provider type is translated to 0, 1 or 2 before the record and the
					// result value go to native code.
					addRecordToResult(result, number, date, mapCallType(type), duration);
					
					callCursor.moveToNext();
				}
			}
			
			callCursor.close();
		}
	}
}
