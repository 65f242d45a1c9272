/*
 * Reads the call log content provider into call items for the action stream. queryItems asks for
 * number, type, date and duration with the caller's selection and sort order. Each row's call type
 * is mapped to an action type code, and rows that fail validation are skipped. A contact name is
 * looked up for each kept number before a PhoneCallAction is wrapped in a CallItem. The cursor is
 * closed in every case, and a null cursor or no rows gives an empty list.
 */
package com.selvozo.actionstream;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.selvozo.app.App;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.FileUtils;
import com.selvozo.common.items.PhoneCallAction;
import com.selvozo.feed.ActionItem;
import com.selvozo.feed.CallItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that handles creating a list of calls.
 */
public final class CallLogSource extends ContentStream {

    CallLogSource(ActionListener listener, Handler handler) {
        super(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE, listener, handler);
    }

    @Override
    protected List<ActionItem> queryItems(String selection, String sortOrder) {
        com.google.common.base.Preconditions.checkNotNull(contentUri);
        Context context = App.getContext();
        String[] projection = new String[] {
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION };

        long date;
        String number;
        int type;
        String dur;

        Cursor cursor = context.getContentResolver().query(contentUri, projection,
                selection, null, sortOrder);
        List<ActionItem> items;
        try {
            if (cursor != null && hasRows(cursor)) {
                items = new ArrayList<ActionItem>(cursor.getCount());
                // The body runs before moveToNext, and continue in a do-while jumps to that
                // condition, so skipped rows still advance the cursor.
                do {
                    // Defaults are reset for each row so a failed read never reuses the previous
                    // row's values; type -1 marks a call kind that was not mapped.
                    number = "";
                    type = -1;
                    date = -1;
                    dur = "";

                    try {
                        number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                        // Translate the call log type into the call action type
                        switch (cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))) {
                            // Incoming maps to 0, outgoing to 1 and missed to 3; any other call
                            // log type leaves type at -1 and the row is skipped.
                            case CallLog.Calls.INCOMING_TYPE:
                                type = 0;
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = 3;
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = 1;
                                break;
                        }

                        date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        dur = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    } catch (Exception e) {
                        Log.e("CallActionStream", "Failed to read call: ", e);
                    }

                    // Beyond the shared isValidRow check, a row needs a mapped type and a
                    // non-empty duration.
                    if (!isValidRow(date, dur, number) || type == -1 || com.google.common.base.Strings.isNullOrEmpty(dur)) {
                        new StringBuilder("Skipping call action due to invalid data - ")
                                .append("date: ").append(date)
                                .append(" number: ").append(number)
                                .append(" duration: ").append(dur)
                                .append("  type: ").append(type);
                        continue;
                    }
                    // The contact lookup runs once for every kept row.
                    String contactName = ContactHelper.getContactName(number, context);

                    PhoneCallAction call = new PhoneCallAction(date, number, dur, contactName, type, dateStringFormatter);
                    items.add(new CallItem(call));
                } while (cursor.moveToNext());
            } else {
                // Collections.emptyList is immutable, so callers must not add to the result in
                // this case.
                items = Collections.emptyList();
            }
        } finally {
            // Runs even if a lookup or item constructor throws, so the cursor is always released.
            FileUtils.closeCursor(cursor);
        }
        return items;
    }
}
