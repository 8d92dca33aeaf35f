/*
 * Shows an untitled dialog with a "don't show" checkbox and a Continue button. Each checkbox click
 * writes the inverse of its checked state through SmartPreferences.updateSAFtutorial. Continue
 * dismisses the dialog and then calls the listener registered through onContinues.
 */
package com.downloader.vidio.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.downloader.vidio.R;

public class StorageFramework extends DialogFragment {


    private ContinueListener continueListener;

    public void onContinues(ContinueListener continueListener) {
        this.continueListener = continueListener;
    }

    public interface ContinueListener {
        void onContinues();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the window gets its content, which
        // DialogFragment sets after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.storageframework, container);

        // Built from the hosting activity, so onCreateView needs the fragment attached.
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());


        Button buttonContinue = (Button) v.findViewById(R.id.buttonContinue);


        final CheckBox dontshow = (CheckBox) v.findViewById(R.id.dontshow);
        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // The stored value always follows the latest click: tick stores false, untick
                // stores true, so ticking then unticking leaves true.
                if (dontshow.isChecked()) {

                    smartPreferences.updateSAFtutorial(false);

                }else {
                    smartPreferences.updateSAFtutorial(true);

                }
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the callback runs with the dialog already closing.
                dismiss();
                // The listener is gone when the system recreated the dialog, as after a rotation;
                // then Continue only dismisses it.
                if (continueListener != null) {
                    continueListener.onContinues();
                }
            }
        });
        return v;
    }

}
