/*
 * Wraps website label text for display. Null text is replaced by a string resource at
 * construction, and equality and hashing follow the stored text.
 */
package com.obvevio.android.keymanagement.vault.apps.web;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.entry.Label;
import com.obvevio.android.utils.StringResolver;

import java.util.Objects;

public class WebLabel extends Label {

  private String text;

  public WebLabel(String text) {
    this.text = text == null ? StringResolver.getString(R.string.url_index_blank_index) : text;
  }

  @Override
  public String getText() {
    String s = toString();
    if (s.length() == 0 || s.equals("")) {
      return "EMPTY";
    } else {
      // Capitalizes only the first character, so "example.com" becomes "Example.com".
      return Character.toString(s.charAt(0)).toUpperCase() + s.substring(1);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj instanceof WebLabel && Objects.equals(((WebLabel) obj).text, this.text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
