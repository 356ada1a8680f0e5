/*
 * Sign-in dialog that swaps one page at a time (log in, create an account, reset the password)
 * into a container inside the frame layout. Each page is re-inflated on every switch, wired to
 * submit in its own mode, and submit builds the matching request, sends it through AuthCore and
 * routes the FormCallback outcome to the listener and the page's error views.
 */
package com.talrilia.auth;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrilia.auth.requests.LoginRequest;
import com.talrilia.auth.requests.PasswordResetRequest;
import com.talrilia.auth.requests.RegisterRequest;

/**
 * Sign-in dialog: a frame layout holding one page at a time (log in, create an account, reset the
 * password). The pages send their forms through AuthCore and report the outcome to the listener.
 */
public class AuthDialog extends Dialog {

    /**
     * Which page opens first; LOGIN_ONLY offers no way to create an account.
     */
    public enum AuthDialogType {
        LOGIN_DEFAULT, REGISTER_DEFAULT, LOGIN_ONLY
    }

    /**
     * Each submit ends in exactly one of the three attempt callbacks; onCancel comes only from
     * cancel().
     */
    public interface AuthDialogListener {
        void onLoginAttempt(boolean successful);

        void onRegisterAttempt(boolean successful);

        void onPasswordResetAttempt(boolean successful);

        void onCancel();
    }

    /**
     * Captured by each page's submit click, so a result is always handled for the page that sent
     * it.
     */
    private enum Mode {
        LOGIN, REGISTER, RESET_PASSWORD
    }

    private final AuthDialogListener listener;
    private final AuthDialogType type;
    /**
     * Layout resource ids, one per mode, inflated into content each time that mode is shown.
     */
    private final int loginLayout;
    private final int registerLayout;
    private final int resetPasswordLayout;
    /**
     * The R.id.auth_content view inside defaultLayout; every page is attached here.
     */
    private final ViewGroup content;
    /**
     * Current page; submit, text and setError look ids up only in it, so they see just that page's
     * fields.
     */
    private View page;

    public AuthDialog(Context context, AuthDialogListener listener, AuthDialogType type,
                      int defaultLayout, int loginLayout, int registerLayout,
                      int resetPasswordLayout, int theme) {
        super(context, theme);
        this.listener = listener;
        this.type = type;
        this.loginLayout = loginLayout;
        this.registerLayout = registerLayout;
        this.resetPasswordLayout = resetPasswordLayout;
        // Inflated without a parent because the frame becomes the dialog's content view.
        View frame = LayoutInflater.from(getContext()).inflate(defaultLayout, null);
        content = (ViewGroup) frame.findViewById(R.id.auth_content);
        setContentView(frame);
        // LOGIN_DEFAULT and LOGIN_ONLY both open on the login page.
        showMode(type == AuthDialogType.REGISTER_DEFAULT ? Mode.REGISTER : Mode.LOGIN);
    }

    private void showMode(final Mode mode) {
        // Any mode other than LOGIN or REGISTER gets the reset layout.
        int layout = mode == Mode.LOGIN ? loginLayout
                : mode == Mode.REGISTER ? registerLayout : resetPasswordLayout;
        // Old page removed first so content holds one page at a time.
        content.removeAllViews();
        // Inflating against content with attachToRoot false applies its layout params; addView
        // then attaches the page.
        page = LayoutInflater.from(getContext()).inflate(layout, content, false);
        content.addView(page);

        // Not null-checked: every page layout must contain auth_submit.
        page.findViewById(R.id.auth_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(mode);
            }
        });
        // Switch links are optional per layout, hence the null checks.
        View toLogin = page.findViewById(R.id.auth_show_login);
        if (toLogin != null) {
            toLogin.setOnClickListener(new ModeClickListener(Mode.LOGIN));
        }
        View toRegister = page.findViewById(R.id.auth_show_register);
        if (toRegister != null) {
            toRegister.setOnClickListener(new ModeClickListener(Mode.REGISTER));
            // Under LOGIN_ONLY the register link is hidden even when the layout has one.
            toRegister.setVisibility(type == AuthDialogType.LOGIN_ONLY ? View.GONE : View.VISIBLE);
        }
        View toReset = page.findViewById(R.id.auth_show_reset_password);
        if (toReset != null) {
            toReset.setOnClickListener(new ModeClickListener(Mode.RESET_PASSWORD));
        }
    }

    private void submit(final Mode mode) {
        // Clears errors left by the previous attempt before sending.
        showErrors("", "", "");
        // Disabled until a callback arrives, so a second tap cannot send another request
        // meanwhile.
        page.findViewById(R.id.auth_submit).setEnabled(false);
        // Every page, reset included, must have an auth_email EditText.
        String email = text(R.id.auth_email);
        AuthCore.FormCallback callback = new AuthCore.FormCallback() {
            @Override
            public void onSuccess(String message) {
                page.findViewById(R.id.auth_submit).setEnabled(true);
                // A reset shows the server's message on the page and keeps the dialog open, unlike
                // login and register.
                if (mode == Mode.RESET_PASSWORD) {
                    ((TextView) page.findViewById(R.id.auth_message)).setText(message);
                    listener.onPasswordResetAttempt(true);
                    return;
                }
                // the listener runs before the dialog goes, so callers see the login on dismiss
                if (mode == Mode.LOGIN) {
                    listener.onLoginAttempt(true);
                } else {
                    listener.onRegisterAttempt(true);
                }
                dismiss();
            }

            @Override
            public void onFailure(String generalError, String emailError, String passwordError) {
                // Re-enabled so the user can correct the fields and try again.
                page.findViewById(R.id.auth_submit).setEnabled(true);
                // Each message goes under its own field; empty ones hide their views.
                showErrors(generalError, emailError, passwordError);
                if (mode == Mode.LOGIN) {
                    listener.onLoginAttempt(false);
                } else if (mode == Mode.REGISTER) {
                    listener.onRegisterAttempt(false);
                } else {
                    listener.onPasswordResetAttempt(false);
                }
            }
        };
        // Login and register send email and password; reset sends only the email.
        if (mode == Mode.LOGIN) {
            AuthCore.getInstance().login(new LoginRequest(email, text(R.id.auth_password)), callback);
        } else if (mode == Mode.REGISTER) {
            AuthCore.getInstance().register(new RegisterRequest(email, text(R.id.auth_password)), callback);
        } else {
            AuthCore.getInstance().resetPassword(new PasswordResetRequest(email), callback);
        }
    }

    private String text(int id) {
        // Cast to EditText: the id must name an EditText on the current page; the value is
        // trimmed, so surrounding spaces are dropped.
        return ((EditText) page.findViewById(id)).getText().toString().trim();
    }

    private void showErrors(String generalError, String emailError, String passwordError) {
        setError(R.id.auth_general_error, generalError);
        setError(R.id.auth_email_error, emailError);
        setError(R.id.auth_password_error, passwordError);
    }

    /**
     * Pages without a given error view are skipped; a null or empty error hides the view.
     */
    private void setError(int id, String error) {
        TextView view = (TextView) page.findViewById(id);
        if (view != null) {
            view.setText(error);
            view.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void cancel() {
        listener.onCancel();
        super.cancel();
    }

    /**
     * Switching pages re-inflates them, so anything typed on the old page is lost.
     */
    private class ModeClickListener implements View.OnClickListener {
        private final Mode mode;

        ModeClickListener(Mode mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            showMode(mode);
        }
    }
}
