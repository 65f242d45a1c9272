// A stand-in for Google Analytics v4's Tracker (com.google.android.gms:play-services-analytics),
// because that library is not served here. It sends nothing: each hit, with the tracker's set
// values merged in, is kept in `hits` so tests can read what the app sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<String, String>();
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(this.params);
        hit.putAll(params);
        hits.add(hit);
    }
}
