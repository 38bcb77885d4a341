/*
 * Gives typed access to the fragment_forget layout, rooted in a LinearLayout, with a reset button,
 * three text fields, the tv_get_verify_code text view and a nested title-bar binding. inflate
 * produces the root unattached, adds it to the parent when asked, then calls bind. bind looks up
 * six ids in a fixed order and binds the included title bar as soon as it is found. It throws for
 * the first id that resolves to no view.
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
 * Typed handles to the views of R.layout.fragment_forget that the code uses.
 */
public final class FragmentForgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnResetPwd;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etEmailCode;

  @NonNull
  public final EditText etPwd;

  @NonNull
  public final IncludeTitleBarBinding includeTitleBar;

  /**
   * Looked up last in bind, after the title-bar binding is built, so it is checked only once all
   * five earlier ids have resolved.
   */
  @NonNull
  public final TextView tvGetVerifyCode;

  private FragmentForgetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnResetPwd,
      @NonNull EditText etEmail,
      @NonNull EditText etEmailCode,
      @NonNull EditText etPwd,
      @NonNull IncludeTitleBarBinding includeTitleBar,
      @NonNull TextView tvGetVerifyCode) {
    this.rootView = rootView;
    this.btnResetPwd = btnResetPwd;
    this.etEmail = etEmail;
    this.etEmailCode = etEmailCode;
    this.etPwd = etPwd;
    this.includeTitleBar = includeTitleBar;
    this.tvGetVerifyCode = tvGetVerifyCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent, if any, only guides LayoutParams; attaching inside inflate would make it
    // return the parent rather than this layout's root.
    View root = inflater.inflate(R.layout.fragment_forget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_reset_pwd;
      TextView btnResetPwd = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPwd == null) {
        break missingId;
      }

      id = R.id.et_email;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_email_code;
      EditText etEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (etEmailCode == null) {
        break missingId;
      }

      id = R.id.et_pwd;
      // The id et_pwd also appears in the login and change-password layouts, but each lookup
      // searches only this root's descendants, so ids reused across layouts do not clash.
      EditText etPwd = ViewBindings.findChildViewById(rootView, id);
      if (etPwd == null) {
        break missingId;
      }

      id = R.id.include_title_bar;
      View includeTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (includeTitleBar == null) {
        break missingId;
      }
      IncludeTitleBarBinding binding_includeTitleBar = IncludeTitleBarBinding.bind(includeTitleBar);

      id = R.id.tv_get_verify_code;
      TextView tvGetVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGetVerifyCode == null) {
        break missingId;
      }

      // The argument order mirrors the private constructor's parameters; swapping two EditText
      // arguments would still compile but would bind the wrong fields.
      return new FragmentForgetBinding((LinearLayout) rootView, btnResetPwd, etEmail, etEmailCode, etPwd, binding_includeTitleBar, tvGetVerifyCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
