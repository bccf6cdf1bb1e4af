package com.galnovel.pagewerkz.fragment;

import androidx.fragment.app.Fragment;

import com.galnovel.pagewerkz.adapter.NewReleasedAdapter;

import org.json.JSONArray;

/**
 * The books tab: the user's classes with their books and the new releases. Other screens reach it
 * through the static members, to refresh it after books change.
 */
public class ReadingRoomFragment extends Fragment {

    public static NewReleasedAdapter newBooksAdapter;
    public static JSONArray catalougeBooks = new JSONArray();

    public ReadingRoomFragment() {
        // Required empty public constructor
    }

    /**
     * Downloads the reader library again.
     */
    public static void downloadLibrary() {
    }

    /**
     * Rebinds the lists from the local books.
     */
    public static void setAdapter() {
    }

    /**
     * Asks the server for the user's classes and books.
     */
    public static void callChannels() {
    }

    /**
     * Empties the lists on logout.
     */
    public void ClearLibrary() {
    }
}
