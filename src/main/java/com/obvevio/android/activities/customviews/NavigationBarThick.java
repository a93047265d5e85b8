/*
 * Same header behavior as NavigationBar, but inflates activity_base_thicc; the override takes
 * effect because the base constructor calls getLayout.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.obvevio.android.R;

/**
 * Thick variant of {@link com.obvevio.android.activities.customviews.NavigationBar}.
 */
public class NavigationBarThick extends NavigationBar{

  public NavigationBarThick(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int getLayout() {
    return R.layout.activity_base_thicc;
  }
}
