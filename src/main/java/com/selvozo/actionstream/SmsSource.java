/*
 * Reads text messages from the SMS provider into SmsItems that carry their thread id. A static
 * block picks the provider URI, column names and message type codes. On KitKat and later they come
 * from Telephony.Sms, and on older releases from literal values. queryItems reads date, body,
 * type, address and thread id per row and maps the provider's type to an action code. It skips
 * rows failing isValidRow, looks up a contact name for each kept message, and closes the cursor in
 * every case.
 */
package com.selvozo.actionstream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.SmsAction;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.SmsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Observer that handles creating a list of SMS messages.
 */
@SuppressLint("NewApi")
public final class SmsSource extends ContentStream {

    /**
     * Set once in the static block below and only read afterwards; the constructor passes the URI
     * and date column to the base class.
     */
    private static Uri smsUri;
    private static int SMS_TYPE_UNKNOWN;
    private static int SMS_TYPE_SENT;
    private static int SMS_TYPE_INBOX;
    private static int SMS_TYPE_DRAFT;
    private static int SMS_TYPE_OUTBOX;
    private static int SMS_TYPE_FAILED;
    private static int SMS_TYPE_QUEUED;
    private static String DATE_COLUMN;
    private static String BODY_COLUMN;
    private static String TYPE_COLUMN;
    private static String ADDRESS_COLUMN;
    private static String THREAD_ID_COLUMN;
    static {
        // Telephony.Sms was added in KitKat, so only this branch refers to it; the class-level
        // SuppressLint silences the new-API lint check for these references.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Telephony.Sms.CONTENT_URI;
            SMS_TYPE_UNKNOWN = Telephony.Sms.MESSAGE_TYPE_ALL;
            SMS_TYPE_SENT = Telephony.Sms.MESSAGE_TYPE_SENT;
            SMS_TYPE_INBOX = Telephony.Sms.MESSAGE_TYPE_INBOX;
            SMS_TYPE_DRAFT = Telephony.Sms.MESSAGE_TYPE_DRAFT;
            SMS_TYPE_OUTBOX = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
            SMS_TYPE_FAILED = Telephony.Sms.MESSAGE_TYPE_FAILED;
            SMS_TYPE_QUEUED = Telephony.Sms.MESSAGE_TYPE_QUEUED;
            DATE_COLUMN = Telephony.Sms.DATE;
            BODY_COLUMN = Telephony.Sms.BODY;
            TYPE_COLUMN = Telephony.Sms.TYPE;
            ADDRESS_COLUMN = Telephony.Sms.ADDRESS;
            THREAD_ID_COLUMN = Telephony.Sms.THREAD_ID;
        } else {
            // Releases before KitKat have no public Telephony.Sms, so the URI and column names are
            // given as plain strings.
            smsUri = Uri.parse("content://sms");
            SMS_TYPE_UNKNOWN = 0;
            SMS_TYPE_SENT = 2;
            SMS_TYPE_INBOX = 1;
            SMS_TYPE_DRAFT = 3;
            SMS_TYPE_OUTBOX = 4;
            SMS_TYPE_FAILED = 5;
            SMS_TYPE_QUEUED = 6;
            DATE_COLUMN = "date";
            BODY_COLUMN = "body";
            TYPE_COLUMN = "type";
            ADDRESS_COLUMN = "address";
            THREAD_ID_COLUMN = "thread_id";
        }
    }

    SmsSource(ActionListener listener, Handler handler) {
        // The static block runs at class initialization, so these fields are set before any
        // constructor runs.
        super(smsUri, DATE_COLUMN, listener, handler);
    }

    @Override
    protected List<ActionItem> queryItems(String selection, String sortOrder) {
        com.google.common.base.Preconditions.checkNotNull(contentUri);
        Context context = App.getContext();
        String[] projection = new String[] {
                DATE_COLUMN,
                BODY_COLUMN,
                TYPE_COLUMN,
                ADDRESS_COLUMN ,
                THREAD_ID_COLUMN
        };
        long date;
        int type;
        String number;
        int threadId;
        String body;

        Cursor cursor = context.getContentResolver().query(contentUri, projection,
                selection, null, sortOrder);
        List<ActionItem> items;
        try {
            if (cursor != null && hasRows(cursor)) {
                items = new ArrayList<ActionItem>(cursor.getCount());
                do {
                    // Per-row defaults: a failed read keeps them, and isValidRow then decides
                    // whether the row is used.
                    threadId = 0;
                    number = "";
                    date = 0;
                    body = "";
                    type = 0;

                    try {
                        date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN));
                        body = cursor.getString(cursor.getColumnIndex(BODY_COLUMN));
                        // Translate the SMS provider type into the SMS action type
                        int smsTypeUntranslated = cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN));
                        // Draft maps to 3, inbox to 2, failed, queued, sent and outbox to 1, and
                        // any other code to 4, so type is always set once the type column is read.
                        if (smsTypeUntranslated == SMS_TYPE_DRAFT) {
                            type = 3;
                        } else if(smsTypeUntranslated == SMS_TYPE_INBOX) {
                            type = 2;
                        } else if(smsTypeUntranslated == SMS_TYPE_FAILED
                                || smsTypeUntranslated == SMS_TYPE_QUEUED
                                || smsTypeUntranslated == SMS_TYPE_SENT
                                || smsTypeUntranslated == SMS_TYPE_OUTBOX) {
                            type = 1;
                        } else {
                            type = 4;
                        }
                        number = cursor.getString(cursor.getColumnIndex(ADDRESS_COLUMN));
                        threadId = cursor.getInt(cursor.getColumnIndex(THREAD_ID_COLUMN));
                    } catch (Exception e) {
                        Log.e("SmsActionStream", "Failed to read SMS log: ", e);
                    }

                    // Only date, body and number are checked; type needs no check because every
                    // provider value maps to some code.
                    if (!isValidRow(date, body, number)) {
                        Log.e("SmsActionStream",
                                "Skipping sms action due to invalid data - "
                                + "date: " + date + " body: " + body + " number: "
                                + number + "  type: " + type);
                        // continue moves to the do-while condition, so the cursor still advances
                        // past the skipped row.
                        continue;
                    }
                    // The contact lookup runs once for every kept message.
                    String contactName = ContactHelper.getContactName(number, context);

                    SmsAction smsLog = new SmsAction(date, contactName,
                    		body, number, type, dateStringFormatter);

                    // The thread id travels with the item beside the action; it stays 0 if its
                    // read failed.
                    items.add(new SmsItem(smsLog, threadId));
                } while(cursor.moveToNext());
            } else {
                items = Collections.emptyList();
            }
        } finally {
            FileUtils.closeCursor(cursor);
        }
        return items;
    }
}
