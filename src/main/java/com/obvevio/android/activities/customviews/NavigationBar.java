/*
 * Wraps a screen's content under a shared header. The constructor inflates the layout from
 * getLayout into this view and then applies the title and visibility attributes. Every child later
 * added with RelativeLayout params is placed below the nav_bar view. onFinishInflate raises the
 * feedback banner above the children added from XML.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvevio.android.R;

/**
 * Provide a single way to handle navigation bars for every activity.
 */

public class NavigationBar extends RelativeLayout {

  private TextView titleView;

  public NavigationBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(attrs);
  }

  private void applyAttributes(AttributeSet attrs) {
    // getLayout is called from the constructor, so a subclass override runs before the subclass's
    // own fields are set and must not depend on them.
    inflate(getContext(), getLayout(), this);

    TypedArray styles = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationBar);
    String titleString = styles.getString(R.styleable.NavigationBar_navTitle);
    titleView = findViewById(R.id.nav_bar_title);
    titleView.setText(titleString);
    // The banner is hidden unless navHideFeedbackBanner is set to false; INVISIBLE keeps its space
    // in the layout.
    boolean hideFeedbackBanner = styles.getBoolean(R.styleable.NavigationBar_navHideFeedbackBanner, true);
    if (hideFeedbackBanner) {
      findViewById(R.id.feedback_banner).setVisibility(INVISIBLE);
    }
    boolean hideNavBar = styles.getBoolean(R.styleable.NavigationBar_navHideNavBar, false);
    if (hideNavBar) {
      findViewById(R.id.nav_bar).setVisibility(INVISIBLE);
    }
    boolean hideBackButton = styles.getBoolean(R.styleable.NavigationBar_navHideBackButton, false);
    if (hideBackButton) {
      findViewById(R.id.back_arrow_button).setVisibility(INVISIBLE);
    }
    styles.recycle();
  }

  @Override
  public void addView(View child) {
    super.addView(child);
  }

  @Override
  public void addView(View child, int index) {
    super.addView(child, index);
  }

  @Override
  public void addView(View child, int width, int height) {
    super.addView(child, width, height);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    // Children inflated from XML arrive here or in the overload below with RelativeLayout params,
    // so they sit below the header without declaring the rule themselves.
    if (params instanceof RelativeLayout.LayoutParams) {
      ((LayoutParams) params).addRule(RelativeLayout.BELOW, R.id.nav_bar);
    }

    super.addView(child, index, params);
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {

    if (params instanceof RelativeLayout.LayoutParams) {
      ((LayoutParams) params).addRule(RelativeLayout.BELOW, R.id.nav_bar);
    }

    super.addView(child, params);
  }

  protected int getLayout() {
    return R.layout.activity_base;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // bringToFront moves the banner to the end of its parent's child order, so it draws over
    // siblings added before it.
    findViewById(R.id.feedback_banner).bringToFront();
  }

  /**
   * Set the title of the navigation bar to the given title.
   *
   * @param title The title to set.
   */
  public void setTitle(String title) {
    titleView.setText(title);
  }
}
