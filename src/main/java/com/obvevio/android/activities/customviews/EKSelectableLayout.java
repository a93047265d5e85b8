package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvevio.android.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Essentially a FrameLayout, except when any child view has focus, all
 * TextView children get their hint and text color changed,
 * the background changes to the layout color, etc, such that when a child editText is selected,
 * the entire frame looks as if it is selected.
 */
public class EKSelectableLayout extends FrameLayout {
  // all descendant views, collected once after inflation
  private Set<View> focusableViews;

  /**
   * Fixed colors are read once in the constructor; the layout ignores any style attributes for
   * them.
   */
  private int focusedTextColor;
  private int focusedHintColor;
  private int focusedBackgroundColor;
  private int filledTextColor;
  private int emptyHintColor;
  private int unfocusedBackgroundColor;

  public EKSelectableLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EKSelectableLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    focusedTextColor = ContextCompat.getColor(context, R.color.white);
    focusedHintColor = ContextCompat.getColor(context, R.color.white);
    focusedBackgroundColor = ContextCompat.getColor(context, R.color.ek_gray);
    filledTextColor = ContextCompat.getColor(context, R.color.black);
    emptyHintColor = ContextCompat.getColor(context, R.color.ek_hint_gray);
    unfocusedBackgroundColor = ContextCompat.getColor(context, R.color.white);

    setPadding(0, 0, 0, 0);
    // The listener is global to the view tree, so it sees every focus change in the window and
    // filters by membership in focusableViews.
    getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusListener());
  }

  /**
   * Recursive, so nested children are included; the layout itself is not added.
   */
  private Set<View> collectChildViews(ViewGroup vg) {
    Set<View> views = new HashSet<>();
    for (int i = 0; i < vg.getChildCount(); ++i) {
      View child = vg.getChildAt(i);
      views.add(child);
      if (child instanceof ViewGroup) {
        views.addAll(collectChildViews((ViewGroup) child));
      }
    }
    return views;
  }

  /**
   * Applies text, hint and background colors to all TextView children and this layout.
   * @param isFocused {@code true} if we should use focused styles.
   */
  private void applyFocusStyle(boolean isFocused) {
    int textColor;
    int hintColor;
    int backgroundColor;

    // change all styles if focused, or switch to blank default
    boolean isEmpty = true;
    // The frame counts as empty only when every EditText inside it has no text; non-EditText views
    // do not count.
    for (View v : focusableViews) {
      if (v instanceof EditText) {
        if (((EditText) v).getText().length() > 0) {
          isEmpty = false;
        }
      }
    }
    if (isFocused) {
      textColor = focusedTextColor;
      hintColor = focusedHintColor;
      backgroundColor = focusedBackgroundColor;
    } else {
      // When unfocused and empty, the text uses the hint color too, so the frame shows as
      // unfilled.
      textColor = (isEmpty) ? emptyHintColor : filledTextColor;
      hintColor = emptyHintColor;
      backgroundColor = unfocusedBackgroundColor;
    }
    for (View child : focusableViews) {
      if (child instanceof TextView) {
        TextView v = (TextView) child;
        v.setTextColor(textColor);
        v.setHintTextColor(hintColor);
      }
    }
    setBackgroundColor(backgroundColor);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Children exist only after inflation; views added later are not tracked, and a focus change
    // before this point would hit a null set.
    focusableViews = collectChildViews(this);
  }

  private class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    @Override
    public void onGlobalFocusChanged(View oldView, View newView) {

      boolean oldInvolved = focusableViews.contains(oldView);
      boolean newInvolved = focusableViews.contains(newView);

      // if both or neither view is part of the frame, do nothing. Otherwise, change styles
      if (oldInvolved != newInvolved) {
        applyFocusStyle(newInvolved);
      }
    }
  }
}
