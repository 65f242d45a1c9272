package com.selvozo.common.json;

import java.util.List;

/**
 * One page of API results. The clips list is stored as passed, so later changes by the caller show
 * through.
 */
public final class ClipPage {
    public final String firstId;
    public final String lastId;
    public final String nextUrl;
    public final String prevUrl;
    public final List<ApiAction> clips;

    public ClipPage(String firstId, String lastId, String nextUrl,
            String prevUrl, List<ApiAction> clips) {
        this.firstId = firstId;
        this.lastId = lastId;
        this.nextUrl = nextUrl;
        this.prevUrl = prevUrl;
        this.clips = clips;
    }
}
