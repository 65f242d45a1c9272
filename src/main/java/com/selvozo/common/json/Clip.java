package com.selvozo.common.json;

import java.util.List;
import java.util.Map;

/**
 * AbstractOnlineClipList keys clips by getId(). Single-clip updates with getProgress() below 100 are
 * dropped.
 */
public interface Clip {

    String getId();

    Map<String, List<ClipFormat>> getFormats();

    ClipFormat getPreview();

    ClipFormat getOriginal();

    String getDate();

    String getPutUrl();

    int getProgress();

    String getClientId();

    String getClientName();
}
