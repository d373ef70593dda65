/*
 * Turns HTML into plain text through regex replacements in a fixed order. The single shared
 * instance holds no state.
 */
package com.calvodex.servicedesk.utils;

public class HtmlParser
{
    private static HtmlParser htmlParser = new HtmlParser();

    private HtmlParser()
    {
    }

    public static HtmlParser getInstance()
    {
        return htmlParser;
    }

    /**
     * Drops head, style and script, turns line-ending elements into line breaks, strips the other
     * tags and decodes the common entities.
     */
    public String getPlainTextFromHtml(String html)
    {
        if (html == null)
        {
            return "";
        }
        // Head, style and script are removed with their content first. The backreference makes the
        // closing tag match the opening one, and (?is) lets the match span lines.
        String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6])>", "\n")
                .replaceAll("<[^>]*>", "");
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and is not turned into "<".
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").trim();
    }
}
