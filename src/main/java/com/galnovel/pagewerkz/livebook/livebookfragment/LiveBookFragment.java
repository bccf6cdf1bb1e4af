/*
 * Shows the live-book catalog as a sectioned grid, where each entry of the array passed to
 * showBooks becomes one section with a header row and one cell per book. onCreate creates the
 * presenter. onCreateView inflates the layout, wires the grid in initUI and asks the presenter for
 * books, and the presenter reports back through the LiveBookContract.View callbacks for loading,
 * results and errors. The last array received is kept in books so a configuration change can
 * rebuild the sections without a new request. A connectivity receiver, registered in onResume and
 * removed in onPause, swaps between the grid and the offline view. Tapping a book cell opens
 * LiveBookDetailActivity with that book's JSON and its section's id and name.
 */
package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.LiveBookDetailActivity;
import com.galnovel.pagewerkz.livebook.livebookfragment.contract.LiveBookContract;
import com.galnovel.pagewerkz.livebook.livebookfragment.presenter.LiveBookPresenter;
import com.galnovel.pagewerkz.model.ItemOffsetDecoration;
import com.galnovel.pagewerkz.utils.Utality;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.io.File;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LiveBookFragment extends Fragment implements LiveBookContract.View , ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Rebuilt from scratch by showLiveBooks; the span lookup in initUI reads it to tell header
     * positions from item positions.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;
    LiveBookPresenter liveBookPresenter ;
    private RecyclerView liveBookRecycler ;
    private View rootView ;
    /**
     * Replaced by a fresh instance in every onResume, so the field holds the one registered last,
     * which is the one onPause unregisters.
     */
    private ConnectivityReceiver connectivityReceiver=new ConnectivityReceiver();
    MaterialProgressBar pBar ;
    CoordinatorLayout rootLayout ;
    RelativeLayout offlineView ;
    /**
     * Last array passed to showBooks; onConfigurationChanged re-renders from it. Starts as an
     * empty array, not null.
     */
    JSONArray books = new JSONArray();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because onCreateView calls getLiveBooks on it as soon
        // as the views exist.
        liveBookPresenter = new LiveBookPresenter(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView   =  inflater.inflate(R.layout.fragment_live_book, container, false);
        initUI();
        // The request is issued only after initUI so that the loading and result callbacks find
        // pBar, the recycler and the adapter already assigned.
        liveBookPresenter.getLiveBooks();
        return rootView ;
    }

    private void initUI(){
        liveBookRecycler = rootView.findViewById(R.id.liveBookRecycler);
        pBar  = rootView.findViewById(R.id.pBar);
        rootLayout = rootView.findViewById(R.id.rootLiveBook);
        offlineView = rootView.findViewById(R.id.offlineView);
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // With nested scrolling off, the grid does not dispatch nested scroll events to a
        // scrolling parent.
        liveBookRecycler.setNestedScrollingEnabled(false);
        // The column count from Utality is also used by the span lookup and by the cell height in
        // getItemViewHolder, so all three agree on the grid width.
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), Utality.getColumnCount());
        // With 3 columns, for example, a book cell takes 1 of 3 spans and a section header takes
        // all 3, so every section starts on a fresh row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header rows (view type 0) span the full width
                return (sectionAdapter.getSectionItemViewType(position) != SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                        ? 1
                        : Utality.getColumnCount();
            }
        });
        liveBookRecycler.setLayoutManager(manager);
        // Spacing between cells comes from the item_offset dimension resource.
        final ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        liveBookRecycler.addItemDecoration(itemDecoration);
    }

    @Override
    public void showLoading() {
        pBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        pBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showInternetError() {
        hideLoading();
        // The snackbar lasts LENGTH_LONG, and its RETRY action reissues the same presenter request
        // as onCreateView.
        Snackbar snackbar = Snackbar
                .make(rootLayout, getString(R.string.str_require_connection), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        liveBookPresenter.getLiveBooks();
                    }
                });
        snackbar.getView().setBackgroundColor(Color.parseColor("#fe003c"));
        snackbar.show();
        // Also switches to the offline view and hides the grid until a connectivity change brings
        // the grid back.
        playView(false);
    }

    @Override
    public void showBooks(JSONArray books) {
        // The cached array is replaced, not merged, so only the latest result is re-rendered after
        // a configuration change.
        this.books=null;
        this.books = books ;
        showLiveBooks(this.books);
    }

    @Override
    public void showLoadError(String errorCode) {
        // Does nothing when the fragment is not added, since getString needs a host.
        if(isAdded()) {
            // Any code not listed below leaves this empty, so the snackbar shows no text. 500, 502
            // and 504 share the bad-gateway message, and "0" maps to the socket-timeout text.
            String str = "";
            switch (errorCode) {
                case "0":
                    str = getString(R.string.str_socket_timeout);
                    break;
                case "401":
                    str = getString(R.string.str_unauthorzed);
                    break;
                case "500":
                    str = getString(R.string.str_bad_gateway);
                    break;
                case "404":
                    str = getString(R.string.str_url_not_found);
                    break;
                case "504":
                    str = getString(R.string.str_bad_gateway);
                    break;
                case "400":
                    str = getString(R.string.str_bad_request);
                    break;
                case "502":
                    str = getString(R.string.str_bad_gateway);
                    break;
            }
            // This message is anchored on rootView, while the connection error is anchored on
            // rootLayout.
            Snackbar.make(rootView, str,Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Each section entry supplies "name", "_id" and "books". The "books" value is read as a string
     * and parsed again, so either a JSON array or a string holding one yields the same list.
     */
    private void showLiveBooks(JSONArray booksJSONArray) {
        try{
            // Results that arrive after the fragment has left its activity are ignored.
            if(isAdded()) {
                // Previous sections are dropped first, so repeated calls replace the grid rather
                // than append to it.
                sectionAdapter.removeAllSections();
                for (int i = 0; i < booksJSONArray.length(); i++) {
                    JSONObject obj = booksJSONArray.getJSONObject(i);
                    String className = obj.getString("name");
                    JSONArray bookJSONArray = new JSONArray(obj.getString("books"));
                    String liveBookClassId = obj.getString("_id");
                    sectionAdapter.addSection(new LiveBookSection(className, bookJSONArray, liveBookClassId));
                    liveBookRecycler.setAdapter(sectionAdapter);
                }
                // One refresh after every section has been added.
                sectionAdapter.notifyDataSetChanged();
            }

        }
        catch(JSONException je){
            // A JSONException on any entry ends the loop. Sections added before it stay in the
            // adapter, but the notifyDataSetChanged call is skipped.
            je.printStackTrace();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isconnected) {
        playView(isconnected);
    }

    /**
     * Shared by the connectivity callback and showInternetError. On connect it refetches only when
     * the recycler has no child views, so a grid that already shows books is not reloaded on every
     * reconnect.
     */
    private void playView(boolean isconnected){
        if(isconnected){
            if(liveBookRecycler.getChildCount() == 0) {
                liveBookPresenter.getLiveBooks();
            }
            liveBookRecycler.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.INVISIBLE);
        }
        else{
            offlineView.setVisibility(View.VISIBLE);
            liveBookRecycler.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver=new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver listens for ConnectivityManager.CONNECTIVITY_ACTION broadcasts and reports
        // to onNetworkConnectionChanged on this fragment.
        getActivity().registerReceiver(connectivityReceiver,intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientation branches do the same thing: when the cached array is non-null, the
        // sections are rebuilt from it.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (books != null) {
                showBooks(books);
            }
        } else {
            if (books != null) {
                showBooks(books);
            }
        }
    }

    /**
     * One grid section: a header with the class title and book count, then one cell per element of
     * bookList. The row count is bookList.length(), so the position passed to the bind method
     * indexes directly into bookList.
     */
    private class LiveBookSection extends StatelessSection {
        String classTitle,liveBookClassID;
        JSONArray bookList;
        LiveBookSection(String classTitle,JSONArray bookList,String liveBookClassID){
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.section_book_item)
                    .headerResourceId(R.layout.section_book_header)
                    .build());
            this.classTitle = classTitle;
            this.bookList  = bookList ;
            this.liveBookClassID = liveBookClassID;
        }

        @Override
        public int getContentItemsTotal() {
            return bookList.length();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            final LiveBookFragment.ItemViewHolder itemViewHolder = new LiveBookFragment.ItemViewHolder(view);
            ViewGroup.LayoutParams itemParam = view.getLayoutParams();
            // Cell height is the column width times Utality.ITEM_RATIO. For a device width of 1080
            // and 3 columns, each column is 360 wide and the height is 360 times the ratio, cast
            // to int.
            itemParam.height = (int) ((Utality.getDeviceWidth() / Utality.getColumnCount()) * Utality.ITEM_RATIO);
            return itemViewHolder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final LiveBookFragment.ItemViewHolder itemViewHolder = (LiveBookFragment.ItemViewHolder) holder;

            // Only bookColor starts as an empty string. If any key lookup before "Color" fails,
            // the JSON catch leaves it empty and the default-color branch below is taken.
            String bookTitle,idBook,thumbnailURL,bookColor ="";
            try {
                // The keys "Book", "Thumbnail", "Url", "Color" and "idBook" are read in that
                // order. A missing key ends the block, so the title and cover are not set in this
                // binding.
                JSONObject bookObj = bookList.getJSONObject(position);
                final String bookName = bookObj.getString("Book");
                thumbnailURL = bookObj.getString("Thumbnail");
                String bookMainUrl = bookObj.getString("Url");
                bookColor = bookObj.getString("Color");
                bookTitle = bookName;
                 idBook = bookObj.getString("idBook");
                itemViewHolder.tvBookTitle.setText(bookTitle);
                // The thumbnail path from the JSON is appended to PageWerkzApp.URL_THUMBNAIL, and
                // the cover placeholder shows until the image loads.
                Glide.with(getActivity())
                        .load(PageWerkzApp.URL_THUMBNAIL + thumbnailURL)
                        .placeholder(R.drawable.cover_placeholder)
                        .into(itemViewHolder.imgBookCover);
            }
            catch(JSONException JSONe){
                JSONe.printStackTrace();
            }
            // Both badges are hidden for every live-book cell.
            itemViewHolder.txtNewAddition.setVisibility(View.GONE);

            itemViewHolder.ivReadNow.setVisibility(View.GONE);

            // A numeric string from 0 to 15 is passed to getColorBottom as an index, any other
            // number falls back to index 1, and an empty value also uses index 1. For example, "7"
            // selects getColorBottom(7) and "20" selects getColorBottom(1). A non-numeric value
            // makes parseInt throw, and the background is left as it was.
            if(!bookColor.equals("")) {
                try {
                    int bookColorCode = Integer.parseInt(bookColor);
                    if(bookColorCode>=0 && bookColorCode<=15) {
                        if(bookColor.startsWith("#")) {
                            Timber.i("COLOR WITH #");
                            String parts[] = bookColor.split(",");
                            Timber.i("COLOR 0" + parts[0]);
                            System.out.print(parts[0]);
                            Timber.i("COLOR 1" + parts[1]);
                            System.out.print(parts[1]);
                            itemViewHolder.tvBookTitle.setBackgroundColor(Color.parseColor(parts[1]));
                        }
                        else
                            itemViewHolder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(bookColor))));
                    }
                    else
                        itemViewHolder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else
                itemViewHolder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));


            // The listener captures the position from this bind, so the click opens the book at
            // the index the cell had when it was last bound.
            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getActivity(),LiveBookDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Re-reads the book from bookList at click time rather than reusing the
                        // values read during the bind.
                        JSONObject jsonBookObject = bookList.getJSONObject(position);
                        String str_book_dir="";
                        File folder;
                                str_book_dir = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(jsonBookObject.getString("Url"));
                                folder = new File(str_book_dir);
                        Timber.e("CHECK FOLDER" + folder.exists());
                        Timber.e("CHECK BOOK OBJ" + jsonBookObject.toString());
                        // The detail screen receives the book's full JSON, the section id and
                        // title, the position as a string, and the fixed markers localBook "1" and
                        // LIVEBOOK "true".
                        intent.putExtra("BOOK JSON OBJECT", jsonBookObject.toString());
                        intent.putExtra("CLASS_ID", liveBookClassID);
                            intent.putExtra("localBook", "1");
                            intent.putExtra("className", classTitle);

                            intent.putExtra("position", position + "");
                            intent.putExtra("LIVEBOOK", "true");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new LiveBookFragment.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

            final LiveBookFragment.HeaderViewHolder headerHolder = (LiveBookFragment.HeaderViewHolder) holder;
            // A class title of exactly "zzzz" is shown as "Catalog"; every other title is shown
            // upper-cased.
            if(classTitle.equals("zzzz"))
                headerHolder.tvTitle.setText("Catalog");
            else
                headerHolder.tvTitle.setText(classTitle.toUpperCase());

            // The count is the number of books in this section.
            headerHolder.txtBookCount.setText(String.valueOf(bookList.length()));

            // Tapping the count shows a short toast naming the section id.
            headerHolder.txtBookCount.setOnClickListener(v ->
                    Toast.makeText(getActivity(), String.format("Clicked on more button from the header of Section %s", liveBookClassID), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Holds the header's title and count views, looked up once per inflated header layout.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView txtBookCount;
        HeaderViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.txtClassTitle);
            txtBookCount = view.findViewById(R.id.txtBookCount);
        }
    }

    /**
     * Holds the cell's root view, which gets the click listener, plus the title, the cover and the
     * two badge views that every bind hides.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder  {
        private final View rootView;
        private final TextView tvBookTitle;
        private final ImageView imgBookCover;
        TextView txtNewAddition;
        private final ImageView ivReadNow ;

        ItemViewHolder(View rootView)  {
            super(rootView);
            this.rootView = rootView;

            this.tvBookTitle = rootView.findViewById(R.id.item_label);
            this.imgBookCover = rootView.findViewById(R.id.bookThumbnail);
            this.txtNewAddition = rootView.findViewById(R.id.txtNewAddition);
            this.ivReadNow = rootView.findViewById(R.id.iv_read_now);
        }
    }

}
