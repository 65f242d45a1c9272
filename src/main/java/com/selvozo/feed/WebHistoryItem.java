/*
 * Builds a feed entry for a web history url. An untitled clip shows the shortened url as its title
 * with an empty subtitle, and a titled clip shows the url as its subtitle. The icon is a
 * webhistory uri wrapping the full url, which WebHistorySource uses to look up a stored icon. open
 * passes the raw url to LinkHelper.
 */
package com.selvozo.feed;

import android.content.Context;
import android.net.Uri;

import com.selvozo.common.LinkHelper;
import com.selvozo.common.SchemeChecker;
import com.selvozo.common.items.UrlClip;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.image.UriScheme;

import java.net.MalformedURLException;
import java.net.URL;

public final class WebHistoryItem extends ContentItem<UrlClip> {

    public WebHistoryItem(final UrlClip dto) {
        super(dto, ActionType.WEB_HISTORY);
        if (dto.getTitle().length() == 0) {
            title = stripScheme(dto.getUrl());
            subtitle = "";
        } else {
            title = dto.getTitle();
            subtitle = stripScheme(dto.getUrl());
        }
        icon = UriScheme.WEB_HISTORY.withPrefix(dto.getUrl());
    }

    @Override
    public final void open(Context context, ResultHandler callback) {
        LinkHelper.openExternal(context, Uri.parse(data.getUrl()));
    }

    private static String stripScheme(String str) {
        try {
            URL url = new URL(str);
            str = url.toString();
            if (SchemeChecker.isHttpScheme(url.getProtocol()))
                str = str.substring((url.getProtocol() + "://").length());
        } catch (MalformedURLException e) {
        }

        // strip trailing slash
        if (str.endsWith("/"))
            str = str.substring(0, str.length() - 1);

        return str;
    }
}
