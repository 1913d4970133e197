/*
 * Binds the preset screen layout: a FrameLayout root with a RecyclerView, a TabLayout and an
 * extended floating action button for saving a new theme. inflate creates the views and calls
 * bind, which finds the three children by ID in order. If any of them is missing, bind throws and
 * names it instead of returning a partly filled binding.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.stealthcopter.nexusrevamped.R;

public final class FragmentPresetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView presetRecyclerView;

  @NonNull
  public final TabLayout presetTabs;

  @NonNull
  public final ExtendedFloatingActionButton saveNewThemeFAB;

  private FragmentPresetBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView presetRecyclerView, @NonNull TabLayout presetTabs,
      @NonNull ExtendedFloatingActionButton saveNewThemeFAB) {
    this.rootView = rootView;
    this.presetRecyclerView = presetRecyclerView;
    this.presetTabs = presetTabs;
    this.saveNewThemeFAB = saveNewThemeFAB;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPresetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is a separate addView that requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPresetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.presetRecyclerView;
      RecyclerView presetRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (presetRecyclerView == null) {
        break missingId;
      }

      id = R.id.presetTabs;
      TabLayout presetTabs = ViewBindings.findChildViewById(rootView, id);
      if (presetTabs == null) {
        break missingId;
      }

      // The FAB is checked last, so a layout missing both it and presetTabs reports presetTabs.
      id = R.id.saveNewThemeFAB;
      ExtendedFloatingActionButton saveNewThemeFAB = ViewBindings.findChildViewById(rootView, id);
      if (saveNewThemeFAB == null) {
        break missingId;
      }

      // All three lookups succeeded. The root must be a FrameLayout for this cast to succeed.
      return new FragmentPresetBinding((FrameLayout) rootView, presetRecyclerView, presetTabs,
          saveNewThemeFAB);
    }
    // The ID of the failed lookup is converted to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
