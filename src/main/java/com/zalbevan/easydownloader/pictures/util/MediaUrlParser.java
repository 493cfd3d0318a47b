/*
 * Pulls every http or https link out of free text, in reading order.
 */
package com.zalbevan.easydownloader.pictures.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUrlParser {

    private static final Pattern URL = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * The URLs in a text, in the order they appear.
     */
    public static List<String> extractUrls(String text) {
        // Text with no link gives an empty list.
        List<String> urls = new ArrayList<>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
