/*
 * Usage that names a credential by a free-text alias read from the "alias" JSON field. Its
 * descriptor is a plain label, and it reports the largest possible priority value,
 * Integer.MAX_VALUE.
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.entry.LabelDescriptor;
import com.obvevio.android.utils.json.JsonName;

public class AliasUsage extends Usage {

  @JsonName(value = "alias")
  private String alias;

  private AliasUsage() {
    super();
  }

  @Override
  public String getType() {
    return "alias";
  }

  @Override
  public Descriptor getDescriptor() {
    return new LabelDescriptor(alias);
  }

  @Override
  public int getPriority() {
    return Integer.MAX_VALUE;
  }
}
