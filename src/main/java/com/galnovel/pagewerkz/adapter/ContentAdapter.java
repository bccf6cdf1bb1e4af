/*
 * Renders a book's table of contents from an array of string maps and, on tap, drives the reader
 * held by BookActivity to the chosen page. Each row shows a title, or an indented, smaller
 * subtitle for entries whose Type is neither 0 nor 1, plus a colour bar from ColorHex and a page
 * label. The selected row is filled with its own colour. A tap records the page in
 * BookActivity.histArr, loads that page's HTML file into the web view and saves the current page.
 * It then switches BookActivity's static views from the contents list to the reader, so this click
 * path relies on those fields and on PageWerkzApp.getBookActivity being set.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;

import java.io.File;
import java.util.Map;

import timber.log.Timber;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.MyViewHolder> {

    private Context context;
    /**
     * Each map is read for Type, ColorHex, PageNumDisplay and PID, and for Title or SubTitle
     * depending on Type. Type must be present because it is compared without a null check.
     */
    private Map<String, String> contents[];
    private ContentAdapter adapter;
    /**
     * selected is the highlighted row index, 0 until set; pageNumber holds the last value
     * delivered to the getCurrentPage callback in the click handler.
     */
    private int selected, pageNumber = 0;
    private String book_dir;


    public ContentAdapter(Context context, Map<String, String>[] contents, String book_dir) {
        this.context = context;
        this.contents = contents;
        this.book_dir = book_dir;
        adapter = this;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTitle, textViewColor, textPageNum;

        public MyViewHolder(View view) {
            super(view);

            textViewTitle = view.findViewById(R.id.textContentTitle);
            textViewColor = view.findViewById(R.id.textContentColor);
            textPageNum = view.findViewById(R.id.txtPageNum);

        }

    }

    public void setSelectedPage(int position) {
        this.selected = position;
    }

    @Override
    public int getItemCount() {
        return contents.length;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_content, parent, false);

        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Map<String, String> content = contents[position];


        String title = "";

        String Type = content.get("Type");
        // Types 0 and 1 use an 18 dp indent and 13 dp text. Any other type shows SubTitle with a
        // 31 dp indent and 11 dp text.
        int padding = 18;
        int size = 13;

        if (Type.equals("0")) {
            title = content.get("Title");
        } else if (Type.equals("1")) {
            title = content.get("Title");

        } else {
            title = content.get("SubTitle");
            padding = 31;
            size = 11;
        }


        String toc_colour = content.get("ColorHex");
        String pageremark = content.get("PageNumDisplay");


        float density = context.getResources().getDisplayMetrics().density;
        holder.textViewTitle.setText(title + "");
        holder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

        // Converts dp to pixels with rounding; at density 2.0, an 18 dp indent becomes (int) 36.5
        // = 36 px.
        holder.textViewTitle.setPadding((int) (padding * density + 0.5f), 0, 0, 0);

        holder.textPageNum.setText(pageremark + "");
        ViewGroup.LayoutParams params = holder.textViewColor.getLayoutParams();
        // The colour bar is 8 dp wide; at density 3.0 that is (int) 24.5 = 24 px.
        params.width = (int) (8 * density + 0.5f); // width in pixels
        holder.textViewColor.setLayoutParams(params);

        // ColorHex must be a string Color.parseColor accepts, such as #ffffff, or binding throws.
        holder.textViewColor.setBackgroundColor(Color.parseColor(toc_colour));

        if (selected == position) {
            Timber.i("hah : Selected %d Position %d", selected, position);
            // A white entry gets black text so the title stays readable, and any other colour gets
            // white text.
            if (toc_colour != null && toc_colour.equals("#ffffff")) {
                holder.itemView.setBackgroundColor(Color.parseColor(toc_colour));
                holder.textViewTitle.setTextColor(Color.BLACK);
            } else {
                holder.itemView.setBackgroundColor(Color.parseColor(toc_colour));
                holder.textViewTitle.setTextColor(Color.WHITE);
            }

            // A page label of TG overrides both colours with a dedicated background and black
            // text.
            if (holder.textPageNum.getText().equals("TG")) {
                holder.textViewTitle.setTextColor(Color.BLACK);
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.color_toc_tg_bg));
            }


        } else {
            // Unselected rows are reset explicitly because recycled holders may carry a previous
            // highlight.
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.textViewTitle.setTextColor(Color.BLACK);
        }


        //for listening click
        String finalTitle = title;
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The tapped index becomes the highlighted row before the page loads.
                        adapter.setSelectedPage(position);
                        try {
                            BookActivity bookactivity = PageWerkzApp.getBookActivity();
                            // pageNumber is only updated inside this callback. The history check
                            // below uses whatever value pageNumber holds when execution reaches
                            // it.
                            PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new BookActivity.PageNumCallBack() {
                                @Override
                                public void pageNumSuccess(final String result) {
                                    Timber.d("PAGE NUM RESULT %s ", result);
                                    pageNumber = Integer.parseInt(result);
                                }
                            });
                            // A page is pushed when the history is empty or differs from the last
                            // entry. For example, history [3] stays [3] for page 3 and becomes [3,
                            // 5] for page 5.
                            if (BookActivity.histArr.size() < 1) {
                                BookActivity.histArr.add(pageNumber);
                            } else if (pageNumber != BookActivity.histArr.get(BookActivity.histArr.size() - 1)) {
                                BookActivity.histArr.add(pageNumber);
                                Timber.d("CLICK HIST %s", BookActivity.histArr.toString());
                            }
                            // This loading dialog is dismissed by the delayed handler near the
                            // end, 1800 ms after the tap, not when the page finishes loading.
                            BookActivity.showLoadingDialog();
                            String currentPage = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + contents[position].get("PID") + ".html";
                            Timber.e("CONTENT LENGTH" + (contents.length - 1));

                            PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), result -> Timber.d("PAGE NUM RESULT 2 %s Result", result));
                            selected = position;
                            Timber.e("LOAD URL %s", currentPage);
                            Timber.e("GET BOOK ACTIVITY" + PageWerkzApp.getBookActivity());
                            bookactivity.getWebView().loadUrl(currentPage);

                            Timber.d("Book search from adapter inside %s", BookActivity.isPageSearch);

                            // In page-search mode the search box is cleared; otherwise its current
                            // text is stored as the search keywords.
                            if (BookActivity.isPageSearch) {
                                BookActivity.contentWordSearch.setText("");
                            } else {
                                PageWerkzApp.setSearchKeywords(BookActivity.contentWordSearch.getText().toString());
                            }

                            Timber.e("CHECK URL" + BookActivity.webview.getUrl());
                            BookActivity.txtPageNumber.setVisibility(View.VISIBLE);
                            String LAST = PageWerkzApp.getLastRowPageNum(book_dir, BookActivity.userType);

                            PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), result -> Timber.d("PAGE NUM RESULT 2 %s Result", result));
                            try {
                                // The row index is saved as the current page; if that call throws,
                                // the callback's pageNumber is saved instead.
                                PageWerkzApp.setCurrentPage(PageWerkzApp.getSelectedBookID(), String.valueOf(selected));
                            } catch (Exception e) {
                                Timber.d("hah : PID %s GGG %s", contents[position].get("PID"), pageNumber);
                                PageWerkzApp.setCurrentPage(PageWerkzApp.getSelectedBookID(), String.valueOf(pageNumber));
                                e.printStackTrace();
                            }

                            PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), result -> Timber.d("PAGE NUM RESULT 222 %s Result", result));
                            bookactivity.navigationShowHide();
                            String CPN = PageWerkzApp.getPageNumber(book_dir, contents[position].get("PID"));
                            // The label reads "Pg current/last", for example Pg 4/120, with both
                            // values looked up by book_dir.
                            BookActivity.txtPageNumber.setText(String.format("Pg %s/%s", CPN, LAST));


                            // From here the contents list is hidden and the web view, book bar and
                            // bottom bar are shown, while the search and page bars are hidden.
                            BookActivity.currentPosition = 1;
                            BookActivity.tocView.setVisibility(View.INVISIBLE);
                            BookActivity.webview.setVisibility(View.VISIBLE);

                            BookActivity.txtBookSubTitle.setText(finalTitle);

                            bookactivity.showFloatMenu();

                            BookActivity.bookBar.setVisibility(View.VISIBLE);
                            BookActivity.bookSearchBar.setVisibility(View.INVISIBLE);
                            BookActivity.wordSearchBar.setVisibility(View.INVISIBLE);

                            BookActivity.pageBar.setVisibility(View.INVISIBLE);
                            BookActivity.bottomBar.setVisibility(View.VISIBLE);

                            BookActivity.updateUserSpinner();
                            // The seek bar follows the row index, keeping it in step with the
                            // chosen entry.
                            BookActivity.seekBar.setProgress(position);
                            BookActivity.hideBookKeyboard();
                            new Handler().postDelayed(() -> BookActivity.dismissDialog(), 1800);


                            Timber.d("HIST DATA %s", BookActivity.histArr.toString());


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );


    }


}
