/*
 * Wraps the fragment_app_rank layout, whose root must be a ConstraintLayout, and exposes the rank
 * list and a nested binding for the included title bar. Creation runs in a fixed order: inflate
 * unattached, add to the parent if asked, then bind. bind checks app_rank_list before
 * include_title_bar and throws on the first one that is absent.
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
 * Typed handles to the views of R.layout.fragment_app_rank that the code uses.
 */
public final class FragmentAppRankBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView appRankList;

  /**
   * Not a raw view but a second binding, built by IncludeTitleBarBinding.bind from the view found
   * under include_title_bar.
   */
  @NonNull
  public final IncludeTitleBarBinding includeTitleBar;

  private FragmentAppRankBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView appRankList, @NonNull IncludeTitleBarBinding includeTitleBar) {
    this.rootView = rootView;
    this.appRankList = appRankList;
    this.includeTitleBar = includeTitleBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppRankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_app_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppRankBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_rank_list;
      RecyclerView appRankList = ViewBindings.findChildViewById(rootView, id);
      if (appRankList == null) {
        break missingId;
      }

      id = R.id.include_title_bar;
      // Looked up as a plain View, because it is only handed on to IncludeTitleBarBinding.bind and
      // is not stored itself.
      View includeTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (includeTitleBar == null) {
        break missingId;
      }
      IncludeTitleBarBinding binding_includeTitleBar = IncludeTitleBarBinding.bind(includeTitleBar);

      return new FragmentAppRankBinding((ConstraintLayout) rootView, appRankList,
          binding_includeTitleBar);
    }
    // Reached only through a break; getResourceName turns the int id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
