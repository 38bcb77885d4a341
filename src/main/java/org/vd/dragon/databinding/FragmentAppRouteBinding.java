/*
 * Binds the fragment_app_route layout to typed references for each of its required child views, so
 * callers read fields instead of searching the view tree themselves. Callers get an instance from
 * inflate, which inflates the layout and hands the new root to bind, or from bind directly on a
 * root they already hold. bind looks up each id in a fixed order, stops at the first one it cannot
 * find and throws with that id's resource name. Only when every lookup succeeds does bind call the
 * private constructor, which stores the views in final fields. The nested title bar is exposed as
 * its own binding object rather than as a plain view.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * An instance holds nothing beyond the view references captured at construction, so it stays tied
 * to the one view tree it was bound to.
 */
public final class FragmentAppRouteBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot; it is the object passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final TextView btnPermission;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final ConstraintLayout cardDirect;

  @NonNull
  public final ConstraintLayout cardVpn;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final LinearLayout header;

  /**
   * Wraps the included title bar view in its own binding, so its children are reached through that
   * object's fields rather than through this class.
   */
  @NonNull
  public final IncludeTitleBarBinding includeTitleBar;

  @NonNull
  public final ImageView ivCount;

  @NonNull
  public final ImageView ivDirectMark;

  @NonNull
  public final ImageView ivTipArrow;

  @NonNull
  public final ImageView ivVpnMark;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final LinearLayout tip;

  @NonNull
  public final LinearLayout tipTitleRow;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvDirectSub;

  @NonNull
  public final TextView tvDirectTitle;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvTipBody;

  @NonNull
  public final TextView tvTipTitle;

  @NonNull
  public final TextView tvTotal;

  @NonNull
  public final TextView tvVpnSub;

  @NonNull
  public final TextView tvVpnTitle;

  /**
   * Private, so bind is the only way to build an instance, which means every field was checked
   * non-null before it is stored.
   */
  private FragmentAppRouteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull TextView btnPermission,
      @NonNull TextView btnSave, @NonNull ConstraintLayout cardDirect,
      @NonNull ConstraintLayout cardVpn, @NonNull EditText etSearch,
      @NonNull LinearLayout filterRow, @NonNull LinearLayout header,
      @NonNull IncludeTitleBarBinding includeTitleBar, @NonNull ImageView ivCount,
      @NonNull ImageView ivDirectMark, @NonNull ImageView ivTipArrow, @NonNull ImageView ivVpnMark,
      @NonNull ProgressBar progress, @NonNull RecyclerView rvApps, @NonNull LinearLayout tip,
      @NonNull LinearLayout tipTitleRow, @NonNull TextView tvCount, @NonNull TextView tvDirectSub,
      @NonNull TextView tvDirectTitle, @NonNull TextView tvEmpty, @NonNull TextView tvHeader,
      @NonNull TextView tvTipBody, @NonNull TextView tvTipTitle, @NonNull TextView tvTotal,
      @NonNull TextView tvVpnSub, @NonNull TextView tvVpnTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnPermission = btnPermission;
    this.btnSave = btnSave;
    this.cardDirect = cardDirect;
    this.cardVpn = cardVpn;
    this.etSearch = etSearch;
    this.filterRow = filterRow;
    this.header = header;
    this.includeTitleBar = includeTitleBar;
    this.ivCount = ivCount;
    this.ivDirectMark = ivDirectMark;
    this.ivTipArrow = ivTipArrow;
    this.ivVpnMark = ivVpnMark;
    this.progress = progress;
    this.rvApps = rvApps;
    this.tip = tip;
    this.tipTitleRow = tipTitleRow;
    this.tvCount = tvCount;
    this.tvDirectSub = tvDirectSub;
    this.tvDirectTitle = tvDirectTitle;
    this.tvEmpty = tvEmpty;
    this.tvHeader = tvHeader;
    this.tvTipBody = tvTipBody;
    this.tvTipTitle = tvTipTitle;
    this.tvTotal = tvTotal;
    this.tvVpnSub = tvVpnSub;
    this.tvVpnTitle = tvVpnTitle;
  }

  /**
   * Returns the same root object on every call, namely the view that was given to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the returned root gets no layout params derived
   * from a container.
   */
  @NonNull
  public static FragmentAppRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching, when asked, happens after inflation and before bind runs.
   */
  @NonNull
  public static FragmentAppRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params suited to
    // parent without adding the view, so attaching is decided separately by the flag below.
    View root = inflater.inflate(R.layout.fragment_app_route, parent, false);
    // addView places the root last among parent's children; bind then runs on the root, not on
    // parent, so the lookups are the same whether or not it was attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every required child under rootView in the order listed; for example, if bottom_bar
   * and btn_permission are found but btn_save is absent, the block is left at the btn_save check
   * with id still holding R.id.btn_save, and no binding is returned.
   */
  @NonNull
  public static FragmentAppRouteBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in `id` for the error below.
    int id;
    missingId: {
      id = R.id.bottom_bar;
      // findChildViewById searches the views beneath rootView for the id and yields null when none
      // matches; a view of another class with this id would fail at this assignment with a
      // ClassCastException.
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_permission;
      TextView btnPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnPermission == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.card_direct;
      ConstraintLayout cardDirect = ViewBindings.findChildViewById(rootView, id);
      if (cardDirect == null) {
        break missingId;
      }

      id = R.id.card_vpn;
      ConstraintLayout cardVpn = ViewBindings.findChildViewById(rootView, id);
      if (cardVpn == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.filter_row;
      LinearLayout filterRow = ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.include_title_bar;
      View includeTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (includeTitleBar == null) {
        break missingId;
      }
      // The include is checked for presence first, then handed to IncludeTitleBarBinding.bind so
      // its own children are resolved against the included view rather than this root.
      IncludeTitleBarBinding binding_includeTitleBar = IncludeTitleBarBinding.bind(includeTitleBar);

      id = R.id.iv_count;
      ImageView ivCount = ViewBindings.findChildViewById(rootView, id);
      if (ivCount == null) {
        break missingId;
      }

      id = R.id.iv_direct_mark;
      ImageView ivDirectMark = ViewBindings.findChildViewById(rootView, id);
      if (ivDirectMark == null) {
        break missingId;
      }

      id = R.id.iv_tip_arrow;
      ImageView ivTipArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivTipArrow == null) {
        break missingId;
      }

      id = R.id.iv_vpn_mark;
      ImageView ivVpnMark = ViewBindings.findChildViewById(rootView, id);
      if (ivVpnMark == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rv_apps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.tip;
      LinearLayout tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      id = R.id.tip_title_row;
      LinearLayout tipTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (tipTitleRow == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_direct_sub;
      TextView tvDirectSub = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectSub == null) {
        break missingId;
      }

      id = R.id.tv_direct_title;
      TextView tvDirectTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectTitle == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tv_tip_body;
      TextView tvTipBody = ViewBindings.findChildViewById(rootView, id);
      if (tvTipBody == null) {
        break missingId;
      }

      id = R.id.tv_tip_title;
      TextView tvTipTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTipTitle == null) {
        break missingId;
      }

      id = R.id.tv_total;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      id = R.id.tv_vpn_sub;
      TextView tvVpnSub = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnSub == null) {
        break missingId;
      }

      id = R.id.tv_vpn_title;
      TextView tvVpnTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVpnTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-seven lookups succeeded; the cast requires rootView itself to
      // be a ConstraintLayout.
      return new FragmentAppRouteBinding((ConstraintLayout) rootView, bottomBar, btnPermission,
          btnSave, cardDirect, cardVpn, etSearch, filterRow, header, binding_includeTitleBar,
          ivCount, ivDirectMark, ivTipArrow, ivVpnMark, progress, rvApps, tip, tipTitleRow, tvCount,
          tvDirectSub, tvDirectTitle, tvEmpty, tvHeader, tvTipBody, tvTipTitle, tvTotal, tvVpnSub,
          tvVpnTitle);
    }
    // Converts the numeric id left by the failed check into a readable resource name of the form
    // package:id/entry, such as one ending in id/btn_save in the example above.
    String missingId = rootView.getResources().getResourceName(id);
    // Surfaces a layout that lacks a required view as soon as binding is attempted, instead of
    // leaving a null field to fail later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
