/*
 * Maps a font name to a Typeface created from the app's font assets, using regular Open Sans for
 * null or unrecognized names. Each call reads the asset again; nothing is cached.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
  public static Typeface loadFont(Context context, String typefaceString) {
    if (typefaceString == null) {
      return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }
    Typeface typeface;
    switch (typefaceString) {
      case "arial":
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        break;
      case "open_sans_light":
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
        break;
      case "open_sans_italic":
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf");
        break;
      case "open_sans_light_italic":
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf");
        break;
      case "open_sans_semibold":
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
        break;
      case "open_sans_regular":
      // Unrecognized names fall through to this branch, so a mistyped fontName renders as regular
      // with no error.
      default:
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }
    // The SANS_SERIF fallback covers only the switch branches; a null name returns early at the
    // top without this check.
    return typeface == null ? Typeface.SANS_SERIF : typeface;
  }
}
