/*
 * Binds the preset item layout, a LinearLayout root holding a delete button, an icon and a name
 * label. Each inflate call creates a new view tree and passes it to bind, which builds the binding
 * only after all three children are found by ID. Because inflate returns a fresh binding every
 * time, each inflated item gets its own set of view references.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.stealthcopter.nexusrevamped.R;

public final class ItemPresetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  private ItemPresetBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton deleteButton,
      @NonNull ImageView icon, @NonNull TextView name) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.icon = icon;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no container layout params; the overload that takes a parent lets
    // the root pick up layout params from that parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPresetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The delete button is checked first, so it is the one reported when every child is absent.
      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Every child was found, and the root is cast to LinearLayout, which must be the layout's
      // top element.
      return new ItemPresetBinding((LinearLayout) rootView, deleteButton, icon, name);
    }
    // Builds the exception message from the missing view's resource name, using whichever ID id
    // held when the break ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
