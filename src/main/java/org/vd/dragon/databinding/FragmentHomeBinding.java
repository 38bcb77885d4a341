/*
 * Binds the fragment_home layout, exposing a ConstraintLayout root with a NavigationLayout and a
 * ViewPager2. bind finds nvl and then vp2 inside the root and builds the binding only when both
 * are present; otherwise it throws, naming the first missing id.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import org.vd.dragon.R;
import org.vd.dragon.home.navigation.NavigationLayout;

/**
 * Typed handles to the views of R.layout.fragment_home that the code uses.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the app's NavigationLayout, so the view at id nvl must be that class or a subclass;
   * otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final NavigationLayout nvl;

  @NonNull
  public final ViewPager2 vp2;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView, @NonNull NavigationLayout nvl,
      @NonNull ViewPager2 vp2) {
    this.rootView = rootView;
    this.nvl = nvl;
    this.vp2 = vp2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.nvl;
      NavigationLayout nvl = ViewBindings.findChildViewById(rootView, id);
      if (nvl == null) {
        break missingId;
      }

      id = R.id.vp2;
      // Checked only after nvl resolves; for example, a layout missing both views reports nvl, not
      // vp2.
      ViewPager2 vp2 = ViewBindings.findChildViewById(rootView, id);
      if (vp2 == null) {
        break missingId;
      }

      return new FragmentHomeBinding((ConstraintLayout) rootView, nvl, vp2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
