/*
 * Turns an SMS action into a feed entry. The constructor derives the title from the contact name
 * and number, the subtitle from the message text, and the icon from the sms type. open builds a
 * three-choice dialog: view the conversation, copy the contact, or copy the message. The last
 * choice goes through upload, which asks UploadConfirmer for confirmation before handing the
 * message text to the inherited two-argument upload. The conversations uri is picked once per
 * process from the API level, and open appends threadId to it.
 */
package com.selvozo.feed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.ClipboardHelper;
import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.UploadConfirmer;
import com.selvozo.common.items.SmsAction;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

public final class SmsItem extends ContentItem<SmsAction> {

    /**
     * Appended as the last path segment of CONVERSATIONS_URI when the user picks the first dialog
     * choice.
     */
    private final int threadId; // id used to lookup the conversation for this item

    // sms:
    private static final Uri SMS_URI = Uri.parse("sms:");

    // Telephony.Threads is only available from API 19
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CONVERSATIONS_URI = Telephony.Threads.CONTENT_URI;
        } else {
            // Both branches yield a base uri that open extends with the thread id in the same way,
            // so the view-conversation step does not depend on API level.
            CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
        }
    }
    /**
     * Uri of the sms conversations. It is equal
     * to {@link Telephony.Threads#CONTENT_URI} on API 19+
     * devices.
     */
    private static Uri CONVERSATIONS_URI;

    /**
     * Title rules, traced: name "Ann" and number "555" give "Ann (555)"; an empty name with "555"
     * gives "555"; both empty give the draftText string for sms type 3 and an empty title for any
     * other type.
     */
    public SmsItem(SmsAction dto, int threadId) {
        super(dto, ActionType.SMS);
        this.threadId = threadId;

        // title
        if (dto.getNumber().length() == 0 || dto.getName().length() == 0) {
            if (dto.getName().length() != 0) {
                // The name is non-empty here, so getDisplayName returns it and never the
                // unknown-number text.
                title = getDisplayName();
            } else if (dto.getNumber().length() != 0) {
                title = dto.getNumber();
            } else if (dto.getSmsType() == 3) {
                title = App.getContext().getResources().getString(R.string.draftText);
            } else {
                title = "";
            }
        } else {
            title = getDisplayName() + " (" + dto.getNumber() + ")";
        }

        // subtitle
        subtitle = dto.getMessage();

        // icon
        switch (dto.getSmsType()) {
            // Only types 1, 2 and 3 assign an icon here; any other value leaves icon unassigned by
            // this constructor.
            case 1:
                icon = UriScheme.drawableUri(R.drawable.message_icon_outgoing);
                break;
            case 2:
                icon = UriScheme.drawableUri(R.drawable.message_icon_inbox);
                break;
            case 3:
                icon = UriScheme.drawableUri(R.drawable.message_icon_draft);
                break;
            default:
                new StringBuilder().append("Unknown sms action type: ").append(dto.getSmsType());
                break;
        }
    }

    /**
     * Falls back to the unknownNumber string when the name is empty; both constructor call sites
     * reach it only with a non-empty name.
     */
    private String getDisplayName() {
        if (data.getName().length() == 0)
            return App.getContext().getResources().getString(R.string.unknownNumber);
        else
            return data.getName();
    }

    @Override
    public final void open(final Context context, final ResultHandler callback) {

        // populate the dialog
        final String address = data.getNumber();
        // The contact lookup runs once, when the dialog is built and before any choice, so the
        // copy-contact branch reuses this result.
        final Uri contactUri = ContactHelper.lookupContactUri(context, address);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selectCopyCopyData));
        String[] menuItems = {
            context.getString(R.string.viewMessage),
            context.getString(R.string.copyContact),
            context.getString(R.string.copyMessage)
        };
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is the position in menuItems, so reordering that array means reordering
                // these cases to match.
                switch (which) {
                    // view conversation
                    case (0): {
                        // With threadId 42 this yields the conversations uri with "/42" appended.
                        final Uri threadUri = CONVERSATIONS_URI.buildUpon().appendPath(String.valueOf(threadId)).build();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, threadUri));
                        } catch (ActivityNotFoundException e) {
                            new StringBuilder().append("Unable to open sms conversation using uri ").append(threadUri);
                            // failed to view sms thread using uri, fall back to the sms app for this address
                            final Intent intent = new Intent(Intent.ACTION_VIEW, SMS_URI);
                            // The fallback view of the plain sms: uri carries the number in the
                            // "address" extra, and startActivityFromResource is given
                            // openSmsFailed for the case where that start fails too.
                            intent.putExtra("address", data.getNumber());
                            ActivityUtils.startActivityFromResource(intent, R.string.openSmsFailed, context);
                        }
                        break;
                    }
                    // copy contact
                    case (1): {
                        // The number reaches the clipboard before the null check, so it is copied
                        // even when no contact is found and only the toast follows.
                        ClipboardHelper.copyToClipboard(address);
                        if (contactUri == null) {
                            ToastHelper.showToastRes(R.string.contactNotFound, context);
                            return;
                        }
                        ContactHelper.confirmAndImport(context, contactUri, "actionstream", callback, new ContactHelper.ContactNotFoundHandler(context), AnalyticsEvent.CLIP_UPLOAD_FROM_ACTIONSTREAM_SELECTION_ALERT_DIALOG);
                        break;
                    }
                    // copy message
                    case (2): {
                        // The analytics event is sent before UploadConfirmer is shown, so it is
                        // recorded whatever the confirmation step does.
                        AnalyticsEvent.CLIP_UPLOAD_FROM_ACTIONSTREAM_SELECTION_ALERT_DIALOG.sendAction(TrackerName.APP, data);
                        upload(context, callback);
                        break;
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public final void upload(final Context context, final ResultHandler callback) {
        // Overrides the dialog-free upload: the confirmer runs first, and only its onConfirmed
        // callback passes data.getMessage() to the item's two-argument upload with the same
        // callback.
        final UploadConfirmer confirmer = UploadConfirmer.forSms();
        confirmer.confirm(context, new UploadConfirmer.ConfirmCallback() {
            @Override
            public void onConfirmed(Context context) {
                SmsItem.this.upload(data.getMessage(), callback);
            }
        });
    }
}
