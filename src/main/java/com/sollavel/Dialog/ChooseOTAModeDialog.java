/*
 * Shows a dialog with two buttons and no way to close it otherwise. The positive button reports
 * the OTA choice and the negative button reports the 3-byte choice, each to the listener given to
 * newInstance.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanratra.ibraceletplus.smartwristband.R;

/**
 * Asks which of the device's two update services to use: the OTA one or the 3-byte one.
 */
public class ChooseOTAModeDialog extends DialogFragment {

    /**
     * The class's simple name, for use as a fragment tag.
     */
    public static final String TAG = ChooseOTAModeDialog.class.getSimpleName();

    public interface onClickListener {
        void OTAMode();

        void ThreeByteMode();
    }

    /**
     * Kept in a plain field, not in the arguments Bundle, so it is null in an instance the
     * framework recreates with the no-argument constructor. The null checks in the click handlers
     * cover that case.
     */
    private onClickListener listener;

    public static ChooseOTAModeDialog newInstance(onClickListener listener) {
        ChooseOTAModeDialog dialog = new ChooseOTAModeDialog();
        dialog.listener = listener;
        // Back and a touch outside cannot close it, so the dialog ends only through one of the two
        // buttons.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Either button also dismisses the dialog after its handler runs, as AlertDialog buttons
        // do by default.
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ota_mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.OTAMode();
                        }
                    }
                })
                .setNegativeButton(R.string.three_byte_mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.ThreeByteMode();
                        }
                    }
                })
                .create();
    }
}
