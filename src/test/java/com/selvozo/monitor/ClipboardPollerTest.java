/*
 * Checks the clipboard-polling fallback of CopyCopyService. The service is created while SDK_INT
 * reads 18 with the build id set, and SDK_INT is restored right afterwards. The shadow's clipboard
 * listeners are then cleared, so a change can only be found by polling. A copy must reach
 * ClipboardStore within one second of main-looper time, and after destroy a further copy must not.
 */
package com.selvozo.monitor;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** On API 18 builds whose clipboard listener never fires, the service polls the clipboard instead. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardPollerTest {

  @Test
  public void copiesAreFoundByPollingUntilTheServiceStops() {
    Context context = RuntimeEnvironment.getApplication();
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a final static field, so reflection sets it. Polling still works after the value
    // is restored, so the service makes its choice at creation.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
    ShadowBuild.setId("JSS15J");
    ServiceController<CopyCopyService> service = Robolectric.buildService(CopyCopyService.class).create();
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    // As on those builds: the clipboard tells no listener of a change.
    ((Collection<?>) ReflectionHelpers.getStaticField(ShadowClipboardManager.class, "listeners")).clear();
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

    clipboard.setPrimaryClip(ClipData.newPlainText("a", "polled copy"));
    // One second of main-looper time is enough for a poll to store the copy.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("polled copy", ClipboardStore.getLatestContent(context));

    service.destroy();
    clipboard.setPrimaryClip(ClipData.newPlainText("a", "after release"));
    // Two seconds pass with the stored content unchanged, showing that polling ended with destroy.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals("polled copy", ClipboardStore.getLatestContent(context));
  }
}
