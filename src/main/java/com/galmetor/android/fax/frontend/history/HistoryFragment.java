/*
 * Shows the fax history list and a floating menu that starts a new fax. A CursorLoader queries the
 * fax provider newest first and hands each cursor to the HistoryAdapter. After each delivery it
 * toggles an empty image, and after the first it restores a saved scroll position. The menu's
 * three buttons go through onOptionSelected, which either requests storage permission or starts a
 * PDF picker, an image album picker or an external scanner app, each for a result on the activity.
 * Scrolling the list slides the menu off and back on, and handleSelectedPdf checks a picked file's
 * type before passing it to MainActivity.
 */
package com.galmetor.android.fax.frontend.history;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.galmetor.android.fax.R;
import com.galmetor.android.fax.util.FaxHelper;
import com.galmetor.android.fax.database.FaxProvider;
import com.galmetor.android.fax.frontend.MainActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

public class HistoryFragment extends Fragment {

    /**
     * Set by casting the host activity in onCreateView, so the fragment only works inside
     * MainActivity. The size notice and accepted PDFs go through it.
     */
    MainActivity mainActivity;
    /**
     * Filled only in onDetach, from the application context of the activity the fragment was
     * attached to.
     */
    Context appContext;
    FloatingActionMenu menu;
    FloatingActionButton pdfButton, imageButton, sdsButton;
    ImageView emptyImage;

    RecyclerView recyclerView;
    HistoryAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * These values are passed both as the option to onOptionSelected and as the permission request
     * code.
     */
    public final int pdfRequestCode = 30;
    public final int imageRequestCode = 40;
    public final int sdsRequestCode = 50;

    /**
     * Layout manager state saved across a rotation. It is held until the first loader delivery
     * applies it; null means there is nothing to restore.
     */
    private Parcelable savedRecyclerState = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter starts with no cursor and gets one from the loader callbacks. Loader id 0 is
        // reused when the view is recreated, so an existing loader's data is delivered again
        // rather than a new loader being made.
        View view = inflater.inflate(R.layout.fragment_view_history, null);
        initViews(view);
        adapter = new HistoryAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, loaderCallbacks);
        mainActivity = (MainActivity) getActivity();
        emptyImage = (ImageView) view.findViewById(R.id.emptyImg);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        appContext = mainActivity.getApplicationContext();
    }

    /**
     * Wires the menu, its three buttons and the list. It must run before the adapter is set,
     * because this is where recyclerView is found.
     */
    public void initViews(View v) {
        imageButton = (FloatingActionButton) v.findViewById(R.id.imageBtn);
        pdfButton = (FloatingActionButton) v.findViewById(R.id.pdfBtn);
        sdsButton = (FloatingActionButton) v.findViewById(R.id.sdsBtn);
        menu = (FloatingActionMenu) v.findViewById(R.id.fax_menuButton);

        AnimatorSet set = new AnimatorSet();
        menu.setClosedOnTouchOutside(true);

        // The menu icon grows from 20% to full width in 100 ms. When the animation starts, the
        // listener picks the icon from isOpened(): send if the menu is open, close if it is not.
        ObjectAnimator animator = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 0.2f, 1f);
        animator.setDuration(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                menu.getMenuIconView().setImageResource(menu.isOpened() ? R.drawable.ic_send : R.drawable.ic_close);
            }
        });
        set.play(animator);
        menu.setIconToggleAnimatorSet(set);

        // Each button closes the menu with animation, then passes its request code, which also
        // serves as the permission request code.
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                onOptionSelected(pdfRequestCode);
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                onOptionSelected(imageRequestCode);
            }
        });
        sdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                onOptionSelected(sdsRequestCode);
            }
        });

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Slides the menu off after more than 20 pixels of downward scrolling and back after more
        // than 20 pixels upward. The counter only adds movement in the direction that would flip
        // the state, and it resets on each flip.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            private boolean menuVisible = true;
            private int scrolledDistance = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The check runs before dy is added. With dy of 8 per call, the total reaches 24
                // on the third call and the menu hides on the fourth.
                if (scrolledDistance > 20 && menuVisible) {
                    // Hide menu
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu.getLayoutParams();
                    int margin = params.bottomMargin;
                    // Moving the menu down by its height plus its bottom margin puts it just past
                    // the bottom edge. The cast requires the menu to sit in a RelativeLayout.
                    menu.animate().translationY(menu.getHeight() + margin)
                            .setInterpolator(new AccelerateInterpolator(2))
                            .start();

                    menuVisible = false;
                    scrolledDistance = 0;
                } else if (scrolledDistance < -20 && !menuVisible) {
                    menu.animate().translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();

                    menuVisible = true;
                    scrolledDistance = 0;
                }

                // Scrolling against the pending direction does not subtract. So scrolling down 15,
                // up 10, then down 10 still totals 25 and hides the menu.
                if ((menuVisible && dy > 0) || (!menuVisible && dy < 0))
                    scrolledDistance += dy;

            }
        });
    }

    /**
     * Returns true when it closed an open menu, meaning the press was used. False leaves the back
     * press to the caller.
     */
    public boolean handleBackPress() {
        Log.d("Back", "Pressed");
        if (menu.isOpened()) {
            menu.close(true);
            return true;
        } else
            return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
            savedRecyclerState = savedInstanceState.getParcelable("RecyclerViewState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the layout manager's state, such as the scroll position, under the key read back
        // in onViewStateRestored.
        outState.putParcelable("RecyclerViewState", recyclerView.getLayoutManager().onSaveInstanceState());
    }


    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries every column of every row, highest _id first, so the newest fax is at the
            // top.
            Uri uri = FaxProvider.CONTENT_URI;
            String sortOrder = "_id DESC";
            return new CursorLoader(getActivity(), uri, null, null, null, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            showCursor(loader, data);
        }

        public void showCursor(Loader<Cursor> loader, Cursor data) {
            // An empty cursor shows the empty image. The adapter takes every cursor, because the
            // loader closes the one it had.
            adapter.changeCursor(data);
            // moveToFirst returns false for a cursor with no rows, which picks the empty branch.
            if (data.moveToFirst()) {
                emptyImage.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
            }

            // Restore recycler view position on screen rotation.
            // We must call this at the end, after we have done modifying RecyclerView
            if (savedRecyclerState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
                savedRecyclerState = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d("Loader", "Reset");
        }
    };

    /**
     * Opens a chooser for apps that can return an openable PDF. Because it starts on the activity,
     * the result reaches the activity's onActivityResult with request code 0. A toast asks for a
     * file manager if no activity can be started.
     */
    public void openPdfPicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try{
            getActivity().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_pdf_file)), 0);
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.install_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any result other than RESULT_OK does nothing. The type comes from the content resolver's
     * MIME type when it maps to an extension, otherwise from the text after the last dot of the
     * resolved path. Only a pdf match, in any letter case, is passed on as a one-item list.
     */
    public void handleSelectedPdf(int resultCode, Intent data){
        String[] filePaths = new String[1];
        filePaths[0] = null;

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            filePaths[0] = uri.toString();

            Log.d("", "File Uri: " + uri.toString());
            String type = null;
            Log.d("uri authority ", uri.getAuthority());
            Log.d("uri path ", uri.getPath());

            final ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();

            // MimeTypeMap maps application/pdf to pdf. A MIME type with no known extension gives
            // null and triggers the path fallback.
            type = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
            if (type == null) {
                // Fall back to the extension of the file path
                try {
                    String path = FaxHelper.getPathFromUri(getActivity().getApplicationContext(), uri);
                    // For /storage/scan.v2/fax.PDF this gives PDF, which the case-blind check
                    // below accepts. A path with no dot yields the whole path, because lastIndexOf
                    // returns -1.
                    type = path.substring(path.lastIndexOf('.') + 1);
                } catch (URISyntaxException e) {
                    // On a bad URI the type stays null, so the file is rejected as not a PDF.
                    e.printStackTrace();
                }
            }
            Log.d("type", "" + type);

            ArrayList<String> pdfUriList = new ArrayList<String>(Arrays.asList(filePaths));
            //check type is pdf
            if (!(pdfUriList.get(0) == null) && "pdf".equalsIgnoreCase(type)) {
                mainActivity.openSendFax(pdfUriList);
            }else {
                Toast.makeText(getActivity().getApplicationContext(), R.string.not_pdf_file, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a two-button dialog that back or an outside tap can dismiss. The positive button opens
     * the scanner app's store page with tracking parameters; if no activity handles that link, it
     * retries with the bare page. The negative button only closes the dialog.
     */
    public void showDialog(String title , String message, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setTitle(title);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Log.d("popup ", "update");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galmetor.sds&referrer=utm_source%3DFaxPlus%26utm_medium%3DCompleteActionWith%26utm_campaign%3DCrossPlacement"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galmetor.sds"));
                    startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Log.d("popup ", "not now");
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When read permission is denied, only the permission request is made, with the option as its
     * request code, and no source is opened. Otherwise the size notice shows before every source,
     * and any other option does nothing more. Always returns false.
     */
    public boolean onOptionSelected(int option) {
        if (ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    option);
        } else {
            // Do operations here.
            Toast.makeText(mainActivity, "Max allowed file size 20MB", Toast.LENGTH_LONG).show();
            // The request code fields are final and set to constants, which makes them
            // compile-time constants and so valid case labels. The codes each source is started
            // with (0, 2000 and 1) are what the activity's onActivityResult receives.
            switch (option) {
                case pdfRequestCode:
                    openPdfPicker();
                    break;
                case imageRequestCode:
                    // Starts the album picker on the activity, so the chosen images return to the
                    // activity with request code 2000.
                    Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
                    //set limit on number of images that can be selected
                    intent.putExtra("limit", 100);
                    getActivity().startActivityForResult(intent, 2000);
                    break;
                case sdsRequestCode:
                    //check if camera scanner is installed
                    String componentPackageName = "com.galmetor.sds";
                    // A launch intent means the scanner package is installed. It is used only if
                    // some activity answers the capture action; otherwise the dialog asks for an
                    // update. With no package at all, the dialog asks for a download.
                    if (getActivity().getPackageManager().
                            getLaunchIntentForPackage(componentPackageName) != null) {
                        // Check it contains compatible activity
                        Log.d("SDS ", "installed");
                        // queryIntentActivities with flags 0 lists each activity that answers the
                        // capture action. An empty list means the installed version lacks it.
                        boolean updated = getActivity().getPackageManager()
                                .queryIntentActivities(new Intent(
                                        "com.galmetor.sds.CAPTURE_DOCUMENT"), 0).size() > 0;

                        if(updated){
                            Log.d("SDS ", "updated");
                            Intent captureIntent = new Intent("com.galmetor.sds.CAPTURE_DOCUMENT");
                            // The captured document returns to the activity with request code 1.
                            getActivity().startActivityForResult(captureIntent, 1);

                        } else {//need update
                            String title = "Update to Proceed";
                            String message = "You need to update to the latest version of Smart Document Scanner in order to use this feature.";
                            String positiveText = "Update";
                            String negativeText = "No, thanks";
                            showDialog(title, message, positiveText, negativeText);
                            Log.d("SDS ", "not updated");
                        }

                    } else {//need to install
                        String title = "Download the App";
                        String message = "You need to download Smart Document Scanner in order to use this feature.";
                        String positiveText = "Download";
                        String negativeText = "Skip";
                        showDialog(title, message, positiveText, negativeText);
                        Log.d("SDS ", "not installed");
                    }
                    break;
            }
        }

        return false;
    }
}
