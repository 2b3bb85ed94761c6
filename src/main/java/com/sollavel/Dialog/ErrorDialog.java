/*
 * Builds an AlertDialog from a string resource id kept in the fragment's arguments, and reports
 * each dismissal to an optional listener.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button; the listener hears when it goes away. Back and a touch outside
 * close it only when it is cancelable.
 */
public class ErrorDialog extends DialogFragment {

    public static final String TAG = ErrorDialog.class.getSimpleName();

    public interface onClickListener {
        void onDismiss();
    }

    private onClickListener listener;

    public static ErrorDialog newInstance(onClickListener listener, int message, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        // The resource id goes into the arguments Bundle, which survives fragment re-creation. The
        // listener is a plain field and does not.
        args.putInt("message", message);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * With no listener, dismissing the dialog notifies nobody.
     */
    public static ErrorDialog newInstance(int message, boolean cancelable) {
        return newInstance(null, message, cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for OK, and also for Back or a touch outside when the dialog is cancelable.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
