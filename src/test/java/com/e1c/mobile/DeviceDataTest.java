package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceDataTest.ShadowContacts.class, DeviceDataTest.ShadowCallLog.class,
    DeviceDataTest.ShadowSmsLog.class, DeviceDataTest.ShadowClipboard.class, DeviceDataTest.ShadowTelephony.class})
public class DeviceDataTest {
  /**
   * The host has no radio to split a message into parts: a short message is one part. Given in
   * robolectric.properties, as the one SmsManager outlives a test's configuration.
   */
  @Implements(SmsManager.class)
  public static class ShadowRadio extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
      return new ArrayList<>(Arrays.asList(text));
    }
  }

  /** The native contact object: what reading fills in, and one contact to write. */
  @Implements(ContactManagerImpl.class)
  public static class ShadowContacts {
    @Implementation public static void SetFirstName(long c, String value, String field) { NativeCalls.record("SetFirstName", c, value, field); }
    @Implementation public static void SetLastName(long c, String value, String field) { NativeCalls.record("SetLastName", c, value, field); }
    @Implementation public static void AddPhoneNumberI(long c, int type, String value, String field) { NativeCalls.record("AddPhoneNumberI", c, type, value, field); }
    @Implementation public static void AddPhoneNumberSpec(long c, int type, String value, String field, int androidType) { NativeCalls.record("AddPhoneNumberSpec", c, type, value, field, androidType); }
    @Implementation public static void AddRelationS(long c, String label, String value, String field) { NativeCalls.record("AddRelationS", c, label, value, field); }
    @Implementation public static void SetPhoto(long c, byte[] value, String field) { NativeCalls.record("SetPhoto", c, Arrays.toString(value), field); }
    @Implementation public static void SetBirthday(long c, long value, String field) {
      NativeCalls.record("SetBirthday", c, java.time.Instant.ofEpochMilli(value).toString(), field);
    }

    @Implementation public static String GetFirstName(long c) { return "Ann"; }
    @Implementation public static String GetLastName(long c) { return "Lee"; }
    @Implementation public static long GetBirthday(long c) { return Long.MIN_VALUE; }
    @Implementation public static long[] GetPhoneNumbers(long c) { return new long[] {101}; }
    @Implementation public static boolean isElementStringType(long e) { return false; }
    @Implementation public static int GetElementTypeInteger(long e) { return 4; }
    @Implementation public static int GetElementTypeSpec(long e) { return -1; }
    @Implementation public static String GetElementValue(long e) { return "+300"; }
    @Implementation public static long[] GetEmails(long c) { return new long[0]; }
    @Implementation public static long[] GetAddresses(long c) { return new long[0]; }
    @Implementation public static long[] GetIMs(long c) { return new long[0]; }
    @Implementation public static long[] GetURLs(long c) { return new long[0]; }
    @Implementation public static long[] GetRelations(long c) { return new long[0]; }
    @Implementation public static long[] GetEvents(long c) { return new long[0]; }
  }

  @Implements(CallLogImpl.class)
  public static class ShadowCallLog {
    @Implementation public static void addRecordToResult(long result, String number, long date, int type, int duration) {
      NativeCalls.record("addRecordToResult", result, number, date, type, duration);
    }
  }

  @Implements(SMSLogImpl.class)
  public static class ShadowSmsLog {
    @Implementation public static void addRecordToResult(long id, String address, long date, long sent, String text, int type, int read) {
      NativeCalls.record("addRecordToResult", id, address, date, sent, text, type, read);
    }
    @Implementation public static void addMMSRecord(long id, String guid, String[] addresses, long date, long sent, String text, int type, int read) {
      NativeCalls.record("addMMSRecord", id, guid, Arrays.toString(addresses), date, sent, text, type, read);
    }
  }

  @Implements(TelephonyToolsImpl.class)
  public static class ShadowTelephony {
    @Implementation public static void NativePhoneStateChanged(long handle, String number, long time, int state, int logType) {
      NativeCalls.record("NativePhoneStateChanged", handle, number, state, logType);
    }
  }

  @Implements(Clipboard.class)
  public static class ShadowClipboard {
    @Implementation public static void NativeOnClipboardChange() { NativeCalls.record("NativeOnClipboardChange"); }
  }

  App app;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup().get();
  }

  static SqlProvider provider(String authority, String... tables) {
    SqlProvider provider = Robolectric.buildContentProvider(SqlProvider.class).create(authority).get();
    for (String table : tables)
      provider.db.execSQL("CREATE TABLE " + table);
    return provider;
  }

  /** The contacts provider with the data rows that reading a contact asks for. */
  static SqlProvider contactData() {
    return provider(ContactsContract.AUTHORITY, "data (raw_contact_id INTEGER, mimetype TEXT, "
        + "data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data14, data15, photo_id)");
  }

  @Test
  public void contactIsReadIntoTheNativeObject() {
    SqlProvider contacts = contactData();
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data2, data3) VALUES (11, ?, 'Ann', 'Lee')",
        new Object[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1, data2) VALUES (11, ?, '+100', 2), (11, ?, '+200', 6)",
        new Object[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1, data2) VALUES (11, ?, 'Bob', 11), (12, ?, 'Eve', 11)",
        new Object[] {CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE});
    // A birthday without a year.
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1, data2) VALUES (11, ?, '--05-12', 3)",
        new Object[] {CommonDataKinds.Event.CONTENT_ITEM_TYPE});

    assertTrue(ContactManagerImpl.getContactData(5, 11));

    assertEquals(Arrays.asList("SetBirthday(5, 1600-05-12T00:00:00Z, Event.START_DATE)",
        "SetFirstName(5, Ann, StructuredName.GIVEN_NAME)",
        "SetLastName(5, Lee, StructuredName.FAMILY_NAME)", "AddPhoneNumberI(5, 4, +100, Phone.NUMBER)",
        "AddPhoneNumberSpec(5, 3, +200, Phone.NUMBER, 6)", "AddRelationS(5, null, Bob, Relation.NAME)"), NativeCalls.calls);
  }

  @Test
  public void contactPhotoIsTheRawContactsDisplayPhoto() {
    SqlProvider contacts = contactData();
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype) VALUES (21, ?)",
        new Object[] {CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
    contacts.files.put("/raw_contacts/21/display_photo", new byte[] {21});
    contacts.files.put("/contacts/21/display_photo", new byte[] {99});

    assertTrue(ContactManagerImpl.getContactData(5, 21));

    assertEquals(Arrays.asList("SetPhoto(5, [21], Phone.PHOTO)"), NativeCalls.calls);
  }

  @Test
  public void updatedContactGetsTheNativeObjectsRows() {
    SqlProvider contacts = provider(ContactsContract.AUTHORITY,
        "raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)",
        "data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9)");
    contacts.db.execSQL("INSERT INTO raw_contacts VALUES (21, 5)");
    contacts.db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data2, data3) VALUES (21, ?, 'Old', 'Name')",
        new Object[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});

    ContactManagerImpl.updateContact(6, 21);

    try (Cursor names = contacts.db.rawQuery("SELECT data2, data3 FROM data WHERE raw_contact_id=21 AND mimetype=?",
        new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})) {
      assertTrue(names.moveToFirst());
      assertEquals("Ann", names.getString(0));
      assertEquals("Lee", names.getString(1));
      assertFalse(names.moveToNext());
    }
  }

  @Test
  public void newContactIsWrittenAsARawContactWithItsRows() {
    SqlProvider contacts = provider(ContactsContract.AUTHORITY,
        "raw_contacts (_id INTEGER PRIMARY KEY, account_name, account_type, aggregation_mode)",
        "data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4, data5, data6, data7, data8, data9)");

    long id = ContactManagerImpl.addContact(6, "ann@example.com", "com.example");

    try (Cursor raw = contacts.db.rawQuery("SELECT account_name, aggregation_mode FROM raw_contacts WHERE _id=?",
        new String[] {String.valueOf(id)})) {
      assertTrue(raw.moveToFirst());
      assertEquals("ann@example.com", raw.getString(0));
      assertEquals(3, raw.getInt(1));
    }
    try (Cursor rows = contacts.db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data WHERE raw_contact_id=? "
        + "AND mimetype IN (?, ?) ORDER BY _id", new String[] {String.valueOf(id),
        CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
      assertTrue(rows.moveToFirst());
      assertEquals("Ann", rows.getString(2));
      assertEquals("Lee", rows.getString(3));
      assertTrue(rows.moveToNext());
      assertEquals("+300", rows.getString(1));
      assertEquals(CommonDataKinds.Phone.TYPE_MOBILE, rows.getInt(2));
      assertFalse(rows.moveToNext());
    }
  }

  @Test
  public void callsOfANumberComeBackNewestFirstWithNativeTypes() {
    SqlProvider log = provider(CallLog.AUTHORITY, "calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER)");
    log.db.execSQL("INSERT INTO calls VALUES ('+100', 1000, 1, 30), ('+100', 3000, 2, 5), ('+200', 2000, 3, 0), ('+100', 4000, 4, 9)");

    CallLogImpl.doFindQuery("number='+100'", 42, false);

    assertEquals(Arrays.asList("addRecordToResult(42, +100, 3000, 0, 5)", "addRecordToResult(42, +100, 1000, 1, 30)"),
        NativeCalls.calls);
  }

  @Test
  public void outgoingCallEndsWhenTheCallLogHasItsOwnRow() {
    SqlProvider log = provider(CallLog.AUTHORITY, "calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER)");
    TelephonyToolsImpl telephony = new TelephonyToolsImpl(4);
    telephony.registerCallStateListeners();

    app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+1"));
    shadowOf(Looper.getMainLooper()).idle();
    log.db.execSQL("INSERT INTO calls VALUES ('+9', ?, 1, 60)", new Object[] {System.currentTimeMillis()});
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals(Arrays.asList("NativePhoneStateChanged(4, +1, 2, 0)"), NativeCalls.calls);

    log.db.execSQL("INSERT INTO calls VALUES ('+1', ?, 2, 30)", new Object[] {System.currentTimeMillis()});
    log.db.execSQL("UPDATE calls SET date = date + 1000 WHERE number = '+9'");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    telephony.unregisterCallStateListeners();
    assertEquals(Arrays.asList("NativePhoneStateChanged(4, +1, 2, 0)", "NativePhoneStateChanged(4, +1, 4, 0)"),
        NativeCalls.calls);
  }

  @Test
  public void sentMessagesComeBackNewestFirst() {
    SqlProvider sms = provider("sms", "sms (address, date INTEGER, date_sent INTEGER, body, type INTEGER, read INTEGER)");
    sms.db.execSQL("INSERT INTO sms VALUES ('+1', 2000, 1500, 'Order shipped', 2, 1), ('+2', 3000, 2500, 'Hi', 1, 0), "
        + "('+1', 4000, 3500, 'Order ready', 2, 1)");

    SMSLogImpl.doFindQuery("type=2", 9);

    assertEquals(Arrays.asList("addRecordToResult(9, +1, 4000, 3500, Order ready, 5, 1)",
        "addRecordToResult(9, +1, 2000, 1500, Order shipped, 5, 1)"), NativeCalls.calls);
  }

  @Test
  public void messageBoxesMapBothWaysByAndroidsTypes() {
    SqlProvider sms = provider("sms", "sms (address, date INTEGER, date_sent INTEGER, body, type INTEGER, read INTEGER)");
    sms.db.execSQL("INSERT INTO sms VALUES ('+1', 1000, 0, 'Draft', ?, 1), ('+1', 2000, 0, 'Waiting', ?, 1)",
        new Object[] {Telephony.Sms.MESSAGE_TYPE_DRAFT, Telephony.Sms.MESSAGE_TYPE_OUTBOX});

    // The native core asks for its box 4 (draft) by Android's type, then reads the types back.
    String draft = ReflectionHelpers.callStaticMethod(SMSLogImpl.class, "getAndroidSMSType",
        ReflectionHelpers.ClassParameter.from(int.class, 4));
    SMSLogImpl.doFindQuery("type=" + draft, 9);
    SMSLogImpl.doFindQuery("type=" + Telephony.Sms.MESSAGE_TYPE_OUTBOX, 10);

    assertEquals(Arrays.asList("addRecordToResult(9, +1, 1000, 0, Draft, 4, 1)",
        "addRecordToResult(10, +1, 2000, 0, Waiting, 1, 1)"), NativeCalls.calls);
  }

  @Test
  public void multimediaMessageTextReadFromItsFileKeepsItsLineBreaks() {
    SqlProvider mms = provider("mms", "mms (_id INTEGER, date INTEGER, date_sent INTEGER, msg_box INTEGER, read INTEGER)",
        "addr (msg_id INTEGER, address)", "part (_id INTEGER, mid INTEGER, ct, _data, text)");
    mms.db.execSQL("INSERT INTO mms VALUES (5, 2000, 1500, 1, 1)");
    mms.db.execSQL("INSERT INTO addr VALUES (5, '+1')");
    mms.db.execSQL("INSERT INTO part VALUES (7, 5, 'text/plain', '/data/parts/7', NULL)");
    mms.files.put("/part/7", "Order 42\nis ready".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    SMSLogImpl.findAllMMS(9);

    assertEquals(Arrays.asList("addMMSRecord(9, 5, [+1], 2000, 1500, Order 42\nis ready, 0, 1)"), NativeCalls.calls);
  }

  @Test
  public void composerSharesItsAttachmentsAsContentUris() throws Exception {
    File photo = new File(Utils.getExchangeDirectory(), "order.jpg");
    photo.getParentFile().mkdirs();
    Files.write(photo.toPath(), new byte[] {1, 2, 3});

    assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+1"}, "Order 42", new String[] {photo.getPath(), "image/jpeg"}, true));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    ArrayList<Uri> attachments = message.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(Uri.parse("content://com.e1c.mobile.orders.fileprovider/docs/order.jpg"), attachments.get(0));
    assertTrue((message.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void messageToTwoNumbersGoesToTheSecondOnceTheFirstIsSent() {
    TelephonyToolsImpl telephony = new TelephonyToolsImpl(3);
    telephony.registerSMSOutListener();
    ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "Order ready", null, false));
    ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
    assertEquals("+1", first.getDestinationAddress());
    PendingIntent sent = first.getSentIntents().get(first.getSentIntents().size() - 1);

    // The test plays the radio: the first message was sent.
    app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
    shadowOf(Looper.getMainLooper()).idle();

    ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
    assertEquals("+2", second.getDestinationAddress());
    assertEquals(Arrays.asList("Order ready"), second.getParts());
  }

  @Test
  public void mailChooserCarriesTheFieldsAndASharedAttachment() throws Exception {
    File invoice = new File(Utils.getExchangeDirectory(), "invoice.pdf");
    invoice.getParentFile().mkdirs();
    Files.write(invoice.toPath(), new byte[] {1, 2, 3});

    MailToolsImpl.sendEmail(new String[] {"shop@example.com"}, new String[0], new String[0], "Order 42",
        "See the invoice", null, new String[] {invoice.getPath()}, "Send with");
    shadowOf(Looper.getMainLooper()).idle();

    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
    Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertEquals("Order 42", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("See the invoice", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    assertEquals(Arrays.asList("shop@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(Uri.parse("content://com.e1c.mobile.orders.fileprovider/docs/invoice.pdf"), attachments.get(0));

    // No body at all still opens the chooser.
    MailToolsImpl.sendEmail(new String[] {"shop@example.com"}, new String[0], new String[0], "Order 43", "", null,
        new String[0], "Send with");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void clipboardKeepsTextAndHtmlAndReportsChanges() {
    Clipboard.setClipboardListener(true);

    Clipboard.setPlainText("Order 42", false);
    assertEquals("Order 42", Clipboard.getPlainText());
    assertTrue(Clipboard.hasType(0));
    Clipboard.setHtmlText("<b>Order 42</b>", "Order 42", false);
    assertEquals("<b>Order 42</b>", Clipboard.getHtml());
    assertTrue(Clipboard.hasType(5));
    Clipboard.setClipboardListener(false);

    assertEquals(Arrays.asList("NativeOnClipboardChange()", "NativeOnClipboardChange()"), NativeCalls.calls);
    // Without an activity the listener is left as it is, as the other calls leave the clipboard.
    App.sActivity = null;
    Clipboard.setClipboardListener(true);
    assertNull(Clipboard.clipChangeListener);
  }

  @Test
  public void flashlightTurnsTheTorchOnAndOff() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    DeviceToolsManager tools = new DeviceToolsManager();

    assertTrue(tools.flashlightSupported());
    tools.turnFlashlightOn(true);
    Camera torch = ((DeviceToolsManager.LegacyFlashlight) tools.flashlight).camera;
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
    DeviceToolsManager.turnFlashlightOff();
    assertNull(((DeviceToolsManager.LegacyFlashlight) tools.flashlight).camera);
  }
}
