/*
 * Reads the device's SMS and MMS stores through content providers and passes each record to native
 * code under a caller-supplied resultID, converting Android message types to the native numbering.
 * doFindQuery streams SMS rows that match a caller's selection, findAllMMS streams every MMS with
 * its addresses and joined plain-text parts, and loadAttachments sends the raw bytes of one MMS's
 * non-text parts. Every query goes through App.sActivity's content resolver, so that activity must
 * exist before any of them is called.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.TextBasedSmsColumns;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl
{
	public static class ProviderUris
	{
		public static final Uri smsUri = Uri.parse("content://sms?simple=true");
		public static final Uri mmsUri = Uri.parse("content://mms");
	}

	public static native void addRecordToResult(long resultID, String address, long date, long dateSent, String text, int ecsMessageType, int isRead);
	public static native void addMMSRecord(long resultID, String guid, String[] addresses, long date, long dateSent, String text, int ecsMessageType, int isRead);
	public static native void addMMSAttachment(long resultID, String ct, byte[] data);

	/**
	 * Matches "samsung" in lower case or with a capital first letter; doFindQuery uses the result
	 * to swap SMS dates.
	 */
	@Keep
	public static boolean isSamsung()
	{
		return (android.os.Build.MANUFACTURER.contains("samsung") || android.os.Build.MANUFACTURER.contains("Samsung"));
	}

	/**
	 * Inverse of toEcsMessageType, returned as a string. Native type 0 and any unknown value map
	 * to inbox, and the initial 5 is always overwritten. For example, 3 gives MESSAGE_TYPE_QUEUED.
	 */
	@Keep
	private static String getAndroidSMSType(int ecsMessageType)
	{
		// Native: 0 inbox, 1 outbox, 2 failed, 3 queued, 4 draft, 5 sent.

		int result = 5;
		switch (ecsMessageType)
		{
			case 1:
				result = TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
				break;
			case 2:
				result = TextBasedSmsColumns.MESSAGE_TYPE_FAILED;
				break;
			case 3:
				result = TextBasedSmsColumns.MESSAGE_TYPE_QUEUED;
				break;
			case 4:
				result = TextBasedSmsColumns.MESSAGE_TYPE_DRAFT;
				break;
			case 5:
				result = TextBasedSmsColumns.MESSAGE_TYPE_SENT;
				break;
			default:
				result = TextBasedSmsColumns.MESSAGE_TYPE_INBOX;
		}

		return String.valueOf(result);
	}

	/**
	 * Maps Android types to the native numbering. Inbox and any unlisted value give 0; for
	 * example, MESSAGE_TYPE_SENT gives 5.
	 */
	public static int toEcsMessageType(int androidSMSType)
	{
		int resultType = 0;

		switch (androidSMSType)
		{
			case TextBasedSmsColumns.MESSAGE_TYPE_SENT:
				resultType = 5;
				break;
			case TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
				resultType = 1;
				break;
			case TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
				resultType = 2;
				break;
			case TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
				resultType = 3;
				break;
			case TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
				resultType = 4;
		}

		return resultType;
	}

	/**
	 * whereQuery is passed unchanged as the selection with no arguments. Rows are sent newest
	 * first by date.
	 */
	@Keep
	public static void doFindQuery(String whereQuery, long resultID)
	{
		String[] projection = new String[] { "address", "date", "date_sent", "body", "type", "read" };

		ContentResolver contentResolver = App.sActivity.getContentResolver();
		Cursor curSms = contentResolver.query(ProviderUris.smsUri, projection, whereQuery, null, "date DESC");

		if (curSms == null)
			return;

		if(curSms.moveToFirst())
		{
			// Column indexes are looked up again for each row, and the cursor moves forward at the
			// end of each pass, so every one of the getCount rows is sent once.
			for (int i = 0; i < curSms.getCount(); i++)
			{
				int typeColNo = curSms.getColumnIndex("type");
				int addressCol = curSms.getColumnIndex("address");
				int dateColumn = curSms.getColumnIndex("date");
				int dateSentCol = curSms.getColumnIndex("date_sent");
				int textColumn = curSms.getColumnIndex("body");
				int isReadCol = curSms.getColumnIndex("read");

				String address = curSms.getString(addressCol);
				long date = curSms.getLong(dateColumn);
				long sentDate = curSms.getLong(dateSentCol);
				String text = curSms.getString(textColumn);
				int type = curSms.getInt(typeColNo);
				int isRead = curSms.getInt(isReadCol);

				boolean samsung = isSamsung();
				int ecsMessageType = toEcsMessageType(type);

				// on Samsung devices date and date_sent are passed swapped
				if (samsung)
				{
					long swap = date;
					date = sentDate;
					sentDate = swap;
				}

				addRecordToResult(resultID, address, date, sentDate, text, ecsMessageType, isRead);

				curSms.moveToNext();
			}
		}
		// The cursor is closed only after all rows are sent; an empty result reaches this line
		// without sending anything.
		curSms.close();
	}

	/**
	 * For each MMS row, newest first, runs two more queries: the addr table for its addresses and
	 * the part table for its text, then sends one record.
	 */
	@Keep
	public static void findAllMMS(long resultID)
	{
		String[] projection = new String[] { "_id", "date", "date_sent", "msg_box", "read"};

		ContentResolver contentResolver = App.sActivity.getContentResolver();
		Cursor mmsCursor = contentResolver.query(ProviderUris.mmsUri, projection, null, null, "date DESC");

		if (mmsCursor == null)
			return;

		if(mmsCursor.moveToFirst())
		{
			for (int i = 0; i < mmsCursor.getCount(); i++)
			{
				int idCol = mmsCursor.getColumnIndex("_id");
				String guid = mmsCursor.getString(idCol);

				String[] addresses = null;

				// get addresses
				{
					String whereQuerry = "msg_id=" + guid;
					Uri uriAddr = Uri.parse(String.format("content://mms/%s/addr", guid));

					ContentResolver addrContentResolver = App.sActivity.getContentResolver();
					Cursor addrCurSms = addrContentResolver.query(uriAddr, null, whereQuerry, null, null);

					if (addrCurSms != null) {
						// The array is sized to the number of addr rows and includes every row
						// without filtering by address kind. It stays null when the query returns
						// no cursor.
						addresses = new String[addrCurSms.getCount()];

						if (addrCurSms.moveToFirst()) {
							for (int j = 0; j < addrCurSms.getCount(); j++) {
								int addrCol = addrCurSms.getColumnIndex("address");
								String address = addrCurSms.getString(addrCol);
								addresses[j] = address;
								addrCurSms.moveToNext();
							}
						}
						addrCurSms.close();
					}
				}

				int dateColumn = mmsCursor.getColumnIndex("date");
				long date = mmsCursor.getLong(dateColumn);

				int dateSentColumn = mmsCursor.getColumnIndex("date_sent");
				long sentDate = mmsCursor.getLong(dateSentColumn);

				String text = "";
				{
					String selectionPart = "mid=" + guid;
					Uri uri = Uri.parse("content://mms/part");
					ContentResolver partsContentResolver = App.sActivity.getContentResolver();
					Cursor partsCursor = partsContentResolver.query(uri, null, selectionPart, null, null);

					if (partsCursor != null) {
						if (partsCursor.moveToFirst()) {
							for (int partIteration = 0; partIteration < partsCursor.getCount(); partIteration++) {
								int partIDCol = partsCursor.getColumnIndex("_id");
								int partContentTypeCol = partsCursor.getColumnIndex("ct");
								int dataColPart = partsCursor.getColumnIndex("_data");

								String partID = partsCursor.getString(partIDCol);
								String partContentType = partsCursor.getString(partContentTypeCol);

								if ("text/plain".equals(partContentType)) {
									String data = partsCursor.getString(dataColPart);
									if (data != null)
									{
										Uri dataUri = Uri.parse("content://mms/part/" + partID);
										InputStream is = null;
										StringBuilder sb = new StringBuilder();
										try
										{
											is = App.sActivity.getContentResolver().openInputStream(dataUri);
											if (is != null)
											{
												InputStreamReader inputStreamReader = new InputStreamReader(is,"UTF-8");
												BufferedReader reader = new BufferedReader(inputStreamReader);
												// Read as is, so the text keeps its line breaks.
												char[] chunk = new char[1024];
												int count;
												while ((count=reader.read(chunk))!=-1){
													sb.append(chunk, 0, count);
												}
											}
										}
										catch (IOException ia)
										{

										}
										finally
										{
											if (is != null)
											{
												try
												{
													is.close();
												}
												catch (IOException ioex)
												{
												}
											}
										}
										// If reading fails, whatever was read before the error
										// (possibly nothing) is still appended.
										text = text + sb.toString();
									}
									else
									{
										text = text + partsCursor.getString(partsCursor.getColumnIndex("text"));
									}
								}

								partsCursor.moveToNext();
							}
						}
						partsCursor.close();
					}

				}

				int typeColNo = mmsCursor.getColumnIndex("msg_box");
				int type = mmsCursor.getInt(typeColNo);

				int isReadCol = mmsCursor.getColumnIndex("read");
				int isRead = mmsCursor.getInt(isReadCol);

				int ecsMessageType = toEcsMessageType(type);

				addMMSRecord(resultID, guid, addresses, date, sentDate, text, ecsMessageType, isRead);

				mmsCursor.moveToNext();
			}
		}
		mmsCursor.close();
	}

	/**
	 * Sends every part of the given MMS that is not text/plain and has stored data, together with
	 * its content type. If opening or reading fails before the bytes are copied, imageData stays
	 * null and null is passed on.
	 */
	@Keep
	private static void loadAttachments(String mediaUUID, long resultID)
	{
		String selectionAddr = "mid=" + mediaUUID;
		String uriStr = "content://mms/part";
		Uri partURI = Uri.parse(uriStr);
		ContentResolver contentResolver = App.sActivity.getContentResolver();
		Cursor partCursor = contentResolver.query(partURI, null, selectionAddr, null, null);
		if (partCursor != null)
		{
			if (partCursor.moveToFirst())
			{
				for (int i = 0; i < partCursor.getCount(); i++)
				{
					String partId = partCursor.getString(partCursor.getColumnIndex("_id"));
					String ct = partCursor.getString(partCursor.getColumnIndex("ct")); // content type

					if (!ct.equals("text/plain"))
					{
						String data = partCursor.getString(partCursor.getColumnIndex("_data"));
						if (data != null)
						{
							Uri dataUri = Uri.parse("content://mms/part/" + partId);
							InputStream inputStream = null;
							byte[] imageData = null;
							try
							{
								inputStream = App.sActivity.getContentResolver().openInputStream(dataUri);
								if (inputStream != null)
								{
									ByteArrayOutputStream buffer = new ByteArrayOutputStream();

									int nRead;
									byte[] imagedata = new byte[1024];
									// Copies the part in 1024-byte chunks until read returns -1.
									while ((nRead = inputStream.read(imagedata, 0, imagedata.length)) != -1) {
										buffer.write(imagedata, 0, nRead);
									}

									buffer.flush();

									imageData = buffer.toByteArray();
								}


							}
							catch (IOException e)
							{

							}
							finally
							{
								if(inputStream != null)
								{
									try
									{
										inputStream.close();
									}
									catch (IOException e)
									{

									}
								}
							}

							addMMSAttachment(resultID, ct, imageData);
						}
					}

					partCursor.moveToNext();
				}
			}
			partCursor.close();
		}
	}
}
