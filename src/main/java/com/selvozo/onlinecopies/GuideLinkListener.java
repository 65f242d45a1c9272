/*
 * On click, opens the how-to-copy guide under the service's base URL with LinkHelper.openExternal.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.selvozo.common.LinkHelper;
import com.selvozo.common.json.UrlHelper;

/*package*/ final class GuideLinkListener implements View.OnClickListener {

    final Context context;

    GuideLinkListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        LinkHelper.openExternal(context, Uri.parse(UrlHelper.getBaseUrl() + "/support/guides/how-to-copy"));
    }
}
