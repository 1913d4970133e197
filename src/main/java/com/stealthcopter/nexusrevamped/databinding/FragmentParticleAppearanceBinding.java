/*
 * Binds the particle appearance layout: a LinearLayout root holding a GL preview surface, defaults
 * and undo buttons, and five seek bars for glow, glow size, head, length and tail. inflate creates
 * the views and passes the root to bind. bind resolves all eight children in order and either
 * returns a fully populated binding or throws at the first missing ID. Callers read the public
 * fields directly to attach listeners and to drive the preview surface.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.stealthcopter.nexusrevamped.R;

public final class FragmentParticleAppearanceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDefaults;

  @NonNull
  public final Button buttonUndo;

  @NonNull
  public final GLSurfaceView glview;

  @NonNull
  public final SeekBar seekGlow;

  @NonNull
  public final SeekBar seekGlowsize;

  @NonNull
  public final SeekBar seekHead;

  @NonNull
  public final SeekBar seekLength;

  @NonNull
  public final SeekBar seekTail;

  private FragmentParticleAppearanceBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonDefaults, @NonNull Button buttonUndo, @NonNull GLSurfaceView glview,
      @NonNull SeekBar seekGlow, @NonNull SeekBar seekGlowsize, @NonNull SeekBar seekHead,
      @NonNull SeekBar seekLength, @NonNull SeekBar seekTail) {
    this.rootView = rootView;
    this.buttonDefaults = buttonDefaults;
    this.buttonUndo = buttonUndo;
    this.glview = glview;
    this.seekGlow = seekGlow;
    this.seekGlowsize = seekGlowsize;
    this.seekHead = seekHead;
    this.seekLength = seekLength;
    this.seekTail = seekTail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentParticleAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is returned detached with no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentParticleAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater call and done through addView only when requested; a
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_particle_appearance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentParticleAppearanceBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup leaves id holding the ID just tried and jumps past the return to the error
    // path. With eight checks, a layout missing seek_glow and seek_tail reports seek_glow.
    missingId: {
      id = R.id.button_defaults;
      Button buttonDefaults = ViewBindings.findChildViewById(rootView, id);
      if (buttonDefaults == null) {
        break missingId;
      }

      id = R.id.button_undo;
      Button buttonUndo = ViewBindings.findChildViewById(rootView, id);
      if (buttonUndo == null) {
        break missingId;
      }

      id = R.id.glview;
      GLSurfaceView glview = ViewBindings.findChildViewById(rootView, id);
      if (glview == null) {
        break missingId;
      }

      // The five seek bars are required one by one, so removing any one from the layout makes bind
      // throw instead of returning a partial binding.
      id = R.id.seek_glow;
      SeekBar seekGlow = ViewBindings.findChildViewById(rootView, id);
      if (seekGlow == null) {
        break missingId;
      }

      id = R.id.seek_glowsize;
      SeekBar seekGlowsize = ViewBindings.findChildViewById(rootView, id);
      if (seekGlowsize == null) {
        break missingId;
      }

      id = R.id.seek_head;
      SeekBar seekHead = ViewBindings.findChildViewById(rootView, id);
      if (seekHead == null) {
        break missingId;
      }

      id = R.id.seek_length;
      SeekBar seekLength = ViewBindings.findChildViewById(rootView, id);
      if (seekLength == null) {
        break missingId;
      }

      id = R.id.seek_tail;
      SeekBar seekTail = ViewBindings.findChildViewById(rootView, id);
      if (seekTail == null) {
        break missingId;
      }

      // Reaching this point means all eight views were found. The constructor takes them in field
      // order, so the argument order must match its parameter list.
      return new FragmentParticleAppearanceBinding((LinearLayout) rootView, buttonDefaults,
          buttonUndo, glview, seekGlow, seekGlowsize, seekHead, seekLength, seekTail);
    }
    // Reports the resource name of the first absent view through a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
