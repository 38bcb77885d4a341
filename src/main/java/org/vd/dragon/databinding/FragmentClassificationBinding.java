/*
 * Binds the fragment_classification layout: a ConstraintLayout root holding two RecyclerViews and
 * an included title bar wrapped in its own binding. Both inflate overloads delegate to bind, which
 * checks classification_list, classification_list_list and include_title_bar in turn. It builds
 * the instance once all three resolve; otherwise it throws a NullPointerException naming the first
 * one missing.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * Typed handles to the views of R.layout.fragment_classification that the code uses.
 */
public final class FragmentClassificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView classificationList;

  /**
   * A separate RecyclerView with its own id; bind requires it alongside classificationList, so a
   * layout that drops either list cannot be bound.
   */
  @NonNull
  public final RecyclerView classificationListList;

  @NonNull
  public final IncludeTitleBarBinding includeTitleBar;

  private FragmentClassificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView classificationList, @NonNull RecyclerView classificationListList,
      @NonNull IncludeTitleBarBinding includeTitleBar) {
    this.rootView = rootView;
    this.classificationList = classificationList;
    this.classificationListList = classificationListList;
    this.includeTitleBar = includeTitleBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClassificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClassificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent false makes inflate return the layout root itself; with true it would
    // return the parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.fragment_classification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClassificationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.classification_list;
      RecyclerView classificationList = ViewBindings.findChildViewById(rootView, id);
      if (classificationList == null) {
        break missingId;
      }

      id = R.id.classification_list_list;
      RecyclerView classificationListList = ViewBindings.findChildViewById(rootView, id);
      if (classificationListList == null) {
        break missingId;
      }

      id = R.id.include_title_bar;
      View includeTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (includeTitleBar == null) {
        break missingId;
      }
      // Created only after the view lookup succeeds, so IncludeTitleBarBinding.bind is never
      // handed a null include root.
      IncludeTitleBarBinding binding_includeTitleBar = IncludeTitleBarBinding.bind(includeTitleBar);

      return new FragmentClassificationBinding((ConstraintLayout) rootView, classificationList,
          classificationListList, binding_includeTitleBar);
    }
    // Resolves the failing id to its name for the message; for example, the package-qualified name
    // of classification_list_list when only that list is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
