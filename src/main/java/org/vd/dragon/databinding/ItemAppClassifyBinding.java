/*
 * Binds item_app_classify, a LinearLayout holding a RecyclerView and two TextViews. bind looks up
 * the three ids in a fixed order and builds the binding only when all of them exist; otherwise it
 * throws, naming the first one missing.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * Typed view references for the item_app_classify layout: a titled grid with its "more" link.
 */
public final class ItemAppClassifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as RecyclerView, so any grid arrangement comes from the layout manager set on it, not
   * from this binding.
   */
  @NonNull
  public final RecyclerView appClassifyGridView;

  @NonNull
  public final TextView appClassifyTitle;

  @NonNull
  public final TextView tvAppMore;

  private ItemAppClassifyBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView appClassifyGridView, @NonNull TextView appClassifyTitle, @NonNull TextView tvAppMore) {
    this.rootView = rootView;
    this.appClassifyGridView = appClassifyGridView;
    this.appClassifyTitle = appClassifyTitle;
    this.tvAppMore = tvAppMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppClassifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppClassifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater; addView does it afterwards when attachToParent is true, and
    // throws if parent is null in that case.
    View root = inflater.inflate(R.layout.item_app_classify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppClassifyBinding bind(@NonNull View rootView) {
    int id;
    // The order is app_classify_gridView, app_classify_title, tv_app_more. For example, with only
    // the title missing, the RecyclerView is found first and the message names app_classify_title.
    missingId: {
      id = R.id.app_classify_gridView;
      RecyclerView appClassifyGridView = ViewBindings.findChildViewById(rootView, id);
      if (appClassifyGridView == null) {
        break missingId;
      }

      id = R.id.app_classify_title;
      TextView appClassifyTitle = ViewBindings.findChildViewById(rootView, id);
      if (appClassifyTitle == null) {
        break missingId;
      }

      id = R.id.tv_app_more;
      TextView tvAppMore = ViewBindings.findChildViewById(rootView, id);
      if (tvAppMore == null) {
        break missingId;
      }

      return new ItemAppClassifyBinding((LinearLayout) rootView, appClassifyGridView, appClassifyTitle, tvAppMore);
    }
    // Converts the failing id into its resource name so the message names the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
