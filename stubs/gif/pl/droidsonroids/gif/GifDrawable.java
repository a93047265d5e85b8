// Stand-in for the GIF library's GifDrawable: its decoder is native Android code that cannot load
// on the JVM, so this shows only the first frame, decoded by BitmapFactory. Not the library.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    private GifDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * The first frame of the resource, or null when it cannot be decoded.
     */
    public static GifDrawable createFromResource(Resources res, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        return bitmap == null ? null : new GifDrawable(res, bitmap);
    }
}
