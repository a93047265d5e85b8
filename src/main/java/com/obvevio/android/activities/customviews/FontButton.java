/*
 * Button whose typeface comes from FontLoader using the fontName attribute; when the attribute is
 * absent, getString returns null, which loads regular Open Sans.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.obvevio.android.R;

public class FontButton extends Button {

  public FontButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.FontButton);
    String fontName = styles.getString(R.styleable.FontButton_fontName);
    this.setTypeface(FontLoader.loadFont(context, fontName));

    styles.recycle();
  }
}
