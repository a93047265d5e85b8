/*
 * EditText whose typeface comes from FontLoader using the fontName attribute; when the attribute
 * is absent, getString returns null, which loads regular Open Sans.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obvevio.android.R;

public class FontEditText extends EditText {

  public FontEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.FontEditText);
    String fontName = styles.getString(R.styleable.FontEditText_fontName);
    setTypeface(FontLoader.loadFont(context, fontName));

    styles.recycle();
  }
}
