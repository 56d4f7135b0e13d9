/*
 * Builds and shows AlertDialogs for info, errors, confirmations and a password prompt, and shows
 * or hides the soft keyboard. The showError overloads resolve string resources and defaults, then
 * all funnel into showMessage. showMessage logs the error text, picks a default title and wires a
 * single OK button. confirm builds two-button dialogs for callers such as showCertificateError.
 * Every builder calls show() itself, and methods with a return type hand back the shown dialog so
 * callers can dismiss it.
 */
package it.minnow.foldr.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.exceptions.FoldrBaseException;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.LocaliseOptions;

public class DialogUtils {

    /**
     * Does nothing when context, editText or the input method service is null. SHOW_IMPLICIT marks
     * the request as one the user did not explicitly ask for.
     */
    public static void showKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void dismissKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // A view that is not attached to a window has no token, so hiding is skipped
                // rather than passing null.
                IBinder token = view.getWindowToken();
                if (token != null) {
                    im.hideSoftInputFromWindow(token, 0);
                }
            }
        }
    }

    /**
     * Routed with isError false, so nothing is logged and the title falls back to the app name.
     */
    public static void showInfo(Context context, int messageId) {
        showMessage(context, false, null, context.getString(messageId), null);
    }

    /**
     * A FoldrBaseException with a non-null localized reason shows that reason. Any other
     * exception, including null, falls back to the generic error text.
     */
    public static AlertDialog showError(Context context, Exception exception) {

        if (exception instanceof FoldrBaseException) {
            String reason = ((FoldrBaseException) exception).getReason(context);
            if (reason != null) {
                return showError(context, reason);
            }
        }

        return showError(context);
    }

    public static AlertDialog showError(Context context) {
        return showError(context, null, context.getString(R.string.ERROR_GENERIC), null);
    }

    public static AlertDialog showError(Context context, int messageId) {
        return showError(context, null, context.getString(messageId), null);
    }

    public static AlertDialog showError(Context context, String errorMessage) {
        return showError(context, null, errorMessage, null);
    }

    public static AlertDialog showError(Context context, int resTitle, int resMessage) {
        return showError(context, context.getString(resTitle), context.getString(resMessage), null);
    }

    public static AlertDialog showError(Context context, String errorMessage, DialogInterface.OnClickListener listener) {
        return showError(context, null, errorMessage, listener);
    }

    /**
     * Each showError overload ends here. A null title later becomes WHOOPS.
     */
    public static AlertDialog showError(Context context, String title, String message, DialogInterface.OnClickListener listener) {

        return showMessage(context, true, title, message, listener);
    }

    /**
     * OK continues and cancel aborts through the caller's listeners. The message is
     * MESSAGE_CERT_FAILURE_SERVER with its "server" key bound to serverDomain and the
     * AppendAreYouSure option passed through. The dialog returned by confirm is discarded.
     */
    public static void showCertificateError(Context context, String serverDomain, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

        String title = context.getString(R.string.FOLDR_APP_NAME);
        String resOk = context.getString(R.string.YES_CONTINUE);
        String resCancel = context.getString(R.string.NO_CANCEL);
        String message = LocaliseManager.LocaliseUsingKeyValue(context, R.string.MESSAGE_CERT_FAILURE_SERVER, "server", serverDomain, LocaliseOptions.Options(LocaliseOptions.AppendAreYouSure));

        confirm(context, title, message, resOk, resCancel, okListener, cancelListener);
    }

    public static AlertDialog confirm(Context context, String title, String message, String resOk, String resCancel, DialogInterface.OnClickListener okListener) {
        return confirm(context, title, message, resOk, resCancel, okListener, null);
    }

    /**
     * Not cancelable, so back and outside touches do nothing and a button has to close the dialog.
     * A null label leaves that button out, and with both labels null the dialog has no button at
     * all.
     */
    public static AlertDialog confirm(Context context, CharSequence title, CharSequence message, CharSequence resOk, CharSequence resCancel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        if (resOk != null) {
            builder.setPositiveButton(resOk, okListener);
        }

        if (resCancel != null) {
            builder.setNegativeButton(resCancel, cancelListener);
        }

        AlertDialog alert = builder.create();
        alert.show();

        // Looked up only after show(), when the dialog's content views exist. Making the message
        // selectable lets users copy text such as a server name.
        Window window = alert.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                TextView alertMessage = decorView.findViewById(android.R.id.message);
                if (alertMessage != null) {
                    alertMessage.setTextIsSelectable(true);
                }
            }
        }

        return alert;
    }

    /**
     * For errors, title and message are logged even when context is null. With a null context it
     * then returns null without showing anything.
     */
    private static AlertDialog showMessage(Context context, boolean isError, CharSequence title, CharSequence message, final DialogInterface.OnClickListener listener) {

        if (isError) {
            Logger.e("Foldr", "Show Error Title: " + title);
            Logger.e("Foldr", "Show Error Message: " + message);
        }

        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        } else {
            // A null title picks WHOOPS for errors and the app name otherwise.
            builder.setTitle(isError ? R.string.WHOOPS : R.string.FOLDR_APP_NAME);
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, listener);
        // Dismissing with back or an outside touch reports BUTTON_POSITIVE to the same listener,
        // so callers handle a cancel exactly like OK.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }


    /**
     * With a reason, it is shown under the login-failed title. Otherwise the generic error appears
     * with the default WHOOPS title.
     */
    public static void showLoginError(Context context, Exception exception) {

        if (exception instanceof FoldrBaseException) {
            String reason = ((FoldrBaseException) exception).getReason(context);
            if (reason != null) {
                showError(context, context.getString(R.string.ERROR_LOGIN_FAILED), reason, null);
                return;
            }
        }

        showError(context);
    }

    /**
     * Receives the entered text, which may be empty, or a cancel notice. Neither call is
     * null-checked, so the listener must be non-null.
     */
    public interface PasswordPromptListener {
        void suppliedPassword(String password);
        void cancelled();
    }

    /**
     * Since the prompt is not cancelable, it can be left only through OK, Cancel or Enter. Button
     * clicks dismiss the dialog themselves after their handler runs, so only the Enter path
     * dismisses it explicitly.
     */
    public static void promptForPassword(final Context context, final PasswordPromptListener listener) {

        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.utils_password_prompt, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText passwordEditText = dialogLayout.findViewById(R.id.utils_password_prompt_password);

        builder.setTitle(R.string.CONFIRM_PASSWORD);

        builder.setView(dialogLayout);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissKeyboard(context, passwordEditText);
                String password = passwordEditText.getText().toString();
                listener.suppliedPassword(password);
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissKeyboard(context, passwordEditText);
                listener.cancelled();
            }
        });

        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Set before show() so the keyboard opens with the dialog without waiting for a tap on
            // the field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.show();

        // Attached after show(). It reacts only to a real Enter key event, so an IME action button
        // that delivers a null event returns false and leaves the dialog open.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String password = passwordEditText.getText().toString();
                    listener.suppliedPassword(password);
                    // Here the listener runs before the keyboard and dialog are dismissed, the
                    // reverse of the OK button's order.
                    DialogUtils.dismissKeyboard(context, dialogLayout);
                    dialog.dismiss();

                    return true;
                }

                return false;
            }
        });
    }
}
