// Stand-in for the unserved MarkdownView library (com.github.tiagohm.MarkdownView): CSS rules that
// a MarkdownView puts into the pages it renders.
package br.tiagohm.markdownview.css;

public class InternalStyleSheet {
    private final StringBuilder css = new StringBuilder();

    /** Adds "selector { declaration }"; later rules win, as in any style sheet. */
    public void addRule(String selector, String declaration) {
        css.append(selector).append(" { ").append(declaration).append(" }\n");
    }

    public String toCss() {
        return css.toString();
    }
}
