/*
 * Wraps a phone call record as a feed item. The constructor derives the title from contact name
 * and number, the subtitle from the formatted call duration and the icon from the call type.
 * Opening shows a two-choice dialog; the number choice goes through upload, which this class
 * narrows to the phone number, so the number is what lands on the clipboard before the clip is
 * uploaded.
 */
package com.selvozo.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.ClipboardHelper;
import com.selvozo.app.R;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.items.DurationFormatter;
import com.selvozo.common.items.PhoneCallAction;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

public final class CallItem extends ContentItem<PhoneCallAction> {
    public CallItem(final PhoneCallAction clip) {
        super(clip, ActionType.CALL);

        String name;
        // data is the same clip passed to super; an empty name is replaced by the unknown-number
        // string. Title example: name "Home" and number "5551234" give "Home (5551234)", and an
        // empty number gives just "Home".
        if (data.getName().equals("")) {
            name = App.getContext().getString(R.string.unknownNumber);
        } else {
            name = data.getName();
        }
        final String number = clip.getNumber();

        title = name.equals("") ? number :
                name + (number.length() > 0 ? " (" + number + ")" : "");

        // The duration is stored as a string and parsed here; a non-numeric value makes the
        // constructor throw NumberFormatException.
        subtitle = App.getContext().getString(R.string.duration) + ": " +
                DurationFormatter.formatDuration(Long.parseLong(clip.getDuration()));

        // Type 0 gets the incoming icon, 1 outgoing, 2 and 3 missed; any other value leaves icon
        // at ContentItem's null default.
        switch (clip.getCallType()) {
            case 0:
                icon = UriScheme.drawableUri(android.R.drawable.sym_call_incoming);
                break;
            case 1:
                icon = UriScheme.drawableUri(android.R.drawable.sym_call_outgoing);
                break;
            case 2:
            case 3:
                icon = UriScheme.drawableUri(android.R.drawable.sym_call_missed);
                break;
            default:
                new StringBuilder("Unknown call type :").append(clip.getCallType());
                break;
        }
    }

    @Override
    public final void open(final Context context, final ResultHandler handler) {
        final String number = data.getNumber();
        // The contact lookup runs once before the dialog is shown, and the listener uses that
        // result.
        final Uri contactUri = ContactHelper.lookupContactUri(context, number);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selectCopyCopyData));
        builder.setItems(
                new String[]{context.getString(R.string.copyPhoneNumber),
                        context.getString(R.string.copyContact)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the item array: 0 is the copy-number entry, 1
                        // the copy-contact entry. The latter copies the number too, then toasts
                        // when no contact matched or hands the contact to confirmAndImport.
                        switch (which) {
                            case 0: {
                                AnalyticsEvent.CLIP_UPLOAD_FROM_ACTIONSTREAM_SELECTION_ALERT_DIALOG.sendAction(TrackerName.APP, data);
                                upload(context, handler);
                                break;
                            }
                            case 1: {
                                ClipboardHelper.copyToClipboard(number);
                                if (contactUri == null) {
                                    ToastHelper.showToastRes(R.string.contactNotFound, context);
                                } else {
                                    ContactHelper.confirmAndImport(context,
                                            contactUri,
                                            "actionstream",
                                            handler,
                                            new ContactHelper.ContactNotFoundHandler(context),
                                            AnalyticsEvent
                                                    .CLIP_UPLOAD_FROM_ACTIONSTREAM_SELECTION_ALERT_DIALOG);
                                }
                                break;
                            }
                            default:
                                // no-op
                        }
                    }
                }
        );
        builder.create().show();
    }

    @Override
    public final void upload(final Context context, final ResultHandler handler) {
        upload(data.getNumber(), handler);
    }
}
