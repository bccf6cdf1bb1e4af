/*
 * Shows a dialog that fetches the available versions of one book and lets the user pick one to
 * download. onCreate starts the request with the dialog itself as callback. onStart hides the
 * controls behind a progress bar. onSuccess turns the reply into a string array for the spinner,
 * and onFailure shows only an error and cancel. The download button hands the chosen version
 * string to the hosting activity, which must be a MyDetailActivity for the cast to work.
 */
package com.galnovel.pagewerkz.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MyDetailActivity;

import timber.log.Timber;

public class BookVersionPickerDialog extends DialogFragment implements View.OnClickListener, CallBackAPI {

    AppCompatSpinner spinner;
    Button cancelButton, downloadButton;
    ProgressBar progressBar;
    AppCompatTextView txtTitle;
    /**
     * Static, so the id is shared by every instance; each dialog sets it from its arguments bundle
     * just before its own request.
     */
    static String bookID;
    CallBackAPI callBackAPI;

    public BookVersionPickerDialog() {
        // Required empty public constructor
    }

    /**
     * The book id goes into both the arguments bundle and the shared static field.
     */
    public static BookVersionPickerDialog newInstance(String title, String bookId) {
        BookVersionPickerDialog frag = new BookVersionPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("bookId", bookId);
        frag.setArguments(args);
        bookID = bookId;
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callBackAPI = this;
        bookID = getArguments().getString("bookId");
        // The callbacks use views bound in onViewCreated, so they must not arrive before the view
        // exists.
        PageWerkzApp.getUrlBookVersion(bookID, callBackAPI);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this is done on the fresh
        // dialog before it is returned; the dialog then shows no title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_book_version_picker, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = view.findViewById(R.id.btn_cancel_book_version_picker);
        downloadButton = view.findViewById(R.id.btn_download_book_version_picker);
        progressBar = view.findViewById(R.id.pBar);
        txtTitle = view.findViewById(R.id.appCompatTextView);

        cancelButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);


        // The spinner gets its adapter only in onSuccess, so until then it has no items.
        spinner = view.findViewById(R.id.spnr_book_version_picker);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Store access variables for window and blank point
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();

        // Let the dialog wrap its content
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Apply the newly created layout parameters
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel_book_version_picker:
                dismiss();
                break;
            case R.id.btn_download_book_version_picker:
                Timber.i("VERSION: " + spinner.getSelectedItem().toString());
                ((MyDetailActivity)getActivity()).onSpecificVersionDownload(spinner.getSelectedItem().toString());
                dismiss();
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the views' space, so the dialog does not change size while
     * loading.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);

    }

    public void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void showViews(){
        txtTitle.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
    }
    public void hideViews(){
        txtTitle.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart(String s, CallBackSource callBackSource) {

        showLoading();
        hideViews();
    }

    @Override
    public void onSuccess(String s, CallBackSource callBackSource) {
        hideLoading();
        showViews();
        // The response is a JSON array of version strings; strip brackets and quotes
        String [] versions;
        // For ["1.0","1.2"] the substring drops the brackets, the replace removes the quotes, and
        // the split gives {"1.0", "1.2"}; for [] it gives one empty entry.
        versions = s.substring(1, s.length() - 1).replace("\"", "").split(",");
        bindToSpinner(versions);
    }

    private void bindToSpinner(String[] versions){

        // The single row layout serves both the closed spinner and its drop-down list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_book_version_spinner, versions);

        // Set the ArrayAdapter data on the
        // Spinner which binds data to spinner
        spinner.setAdapter(arrayAdapter);
    }

    @Override
    public void onFailure(String s, CallBackSource callBackSource) {
        // Without a version list only cancel is offered, under the error in place of the title.
        hideLoading();
        txtTitle.setText(R.string.str_download_unsuccessful);
        txtTitle.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Progress and scroll events do not apply to this request and are ignored.
     */
    @Override
    public void onProgress(long bytesWritten, long totalSize, String s, CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }
}
