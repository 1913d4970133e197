/*
 * Wraps an inflated news banner card, resolving its action button, dismiss image, message and
 * title text once into typed fields. Both inflate overloads hand the new view to bind, which can
 * also wrap a card inflated elsewhere. bind fails unless the root is a MaterialCardView that holds
 * all four views.
 */
package com.stealthcopter.nexusrevamped.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.stealthcopter.nexusrevamped.R;

/**
 * Fields never change after construction. bind is the only caller of the private constructor and
 * passes it views it has already checked for null.
 */
public final class NewsBannerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton newsActionButton;

  @NonNull
  public final ImageView newsDismissButton;

  @NonNull
  public final TextView newsMessage;

  @NonNull
  public final TextView newsTitle;

  private NewsBannerBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton newsActionButton, @NonNull ImageView newsDismissButton,
      @NonNull TextView newsMessage, @NonNull TextView newsTitle) {
    this.rootView = rootView;
    this.newsActionButton = newsActionButton;
    this.newsDismissButton = newsDismissButton;
    this.newsMessage = newsMessage;
    this.newsTitle = newsTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here, so the inflater uses parent only for layout params. The
    // optional addView just below does the attaching.
    View root = inflater.inflate(R.layout.news_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsBannerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out to the exception after this block, and success returns from
    // inside it. Lookups run in a fixed order, so if both the action button and the title are
    // missing, the action button's id is the one reported.
    missingId: {
      id = R.id.news_action_button;
      MaterialButton newsActionButton = ViewBindings.findChildViewById(rootView, id);
      if (newsActionButton == null) {
        break missingId;
      }

      id = R.id.news_dismiss_button;
      ImageView newsDismissButton = ViewBindings.findChildViewById(rootView, id);
      if (newsDismissButton == null) {
        break missingId;
      }

      id = R.id.news_message;
      TextView newsMessage = ViewBindings.findChildViewById(rootView, id);
      if (newsMessage == null) {
        break missingId;
      }

      id = R.id.news_title;
      TextView newsTitle = ViewBindings.findChildViewById(rootView, id);
      if (newsTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a MaterialCardView.
      return new NewsBannerBinding((MaterialCardView) rootView, newsActionButton, newsDismissButton,
          newsMessage, newsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
