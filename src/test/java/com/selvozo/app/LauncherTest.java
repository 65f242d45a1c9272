/*
 * Resolves the launcher activity through the package manager instead of naming a class, so a
 * change to the manifest's launcher entry shows up here. It builds that activity, waits for the
 * main looper, checks the splash buttons and renders the window into a PNG. The fixed qualifiers
 * give a 360x640dp screen at xhdpi, so every run draws at the same size.
 */
package com.selvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launches the manifest's MAIN/LAUNCHER activity as a phone would and writes a PNG of its screen
 * (to the path in the system property com.selvozo.screenshot, else target/start.png). The start
 * command runs this same test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

  @Test
  public void launcherOpensTheSplashWithLoginAndRegister() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.selvozo.app");
    // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
    // Runs tasks posted to the main thread so the views are final before they are checked and
    // drawn.
    ShadowLooper.idleMainLooper();

    assertEquals("com.selvozo.app.view.FirstRunActivity", launcher.getName());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLoginButton).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.splashRegisterButton).getVisibility());

    View decor = activity.getWindow().getDecorView();
    // The decor view has a size only after visible() laid it out; a zero width or height would
    // make createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File png = new File(System.getProperty("com.selvozo.screenshot", "target/start.png"));
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(png.length() > 0);
  }
}
