/*
 * Bridges the Android contacts provider and native code that holds a contact object identified by
 * a long handle. Reading starts in getContactData, which queries the data rows of one raw contact
 * and hands each row to the RowReader registered in rowReaders for its MIME type. Each reader
 * converts Android types to native indices with findTypeIndex and passes the values to the native
 * Set and Add methods. Writing runs the other way: insertContactData pulls values back through the
 * native Get methods, converts types with mapType over the same tables, and applies one batch of
 * data-row inserts. addContact calls it after creating the raw contact, and updateContact calls it
 * after deleting the existing rows. The type tables, the "TypeUndefined" and "IPhone" labels and
 * the year 1600 are shared by both directions, so a change on one side must be matched on the
 * other.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.annotation.Keep;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class ContactManagerImpl {
    /**
     * Filled by getResolver on first use from App.sActivity and reused by every query and batch
     * after that; while it is null, the next getResolver call fills it.
     */
    public static ContentResolver contentResolver = null;
    // @start region DataRows
    // column names returned by getFieldName, indexed by the native field number
    public static final String[] dataColumns = {
            CommonDataKinds.StructuredName.GIVEN_NAME, CommonDataKinds.StructuredName.MIDDLE_NAME, CommonDataKinds.StructuredName.FAMILY_NAME, // Name
            CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, // PhoneticName
            CommonDataKinds.StructuredName.DISPLAY_NAME, CommonDataKinds.StructuredName.PREFIX, CommonDataKinds.StructuredName.SUFFIX,
            CommonDataKinds.Organization.COMPANY, CommonDataKinds.Organization.DEPARTMENT, CommonDataKinds.Organization.TITLE, // Organization
            CommonDataKinds.Nickname.NAME, // Nickname
            CommonDataKinds.Note.NOTE, // Note
            CommonDataKinds.Phone.NUMBER, // Phone
            CommonDataKinds.Email.ADDRESS, // Email
            CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, // Address
            CommonDataKinds.Im.DATA, // Im
            CommonDataKinds.Website.URL, // Website
            CommonDataKinds.Event.START_DATE, // Event
            CommonDataKinds.Relation.NAME, // Relation
            RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, // Account
            CommonDataKinds.Photo.PHOTO // Photo
    };

    // index is the native type, value is the Android type; 0 at index 5 is written with the "IPhone" label
    public static final int[] phoneTypeMap = {
            0,
            CommonDataKinds.Phone.TYPE_WORK,
            CommonDataKinds.Phone.TYPE_HOME,
            CommonDataKinds.Phone.TYPE_OTHER,
            CommonDataKinds.Phone.TYPE_MOBILE,
            0,
            CommonDataKinds.Phone.TYPE_MAIN,
            CommonDataKinds.Phone.TYPE_FAX_HOME,
            CommonDataKinds.Phone.TYPE_FAX_WORK,
            CommonDataKinds.Phone.TYPE_OTHER_FAX,
            CommonDataKinds.Phone.TYPE_WORK_MOBILE
    };

    /**
     * Index is the native e-mail type and the value is the Android type. mapType reads it forward
     * when writing and findTypeIndex searches it when reading. Index 0 maps to Android's custom
     * type 0 and is written with the "TypeUndefined" label, so it can be told apart from a real
     * custom label.
     */
    public static final int[] emailTypeMap = {
            0,
            CommonDataKinds.Email.TYPE_WORK,
            CommonDataKinds.Email.TYPE_HOME,
            CommonDataKinds.Email.TYPE_MOBILE,
            CommonDataKinds.Email.TYPE_OTHER
    };

    /**
     * Same layout as emailTypeMap for postal addresses: native indices 1 to 3 are work, home and
     * other, and index 0 stands for an undefined type.
     */
    public static final int[] addressTypeMap = {
            0,
            CommonDataKinds.StructuredPostal.TYPE_WORK,
            CommonDataKinds.StructuredPostal.TYPE_HOME,
            CommonDataKinds.StructuredPostal.TYPE_OTHER
    };

    /**
     * Same layout for instant-messaging entries; it maps only the entry's type, while the protocol
     * goes through imProtocols.
     */
    public static final int[] imTypeMap = {
            0,
            CommonDataKinds.Im.TYPE_WORK,
            CommonDataKinds.Im.TYPE_HOME,
            CommonDataKinds.Im.TYPE_OTHER
    };

    /**
     * Same layout for websites, with seven Android types at native indices 1 to 7.
     */
    public static final int[] urlTypeMap = {
            0,
            CommonDataKinds.Website.TYPE_WORK,
            CommonDataKinds.Website.TYPE_HOME,
            CommonDataKinds.Website.TYPE_HOMEPAGE,
            CommonDataKinds.Website.TYPE_OTHER,
            CommonDataKinds.Website.TYPE_BLOG,
            CommonDataKinds.Website.TYPE_PROFILE,
            CommonDataKinds.Website.TYPE_FTP
    };

    /**
     * Relation types at native indices 1 to 13. The table has 14 entries, so native type 14 falls
     * outside it; mapType turns it into its default 0, which insertContactData writes with an
     * "Other" label.
     */
    public static final int[] relationTypeMap = {
            0,
            CommonDataKinds.Relation.TYPE_MOTHER,
            CommonDataKinds.Relation.TYPE_FATHER,
            CommonDataKinds.Relation.TYPE_PARENT,
            CommonDataKinds.Relation.TYPE_SISTER,
            CommonDataKinds.Relation.TYPE_BROTHER,
            CommonDataKinds.Relation.TYPE_CHILD,
            CommonDataKinds.Relation.TYPE_FRIEND,
            CommonDataKinds.Relation.TYPE_SPOUSE,
            CommonDataKinds.Relation.TYPE_PARTNER,
            CommonDataKinds.Relation.TYPE_MANAGER,
            CommonDataKinds.Relation.TYPE_ASSISTANT,
            CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
            CommonDataKinds.Relation.TYPE_RELATIVE
    };

    /**
     * Handlers keyed by the data row's MIME type, filled in the static block below and looked up
     * by getContactData; a row whose MIME type has no entry is skipped.
     */
    public static final HashMap<String, RowReader> rowReaders = new HashMap<String, RowReader>();
    /**
     * The position in this array is the Android protocol code, 0 for AIM up to 8 for NetMeeting.
     * Reading uses the code as an index and writing finds it by a case-insensitive search, so
     * reordering the array changes the stored codes.
     */
    public static final String[] imProtocols = {
            "AIM",
            "MSN",
            "YAHOO",
            "SKYPE",
            "QQ",
            "GOOGLE TALK",
            "ICQ",
            "JABBER",
            "NETMEETING"
    };

    /**
     * Position plus one is the Android event type: "Anniversary" stands for TYPE_ANNIVERSARY (1)
     * and "Other" for TYPE_OTHER (2). The event reader indexes this array with the type minus one,
     * and insertContactData searches it to recover the type.
     */
    public static final String[] eventLabelsEn = {
            "Anniversary",
            "Other"
    };

    /**
     * Russian counterparts in the same order, chosen instead of eventLabelsEn whenever
     * isRussianLocale is true, on both the read and the write side.
     */
    public static final String[] eventLabelsRu = {
            "Юбилей",
            "Другой"
    };

    /**
     * The event reader tries these in order, full date and time first; the patterns starting with
     * "--" carry no year. Order matters: "1985-03-14" fails the first pattern because the space
     * after the day is missing, and the second pattern then takes it.
     */
    public static final String[] datePatterns = {"yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",

            "--MM-dd HH:mm:ss",
            "--MM-dd"};

    static {
        // Each registration handles one MIME type, and its reader reads only its own columns,
        // because the data columns are shared generic columns whose meaning depends on the row's
        // MIME type.
        rowReaders.put(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                // The eight name parts are passed one by one, each with the name of its source
                // column; the display name column is not read here.
                SetFirstName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)), "StructuredName.GIVEN_NAME");
                SetMiddleName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME)), "StructuredName.MIDDLE_NAME");
                SetLastName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME)), "StructuredName.FAMILY_NAME");
                SetPhoneticFirstName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)), "StructuredName.PHONETIC_GIVEN_NAME");
                SetPhoneticMiddleName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)), "StructuredName.PHONETIC_MIDDLE_NAME");
                SetPhoneticLastName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)), "StructuredName.PHONETIC_FAMILY_NAME");
                SetSuffix(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX)), "StructuredName.SUFFIX");
                SetPrefix(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PREFIX)), "StructuredName.PREFIX");
            }
        });

        rowReaders.put(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                SetNickName(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.Nickname.NAME)), "Nickname.NAME");
            }
        });
        // Company, department and title are read from the same row and passed in that order; a
        // null column is passed on as null.
        rowReaders.put(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                SetOrganization(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.Organization.COMPANY)), "Organization.COMPANY");
                SetDepartment(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT)), "Organization.DEPARTMENT");
                SetJobTitle(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.Organization.TITLE)), "Organization.TITLE");
            }
        });

        rowReaders.put(CommonDataKinds.Note.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                SetNote(jniContact, c.getString(c.getColumnIndex(CommonDataKinds.Note.NOTE)), "Note.NOTE");
            }
        });

        // This reader does not use the cursor; it opens the raw contact's display photo as a file
        // instead of reading the thumbnail column.
        rowReaders.put(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                // Builds the raw contact's URI from the id that getContactData passes in, then
                // appends the display-photo directory to it.
                Uri contact = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawcontactId);
                Uri photoUri = Uri.withAppendedPath(contact, RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
                byte[] data = null;

                FileInputStream is = null;
                try {
                    AssetFileDescriptor fd =
                            App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                    is = fd.createInputStream();
                    // The buffer size comes from the descriptor's declared length, and the buffer
                    // is given to a single read call.
                    byte[] buffer = new byte[(int) fd.getLength()];
                    is.read(buffer);
                    data = buffer;
                } catch (IOException ignored) {
                } finally {
                    // Closed in the finally block, so the stream is released even when reading
                    // throws; an error from close is ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // If opening or reading throws an IOException, data is still null and null goes to
                // SetPhoto, so every photo row leads to one SetPhoto call.
                SetPhoto(jniContact, data, "Phone.PHOTO");
            }
        });

        rowReaders.put(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                String label = c.getString(c.getColumnIndex(CommonDataKinds.Phone.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.Phone.TYPE));
                // The native index comes from the Android type. TYPE_MOBILE (2) is found at index
                // 4. A custom row labelled "IPhone" gives 5 and one labelled "TypeUndefined" gives
                // 0. Any other custom label gives -1, and a type absent from the table, such as
                // TYPE_PAGER (6), gives -111.
                int ntype = findTypeIndex(type, label, 0, phoneTypeMap);
                if (ntype != -1) {
                    // For a type with no native index, the number is stored under the native index
                    // of TYPE_OTHER (3) and the original Android type goes along as the last
                    // argument. insertContactData puts a spec other than -1 back in place of
                    // TYPE_OTHER.
                    if (ntype == -111)
                        AddPhoneNumberSpec(jniContact, findTypeIndex(CommonDataKinds.Phone.TYPE_OTHER, label, 0, phoneTypeMap), c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER", type);
                    else
                        AddPhoneNumberI(jniContact, ntype, c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                } else {
                    // A custom label that findTypeIndex does not recognise is passed on as text.
                    AddPhoneNumberS(jniContact, label, c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER)), "Phone.NUMBER");
                }
            }
        });

        rowReaders.put(CommonDataKinds.Email.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                String label = c.getString(c.getColumnIndex(CommonDataKinds.Email.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.Email.TYPE));
                // The e-mail, address, IM and website readers follow this pattern without the -111
                // branch. Since -111 is not -1, an Android type missing from the table reaches the
                // integer callback with index -111.
                int ntype = findTypeIndex(type, label, 0, emailTypeMap);
                if (ntype != -1) {
                    AddEmailI(jniContact, ntype, c.getString(c.getColumnIndex(CommonDataKinds.Email.ADDRESS)), "Email.DATA");
                } else {
                    AddEmailS(jniContact, label, c.getString(c.getColumnIndex(CommonDataKinds.Email.ADDRESS)), "Email.DATA");
                }
            }
        });

        rowReaders.put(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {

                // Address is created with a null locale and used only as a holder for city,
                // region, postcode, country and street; the formatted-address column is not read.
                Address newAddress = new Address(null);
                newAddress.setLocality(c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)));
                newAddress.setAdminArea(c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
                newAddress.setPostalCode(c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE)));
                newAddress.setCountryName(c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY)));
                newAddress.setThoroughfare(c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)));

                String label = c.getString(c.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
                int ntype = findTypeIndex(type, label, 0, addressTypeMap);
                if (ntype != -1) {
                    AddAddressI(jniContact, ntype, newAddress, "StructuredPostal.FORMATTED_ADDRESS");
                } else {
                    AddAddressS(jniContact, label, newAddress, "StructuredPostal.FORMATTED_ADDRESS");
                }
            }
        });

        rowReaders.put(CommonDataKinds.Im.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {

                String protocol;
                // The protocol column holds the Android protocol code as text. PROTOCOL_CUSTOM
                // (-1) takes the name from the custom-protocol column; any other code indexes
                // imProtocols, so PROTOCOL_SKYPE (3) becomes "SKYPE".
                int protocol_type = Integer.parseInt(c.getString(c.getColumnIndex(CommonDataKinds.Im.PROTOCOL)));
                if (protocol_type == CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                    protocol = c.getString(c.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL));
                } else {
                    protocol = imProtocols[protocol_type];
                }

                String label = c.getString(c.getColumnIndex(CommonDataKinds.Im.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.Im.TYPE));
                int ntype = findTypeIndex(type, label, 0, imTypeMap);
                if (ntype != -1) {
                    AddIMI(jniContact, ntype, protocol, c.getString(c.getColumnIndex(CommonDataKinds.Im.DATA)), "Im.DATA");
                } else {
                    AddIMS(jniContact, label, protocol, c.getString(c.getColumnIndex(CommonDataKinds.Im.DATA)), "Im.DATA");
                }
            }
        });

        rowReaders.put(CommonDataKinds.Website.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                String label = c.getString(c.getColumnIndex(CommonDataKinds.Website.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.Website.TYPE));
                int ntype = findTypeIndex(type, label, 0, urlTypeMap);
                if (ntype != -1) {
                    AddURLI(jniContact, ntype, c.getString(c.getColumnIndex(CommonDataKinds.Website.URL)), "Website.URL");
                } else {
                    AddURLS(jniContact, label, c.getString(c.getColumnIndex(CommonDataKinds.Website.URL)), "Website.URL");
                }
            }
        });

        rowReaders.put(CommonDataKinds.Event.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {

                Date eventDate = null;
                String s_eventDate = c.getString(c.getColumnIndex(CommonDataKinds.Event.START_DATE));
                // One parser is reused for every pattern, and its zone is set to UTC, so the
                // parsed fields are read as UTC times whatever the device zone is.
                SimpleDateFormat parser = new SimpleDateFormat();
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The loop stops at the first pattern that parses; a pattern that throws leaves
                // eventDate null, and the next one is tried.
                for (int i = 0; i < datePatterns.length && eventDate == null; i++) {
                    try {
                        parser.applyPattern(datePatterns[i]);
                        eventDate = parser.parse(s_eventDate);
                        // A date without a year gets the year 1600, the writers' mark for none.
                        if (datePatterns[i].startsWith("--")) {
                            // parser.getCalendar() is the parser's own calendar, already in UTC,
                            // so replacing the year keeps the parsed month and day. A string
                            // matched by "--MM-dd", such as "--03-14", becomes 14 March 1600 at
                            // 00:00 UTC.
                            Calendar noYear = parser.getCalendar();
                            noYear.setTime(eventDate);
                            noYear.set(Calendar.YEAR, 1600);
                            eventDate = noYear.getTime();
                        }
                    } catch (ParseException ignored) {
                    }
                }

                if (eventDate == null) {
                    // As a last resort the default locale's short date format is tried; if that
                    // fails as well, the row is dropped without any native call.
                    parser = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        eventDate = parser.parse(s_eventDate);
                    } catch (ParseException ignored) {
                    }
                }

                if (eventDate != null) {
                    long mseconds = eventDate.getTime();

                    // Birthday rows go to SetBirthday as milliseconds since the epoch; every other
                    // event type goes to AddEvent with a text label.
                    if (c.getInt(c.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        SetBirthday(jniContact, mseconds, "Event.START_DATE");
                    } else {
                        String label;
                        int eventType = c.getInt(c.getColumnIndex(CommonDataKinds.Event.TYPE));
                        if (eventType == CommonDataKinds.Event.TYPE_CUSTOM) {
                            label = c.getString(c.getColumnIndex(CommonDataKinds.Event.LABEL));
                        } else {
                            String[] eventLabels = ContactManagerImpl.isRussianLocale() ? eventLabelsRu : eventLabelsEn;
                            // A non-custom type selects its label by position: TYPE_ANNIVERSARY
                            // (1) gives eventLabels[0], "Anniversary" or "Юбилей".
                            // insertContactData matches the same strings to restore the type.
                            label = eventLabels[eventType - 1];
                        }

                        AddEvent(jniContact, label, mseconds, "Event.START_DATE");
                    }
                }
            }
        });

        rowReaders.put(CommonDataKinds.Relation.CONTENT_ITEM_TYPE, new RowReader() {
            @Override
            @SuppressLint("Range")
            public void readRow(Cursor c, long jniContact, long rawcontactId) {
                String label = c.getString(c.getColumnIndex(CommonDataKinds.Relation.LABEL));
                int type = c.getInt(c.getColumnIndex(CommonDataKinds.Relation.TYPE));
                int ntype = findTypeIndex(type, label, 0, relationTypeMap);
                // Here -111, a type outside relationTypeMap such as TYPE_REFERRED_BY (11), takes
                // the label path together with custom rows, unlike in the phone reader.
                if (ntype != -1 && ntype != -111) {
                    AddRelationI(jniContact, ntype, c.getString(c.getColumnIndex(CommonDataKinds.Relation.NAME)), "Relation.NAME");
                } else {
                    // labels meaning "other" are passed as native type 14
                    if ("Другой".equalsIgnoreCase(label) || "Other".equalsIgnoreCase(label)) {
                        AddRelationI(jniContact, 14, c.getString(c.getColumnIndex(CommonDataKinds.Relation.NAME)), "Relation.NAME");
                    } else {
                        AddRelationS(jniContact, label, c.getString(c.getColumnIndex(CommonDataKinds.Relation.NAME)), "Relation.NAME");
                    }
                }
            }
        });
    }

    // @end region DataRows

    // Returns the native type index for an Android type, -111 if the type has no mapping,
    // or -1 if the row carries a custom label.
    public static int findTypeIndex(int androidType, String androidLabel, final int defaultType, int[] map) {
        // Every table holds 0 at index 0, and each caller passes 0 as defaultType, which is
        // Android's custom type. A non-zero type is therefore searched from index 1, and only a
        // custom row falls through to the label checks below.
        if (androidType != defaultType) {
            for (int i = 1; i < map.length; ++i) {
                if (androidType == map[i]) {
                    return i;
                }
            }
            return -111;
        }
        // "IPhone" is recognised only for phones, matching the label insertContactData writes for
        // native phone type 5. The identity comparison works because callers pass the static table
        // itself.
        if (map == phoneTypeMap && "IPhone".equals(androidLabel)) {
            return 5;
        }
        // "TypeUndefined" is the label insertContactData writes for native type 0, so it reads
        // back as index 0 and not as a custom label.
        if ("TypeUndefined".equals(androidLabel)) {
            return 0;
        }
        return -1;
    }

    public static native void SetContactAccount(long jniContact, String name, String accountType);

    public static native void SetAccountData(long jniContact, String name, String accountType);

    /**
     * Each Set and Add callback takes the native contact handle first and, last or next to last, a
     * string naming the Android source column that the readers pass, such as
     * "StructuredName.GIVEN_NAME".
     */
    public static native void SetFirstName(long jniContact, String value, String enumValue);

    public static native void SetMiddleName(long jniContact, String value, String enumValue);

    public static native void SetLastName(long jniContact, String value, String enumValue);

    public static native void SetPhoneticFirstName(long jniContact, String value, String enumValue);

    public static native void SetPhoneticMiddleName(long jniContact, String value, String enumValue);

    public static native void SetPhoneticLastName(long jniContact, String value, String enumValue);

    public static native void SetSuffix(long jniContact, String value, String enumValue);

    public static native void SetPrefix(long jniContact, String value, String enumValue);

    public static native void SetNickName(long jniContact, String value, String enumValue);

    public static native void SetOrganization(long jniContact, String value, String enumValue);

    public static native void SetDepartment(long jniContact, String value, String enumValue);

    public static native void SetJobTitle(long jniContact, String value, String enumValue);

    public static native void SetPhoto(long jniContact, byte[] value, String enumValue);

    public static native void SetNote(long jniContact, String value, String enumValue);

    public static native void SetBirthday(long jniContact, long value, String enumValue);

    public static native void AddPhoneNumberI(long jniContact, int type, String value, String enumValue);

    public static native void AddPhoneNumberS(long jniContact, String label, String value, String enumValue);

    public static native void AddPhoneNumberSpec(long jniContact, int type, String value, String enumValue, int androidType);

    public static native void AddEmailI(long jniContact, int type, String value, String enumValue);

    public static native void AddEmailS(long jniContact, String label, String value, String enumValue);

    public static native void AddAddressI(long jniContact, int type, Address value, String enumValue);

    public static native void AddAddressS(long jniContact, String label, Address value, String enumValue);

    public static native void AddIMI(long jniContact, int type, String imType, String value, String enumValue);

    public static native void AddIMS(long jniContact, String label, String imType, String value, String enumValue);

    public static native void AddURLI(long jniContact, int type, String value, String enumValue);

    public static native void AddURLS(long jniContact, String label, String value, String enumValue);

    public static native void AddEvent(long jniContact, String label, long value, String enumValue);

    public static native void AddRelationI(long jniContact, int type, String value, String enumValue);

    public static native void AddRelationS(long jniContact, String label, String value, String enumValue);

    public static native void InsertAccountToArray(long jniContact, int index, String accountName, String accountType);

    /**
     * The Get methods feed insertContactData; it treats Long.MIN_VALUE from GetBirthday and
     * GetEventElementValue as no date.
     */
    public static native String GetFirstName(long jniContact);

    public static native String GetMiddleName(long jniContact);

    public static native String GetLastName(long jniContact);

    public static native String GetPhoneticFirstName(long jniContact);

    public static native String GetPhoneticMiddleName(long jniContact);

    public static native String GetPhoneticLastName(long jniContact);

    public static native String GetSuffix(long jniContact);

    public static native String GetPrefix(long jniContact);

    public static native String GetNickName(long jniContact);

    public static native String GetOrganization(long jniContact);

    public static native String GetDepartment(long jniContact);

    public static native String GetJobTitle(long jniContact);

    public static native byte[] GetPhoto(long jniContact);

    public static native String GetNote(long jniContact);

    public static native long GetBirthday(long jniContact);

    /**
     * The list getters return arrays of element handles. insertContactData passes each handle to
     * the element accessors below for its value, its string or integer type, and for phones its
     * spec.
     */
    public static native long[] GetPhoneNumbers(long jniContact);

    public static native long[] GetEmails(long jniContact);

    public static native long[] GetAddresses(long jniContact);

    public static native long[] GetIMs(long jniContact);

    public static native long[] GetURLs(long jniContact);

    public static native long[] GetRelations(long jniContact);

    public static native long[] GetEvents(long jniContact);

    /**
     * insertContactData uses this flag to choose between Android's custom type with a text label
     * and an integer type mapped from the native index.
     */
    public static native boolean isElementStringType(long jniPhoneElement);

    public static native String GetElementValue(long jniPhoneElement);

    public static native int GetElementTypeInteger(long jniPhoneElement);

    public static native String GetElementTypeString(long jniPhoneElement);

    /**
     * Read only for phones; a value other than -1 takes the place of TYPE_OTHER when the phone row
     * is written.
     */
    public static native int GetElementTypeSpec(long jniPhoneElement);

    public static native Address GetAddressElementValue(long jniAddressElement);

    public static native boolean isImElementStringType(long jniImElement);

    public static native String GetImElementImType(long jniImElement);

    public static native String GetImElementId(long jniImElement);

    public static native int GetImElementTypeInteger(long jniImElement);

    public static native String GetImElementTypeString(long jniImElement);

    public static native long GetEventElementValue(long jniEventElement);

    /**
     * The reverse of findTypeIndex: the native index selects the Android type directly, and an
     * index outside the table gives defType. With emailTypeMap, native 2 gives TYPE_HOME; with
     * relationTypeMap, native 14 is past the end and gives 0.
     */
    public static int mapType(int androidType, int defType, int[] map) {
        int ljtype = defType;
        if (androidType >= 0 && androidType < map.length) {
            ljtype = map[androidType];
        }

        return ljtype;
    }

    /**
     * Every data-row insert is tied to the raw contact by id; callers add the MIME type and the
     * columns of their kind.
     */
    public static ContentProviderOperation.Builder newDataInsert(long rawContactID) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, rawContactID);
    }

    /**
     * Collects one insert per value and applies them all as one batch at the end, so nothing
     * reaches the provider until every native value has been read. A failure in applyBatch is
     * printed and swallowed, and the caller is not told.
     */
    public static void insertContactData(long jniContact, long rawContactID) {
        // Name, organization, nickname and note rows are always added, even when the native
        // getters return null; photo, birthday and list rows depend on the data.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // name
        ops.add(newDataInsert(rawContactID)
                .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, GetFirstName(jniContact))
                .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, GetMiddleName(jniContact))
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, GetLastName(jniContact))
                .withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(jniContact))
                .withValue(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(jniContact))
                .withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(jniContact))
                .withValue(CommonDataKinds.StructuredName.SUFFIX, GetSuffix(jniContact))
                .withValue(CommonDataKinds.StructuredName.PREFIX, GetPrefix(jniContact))
                .build());

        // organization
        ops.add(newDataInsert(rawContactID)
                .withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Organization.COMPANY, GetOrganization(jniContact))
                .withValue(CommonDataKinds.Organization.DEPARTMENT, GetDepartment(jniContact))
                .withValue(CommonDataKinds.Organization.TITLE, GetJobTitle(jniContact))
                .build());

        // nickname
        ops.add(newDataInsert(rawContactID)
                .withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Nickname.NAME, GetNickName(jniContact))
                .build());

        // Note
        ops.add(newDataInsert(rawContactID)
                .withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Note.NOTE, GetNote(jniContact))
                .build());

        // Photo
        byte[] photoData = GetPhoto(jniContact);
        // A photo row is added only when GetPhoto returns bytes.
        if (photoData != null) {
            ops.add(newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Photo.PHOTO, photoData)
                    .build());
        }

        // Birthday
        long ljBirthday = GetBirthday(jniContact);
        // Long.MIN_VALUE from GetBirthday means no birthday, and no event row is added.
        if (ljBirthday != Long.MIN_VALUE) {
            Date birthdayDate = new Date(ljBirthday);
            // The calendar uses the default time zone, and its year picks the pattern. Year 1600,
            // the mark the event reader sets for dates without a year, writes "--MM-dd"; any other
            // year writes "yyyy-MM-dd".
            Calendar birtCal = Calendar.getInstance();
            birtCal.setTime(birthdayDate);

            SimpleDateFormat dateFormat = new SimpleDateFormat(" HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String pattern = birtCal.get(Calendar.YEAR) == 1600 ? "--MM-dd" : "yyyy-MM-dd";
            String curr = dateFormat.format(birtCal.getTime());
            if (curr.equalsIgnoreCase("00:00:00")) {
                pattern += " HH:mm:ss";
            }
            // The formatter is reused with the chosen pattern and stays in UTC, the same zone the
            // event reader parses in.
            dateFormat.applyPattern(pattern);
            ops.add(newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE, dateFormat.format(birthdayDate))
                    .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .build());
        }

        // Phones
        long[] ljPhones = GetPhoneNumbers(jniContact);
        // Each phone becomes one row, with either Android's custom type plus the native text
        // label, or an integer type mapped from the native index.
        for (long ljPhone : ljPhones) {
            ContentProviderOperation.Builder phInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, GetElementValue(ljPhone));
            if (isElementStringType(ljPhone)) {
                phInsert.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_CUSTOM);
                phInsert.withValue(CommonDataKinds.Phone.LABEL, GetElementTypeString(ljPhone));
            } else {
                int spec = GetElementTypeSpec(ljPhone);
                int rawType = GetElementTypeInteger(ljPhone);
                // Native 4 maps to TYPE_MOBILE. Native 5 and 0 both map to Android's custom type 0
                // and get the labels below, so that findTypeIndex reads them back as 5 and 0.
                int type = mapType(rawType, 0, phoneTypeMap);
                // A spec replaces the type only when the native index maps to TYPE_OTHER, the
                // index the phone reader uses for Android types it cannot map before it passes the
                // Android type to AddPhoneNumberSpec.
                if (spec != -1 && type == CommonDataKinds.Phone.TYPE_OTHER) {
                    type = spec;
                }

                phInsert.withValue(CommonDataKinds.Phone.TYPE, type);
                if (rawType == 5) {
                    phInsert.withValue(CommonDataKinds.Phone.LABEL, "IPhone");
                } else if (rawType == 0) {
                    phInsert.withValue(CommonDataKinds.Phone.LABEL, "TypeUndefined");
                }
            }

            ops.add(phInsert.build());
        }

        // E-mails, addresses, IMs and websites follow the same scheme of custom label or mapped
        // type, without a spec; native type 0 gets the "TypeUndefined" label.
        long[] ljEmails = GetEmails(jniContact);
        for (long ljEmail : ljEmails) {
            ContentProviderOperation.Builder emInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, GetElementValue(ljEmail));
            if (isElementStringType(ljEmail)) {
                emInsert.withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Website.TYPE_CUSTOM);
                emInsert.withValue(CommonDataKinds.Email.LABEL, GetElementTypeString(ljEmail));
            } else {
                int type = GetElementTypeInteger(ljEmail);
                emInsert.withValue(CommonDataKinds.Email.TYPE, mapType(type, 0, emailTypeMap));
                if (type == 0) {
                    emInsert.withValue(CommonDataKinds.Email.LABEL, "TypeUndefined");
                }
            }
            ops.add(emInsert.build());
        }

        // Addresses
        long[] ljAddresses = GetAddresses(jniContact);
        for (long ljAddress : ljAddresses) {
            ContentProviderOperation.Builder addrInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

            // Only the five structured fields are copied from the native Address, the same five
            // the address reader fills in.
            Address ljAddr = GetAddressElementValue(ljAddress);
            addrInsert.withValue(CommonDataKinds.StructuredPostal.CITY, ljAddr.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, ljAddr.getAdminArea())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, ljAddr.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, ljAddr.getCountryName())
                    .withValue(CommonDataKinds.StructuredPostal.STREET, ljAddr.getThoroughfare());
            if (isElementStringType(ljAddress)) {
                addrInsert.withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                addrInsert.withValue(CommonDataKinds.StructuredPostal.LABEL, GetElementTypeString(ljAddress));
            } else {
                int type = GetElementTypeInteger(ljAddress);
                addrInsert.withValue(CommonDataKinds.StructuredPostal.TYPE, mapType(type, 0, addressTypeMap));
                if (type == 0) {
                    addrInsert.withValue(CommonDataKinds.StructuredPostal.LABEL, "TypeUndefined");
                }
            }
            ops.add(addrInsert.build());
        }

        // IMs
        long[] ljIMs = GetIMs(jniContact);
        for (long ljIM : ljIMs) {
            String protocol = GetImElementImType(ljIM);

            // found becomes the protocol code: the position of the name in imProtocols ignoring
            // case, or -1 when the name is not listed.
            int found = -1;
            for (int k = 0; k < imProtocols.length; ++k) {
                if (imProtocols[k].equalsIgnoreCase(protocol)) {
                    found = k;
                    break;
                }
            }

            // DATA5 and DATA6 are the columns behind Im.PROTOCOL and Im.CUSTOM_PROTOCOL. The code
            // is stored as text, so "skype" gives "3"; an unlisted name gives "-1", Android's
            // PROTOCOL_CUSTOM, with the name itself in DATA6.
            ContentProviderOperation.Builder imInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Im.DATA, GetImElementId(ljIM))
                    .withValue(Data.DATA5, String.valueOf(found));

            if (found == -1) {
                imInsert.withValue(Data.DATA6, protocol);
            }

            if (isImElementStringType(ljIM)) {
                imInsert.withValue(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_CUSTOM);
                imInsert.withValue(CommonDataKinds.Im.LABEL, GetImElementTypeString(ljIM));
            } else {
                int type = GetImElementTypeInteger(ljIM);
                imInsert.withValue(CommonDataKinds.Im.TYPE, mapType(type, 0, imTypeMap));
                if (type == 0) {
                    imInsert.withValue(CommonDataKinds.Im.LABEL, "TypeUndefined");
                }
            }
            ops.add(imInsert.build());
        }

        // URLs
        long[] ljUrls = GetURLs(jniContact);
        for (long ljUrl : ljUrls) {
            ContentProviderOperation.Builder websiteInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, GetElementValue(ljUrl));
            if (isElementStringType(ljUrl)) {
                websiteInsert.withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_CUSTOM);
                websiteInsert.withValue(CommonDataKinds.Website.LABEL, GetElementTypeString(ljUrl));
            } else {
                int type = GetElementTypeInteger(ljUrl);
                websiteInsert.withValue(CommonDataKinds.Website.TYPE, mapType(type, 0, urlTypeMap));
                if (type == 0) {
                    websiteInsert.withValue(CommonDataKinds.Website.LABEL, "TypeUndefined");
                }
            }
            ops.add(websiteInsert.build());
        }

        // Relations
        long[] ljRelations = GetRelations(jniContact);
        // Relations differ: a mapped type of 0, from native 0 or from native 14, which lies
        // outside relationTypeMap, is written as type 0 with an "Other" label in the current
        // language. The relation reader turns that back into native type 14.
        for (long ljRelation : ljRelations) {
            ContentProviderOperation.Builder relationInsert = newDataInsert(rawContactID)
                    .withValue(Data.MIMETYPE, CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Relation.NAME, GetElementValue(ljRelation));

            if (isElementStringType(ljRelation)) {
                relationInsert.withValue(CommonDataKinds.Relation.TYPE, CommonDataKinds.Website.TYPE_CUSTOM);
                relationInsert.withValue(CommonDataKinds.Relation.LABEL, GetElementTypeString(ljRelation));
            } else {
                int type = GetElementTypeInteger(ljRelation);
                if ((type = mapType(type, 0, relationTypeMap)) != 0) {
                    relationInsert.withValue(CommonDataKinds.Relation.TYPE, type);
                } else {
                    relationInsert.withValue(CommonDataKinds.Relation.TYPE, 0);
                    relationInsert.withValue(CommonDataKinds.Relation.LABEL, isRussianLocale() ? "Другой" : "Other");
                }
            }

            ops.add(relationInsert.build());
        }

        // Events
        long[] ljEvents = GetEvents(jniContact);
        for (long ljEvent : ljEvents) {
            // Long.MIN_VALUE from GetEventElementValue skips the event.
            long ljEventValue = GetEventElementValue(ljEvent);
            if (ljEventValue != Long.MIN_VALUE) {
                Date eventDate = new Date(ljEventValue);
                Calendar evCal = Calendar.getInstance();
                evCal.setTime(eventDate);

                // An event whose default-zone calendar reads 1 January of year 1 at 0:00:00 is
                // skipped as well.
                if (!(evCal.get(Calendar.YEAR) == 1 && evCal.get(Calendar.MONTH) == 0 && evCal.get(Calendar.DATE) == 1 &&
                        evCal.get(Calendar.HOUR) == 0 && evCal.get(Calendar.MINUTE) == 0 && evCal.get(Calendar.SECOND) == 0)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(" HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Unlike the birthday, any year up to and including 1600 is written without a
                    // year; "yyyy-MM-dd" needs a year above 1600.
                    String pattern = evCal.get(Calendar.YEAR) > 1600 ? "yyyy-MM-dd" : "--MM-dd";
                    String curr = dateFormat.format(evCal.getTime());
                    if (curr.equalsIgnoreCase("00:00:00")) {
                        pattern += " HH:mm:ss";
                    }

                    dateFormat.applyPattern(pattern);
                    ContentProviderOperation.Builder eventInsert = newDataInsert(rawContactID)
                            .withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Event.START_DATE, dateFormat.format(eventDate));

                    // The label decides the type. A match in the current language's eventLabels
                    // gives its position plus one (Anniversary 1, Other 2); anything else is
                    // written as custom type 0 with the label kept.
                    String label = GetElementTypeString(ljEvent);

                    String[] eventLabels = ContactManagerImpl.isRussianLocale() ? eventLabelsRu : eventLabelsEn;
                    int type = 0;
                    for (int i = 0; i < eventLabels.length; ++i) {
                        if (eventLabels[i].equalsIgnoreCase(label)) {
                            type = i + 1;
                            break;
                        }
                    }

                    eventInsert.withValue(CommonDataKinds.Event.TYPE, type);
                    if (type == 0) {
                        eventInsert.withValue(CommonDataKinds.Event.LABEL, label);
                    }
                    ops.add(eventInsert.build());
                }
            }
        }

        // One applyBatch carries every insert; any exception, including one from getResolver, is
        // printed and not rethrown.
        try {
            ContentResolver cr = getResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // publics
    @Keep
    public static boolean getContactData(long jniContact, long rawContactID) {

        // Selects this raw contact's rows of the twelve MIME types that have readers, projecting
        // rawQueryColumns; sorting by MIME type keeps rows of one kind together.
        Cursor c = getResolver().query(ContactsContract.Data.CONTENT_URI, rawQueryColumns,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" +
                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "')",
                new String[]{String.valueOf(rawContactID)}, ContactsContract.Data.MIMETYPE + " ASC");
        if (c != null) {
            // Returns true when at least one matching data row was found, and false for a raw
            // contact with no such rows or for a null cursor. The MIMETYPE column index is looked
            // up once, before the loop.
            boolean result = c.moveToFirst();
            if (result) {
                final int col = c.getColumnIndex(Data.MIMETYPE);
                do {
                    // The selection admits only types that have a reader, and the null check skips
                    // any other row.
                    RowReader reader = rowReaders.get(c.getString(col));
                    if (reader != null) {
                        reader.readRow(c, jniContact, rawContactID);
                    }
                }
                while (c.moveToNext());
            }

            c.close();
            return result;
        }
        return false;
    }

    /**
     * The projection for every getContactData query, built once by the static block below.
     */
    public static String[] rawQueryColumns;
    static {
        // Many CommonDataKinds constants name the same generic column; StructuredName.GIVEN_NAME,
        // Phone.TYPE and Email.TYPE are all data2. The contains checks keep each column name once,
        // with MIMETYPE first.
        ArrayList<String> queryColumns = new ArrayList<String>();
        if (!queryColumns.contains(Data.MIMETYPE)) queryColumns.add(Data.MIMETYPE);

        if (!queryColumns.contains(CommonDataKinds.StructuredName.GIVEN_NAME)) queryColumns.add(CommonDataKinds.StructuredName.GIVEN_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.MIDDLE_NAME)) queryColumns.add(CommonDataKinds.StructuredName.MIDDLE_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.FAMILY_NAME)) queryColumns.add(CommonDataKinds.StructuredName.FAMILY_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)) queryColumns.add(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)) queryColumns.add(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)) queryColumns.add(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.SUFFIX)) queryColumns.add(CommonDataKinds.StructuredName.SUFFIX);
        if (!queryColumns.contains(CommonDataKinds.StructuredName.PREFIX)) queryColumns.add(CommonDataKinds.StructuredName.PREFIX);

        if (!queryColumns.contains(CommonDataKinds.Nickname.NAME)) queryColumns.add(CommonDataKinds.Nickname.NAME);

        if (!queryColumns.contains(CommonDataKinds.Organization.COMPANY)) queryColumns.add(CommonDataKinds.Organization.COMPANY);
        if (!queryColumns.contains(CommonDataKinds.Organization.DEPARTMENT))
            queryColumns.add(CommonDataKinds.Organization.DEPARTMENT);
        if (!queryColumns.contains(CommonDataKinds.Organization.TITLE)) queryColumns.add(CommonDataKinds.Organization.TITLE);

        if (!queryColumns.contains(CommonDataKinds.Note.NOTE)) queryColumns.add(CommonDataKinds.Note.NOTE);
        if (!queryColumns.contains(CommonDataKinds.Photo.PHOTO)) queryColumns.add(CommonDataKinds.Photo.PHOTO);

        if (!queryColumns.contains(CommonDataKinds.Phone.LABEL)) queryColumns.add(CommonDataKinds.Phone.LABEL);
        if (!queryColumns.contains(CommonDataKinds.Phone.TYPE)) queryColumns.add(CommonDataKinds.Phone.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Phone.NUMBER)) queryColumns.add(CommonDataKinds.Phone.NUMBER);

        if (!queryColumns.contains(CommonDataKinds.Email.LABEL)) queryColumns.add(CommonDataKinds.Email.LABEL);
        if (!queryColumns.contains(CommonDataKinds.Email.TYPE)) queryColumns.add(CommonDataKinds.Email.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Email.ADDRESS)) queryColumns.add(CommonDataKinds.Email.ADDRESS);

        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.CITY)) queryColumns.add(CommonDataKinds.StructuredPostal.CITY);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.REGION)) queryColumns.add(CommonDataKinds.StructuredPostal.REGION);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.POSTCODE)) queryColumns.add(CommonDataKinds.StructuredPostal.POSTCODE);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.COUNTRY)) queryColumns.add(CommonDataKinds.StructuredPostal.COUNTRY);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.STREET)) queryColumns.add(CommonDataKinds.StructuredPostal.STREET);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.LABEL)) queryColumns.add(CommonDataKinds.StructuredPostal.LABEL);
        if (!queryColumns.contains(CommonDataKinds.StructuredPostal.TYPE)) queryColumns.add(CommonDataKinds.StructuredPostal.TYPE);

        if (!queryColumns.contains(CommonDataKinds.Im.LABEL))
            queryColumns.add(CommonDataKinds.Im.LABEL);
        if (!queryColumns.contains(CommonDataKinds.Im.TYPE))
            queryColumns.add(CommonDataKinds.Im.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Im.DATA)) queryColumns.add(CommonDataKinds.Im.DATA);
        if (!queryColumns.contains(CommonDataKinds.Im.PROTOCOL))
            queryColumns.add(CommonDataKinds.Im.PROTOCOL);

        if (!queryColumns.contains(CommonDataKinds.Website.LABEL)) queryColumns.add(CommonDataKinds.Website.LABEL);
        if (!queryColumns.contains(CommonDataKinds.Website.TYPE)) queryColumns.add(CommonDataKinds.Website.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Website.URL)) queryColumns.add(CommonDataKinds.Website.URL);

        if (!queryColumns.contains(CommonDataKinds.Event.TYPE)) queryColumns.add(CommonDataKinds.Event.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Event.START_DATE)) queryColumns.add(CommonDataKinds.Event.START_DATE);
        if (!queryColumns.contains(CommonDataKinds.Event.LABEL)) queryColumns.add(CommonDataKinds.Event.LABEL);

        if (!queryColumns.contains(CommonDataKinds.Relation.LABEL)) queryColumns.add(CommonDataKinds.Relation.LABEL);
        if (!queryColumns.contains(CommonDataKinds.Relation.TYPE)) queryColumns.add(CommonDataKinds.Relation.TYPE);
        if (!queryColumns.contains(CommonDataKinds.Relation.NAME)) queryColumns.add(CommonDataKinds.Relation.NAME);

        if (!queryColumns.contains(CommonDataKinds.Photo.PHOTO_FILE_ID)) queryColumns.add(CommonDataKinds.Photo.PHOTO_FILE_ID);
        if (!queryColumns.contains(Data.PHOTO_ID)) queryColumns.add(Data.PHOTO_ID);

        // toArray fills the presized array in list order.
        rawQueryColumns = new String[queryColumns.size()];
        rawQueryColumns = queryColumns.toArray(rawQueryColumns);
    }

    @Keep
    public static long addContact(long jniContact, String accountName, String accountType) {

        // The raw contact row is created first, with the given account. Its id, parsed from the
        // returned URI, is what every data row written by insertContactData refers to, and it is
        // also the return value.
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        // AGGREGATION_MODE_DISABLED stops the provider from merging this raw contact with others
        // into one aggregate contact.
        values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);

        Uri rawContactUri = getResolver().insert(RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);

        insertContactData(jniContact, rawContactId);
        return rawContactId;
    }

    @Keep
    public static void deleteContact(long idContact) {
        ContentResolver cr = getResolver();
        // idContact is a raw contact id, as returned by addContact and doFindQuery.
        cr.delete(RawContacts.CONTENT_URI, "_id=?", new String[]{String.valueOf(idContact)});
    }

    @Keep
    public static long[] doFindQuery(String query, String exclude_query) {

        // Both queries take a complete selection string from the caller and return raw contact ids
        // from the data table. Ids from the first query are kept once each, in the order first
        // seen, and ids from the second are then removed. Include rows 5, 7, 5, 9 with exclude
        // rows 7 give {5, 9}.
        try {
            ContentResolver cr = getResolver();
            ArrayList<Long> contacts = new ArrayList<Long>();
            Cursor c = cr.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, query, null, null);
            if (c != null) {
                if (c.moveToFirst()) {

                    final int col = c.getColumnIndex(Data.RAW_CONTACT_ID);
                    do {
                        final Long id = c.getLong(col);
                        // A raw contact can have several matching data rows, so contains keeps
                        // each id once.
                        if (!contacts.contains(id)) {
                            contacts.add(id);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // A null or empty exclusion selection skips the second query.
            if (exclude_query != null && !exclude_query.isEmpty()) {
                c = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, exclude_query, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        final int col = c.getColumnIndex(Data.RAW_CONTACT_ID);

                        do {
                            final Long id = c.getLong(col);
                            // id is a boxed Long, so this calls remove(Object) and drops that
                            // value, not the element at position id.
                            contacts.remove(id);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }

            long[] retVal = new long[contacts.size()];

            for (int i = 0; i < retVal.length; ++i) {
                retVal[i] = contacts.get(i);
            }

            return retVal;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null instead of an array, which callers can tell apart from an
            // empty result.
            return null;
        }
    }


    public static ContentResolver getResolver() {
        // Resolved lazily because App.sActivity is read only at the first call; every later call
        // returns the cached resolver.
        if (contentResolver == null) {
            contentResolver = App.sActivity.getContentResolver();
        }
        return contentResolver;
    }

    public static boolean isRussianLocale() {
        // Only the language of the default locale is compared, so any Russian-language region
        // counts; the check runs again on each call.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
    }

    @Keep
    public static void getContactAccount(long jniContact, long idContact) {
        // Reads the account name and type of one raw contact; if no row has that id,
        // SetContactAccount is not called.
        Cursor cur = getResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(idContact)}, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                SetContactAccount(jniContact, cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_NAME)),
                        cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_TYPE)));
            }

            cur.close();
        }
    }

    @Keep
    public static void getContactAccounts(long jniContacts) {
        AccountManager manager = AccountManager.get(App.sActivity);
        Account[] accounts = manager.getAccounts();

        // Each account known to AccountManager is passed at its own index.
        for (int k = 0; k < accounts.length; ++k) {
            InsertAccountToArray(jniContacts, k, accounts[k].name, accounts[k].type);
        }

        // One more entry, the local pair also used by getLocalContactAccount, follows at index
        // accounts.length; with two accounts, the native array receives indices 0, 1 and 2.
        InsertAccountToArray(jniContacts, accounts.length, "localNameAccount", "localTypeAccount");
    }

    @Keep
    public static int getContactsCount() {
        int retVal = 0;
        // Counts raw contacts whose DELETED flag is 0, so rows already flagged as deleted are left
        // out; the result is 0 when the query returns no cursor.
        Cursor cur = getResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.DELETED+"='0'", null, null);
        if (cur != null) {
            retVal = cur.getCount();
            cur.close();
        }
        return retVal;
    }

    @Keep
    public static String getFieldName(int field) {
        // An index outside dataColumns falls back to the first column name instead of throwing, so
        // -1 and 24 both give the same name as index 0.
        if (field < 0 || field >= dataColumns.length) {
            return dataColumns[0];
        } else {
            return dataColumns[field];
        }
    }

    @Keep
    public static void getLocalContactAccount(long jniContact) {
        // Gives the contact the same local account pair that getContactAccounts appends after the
        // real accounts.
        SetAccountData(jniContact, "localNameAccount", "localTypeAccount");
    }

    @Keep
    public static void updateContact(long jniContact, long rawContactID) {
        // Runs only when a raw contact with this id exists; otherwise the cursor is closed and
        // nothing changes.
        Cursor cur = getResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts._ID + "=?",
                new String[]{String.valueOf(rawContactID)}, null);
        if (cur != null) {
            if (cur.moveToFirst()) {

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // Removes every data row of the twelve MIME types that insertContactData can
                // write, so the rows written next replace them instead of adding to them; rows of
                // other MIME types stay.
                ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?"
                                        + " AND (" + ContactsContract.Data.MIMETYPE + "='" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" +
                                        " OR " + Data.MIMETYPE + "='" + CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "')",
                                new String[]{String.valueOf(rawContactID)})
                        .build());

                // The delete is applied in its own batch before insertContactData builds and
                // applies the inserts; if it fails, the error is only printed and the inserts
                // still run.
                try {
                    ContentResolver cr = getResolver();
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cur.close();
                insertContactData(jniContact, rawContactID);
            } else {
                cur.close();
            }
        }
    }

    /**
     * Called once per data row. The cursor is positioned on that row, jniContact is the native
     * handle that receives the values, and rawcontactId is the raw contact being read, which the
     * photo reader uses to find the photo file.
     */
    public interface RowReader {
        void readRow(Cursor c, long jniContact, long rawcontactId);
    }
}
