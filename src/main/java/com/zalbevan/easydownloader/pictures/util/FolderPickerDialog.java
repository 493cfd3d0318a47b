/*
 * Builds an alert dialog with two stacked text fields, one filled with the folder path and one
 * with the base name of the URL, both read from the argument bundle that newInstance fills. When
 * the dialog is created, the hosting activity is cast to FolderPickerListener, so it must
 * implement that interface or the cast throws. OK passes the fields' current text to
 * downloadToFolder, and Cancel calls onSavePathCancelled.
 */
package com.zalbevan.easydownloader.pictures.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalbevan.easydownloader.pictures.R;

import org.apache.commons.io.FilenameUtils;

/**
 * Asks for the folder and the file name to save a video under; the activity that shows it hears
 * the answer through FolderPickerListener.
 */
public class FolderPickerDialog extends DialogFragment {

    public interface FolderPickerListener {
        void downloadToFolder(String path, String name);

        void onSavePathCancelled();
    }

    /**
     * Values go into the argument bundle rather than into fields, so the platform can hand them
     * back when it re-creates the fragment.
     */
    public static FolderPickerDialog newInstance(String title, String path, String url) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("path", path);
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FolderPickerListener listener = (FolderPickerListener) getActivity();
        final EditText pathField = new EditText(getActivity());
        pathField.setText(getArguments().getString("path"));
        final EditText nameField = new EditText(getActivity());
        nameField.setText(FilenameUtils.getBaseName(String.valueOf(getArguments().getString("url"))));
        LinearLayout fields = new LinearLayout(getActivity());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(pathField);
        fields.addView(nameField);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(fields)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets whatever is in the fields at the moment of the click,
                        // edited or not, and empty text is passed on as it is.
                        listener.downloadToFolder(pathField.getText().toString(), nameField.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSavePathCancelled();
                    }
                })
                .create();
    }
}
