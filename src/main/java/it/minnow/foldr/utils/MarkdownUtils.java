package it.minnow.foldr.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Handles only a small markdown subset: **bold** or __bold__, *italic* or _italic_, `code`,
 * [text](url) links and line breaks. Markers never span lines, and anything else is shown as
 * typed.
 */
public class MarkdownUtils {

    /**
     * The text is HTML-escaped first, so markup typed in the input shows as text. An underscore
     * only marks italics at a word edge, so names like "device_id" are left alone.
     */
    public static Spanned simpleMarkdownToHtml(String markdown) {
        String html = TextUtils.htmlEncode(markdown);
        html = html.replaceAll("`([^`\n]+)`", "<tt>$1</tt>");
        html = html.replaceAll("\\*\\*([^*\n]+)\\*\\*", "<b>$1</b>");
        html = html.replaceAll("__([^_\n]+)__", "<b>$1</b>");
        html = html.replaceAll("\\*([^*\n]+)\\*", "<i>$1</i>");
        html = html.replaceAll("(?<!\\w)_([^_\n]+)_(?!\\w)", "<i>$1</i>");
        html = html.replaceAll("\\[([^\\]\n]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>");
        // Html.fromHtml folds newlines into spaces, so each one becomes an explicit break. A blank
        // line gives two breaks, which separates paragraphs.
        html = html.replaceAll("\r?\n", "<br>");
        return Html.fromHtml(html);
    }
}
