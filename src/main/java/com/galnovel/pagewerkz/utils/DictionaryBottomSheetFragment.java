/*
 * Shows a word and its definition in a bottom sheet. newInstance packs both strings into the
 * arguments bundle under the two keys; onCreateView reads them back into the text views and wires
 * the close button to dismiss.
 */
package com.galnovel.pagewerkz.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galnovel.pagewerkz.R;

public class DictionaryBottomSheetFragment extends BottomSheetDialogFragment {
    View rootView;

    private static final String WORD_TITLE = "WORD_TITLE";
    /**
     * The key's value only has to match between newInstance and onCreateView, which both use this
     * constant.
     */
    private static final String WORD_DEFINITION = "param2";

    private TextView txtWordTitle, txtDefinition;
    private ImageButton btnClose;

    public DictionaryBottomSheetFragment() {
        // Required empty public constructor
    }


    public static DictionaryBottomSheetFragment newInstance(String title, String definition) {
        DictionaryBottomSheetFragment fragment = new DictionaryBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(WORD_TITLE, title);
        args.putString(WORD_DEFINITION, definition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place before the bottom sheet dialog is
        // created.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dictionary_bottom_sheet, container, false);
        txtWordTitle = rootView.findViewById(R.id.txtWordTitle);
        txtDefinition = rootView.findViewById(R.id.txtWordDefinition);
        btnClose = rootView.findViewById(R.id.btnClose);
        // Without arguments both text views keep whatever text the layout gives them.
        if (getArguments() != null) {
            txtWordTitle.setText(getArguments().getString(WORD_TITLE));
            txtDefinition.setText(getArguments().getString(WORD_DEFINITION));
        }
        btnClose.setOnClickListener(view -> {
            dismiss();
        });
        return rootView;
    }


}
