/*
 * ViewPager that ignores touch input unless setPagingEnabled(true) is called; paging starts
 * disabled.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager {

  private boolean pagingEnabled = false;

  public NoSwipeViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (pagingEnabled) {
      return super.onInterceptTouchEvent(ev);
    } else {
      // Returning false from both handlers means the pager neither intercepts nor consumes
      // touches, so swipes go to child views and parents; page changes through setCurrentItem
      // still work.
      return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (pagingEnabled) {
      return super.onTouchEvent(ev);
    } else {
      return false;
    }
  }

  /**
   * Sets a boolean to allow swiping between views
   *
   * @param pagingEnabled true for allowing
   */
  public void setPagingEnabled(boolean pagingEnabled) {
    this.pagingEnabled = pagingEnabled;
  }
}
