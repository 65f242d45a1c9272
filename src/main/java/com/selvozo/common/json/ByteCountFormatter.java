package com.selvozo.common.json;

/**
 * Turns a byte count into display text.
 */
public interface ByteCountFormatter
{
    public String formatBytes(long size);
}
