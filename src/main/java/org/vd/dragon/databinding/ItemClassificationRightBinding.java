/*
 * Gives typed access to the constraint-layout root of item_classification_right and its icon image
 * plus content and title texts. Both inflate overloads end in bind. bind looks up the three
 * children in the order icon, content, title, and either returns a binding holding all of them or
 * throws a NullPointerException naming the first one not found.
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

/**
 * Typed handles to the views of R.layout.item_classification_right that the code uses.
 */
public final class ItemClassificationRightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivClassifyRightIcon;

  @NonNull
  public final TextView tvClassifyRightContent;

  @NonNull
  public final TextView tvClassifyRightTitle;

  private ItemClassificationRightBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivClassifyRightIcon, @NonNull TextView tvClassifyRightContent,
      @NonNull TextView tvClassifyRightTitle) {
    this.rootView = rootView;
    this.ivClassifyRightIcon = ivClassifyRightIcon;
    this.tvClassifyRightContent = tvClassifyRightContent;
    this.tvClassifyRightTitle = tvClassifyRightTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClassificationRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClassificationRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false lets the root pick up layout params suited
    // to parent. Attachment is left to the addView below, which runs only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_classification_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClassificationRightBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break leaves the block with id set to the failed
    // lookup, and later ids are never checked. For example, if the content text is missing, the
    // title is not searched and the message reports tv_classify_right_content.
    missingId: {
      id = R.id.iv_classify_right_icon;
      ImageView ivClassifyRightIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivClassifyRightIcon == null) {
        break missingId;
      }

      id = R.id.tv_classify_right_content;
      TextView tvClassifyRightContent = ViewBindings.findChildViewById(rootView, id);
      if (tvClassifyRightContent == null) {
        break missingId;
      }

      id = R.id.tv_classify_right_title;
      TextView tvClassifyRightTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClassifyRightTitle == null) {
        break missingId;
      }

      return new ItemClassificationRightBinding((ConstraintLayout) rootView, ivClassifyRightIcon,
          tvClassifyRightContent, tvClassifyRightTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
