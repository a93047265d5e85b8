/*
 * Styles a FontButton's background and text color from its enabled state. The drawables come from
 * the ekBackground and ekBackgroundDisabled attributes, with built-in defaults when they are
 * unset. The constructor resolves them once, and setEnabled swaps them in on every later state
 * change.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.obvevio.android.R;

/**
 * An enhancement of {@link com.obvevio.android.activities.customviews.FontButton} that changes the view's
 * background drawables and text color when the button is enabled or disabled.
 */
public class EKButton extends FontButton {

  private Drawable enabledBackground;
  private Drawable disabledBackground;
  private int backgroundResId;

  public EKButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EKButton,
        0, 0);
    enabledBackground = styles.getDrawable(R.styleable.EKButton_ekBackground);
    disabledBackground = styles.getDrawable(R.styleable.EKButton_ekBackgroundDisabled);
    // Stays -1 when ekBackground is unset or is not a resource reference; it is only ever compared
    // with the blue drawable id.
    backgroundResId = styles.getResourceId(R.styleable.EKButton_ekBackground, -1);
    styles.recycle();

    // default to EKButton_blue
    if (enabledBackground == null) {
      enabledBackground = ContextCompat.getDrawable(context, R.drawable.ek_button_blue);
      backgroundResId = R.drawable.ek_button_blue;
    }
    if (disabledBackground == null) {
      disabledBackground = ContextCompat.getDrawable(context, R.drawable.ek_button_disabled);
    }

    // Applies the initial styling for whatever enabled state the superclass constructor left.
    setEnabled(isEnabled());
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      setBackground(enabledBackground);
      // Enabling sets a text color only for the blue background; any other background keeps its
      // current text color, including the gray set when it was disabled.
      if (backgroundResId == R.drawable.ek_button_blue) {
        setTextColor(ContextCompat.getColor(getContext(), R.color.yet_another_blue));
      }
    } else {
      setTextColor(ContextCompat.getColor(getContext(), R.color.border_light_gray));
      setBackground(disabledBackground);
    }
  }
}
