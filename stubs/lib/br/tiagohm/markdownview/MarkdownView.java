// Stand-in for the unserved MarkdownView library (com.github.tiagohm.MarkdownView): a WebView that
// renders Markdown to HTML with commonmark and shows it with its style sheets.
package br.tiagohm.markdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import br.tiagohm.markdownview.css.InternalStyleSheet;

public class MarkdownView extends WebView {
    private final List<InternalStyleSheet> styleSheets = new ArrayList<>();
    private boolean escapeHtml = true;

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addStyleSheet(InternalStyleSheet styleSheet) {
        styleSheets.add(styleSheet);
    }

    /** false lets HTML written in the Markdown through as HTML; true shows it as text. */
    public void setEscapeHtml(boolean escapeHtml) {
        this.escapeHtml = escapeHtml;
    }

    public void loadMarkdown(String text) {
        String body = HtmlRenderer.builder().escapeHtml(escapeHtml).build()
                .render(Parser.builder().build().parse(text));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>\n");
        for (InternalStyleSheet styleSheet : styleSheets) {
            html.append(styleSheet.toCss());
        }
        html.append("</style></head><body>\n").append(body).append("</body></html>");
        loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }
}
