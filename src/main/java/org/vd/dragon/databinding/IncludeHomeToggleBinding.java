/*
 * Binds include_home_toggle, a ConstraintLayout holding two ImageViews, iv_thumb_icon and
 * iv_toggle_thumb. It can inflate its own tree or bind a root view that already sits inside a
 * larger tree.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * Typed handles to the views of R.layout.include_home_toggle that the code uses.
 */
public final class IncludeHomeToggleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivThumbIcon;

  @NonNull
  public final ImageView ivToggleThumb;

  private IncludeHomeToggleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivThumbIcon, @NonNull ImageView ivToggleThumb) {
    this.rootView = rootView;
    this.ivThumbIcon = ivThumbIcon;
    this.ivToggleThumb = ivToggleThumb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHomeToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHomeToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred to addView so the method returns the toggle root. Passing
    // attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.include_home_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHomeToggleBinding bind(@NonNull View rootView) {
    int id;
    // iv_thumb_icon is checked first; if it is missing, iv_toggle_thumb is never looked up and the
    // message names iv_thumb_icon.
    missingId: {
      id = R.id.iv_thumb_icon;
      ImageView ivThumbIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbIcon == null) {
        break missingId;
      }

      id = R.id.iv_toggle_thumb;
      ImageView ivToggleThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivToggleThumb == null) {
        break missingId;
      }

      // The constructor is private and called only here, so instances exist only after both views
      // were found.
      return new IncludeHomeToggleBinding((ConstraintLayout) rootView, ivThumbIcon, ivToggleThumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
