package com.sollavel.Dialog;

/**
 * What the update screen does when the user lets an update start or cancels it.
 */
public class EnableUpdateDialog {

    /**
     * This is only a listener contract. The class holds no dialog of its own.
     */
    public interface onClickListener {
        void onEnableUpdate();

        void onCancel();
    }
}
