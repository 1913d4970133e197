/*
 * Wraps the inflated main layout, whose root is a FrameLayout, and holds typed references to its
 * wallpaper, fullscreen and settings buttons, the button row and the GL surface. Both inflate
 * overloads end in bind, and bind can also be called directly on a view that is already inflated.
 * bind looks up each child by ID in a fixed order and builds the object only when every lookup
 * succeeds. The fields are final, so a binding keeps the views it found when it was built.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.stealthcopter.nexusrevamped.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnWallPaper;

  @NonNull
  public final MaterialButton buttonFullscreen;

  @NonNull
  public final LinearLayout buttonHolder;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final GLSurfaceView glview;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnWallPaper,
      @NonNull MaterialButton buttonFullscreen, @NonNull LinearLayout buttonHolder,
      @NonNull Button buttonSettings, @NonNull GLSurfaceView glview) {
    this.rootView = rootView;
    this.btnWallPaper = btnWallPaper;
    this.buttonFullscreen = buttonFullscreen;
    this.buttonHolder = buttonHolder;
    this.buttonSettings = buttonSettings;
    this.glview = glview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays detached for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params. Attaching
    // is done separately below, and with attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still set to the ID that was
    // not found; for example, if glview is absent, id is R.id.glview when the error path runs.
    missingId: {
      id = R.id.btnWallPaper;
      Button btnWallPaper = ViewBindings.findChildViewById(rootView, id);
      if (btnWallPaper == null) {
        break missingId;
      }

      id = R.id.buttonFullscreen;
      MaterialButton buttonFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (buttonFullscreen == null) {
        break missingId;
      }

      id = R.id.buttonHolder;
      LinearLayout buttonHolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonHolder == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout, and any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, btnWallPaper, buttonFullscreen,
          buttonHolder, buttonSettings, glview);
    }
    // Turns the numeric ID into its resource name so the thrown message names the missing view
    // instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
