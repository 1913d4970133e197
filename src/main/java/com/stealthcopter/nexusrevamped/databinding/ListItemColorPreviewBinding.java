/*
 * Wraps an inflated color-preview list row, resolving its holder frame, preview image, radio
 * button and label once into typed fields. Both inflate overloads end in bind, which also works on
 * a view inflated elsewhere. bind fails unless the root is a LinearLayout that contains all four
 * views.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevamped.R;

/**
 * Every field is set once by the private constructor, which only bind calls, so each field is
 * non-null after a successful bind.
 */
public final class ListItemColorPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout colorHolder;

  @NonNull
  public final ImageView colorPreview;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final TextView textView;

  private ListItemColorPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout colorHolder, @NonNull ImageView colorPreview,
      @NonNull RadioButton radioButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.colorHolder = colorHolder;
    this.colorPreview = colorPreview;
    this.radioButton = radioButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemColorPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemColorPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build matching layout params. Attaching is
    // done separately below, so bind sees the same tree either way.
    View root = inflater.inflate(R.layout.list_item_color_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemColorPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // A break jumps to the exception below the block, so only the path where all four lookups
    // succeed returns. When several views are missing, the one reported is the first in lookup
    // order.
    missingId: {
      id = R.id.colorHolder;
      FrameLayout colorHolder = ViewBindings.findChildViewById(rootView, id);
      if (colorHolder == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      ImageView colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.radioButton;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ListItemColorPreviewBinding((LinearLayout) rootView, colorHolder, colorPreview,
          radioButton, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
