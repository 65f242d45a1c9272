/*
 * Shows a copied-text clip in the feed: the full text is the title, a plural character count the
 * subtitle, and opening it shows the text in a dialog with a single OK button.
 */
package com.selvozo.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

public final class CopyItem extends ContentItem<TextClip> {
    public CopyItem(final TextClip clip) {
        super(clip, ActionType.COPY);
        title = clip.getContent();
        int length = title.length();
        // The length is both the plural quantity and the format argument, so a 12-character clip
        // picks the resource's form for 12 and inserts 12.
        subtitle = App.getContext().getResources().getQuantityString(R.plurals.copyActionLength, length, length);
        icon = UriScheme.drawableUri(R.drawable.copy_icon);
    }

    @Override
    public final void open(final Context context, final ResultHandler handler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        // The clip is shown as plain text. Only the notice below is rendered from HTML.
        CharSequence text = data.content;
        // Texts over 750 characters are cut: a 1000-character clip shows its first 750, a blank
        // line and the italic not-all-displayed notice.
        if (text.length() > 750) {
            text = TextUtils.concat(text.subSequence(0, 750), "\n\n", Html.fromHtml("<i>" + context.getString(R.string.notAllDisplayed) + "</i>"));
        }

        final int padding = (int) context.getResources().getDimension(R.dimen.cc_dialog_view_padding);

        final TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(padding, 0, padding, 0);

        alert.setView(view);
        alert.setTitle(R.string.copiedText);
        alert.setIcon(R.drawable.ic_content_copy_black_24px);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Empty handler: the dialog's own button handling dismisses it.
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        alert.show();
    }
}
