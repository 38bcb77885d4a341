/*
 * Binds item_app_app, a LinearLayout row with an icon and a name label. The inflate overloads
 * build the row, and bind looks up both views, throwing a NullPointerException that names the
 * first id not found.
 */
package org.vd.dragon.databinding;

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

import org.vd.dragon.R;

/**
 * Typed view references for the item_app_app layout: one app-centre entry.
 */
public final class ItemAppAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivClassifyIcon;

  @NonNull
  public final TextView tvName;

  private ItemAppAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivClassifyIcon, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.ivClassifyIcon = ivClassifyIcon;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false, so a parent only lends layout params. The row is added to it
    // afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_app_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppAppBinding bind(@NonNull View rootView) {
    int id;
    // iv_classify_icon is looked up before tv_name; id carries whichever lookup failed into the
    // message below.
    missingId: {
      id = R.id.iv_classify_icon;
      ImageView ivClassifyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivClassifyIcon == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a different root type fails here with
      // ClassCastException.
      return new ItemAppAppBinding((LinearLayout) rootView, ivClassifyIcon, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
