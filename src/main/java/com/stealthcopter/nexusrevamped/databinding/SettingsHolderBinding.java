/*
 * Binds the settings holder layout, whose only exposed view is its FrameLayout root. bind does no
 * child lookups, so it cannot fail on a missing ID; it only requires a non-null view whose type is
 * FrameLayout.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.stealthcopter.nexusrevamped.R;

public final class SettingsHolderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentPane;

  private SettingsHolderBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout contentPane) {
    this.rootView = rootView;
    this.contentPane = contentPane;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsHolderBinding bind(@NonNull View rootView) {
    // Explicit null check, because with no child lookups a null root would otherwise not be
    // rejected until the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The content pane is the root view itself rather than a child found by ID, so contentPane and
    // rootView refer to the same object.
    FrameLayout contentPane = (FrameLayout) rootView;

    return new SettingsHolderBinding((FrameLayout) rootView, contentPane);
  }
}
