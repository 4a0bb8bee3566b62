/*
 * Wraps AlertDialog.Builder so that button clicks are handled by the buttons' own View listeners
 * rather than the builder's. This routes every click through a MessageHandler as two posted
 * messages. The setters only record state, in the builder and in the fields. show creates the
 * dialog, attaches the routing and then shows it, so setters called after show do not change that
 * dialog.
 */
package app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Builds and shows an alert dialog: title and message by resource id or text, an optional view,
 * not-cancelable, and a positive and a negative button. A button click goes through a
 * MessageHandler in its dialog role: the button's listener (if any) gets the click, then the
 * dialog is dismissed.
 */
public final class DialogBuilder {
    private final AlertDialog.Builder builder;
    private boolean positiveSet;
    private boolean negativeSet;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public DialogBuilder(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public void setTitle(int titleId) {
        builder.setTitle(titleId);
    }

    public void setTitle(CharSequence title) {
        builder.setTitle(title);
    }

    public void setMessage(int messageId) {
        builder.setMessage(messageId);
    }

    public void setMessage(CharSequence message) {
        builder.setMessage(message);
    }

    public void setView(View view) {
        builder.setView(view);
    }

    /**
     * Back and touches outside no longer close the dialog; only its buttons do.
     */
    public void setNotCancelable() {
        builder.setCancelable(false);
    }

    /**
     * listener may be null: the button then only closes the dialog.
     */
    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The builder gets a null listener, so the button exists but its handling comes from
        // routeButton. Because routeButton replaces the button's View listener, the dialog's own
        // close-on-click is replaced too, which is why dismissal is posted explicitly.
        builder.setPositiveButton(textId, null);
        // The flag records the button even when listener is null, so the button still gets its
        // dismissal routing.
        positiveSet = true;
        positiveListener = listener;
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, null);
        negativeSet = true;
        negativeListener = listener;
    }

    public AlertDialog show() {
        AlertDialog dialog = builder.create();
        // Creating the dialog first makes its buttons, so their clicks can be routed before it shows.
        dialog.create();
        // One handler serves both buttons and is bound to this dialog.
        MessageHandler buttonHandler = new MessageHandler(dialog);
        if (positiveSet) {
            routeButton(dialog, DialogInterface.BUTTON_POSITIVE, positiveListener, buttonHandler);
        }
        if (negativeSet) {
            routeButton(dialog, DialogInterface.BUTTON_NEGATIVE, negativeListener, buttonHandler);
        }
        dialog.show();
        return dialog;
    }

    /**
     * A click posts the listener with the button id as what, then the dialog with what 1, which
     * MessageHandler's dialog role turns into onClick and dismiss.
     */
    private static void routeButton(final AlertDialog dialog, final int which,
            final DialogInterface.OnClickListener listener, final MessageHandler buttonHandler) {
        // getButton returns the button only after the dialog has been created, which is why show
        // calls create before this.
        Button button = dialog.getButton(which);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The button id goes in what, e.g. BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE
                    // is -2, so neither clashes with the 1 used for dismissal.
                    buttonHandler.obtainMessage(which, listener).sendToTarget();
                }
                // Posted after the listener message, so the same queue runs onClick before
                // dismiss.
                buttonHandler.obtainMessage(1, dialog).sendToTarget();
            }
        });
    }
}
