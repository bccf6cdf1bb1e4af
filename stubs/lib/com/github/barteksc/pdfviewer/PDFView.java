// Stand-in for the unserved PDF view (com.github.barteksc:android-pdf-viewer): a renderer, so a
// plain view that draws no pages; it opens the document and reports it as one page, or the error.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param uri a content: or file: Uri, or a plain file path */
    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri uri;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                    : getContext().getContentResolver().openInputStream(uri)) {
                byte[] header = new byte[5];
                if (in.read(header) != header.length
                        || !new String(header, StandardCharsets.US_ASCII).equals("%PDF-")) {
                    throw new IOException("Not a PDF document: " + uri);
                }
            } catch (IOException | SecurityException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            // This stub always reports one page and calls the listeners synchronously inside load.
            // The library decodes on a background task and reports the document's real page count.
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(1);
            }
        }
    }
}
