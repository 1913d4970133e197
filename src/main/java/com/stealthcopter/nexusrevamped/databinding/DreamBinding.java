/*
 * Binds the dream layout, a LinearLayout root containing a single GLSurfaceView. inflate builds
 * the view tree and calls bind, which finds the surface by ID and fails with a
 * NullPointerException naming the ID if it is absent.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevamped.R;

public final class DreamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GLSurfaceView glview;

  private DreamBinding(@NonNull LinearLayout rootView, @NonNull GLSurfaceView glview) {
    this.rootView = rootView;
    this.glview = glview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DreamBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches the view; if attachToParent is true, the root is added to parent
    // afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DreamBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      // The glview lookup succeeded, so the root is cast to LinearLayout and wrapped together with
      // the surface.
      return new DreamBinding((LinearLayout) rootView, glview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
