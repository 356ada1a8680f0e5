/*
 * Asks the signed-in user to re-enter their password and reports the outcome to a
 * VerifyPasswordDialogListener supplied by the host. onCreate fills the layout, shows the account
 * email from AuthCore and wires the Done button, the Enter key and the keyboard's editor action to
 * doVerify. doVerify reads the password field and hands it to TalriliaCrypto for an asynchronous
 * check. A failed check keeps the dialog open with an inline error; success, cancel, back and a
 * missing login all go to the listener, which decides on dismissal. Only the reset-password link
 * dismisses the dialog itself, after opening the ResetPassword screen.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.talrilia.auth.AuthCore;

public class VerifyPasswordDialog extends AlertDialog
{
  /**
   * Email of the logged-in account, read in onCreate; it stays null when AuthCore has none and is
   * then passed as null to the reset-password screen.
   */
  String mUsername;
  
  /**
   * For the one action code it checks, this hides the soft keyboard and drops focus before
   * starting verification, and reports the event as consumed; any other action returns false and
   * is left to default handling.
   */
  private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
  {
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
      boolean handled = false;
      if (actionId == 6)
      {
        InputMethodManager inputMethodManager = (InputMethodManager)VerifyPasswordDialog.this.getContext().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        textView.clearFocus();
        VerifyPasswordDialog.this.doVerify();
        handled = true;
      }
      return handled;
    }
  };
  
  /**
   * Hardware-key counterpart of the editor-action listener with the same steps for one key code;
   * other keys return false so they still reach the password field.
   */
  private View.OnKeyListener mOnKeyListener = new View.OnKeyListener()
  {
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
      boolean handled = false;
      if (keyCode == 66)
      {
        InputMethodManager inputMethodManager = (InputMethodManager)VerifyPasswordDialog.this.getContext().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
        VerifyPasswordDialog.this.doVerify();
        handled = true;
      }
      return handled;
    }
  };
  
  /**
   * Receives the result of TalriliaCrypto.verifyPasswordAsync. A failure shows the
   * incorrect-password text and logs a verify=fail clickstream event under the current session id;
   * success is only forwarded to the host listener, with no dismiss here.
   */
  private TalriliaCrypto.VerifyPasswordAsyncListener mVerifyPasswordAsyncListener = new TalriliaCrypto.VerifyPasswordAsyncListener()
  {
    public void onPasswordVerified(boolean verified)
    {
      if (!verified)
      {
        VerifyPasswordDialog.this.findViewById(R.id.incorrectPasswordText).setVisibility(0);
        TalriliaHelper.logClickstreamEvent(VerifyPasswordDialog.this.getContext().getContentResolver(), 
          TalriliaHelper.getSessionId(), "my_aetna", 0L, "verify_password", "verify=fail");
      }
      else
      {
        VerifyPasswordDialog.this.mVerifyPasswordDialogListener.onPasswordVerified();
      }
    }
  };
  
  /**
   * The listener is dereferenced on every outcome (verified, cancel, back, not logged in), so it
   * must not be null.
   */
  protected VerifyPasswordDialog(Context context, VerifyPasswordDialogListener listener)
  {
    super(context);
    this.mContext = context;
    this.mVerifyPasswordDialogListener = listener;
  }
  
  /**
   * Done first puts the incorrect-password text back into the state onCreate gives it, so an error
   * from a previous attempt is not left showing while the new check runs; Cancel only notifies the
   * listener.
   */
  private View.OnClickListener mClickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      switch (view.getId())
      {
      case R.id.doneButton: 
        VerifyPasswordDialog.this.findViewById(R.id.incorrectPasswordText).setVisibility(8);
        VerifyPasswordDialog.this.doVerify();
        break;
      case R.id.cancelButton: 
        VerifyPasswordDialog.this.mVerifyPasswordDialogListener.onCancelClicked();
      }
    }
  };
  Context mContext;
  VerifyPasswordDialogListener mVerifyPasswordDialogListener;
  
  /**
   * Does not call super, so back never closes the dialog by itself; the listener decides what
   * cancelling means.
   */
  public void onBackPressed()
  {
    this.mVerifyPasswordDialogListener.onCancelClicked();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.verify_talrilia_password);
    TextView resetPasswordText = (TextView)findViewById(R.id.resetPassword);
    // The text is built as an HTML link to the reset URL, but taps are taken by the click listener
    // set just below, which opens the in-app ResetPassword screen.
    resetPasswordText.setText(Html.fromHtml("<a href=" + NonDbConstants.url.RESET_PASSWORD_URL + ">Reset Password</a>"));
    resetPasswordText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        VerifyPasswordDialog.this.onPasswordResetClick();
      }
    });
    getWindow().setLayout(-1, -1);
    // clear FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM so the soft keyboard can appear
    getWindow().clearFlags(131080);
    TextView loggedInAsText = (TextView)findViewById(R.id.loggedInAsText);
    Button doneButton = (Button)findViewById(R.id.doneButton);
    Button cancelButton = (Button)findViewById(R.id.cancelButton);
    EditText passwordText = (EditText)findViewById(R.id.passwordText);
    doneButton.setOnClickListener(this.mClickListener);
    cancelButton.setOnClickListener(this.mClickListener);
    AuthCore authCore = AuthCore.getInstance();
    this.mUsername = authCore.getEmail();
    // With no email the host is told the user is not logged in, but the rest of setup still runs,
    // so the dialog stays usable unless the listener closes it.
    if (this.mUsername == null) {
      this.mVerifyPasswordDialogListener.onUserNotLoggedIn();
    } else {
      loggedInAsText.setText(getContext().getString(R.string.logged_in_as) + "\n" + this.mUsername);
    }
    findViewById(R.id.incorrectPasswordText).setVisibility(8);
    passwordText.setOnKeyListener(this.mOnKeyListener);
    passwordText.setOnEditorActionListener(this.mOnEditorActionListener);
  }
  
  /**
   * Reads the password as it stands at call time and starts the check; the result arrives later
   * through mVerifyPasswordAsyncListener, so nothing here waits for or returns the outcome.
   */
  final void doVerify()
  {
    String password = ((TextView)findViewById(R.id.passwordText)).getText().toString();
    TalriliaCrypto.verifyPasswordAsync(getContext(), password, this.mVerifyPasswordAsyncListener);
  }
  
  public void onPasswordResetClick()
  {
    launchResetPasswordPage();
  }
  
  /**
   * Starts the activity from getContext() with the username extra, then dismisses the dialog
   * directly, unlike every other outcome, which is left to the listener.
   */
  public void launchResetPasswordPage()
  {
    Intent intent = new Intent(this.mContext, ResetPassword.class);
    intent.putExtra("username", this.mUsername);
    getContext().startActivity(intent);
    dismiss();
  }
  
  /**
   * Callbacks the host implements; the dialog calls them from its UI listeners and never dismisses
   * itself after any of them.
   */
  public static abstract interface VerifyPasswordDialogListener
  {
    public abstract void onPasswordVerified();
    
    public abstract void onCancelClicked();
    
    public abstract void onUserNotLoggedIn();
  }
}
