package com.selvozo.common.json;

import java.util.List;
import java.util.Map;

/**
 * AbstractOnlineClipList keys clips by getId(). Single-clip updates with getScore() below 100 are
 * dropped.
 */
public interface Clip {

    String getId();

    Map<String, List<ClipFormat>> getFormats();

    ClipFormat getPreview();

    ClipFormat getOriginal();

    String getContent();

    String getDate();

    int getScore();

    String getTitle();

    String getSource();
}
