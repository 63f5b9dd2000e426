/*
 * Shows the upload progress dialog and starts one FaxUploadTask from the fragment's arguments. The
 * static isSending flag, which the task sets and clears, decides whether onCreateDialog starts an
 * upload or returns the dialog it already holds. The fragment is retained, so that dialog field
 * survives recreation.
 */
package com.galmetor.android.fax.frontend.sendfax;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.util.ArrayList;

public class SendFaxDialog extends DialogFragment {

    private boolean coverSheetFlag = false;
    public static boolean isSending = false;
    private ProgressDialog progressDialog;
    private ArrayList<String> filePaths;
    private String faxNumber, fileTypes;
    private Context appContext;
    private int pageCount;

    public SendFaxDialog() {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated while a send is running must not start a second upload.
        if (!isSending) {
            appContext = getActivity().getApplicationContext();

            filePaths = getArguments().getStringArrayList(SendFaxActivity.pathsKey);
            faxNumber = getArguments().getString(SendFaxActivity.faxNumberKey);
            fileTypes = getArguments().getString(SendFaxActivity.filesTypeKey);
            pageCount = getArguments().getInt(SendFaxActivity.numberOfPagesKey);
            coverSheetFlag = getArguments().getBoolean(SendFaxActivity.coverSheetFlagKey);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Sending...");
            // Stays indeterminate until the task's first progress callback switches it to
            // percentages.
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            for (int i = 0; i < filePaths.size(); i++) {
                Log.d("file path ", filePaths.get(i));
            }

            setCancelable(false);
            // Keeps this instance, and so progressDialog, across configuration changes for the
            // else branch.
            setRetainInstance(true);
            // faxNumber is sent as "faxnumber". The task splits fileTypes on ';' and needs one
            // entry per path.
            new FaxUploadTask(filePaths, faxNumber, progressDialog, appContext, pageCount, fileTypes, getActivity(), coverSheetFlag).execute();
            return progressDialog;
        } else {
            return progressDialog;
        }

    }


    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when the
        // view is torn down on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


}
