/*
 * Binds the views of the activity_main layout to typed, final fields so callers can reach them
 * without their own lookups. The inflate methods build the view tree and then pass its root to
 * bind. Bind searches the root for each required child by resource id, in a fixed order, and stops
 * at the first one it cannot find. If every child is found, it calls the private constructor,
 * which stores the root and the children. If one is missing, it throws a NullPointerException that
 * names the missing id.
 */
package com.garvavo.gpskeepalive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvavo.gpskeepalive.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field holds a child view that bind found under the root, and each is set once in
   * the constructor.
   */
  @NonNull
  public final EditText baseUrlInput;

  @NonNull
  public final Button btnBatteryHint;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final TextView lastFixText;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final CheckBox resumeBootCheck;

  @NonNull
  public final Spinner roleSpinner;

  @NonNull
  public final TextView sessionText;

  @NonNull
  public final SwitchCompat shareSwitch;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final EditText tokenInput;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull EditText baseUrlInput,
      @NonNull Button btnBatteryHint, @NonNull Button btnSave, @NonNull Button btnTest,
      @NonNull TextView lastFixText, @NonNull EditText nameInput, @NonNull CheckBox resumeBootCheck,
      @NonNull Spinner roleSpinner, @NonNull TextView sessionText, @NonNull SwitchCompat shareSwitch,
      @NonNull TextView statusText, @NonNull EditText tokenInput) {
    this.rootView = rootView;
    this.baseUrlInput = baseUrlInput;
    this.btnBatteryHint = btnBatteryHint;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.lastFixText = lastFixText;
    this.nameInput = nameInput;
    this.resumeBootCheck = resumeBootCheck;
    this.roleSpinner = roleSpinner;
    this.sessionText = sessionText;
    this.shareSwitch = shareSwitch;
    this.statusText = statusText;
    this.tokenInput = tokenInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the new view tree is built but not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself, so the view returned is the layout's own root and
    // not the parent. When attachToParent is true, the root is added to the parent by hand, so the
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Before each lookup, id is set to the id about to be searched. A break out of this block
    // therefore leaves the failing id in it. For example, if baseUrlInput and btnBatteryHint are
    // found but btnSave is not, the block breaks with id equal to R.id.btnSave.
    missingId: {
      id = R.id.baseUrlInput;
      EditText baseUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (baseUrlInput == null) {
        break missingId;
      }

      id = R.id.btnBatteryHint;
      Button btnBatteryHint = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryHint == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.lastFixText;
      TextView lastFixText = ViewBindings.findChildViewById(rootView, id);
      if (lastFixText == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.resumeBootCheck;
      CheckBox resumeBootCheck = ViewBindings.findChildViewById(rootView, id);
      if (resumeBootCheck == null) {
        break missingId;
      }

      id = R.id.roleSpinner;
      Spinner roleSpinner = ViewBindings.findChildViewById(rootView, id);
      if (roleSpinner == null) {
        break missingId;
      }

      id = R.id.sessionText;
      TextView sessionText = ViewBindings.findChildViewById(rootView, id);
      if (sessionText == null) {
        break missingId;
      }

      id = R.id.shareSwitch;
      SwitchCompat shareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (shareSwitch == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tokenInput;
      EditText tokenInput = ViewBindings.findChildViewById(rootView, id);
      if (tokenInput == null) {
        break missingId;
      }

      // This is reached only when all twelve lookups succeed. The cast requires the layout's root
      // to be a ScrollView, and any other root type fails here with a ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, baseUrlInput, btnBatteryHint, btnSave,
          btnTest, lastFixText, nameInput, resumeBootCheck, roleSpinner, sessionText, shareSwitch,
          statusText, tokenInput);
    }
    // Turns the numeric id left from the failed lookup into its resource name, so the exception
    // message names the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
