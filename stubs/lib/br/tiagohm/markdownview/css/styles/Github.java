// Stand-in for the unserved MarkdownView library (com.github.tiagohm.MarkdownView): a plain style
// sheet in the look of GitHub's Markdown pages.
package br.tiagohm.markdownview.css.styles;

import br.tiagohm.markdownview.css.InternalStyleSheet;

public class Github extends InternalStyleSheet {
    public Github() {
        addRule("body", "font-family: sans-serif; color: #333333; line-height: 1.5; word-wrap: break-word");
        addRule("a", "color: #4078c0; text-decoration: none");
        addRule("h1, h2", "padding-bottom: 0.3em; border-bottom: 1px solid #eeeeee");
        addRule("h1, h2, h3, h4, h5, h6", "margin-top: 1em; margin-bottom: 0.5em; font-weight: bold");
        addRule("p, ul, ol, blockquote, pre, table", "margin-top: 0; margin-bottom: 1em");
        addRule("blockquote", "padding: 0 1em; color: #777777; border-left: 0.25em solid #dddddd");
        addRule("code", "padding: 0.2em 0.4em; font-family: monospace; background-color: #f7f7f7; border-radius: 3px");
        addRule("pre", "padding: 1em; overflow: auto; background-color: #f7f7f7; border-radius: 3px");
        addRule("pre code", "padding: 0; background-color: transparent");
        addRule("table", "border-collapse: collapse");
        addRule("th, td", "padding: 6px 13px; border: 1px solid #dddddd");
        addRule("img", "max-width: 100%");
        addRule("hr", "height: 1px; border: 0; background-color: #e7e7e7");
    }
}
