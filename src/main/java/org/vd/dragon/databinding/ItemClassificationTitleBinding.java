/*
 * Gives typed access to the linear-layout root of item_classification_title, a line view and a
 * name text. inflate builds the tree and delegates to bind. bind resolves both children by id and
 * either returns a binding or throws a NullPointerException naming the first missing id.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * Typed handles to the views of R.layout.item_classification_title that the code uses.
 */
public final class ItemClassificationTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so the lookup accepts any view type that carries
   * tv_cassification_line.
   */
  @NonNull
  public final View tvCassificationLine;

  @NonNull
  public final TextView tvCassificationName;

  private ItemClassificationTitleBinding(@NonNull LinearLayout rootView,
      @NonNull View tvCassificationLine, @NonNull TextView tvCassificationName) {
    this.rootView = rootView;
    this.tvCassificationLine = tvCassificationLine;
    this.tvCassificationName = tvCassificationName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClassificationTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClassificationTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_classification_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClassificationTitleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_cassification_line;
      View tvCassificationLine = ViewBindings.findChildViewById(rootView, id);
      if (tvCassificationLine == null) {
        break missingId;
      }

      id = R.id.tv_cassification_name;
      TextView tvCassificationName = ViewBindings.findChildViewById(rootView, id);
      if (tvCassificationName == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout. Handing bind the root of a layout with a
      // different root type throws ClassCastException even when both ids are present.
      return new ItemClassificationTitleBinding((LinearLayout) rootView, tvCassificationLine,
          tvCassificationName);
    }
    // Turns the failing numeric id into its resource name for the message, resolving it through
    // rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
