package com.galnovel.pagewerkz.livebook.livebookfragment.contract;

import org.json.JSONArray;

/**
 * Contract between the live-book tab and its presenter; the presenter drives the view only
 * through these calls.
 */
public interface LiveBookContract {

    interface View {
        void showLoading();

        void hideLoading();

        void showInternetError();

        void showBooks(JSONArray books);

        void showLoadError(String errorCode);
    }

    interface Presenter {
        /**
         * Results come back through showBooks, showLoadError or showInternetError.
         */
        void getLiveBooks();
    }
}
