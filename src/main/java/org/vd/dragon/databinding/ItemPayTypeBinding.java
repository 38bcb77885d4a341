/*
 * Binds the item_pay_type layout, exposing its icon, indicator image and name text. Inflation
 * feeds bind, which checks the three required children in order and either returns the binding or
 * throws naming the first missing ID.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

public final class ItemPayTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivPayTypeIcon;

  @NonNull
  public final ImageView ivPayTypeIndicator;

  @NonNull
  public final TextView tvPayTypeName;

  /**
   * Only bind calls this, after confirming that all three views are non-null.
   */
  private ItemPayTypeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPayTypeIcon,
      @NonNull ImageView ivPayTypeIndicator, @NonNull TextView tvPayTypeName) {
    this.rootView = rootView;
    this.ivPayTypeIcon = ivPayTypeIcon;
    this.ivPayTypeIndicator = ivPayTypeIndicator;
    this.tvPayTypeName = tvPayTypeName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPayTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPayTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can pick matching layout params; attaching is done
    // explicitly below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_pay_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPayTypeBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup jumps past the return to the error path, with id still set to the failing
    // lookup.
    missingId: {
      id = R.id.iv_pay_type_icon;
      ImageView ivPayTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPayTypeIcon == null) {
        break missingId;
      }

      id = R.id.iv_pay_type_indicator;
      ImageView ivPayTypeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivPayTypeIndicator == null) {
        break missingId;
      }

      // Example: if both icons are found but tv_pay_type_name is not, id holds
      // R.id.tv_pay_type_name and the exception names it.
      id = R.id.tv_pay_type_name;
      TextView tvPayTypeName = ViewBindings.findChildViewById(rootView, id);
      if (tvPayTypeName == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws.
      return new ItemPayTypeBinding((ConstraintLayout) rootView, ivPayTypeIcon, ivPayTypeIndicator,
          tvPayTypeName);
    }
    // Converts the failing ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
