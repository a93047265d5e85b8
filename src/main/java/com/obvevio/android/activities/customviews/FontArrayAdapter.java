/*
 * String adapter that gives every row TextView the default typeface from FontLoader. The closed
 * view also takes the text size of a plain TextView and the text color of a FontTextView; dropdown
 * rows get only the typeface.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontArrayAdapter extends ArrayAdapter<String> {
  private final Context context;
  private final Typeface typeface;

  public FontArrayAdapter(Context context, int resource, List<String> objects) {
    super(context, resource, objects);
    this.context = context;
    // A null name makes FontLoader return the regular Open Sans asset.
    this.typeface = FontLoader.loadFont(context, null);
  }

  @Override
  public android.view.View getDropDownView(int position, android.view.View convertView, ViewGroup parent){
    TextView textView = (TextView) super.getDropDownView(position, convertView,
        parent);
    textView.setTypeface(typeface);
    return textView;
  }

  @Override
  public android.view.View getView(int position, android.view.View convertView, ViewGroup parent){
    TextView textView =
        (TextView) super.getView(position, convertView, parent);
    // Both values come from throwaway views built on each call, so the closed view uses the
    // theme's defaults instead of the row layout's size and color.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        new TextView(context).getTextSize());
    textView.setTextColor(new FontTextView(context, null).getCurrentTextColor());
    textView.setTypeface(typeface);
    return textView;
  }
}
