/*
 * TextView whose typeface comes from FontLoader using the fontName attribute; when the attribute
 * is absent, getString returns null, which loads regular Open Sans.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obvevio.android.R;

public class FontTextView extends TextView {
  public FontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
    String fontName = styles.getString(R.styleable.FontTextView_fontName);
    setTypeface(FontLoader.loadFont(context, fontName));

    styles.recycle();
  }
}
