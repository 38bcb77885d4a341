/*
 * Exposes the fragment_change_pwd layout, rooted in a LinearLayout, as a save control, three
 * password fields and a nested title-bar binding. Inflation ends in bind, which looks up btn_save,
 * et_confirm_pwd, et_new_pwd, et_pwd and include_title_bar in that order. It builds the instance
 * only if every lookup succeeds; otherwise it throws for the first id it could not find.
 */
package org.vd.dragon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.vd.dragon.R;

/**
 * Typed handles to the views of R.layout.fragment_change_pwd that the code uses.
 */
public final class FragmentChangePwdBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, unlike the ConstraintLayout roots of the other bindings here, so
   * getRoot returns a LinearLayout and bind casts to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field type is TextView, so the view with id btn_save must be a TextView or a subclass such
   * as Button; otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etConfirmPwd;

  @NonNull
  public final EditText etNewPwd;

  @NonNull
  public final EditText etPwd;

  @NonNull
  public final IncludeTitleBarBinding includeTitleBar;

  private FragmentChangePwdBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSave,
      @NonNull EditText etConfirmPwd,
      @NonNull EditText etNewPwd,
      @NonNull EditText etPwd,
      @NonNull IncludeTitleBarBinding includeTitleBar) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etConfirmPwd = etConfirmPwd;
    this.etNewPwd = etNewPwd;
    this.etPwd = etPwd;
    this.includeTitleBar = includeTitleBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChangePwdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChangePwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_change_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangePwdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_confirm_pwd;
      EditText etConfirmPwd = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPwd == null) {
        break missingId;
      }

      id = R.id.et_new_pwd;
      EditText etNewPwd = ViewBindings.findChildViewById(rootView, id);
      if (etNewPwd == null) {
        break missingId;
      }

      id = R.id.et_pwd;
      EditText etPwd = ViewBindings.findChildViewById(rootView, id);
      // et_pwd is checked after the two other password fields. When several are missing, this
      // order decides which id the exception names: if both et_new_pwd and et_pwd are absent, only
      // et_new_pwd is reported.
      if (etPwd == null) {
        break missingId;
      }

      id = R.id.include_title_bar;
      View includeTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (includeTitleBar == null) {
        break missingId;
      }
      IncludeTitleBarBinding binding_includeTitleBar = IncludeTitleBarBinding.bind(includeTitleBar);

      return new FragmentChangePwdBinding((LinearLayout) rootView, btnSave, etConfirmPwd, etNewPwd, etPwd, binding_includeTitleBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
