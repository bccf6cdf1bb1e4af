/*
 * Draws the two lists from PageWerkzApp's class list and new-books array. It asks the server for
 * the user's books and, when the CHANNELS reply comes in, stores the catalogue and redraws. A
 * LIBRARIES reply supplies the hash and URL of the reader library and starts its download. The
 * static members keep the last instance whose view was created. Their helpers do nothing while
 * that instance is null.
 */
package com.galnovel.pagewerkz.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookStoreActivity;
import com.galnovel.pagewerkz.activity.NotiActivity;
import com.galnovel.pagewerkz.adapter.ClassAdapter;
import com.galnovel.pagewerkz.adapter.NewReleasedAdapter;
import com.galnovel.pagewerkz.utils.Utality;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The books tab: the user's classes with the books on this device, and the new releases (the
 * user's books not on it yet, or with an update). Other screens reach it through the static
 * members, to refresh it after books change.
 */
public class ReadingRoomFragment extends Fragment implements CallBackAPI {

    /**
     * This is replaced on each showBooks call, so other screens always reach the adapter that is
     * currently shown.
     */
    public static NewReleasedAdapter newBooksAdapter;
    /**
     * It starts as an empty array and is replaced by the Catalogue of each successful channels
     * reply.
     */
    public static JSONArray catalougeBooks = new JSONArray();
    /**
     * It is set in onCreateView and never cleared in this class. Static callers therefore check
     * getActivity where they need a live screen.
     */
    private static ReadingRoomFragment readingRoom;

    private RecyclerView classRecycler;
    private RecyclerView newBooksRecycler;
    private TextView txtNewBooks;

    public ReadingRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The assignment must come first: callChannels, called below, does nothing while
        // readingRoom is null.
        readingRoom = this;
        View rootView = inflater.inflate(R.layout.fragment_reading_room, container, false);
        classRecycler = rootView.findViewById(R.id.classRecycler);
        classRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        classRecycler.setNestedScrollingEnabled(false);
        newBooksRecycler = rootView.findViewById(R.id.newBooksRecycler);
        newBooksRecycler.setLayoutManager(new GridLayoutManager(getActivity(), Utality.getBookColumnCount(getActivity())));
        newBooksRecycler.setNestedScrollingEnabled(false);
        txtNewBooks = rootView.findViewById(R.id.txtNewBooks);
        txtNewBooks.setTypeface(PageWerkzApp.roboMedium);
        Button btnStore = rootView.findViewById(R.id.btnStore);
        btnStore.setTypeface(PageWerkzApp.roboRegular);
        btnStore.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), BookStoreActivity.class);
            // The catalogue is taken as it stands at the tap. Before the first channels reply,
            // that is the empty array.
            intent.putExtra("KEY_CATALOGUE_BOOK", new Gson().toJson(catalougeBooks));
            startActivity(intent);
        });
        rootView.findViewById(R.id.btnNoti).setOnClickListener(view -> startActivity(new Intent(getActivity(), NotiActivity.class)));
        // The books already known are shown at once. The server request then refreshes them
        // through onSuccess.
        showBooks();
        callChannels();
        return rootView;
    }

    /**
     * Downloads the reader library again: asks for it, then downloads, checks and extracts it as
     * the Account tab does.
     */
    public static void downloadLibrary() {
        if (readingRoom != null) {
            PageWerkzApp.readLibraries(readingRoom);
        }
    }

    /**
     * Rebinds the lists from the books on this device: the new releases are the last server
     * answer's books that are not on it, or on it in another version.
     */
    public static void setAdapter() {
        if (readingRoom != null && readingRoom.getActivity() != null) {
            // The sort runs first because showBooks reads PageWerkzApp.newBooks.
            PageWerkzApp.sortNewBooks();
            readingRoom.showBooks();
        }
    }

    /**
     * Asks the server for the user's books; the lists follow the answer.
     */
    public static void callChannels() {
        // No request is made offline. No callback follows in that case, so the lists stay as they
        // are.
        if (readingRoom != null && Utality.isNetworkAvailable()) {
            PageWerkzApp.callChannels(readingRoom);
        }
    }

    /**
     * Empties the lists on logout.
     */
    public void ClearLibrary() {
        // Only the new-books list is emptied here. The class list keeps its adapter until the next
        // showBooks.
        if (newBooksAdapter != null) {
            newBooksAdapter.clear();
            newBooksAdapter.notifyDataSetChanged();
        }
    }

    private void showBooks() {
        try {
            // A fresh ClassAdapter is built from the stored class string. If the string is not a
            // valid JSON array, the previous adapter stays in place.
            classRecycler.setAdapter(new ClassAdapter(getActivity(), new JSONArray(PageWerkzApp.getClassList())));
        } catch (JSONException e) {
            Timber.e(e, "Unreadable classes");
        }
        newBooksAdapter = new NewReleasedAdapter(getActivity(), PageWerkzApp.newBooks, this);
        newBooksRecycler.setAdapter(newBooksAdapter);
        // The heading is hidden while there are no new books.
        txtNewBooks.setVisibility(PageWerkzApp.newBooks.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart(String message, CallBackSource source) {
    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        try {
            if (source == CallBackSource.CHANNELS) {
                // If the reply has no Catalogue key, the JSONException leaves both the catalogue
                // and the lists unchanged.
                catalougeBooks = new JSONObject(result).getJSONArray("Catalogue");
                // A reply can arrive after the fragment is detached. The catalogue is still
                // stored, but the redraw is skipped.
                if (getActivity() != null) {
                    showBooks();
                }
            } else if (source == CallBackSource.LIBRARIES) {
                // Only the first entry is used. An empty array throws, is logged, and nothing is
                // downloaded.
                JSONObject library = new JSONArray(result).getJSONObject(0);
                // The hash is trimmed, so spaces around it in the reply are not kept.
                PageWerkzApp.md5 = library.getString("MD5Android").trim();
                PageWerkzApp.libURL = library.getString("UrlAndroid");
                // This fragment is passed as the download's callback. Of all the sources, only
                // CHANNELS and LIBRARIES results are acted on here.
                AccountFragment.downloadLibrary(PageWerkzApp.libURL, this);
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable %s", source);
        }
    }

    @Override
    public void onFailure(String code, CallBackSource source) {
        // Failures are only logged; the lists keep what they showed.
        Timber.w("%s failed: %s", source, code);
    }

    @Override
    public void onProgress(long written, long total, String key, CallBackSource source) {
    }

    @Override
    public void onScroll(CallBackSource source) {
    }

    @Override
    public void onScrollTop(CallBackSource source) {
    }

    @Override
    public void onScrollBottom(CallBackSource source) {
    }
}
