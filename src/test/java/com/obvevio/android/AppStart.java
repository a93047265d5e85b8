package com.obvevio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvevio.android.activities.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's host: runs the app as a fresh install on a phone with Bluetooth LE, with the
 * REST server stand-in that AppTest starts, prints the first screen the launcher opens and writes a
 * picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends AppTest {

  @Test
  public void start() throws Exception {
    // Set before the launcher is built, so the feature is in place from its first start.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    Robolectric.buildActivity(LauncherActivity.class).setup();
    // 600 ms of main-looper time lets work the launcher posted with a delay run before its started
    // screen is read.
    idleFor(600);
    // Null when the launcher started no screen, which stops the run at the next line.
    Intent intent = shadowOf(app).getNextStartedActivity();
    Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // Built with the launcher's intent, so the screen gets the extras it was started with.
    Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
    idleFor(100);
    System.out.println("First screen: " + screen.getName());
    View root = activity.getWindow().getDecorView();
    print(root, "  ");
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    // At w411dp-h891dp and xxhdpi (3x) this is about 1233 x 2673 pixels.
    root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, dm.widthPixels, dm.heightPixels);
    Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Relative to the working directory; the target folder must already exist.
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/start-screen.png");
  }

  private static void print(View view, String indent) {
    // Invisible or gone views are skipped together with all their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only app resource ids (package byte 0x7f) get a name; other ids print without one.
    String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
