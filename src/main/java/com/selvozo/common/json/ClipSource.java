/*
 * Gives indexed access to clips; AbstractOnlineClipList implements getClip(int) over its order
 * list.
 */
package com.selvozo.common.json;

public interface ClipSource {

    public abstract Clip getClip(int index);

}
