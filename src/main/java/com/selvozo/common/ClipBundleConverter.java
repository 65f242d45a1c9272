package com.selvozo.common;

import android.os.Bundle;

import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.ClipItem;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys must match between toBundle and fromBundle.
 */
public final class ClipBundleConverter {

    private static final Function<ClipFormat, ParcelableFormat> FORMAT_MAPPER
            = new Function<ClipFormat, ParcelableFormat>() {
        @Override
        public final ParcelableFormat apply(ClipFormat input) {
            return ParcelableFormat.fromFormat(input);
        }
    };

    /**
     * Reconstructs a clip from the information stored in a bundle created by
     * {@link #toBundle(Clip)}.
     *
     * @param bundle A bundle in which all the information necessary to reconstruct
     *               a clip is stored.
     * @return A clip reconstructed from the supplied {@code bundle}.
     */
    public static Clip fromBundle(Bundle bundle) {
        // "clipDate" holds the clip date, "clipPutUrl" the put URL and "clientId" the client id,
        // mirroring toBundle.
        String id = bundle.getString("clipId");
        String primaryType = bundle.getString("clipPrimaryType");
        String date = bundle.getString("clipDate");
        String putUrl = bundle.getString("clipPutUrl");
        int progress = bundle.getInt("clipProgress");
        String clientId = bundle.getString("clientId");
        String clientName = bundle.getString("clientFN");
        // A bundle without "clipFormats" gives null here, and the loop then throws
        // NullPointerException.
        ArrayList<ParcelableFormat> formatsList = bundle.getParcelableArrayList("clipFormats");
        Map<String, List<ClipFormat>> clipFormats = new HashMap<>();
        // Regroups by format.type, keeping the order within each type; a type's first format
        // creates its mutable list.
        for (ClipFormat format : formatsList) {
            String type = format.type;
            if (clipFormats.containsKey(type)) {
                clipFormats.get(type).add(format);
            } else {
                clipFormats.put(type, Lists.<ClipFormat>newArrayList(format));
            }
        }
        return ClipItem.create(date, primaryType, id, putUrl, progress, clientId, clientName, clipFormats);
    }

    /**
     * Put information about {@code clip} into a bundle.
     *
     * @param clip   A clip.
     * @return A bundle containing the most important information of {@code clip}.
     */
    public static Bundle toBundle(Clip clip) {
        Bundle bundle = new Bundle();

        bundle.putString("clipId", clip.getId());
        bundle.putString("clipPrimaryType", clip.getPreview().type);
        bundle.putString("clipDate", clip.getDate());
        bundle.putString("clipPutUrl", clip.getPutUrl());
        bundle.putInt("clipProgress", clip.getProgress());
        // The client id is stored under "clientId" and comes back as ClipItem.create's clientId
        // argument.
        bundle.putString("clientId", clip.getClientId());
        bundle.putString("clientFN", clip.getClientName());
        ArrayList<ParcelableFormat> formatsList = new ArrayList<>();
        for (Map.Entry<String, List<ClipFormat>> entry : clip.getFormats().entrySet()) {
            // Flattens the per-type lists into one list; fromBundle regroups them by each format's
            // own type, not by this map key.
            formatsList.addAll(Lists.transform(entry.getValue(), FORMAT_MAPPER));
        }
        bundle.putParcelableArrayList("clipFormats", formatsList);
        return bundle;
    }

    private ClipBundleConverter() {
    }
}
