/*
 * Connects native code to Android telephony: it tracks call state, forwards incoming SMS, sends
 * SMS and opens the dialer and share screens. Each instance holds a native handle and registers
 * broadcast receivers on App.sActivity. Call broadcasts create, update and finish CallEntry
 * objects in the shared static activeCalls list, and each entry reports its own state changes
 * through NativePhoneStateChanged. pollTask also checks the call log every second and finishes a
 * call whose newest log row lies within 400 ms of its start. A message to several numbers goes to
 * one recipient at a time, and each success broadcast triggers the next send.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class TelephonyToolsImpl {
	/**
	 * Passed to the native callbacks; zero means detached. unregisterReceivers zeroes it, after
	 * which incoming SMS are no longer forwarded.
	 */
	public long nativeHandle = 0;
	public BroadcastReceiver smsSentReceiver;
	public BroadcastReceiver smsReceiver;
	public BroadcastReceiver callStateReceiver;
	public Handler handler;

	/**
	 * Runs on the main looper every 1000 ms once registerCallStateListeners posts it, and reposts
	 * itself until unregisterCallStateListeners removes all handler callbacks. It finishes at most
	 * one call per tick. The loop must break right after finishCall, because finishCall removes
	 * the entry from the list this for-each is iterating, and continuing could throw
	 * ConcurrentModificationException.
	 */
	public Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			for (CallEntry call : TelephonyToolsImpl.activeCalls) {
				// -1 means no matching call log row yet, so the call is treated as still running.
				long duration = TelephonyToolsImpl.this.getCallDuration(call.number, call.startTime);
				if (duration != -1) {
					call.updatedTime = new Date().getTime();
					TelephonyToolsImpl.this.finishCall(call);
					break;
				}
			}

			TelephonyToolsImpl.this.handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Static, so it is shared by all instances; each entry keeps its own copy of the creating
	 * instance's handle, so notifications go back to that instance.
	 */
	public static ArrayList<CallEntry> activeCalls = new ArrayList<CallEntry>();

	/**
	 * The constructor adds each instance; unregisterReceivers removes it, but only while its
	 * handle is still non-zero.
	 */
	public static Vector<TelephonyToolsImpl> instances = new Vector<TelephonyToolsImpl>();

	public static native void NativePhoneStateChanged(long handle, String adress, long timestamp, int state, int logType);
	public static native void NativeOnSmsReceive(long handle, String phone, String text, long timestamp);

	@Keep
	public TelephonyToolsImpl(long native_ptr) {
		nativeHandle = native_ptr;
		instances.add(this);
	}

	// State codes: 0 incoming ringing, 1 answered, 2 outgoing, 3 and 4 finished incoming/outgoing
	public class CallEntry {
		public String number;
		public long startTime;
		public long updatedTime;
		public int state;
		/**
		 * Value from CallLogImpl.mapCallType, passed unchanged to native code as logType.
		 */
		public int callLogType;

		/**
		 * Copied from the owning instance at creation; finishCall zeroes it, which silences
		 * notifyStateChanged and any pending CallStateTask for this entry.
		 */
		public long nativeHandle = 0;

		public CallEntry(long nativeHandle, String number, long startTime, int state, int callLogType) {
			this.number = number;
			this.startTime = startTime;
			this.updatedTime = startTime;
			this.state = state;
			this.callLogType = callLogType;
			this.nativeHandle = nativeHandle;
		}

		/**
		 * Reports number, updatedTime, state and callLogType; does nothing once the handle is
		 * zero.
		 */
		public void notifyStateChanged() {
			if (nativeHandle != 0) {
				NativePhoneStateChanged(nativeHandle,
						number, updatedTime, state, callLogType);
			}
		}
	}

	/**
	 * Reads the newest call log row for the number and returns its duration, in seconds, only if
	 * that row's date is within 400 ms of timestampToCompare. It returns -1 when the cursor is
	 * null, when there is no row, or when the dates differ too much. A zero duration still counts
	 * as found.
	 */
	private long getCallDuration(String phoneNumber, long timestampToCompare) {
		Cursor callLogUri = null;
		String[] projection = { CallLog.Calls.DATE, CallLog.Calls.DURATION };

		// From API 30 on, the sort order and limit go in a query Bundle; older versions append
		// LIMIT 1 to the sort order string instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Bundle bundle = new Bundle();

			bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, CallLog.Calls.NUMBER + "=?");
			bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[] { phoneNumber });
			bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { CallLog.Calls.DATE });
			bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
			bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

			callLogUri = App.sActivity.getContentResolver()
				.query(CallLog.Calls.CONTENT_URI, projection, bundle, null);
		} else {
			String whereClause = "(" + CallLog.Calls.NUMBER + "=?)";
			// On these devices the where clause also filters on the logtype column.
			if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) {
				whereClause += " AND logtype='100'";
			}

			callLogUri = App.sActivity.getContentResolver()
				.query(CallLog.Calls.CONTENT_URI, projection, whereClause, new String[] { phoneNumber },
					CallLog.Calls.DATE + " DESC LIMIT 1");
		}

		long duration = -1;
		if (callLogUri != null ) {
			// With no row, duration stays -1.
			if (callLogUri.moveToFirst()) {
				long date = callLogUri.getLong(callLogUri.getColumnIndex(CallLog.Calls.DATE));
				duration = callLogUri.getInt(callLogUri.getColumnIndex(CallLog.Calls.DURATION));

				// A call started at 10000 matches a log date of 10350, but not one of 10500.
				if (Math.abs(date - timestampToCompare) > 400)
					duration = -1;
			}
			// Closed whether or not a row was found.
			callLogUri.close();
		}

		return duration;
	}

	@Keep
	public static String createFileFromBinaryData(byte[] data, String mimeType) {
		try {
			String fileName = Utils.getExchangeDirectory() + "/attachments/";
			File folder = new File(fileName);
			folder.mkdirs();
			fileName += new Date().getTime();

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String ext = mime.getExtensionFromMimeType(mimeType);
			// An unknown MIME type gives a null extension, so the file gets no suffix.
			if (ext != null && !ext.isEmpty())
				fileName += "." + ext;

			File file = new File(fileName);
			if (!file.exists())
				file.createNewFile();

			// The try-with-resources block closes the stream even if the write fails.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data);
			}

			fileName = file.getAbsolutePath();
			return fileName;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
        } catch (IOException ex) {
			ex.printStackTrace();
        }
        return null;
    }

	@Keep
	public static void dialNumber(String number, boolean immediate) {
		if (supportTelephony()) {
			Intent intent = new Intent(immediate ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("tel").encodedPath(number);
			intent.setData(uriBuilder.build());
			App.sActivity.startActivity(intent);
		}
	}

	/**
	 * Moves a call to its finished state: unanswered ringing (0) and answered (1) become 3,
	 * outgoing (2) becomes 4, and other states stay as they are. Only an unanswered call gets its
	 * log type recomputed, through mapCallType(3). Notification must come before the handle is
	 * zeroed, because notifyStateChanged ignores zero handles.
	 */
	public void finishCall(CallEntry call) {
		if (call.state == 0) {
			// ringing call that was never answered
			call.state = 3;
			call.callLogType = CallLogImpl.mapCallType(3);
		} else if (call.state == 1) {
			call.state = 3;
		} else if (call.state == 2) {
			call.state = 4;
		}

		call.notifyStateChanged();
		activeCalls.remove(call);
		// From here on, a CallStateTask still pending for this entry changes nothing.
		call.nativeHandle = 0;
	}

	/**
	 * Records the answer time. With at most one active call, the entry becomes answered (1) at
	 * once and is notified only if it was not already answered. With more than one, the change is
	 * put off for 200 ms through CallStateTask on the calling thread's looper.
	 */
	public void markActive(CallEntry entry, long timestamp) {
		entry.updatedTime = timestamp;
		if (activeCalls.size() > 1) {
			new Handler().postDelayed(new CallStateTask(entry), 200);
		} else if (entry.state != 1) {
			entry.state = 1;
			entry.notifyStateChanged();
		}
	}

	@Keep
	public void unregisterCallStateListeners() {
		if (callStateReceiver != null) {
			try {
				App.sActivity.unregisterReceiver(callStateReceiver);
			} catch (Exception ex) {
				//ignore unregister errors
			}

			callStateReceiver = null;
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		activeCalls.clear();
	}

	@Keep
	public void unregisterReceivers() {
		if (smsSentReceiver != null) {
			try {
				App.sActivity.unregisterReceiver(smsSentReceiver);
			} catch (Exception ex) {
				//ignore unregister errors
			}

			smsSentReceiver = null;
		}

		unregisterSMSReceiveListener();
		unregisterCallStateListeners();

		if (nativeHandle != 0) {
			nativeHandle = 0;
			instances.remove(this);
		}
	}

	@Keep
	public void registerCallStateListeners() {
		Activity activity = App.sActivity;
		if (callStateReceiver == null) {
			callStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Taken once, so every entry this broadcast creates or updates shares the same
					// time.
					long timestamp = new Date().getTime();

					String action = intent.getAction();
					Bundle extras = intent.getExtras();
					if (action != null && extras != null) {
						// Outgoing calls are added as state 2 with no duplicate check.
						if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
							String number = extras.getString(Intent.EXTRA_PHONE_NUMBER);
							CallEntry entry = new CallEntry(nativeHandle, number, timestamp,
								2, CallLogImpl.mapCallType(2));
							activeCalls.add(entry);
							entry.notifyStateChanged();
						} else if (TelephonyToolsImpl.supportTelephony()
							&& action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
							String state = extras.getString(TelephonyManager.EXTRA_STATE);
							String number = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

							if (state == null) {
								return;
							}

							if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
								// Ringing without a number is ignored. A repeated ringing
								// broadcast for a number already in the list adds no second entry.
								if (number == null || number.isEmpty())
									return;

								for (CallEntry entry : activeCalls) {
									if (entry.number.equals(number))
										return;
								}

								CallEntry entry = new CallEntry(nativeHandle, number, timestamp,
										0, CallLogImpl.mapCallType(1));
								activeCalls.add(entry);
								entry.notifyStateChanged();
							} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
								// Off-hook without a number marks the first ringing entry as
								// answered. For an outgoing call, no entry is in state 0, so
								// nothing changes.
								if (number == null || number.isEmpty()) {
									for (CallEntry entry : activeCalls) {
										if (entry.state == 0) {
											markActive(entry, timestamp);
											break;
										}
									}
								} else {
									for (CallEntry entry : activeCalls) {
										if (entry.number.equals(number)
												&& entry.state == 0) {
											markActive(entry, timestamp);
											break;
										}
									}
								}
							} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
								// Idle without a number is ignored here, which leaves finishing
								// the call to pollTask and the call log.
								if (number == null || number.isEmpty())
									return;

								// finishCall removes the entry from the list directly, so the loop
								// has to break at once instead of calling next again.
								Iterator<CallEntry> incr = activeCalls.iterator();
								while (incr.hasNext()) {
									CallEntry entry = incr.next();
									if (entry.number.equals(number)) {
										entry.updatedTime = timestamp;
										finishCall(entry);
										break;
									}
								}
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.setPriority(999);
			activity.registerReceiver(callStateReceiver, filter);
		}

		if (handler == null) {
			// Handler on the main looper; pollTask runs for the first time after one second.
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(pollTask, 1000);
		}
	}

	@Keep
	public static boolean supportTelephony() {
		Activity activity = App.sActivity;
		if (activity != null) {
			TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
		}

		return false;
	}

	@Keep
	public static boolean sendMessage(String[] phoneNumber, String message, String[] attachments, boolean no_email_api) {
		boolean withAttachments = (attachments != null && attachments.length != 0);
		if (no_email_api) {
			String phone = "";
			// Numbers are joined with semicolons, so {"1","2"} becomes "1;2".
			for (int i = 0; i < phoneNumber.length; i++) {
				phone += phoneNumber[i];
				if (i != phoneNumber.length - 1) {
					phone += ";";
				}
			}

			Intent intent;
			if (withAttachments) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra("address", phone);
				intent.putExtra("sms_body", message);
				ArrayList<Uri> stream = new ArrayList<Uri>();

				// attachments holds pairs of path and MIME type, and a trailing odd element is
				// ignored. Null paths and unreadable files are skipped. The intent type ends up as
				// the MIME type of the last readable file:
				// {"a.jpg","image/jpeg","b.png","image/png"} gives two URIs and type image/png.
				for (int i = 0; i < attachments.length / 2; i++) {
					String path = attachments[i * 2];

					if (path == null) {
						continue;
					}

					File contentFile = new File(path);
					if (contentFile.exists() && contentFile.canRead()) {
						// The file is shared as a URI from ExFileProvider, and the read-permission
						// flag set above lets the chosen app open it.
						Uri uri = ExFileProvider.toShareableUri(App.sActivity, contentFile.getAbsolutePath());
						stream.add(uri);
						intent.setType(attachments[(i * 2) + 1]);
					}
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, stream);
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
				intent.putExtra("sms_body", message);
			}
            Intent chooser = Intent.createChooser(intent, null);

            try {
            	App.sActivity.startActivity(chooser);
            } catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

            return true;
		}

		// Later recipients follow only if registerSMSOutListener has registered the SMS_SENT
		// receiver.
		return sendSmsChunk(phoneNumber, message, 0);
	}

	/**
	 * Sends the whole message to numbers[part], split into SMS-sized pieces by divideMessage.
	 * Unless part is the last index, it attaches a sent PendingIntent carrying all numbers, the
	 * text and part+1, so SmsSentReceiver sends to the next number. With three numbers, parts 0
	 * and 1 carry indexes 1 and 2, and part 2 sends without an intent. Any exception, such as an
	 * index past the end of numbers, returns false.
	 */
	public static boolean sendSmsChunk(String[] numbers, String message, int part) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> messageChunks = smsManager.divideMessage(message);

			PendingIntent sentIntent = null;
			if (part != numbers.length - 1) {
				Intent intent = new Intent("SMS_SENT");
				// Limits the broadcast to this app's own package.
				intent.setPackage(App.sActivity.getPackageName());
				intent.putExtra("SMS_NUMBERS", numbers);
				intent.putExtra("SMS_TEXT", message);
				intent.putExtra("SMS_INDEX", part + 1);

				// The next index replaces the one an earlier part of the chain left in the intent.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From API 31 on, a PendingIntent must state its mutability.
					flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				}

				// The same action and request code 0 give every step of the chain the same
				// PendingIntent.
				sentIntent = PendingIntent.getBroadcast(App.sActivity, 0, intent, flags);
				ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
				for (int j = 0; j < messageChunks.size(); j++) {
					// Only the last piece reports back, so the next recipient starts after the
					// whole message has been sent.
					intents.add(j == messageChunks.size() - 1 ? sentIntent : null);
				}

				smsManager.sendMultipartTextMessage(numbers[part], null, messageChunks, intents, null);
			} else {
				smsManager.sendMultipartTextMessage(numbers[part], null, messageChunks, null, null);
			}

			return true;
		} catch (Throwable th) {
			return false;
		}
	}

	@Keep
	public void registerSMSReceiveListener() {
		if (smsReceiver != null)
			return;

		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (TelephonyToolsImpl.supportTelephony() == false)
					return;

				Bundle extra = intent.getExtras();
				if (extra == null)
					return;

				Object[] pdus = (Object[]) extra.get("pdus");
				if (pdus == null || pdus.length == 0)
					return;

				SmsMessage[] messages = new SmsMessage[pdus.length];
				int i;
				StringBuilder text = new StringBuilder();
				for (i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					text.append(messages[i].getMessageBody());
				}

				String sender = messages[0].getOriginatingAddress();
				String body = text.toString();

				// Forwarded only while the instance is still attached.
				if (TelephonyToolsImpl.this.nativeHandle != 0) {
					long timestamp = new Date().getTime();
					TelephonyToolsImpl.NativeOnSmsReceive(TelephonyToolsImpl.this.nativeHandle, sender, body, timestamp);
				}
			}
		};

		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(999);
		App.sActivity.registerReceiver(this.smsReceiver, filter);
	}

	@Keep
	public void unregisterSMSReceiveListener() {
		if (smsReceiver != null) {
			try {
				App.sActivity.unregisterReceiver(smsReceiver);
			} catch (Exception ex) {
				//ignore unregister errors
			}

			smsReceiver = null;
		}
	}

	@Keep
	public void registerSMSOutListener() {
		if (smsSentReceiver != null)
			return;

		smsSentReceiver = new SmsSentReceiver();

		IntentFilter intentFilter = new IntentFilter("SMS_SENT");
		intentFilter.setPriority(999);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			App.sActivity.registerReceiver(smsSentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			App.sActivity.registerReceiver(smsSentReceiver, intentFilter);
		}
	}

	/**
	 * Deferred answer marking, used by markActive when several calls are active. If the entry was
	 * finished within the delay, its zero handle leaves it untouched. If it is already answered,
	 * it is not notified again.
	 */
	public class CallStateTask implements Runnable {
		public CallEntry entry;

		public CallStateTask(CallEntry entry) {
			this.entry = entry;
		}

		@Override
		public void run() {
			boolean canUpdate = entry.nativeHandle != 0;
			if (canUpdate) {
				if (entry.state == 1) {
					return;
				}

				entry.state = 1;
				entry.notifyStateChanged();
			}

			entry = null;
		}
	}
}
