/*
 * Closes an input stream, accepting null and swallowing any IOException thrown by close.
 */
package com.selvozo.common.json;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    public static void closeQuietly(InputStream is)
    {
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            // Failures on close are ignored
        }
    }
}
