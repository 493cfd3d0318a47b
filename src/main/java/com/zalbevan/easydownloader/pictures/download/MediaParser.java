/*
 * Turns the HTML of a fetched page into download targets. extractMediaLinks scans every script
 * element for the one assigning window._sharedData, parses that JSON and maps a file name built
 * from the post owner's username and the media URL's extension to each image or video URL. A post
 * with several children yields one entry per child. extractTikTokMedia reads the JSON inside the
 * element with id videoObject and returns a map with the keys "name" and "url". Neither method
 * keeps state between calls, so a fresh instance per page works.
 */
package com.zalbevan.easydownloader.pictures.download;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MediaParser {

    // Parse a HTML page and extract media information, such as the url and the file name that it should have
    // in the Downloads folder.
    Multimap<String, String> extractMediaLinks(String urlPageCode) throws MalformedURLException, JSONException {
        // A multimap lets one name hold several URLs, which happens because all children share the
        // username: two jpg images both land under "user.jpg".
        Multimap<String, String> mediaInf = ArrayListMultimap.create();

        for (Element script : Jsoup.parse(urlPageCode).getElementsByTag("script")) {
            for (DataNode dataNode : script.dataNodes()) {
                // Only data nodes with the shared-data assignment are parsed and other scripts are
                // skipped; if several match, each adds its entries to the same multimap.
                if (dataNode.getWholeData().contains("window._sharedData = {")) {

                    // Strips the assignment prefix and the closing semicolon so that the rest parses
                    // as one JSON object.
                    String jsonSplit = dataNode.getWholeData().replace("window._sharedData = ", "").replaceAll(";\\s*$", "");
                    JSONObject json = new JSONObject(jsonSplit);

                    // A missing entry_data, PostPage, graphql or shortcode_media key throws
                    // JSONException, which ends the whole parse with no partial result.
                    JSONArray jsonArray = json.getJSONObject("entry_data").getJSONArray("PostPage");
                    // Only the first PostPage entry is read.
                    JSONObject shortcodeMedia = ((JSONObject) jsonArray.get(0)).getJSONObject("graphql")
                            .getJSONObject("shortcode_media");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date currentTime = new Date();
                    // A post with edge_sidecar_to_children holds several media items, and each
                    // edge's node is named and stored like a single post below.
                    if (shortcodeMedia.has("edge_sidecar_to_children")) {
                        jsonArray = shortcodeMedia.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject node = ((JSONObject) jsonArray.get(i)).getJSONObject("node");
                            String fileName;
                            Object mediaUrl;
                            if (node.getBoolean("is_video")) {
                                // A malformed URL string throws MalformedURLException out of this
                                // method.
                                String extension = FilenameUtils.getExtension(new URL(node.get("video_url").toString()).getPath());
                                // The name is the owner's username, a dot, and the value
                                // FilenameUtils.getExtension returns for the media URL path. All children share
                                // the username, so names differ only by that value.
                                fileName = shortcodeMedia.getJSONObject("owner").get("username") + "." + extension;
                                mediaUrl = node.get("video_url");
                            } else {
                                String extension = FilenameUtils.getExtension(new URL(node.get("display_url").toString()).getPath());
                                fileName = shortcodeMedia.getJSONObject("owner").get("username") + "." + extension;
                                mediaUrl = node.get("display_url");
                            }
                            // put appends, so a repeated name collects more URLs instead of
                            // replacing the earlier one.
                            mediaInf.put(fileName, mediaUrl.toString());
                        }
                    } else {
                        // Single-media post: the same naming rule applied to the top-level
                        // shortcode_media object.
                        String fileName;
                        Object mediaUrl;
                        if (shortcodeMedia.getBoolean("is_video")) {
                            String extension = FilenameUtils.getExtension(new URL(shortcodeMedia.get("video_url").toString()).getPath());
                            fileName = shortcodeMedia.getJSONObject("owner").get("username") + "." + extension;
                            mediaUrl = shortcodeMedia.get("video_url");
                        } else {
                            String extension = FilenameUtils.getExtension(new URL(shortcodeMedia.get("display_url").toString()).getPath());
                            fileName = shortcodeMedia.getJSONObject("owner").get("username") + "." + extension;
                            mediaUrl = shortcodeMedia.get("display_url");
                        }
                        mediaInf.put(fileName, mediaUrl.toString());
                    }
                }
            }
        }
        return mediaInf;
    }

    Map<String,String> extractTikTokMedia(String urlPageCode) throws JSONException {
        Map<String, String> mediaInf = new HashMap<>();
        // Jsoup's getElementById returns null when no element has id videoObject, and get(0) needs
        // at least one data node, so pages without that script fail with an unchecked exception
        // rather than JSONException.
        String videoObjectJson = Jsoup.parse(urlPageCode).getElementById("videoObject").dataNodes().get(0).toString();

        final JSONObject jsonObject = new JSONObject(videoObjectJson);
        // The author name keeps only ASCII letters, digits, space, dot, underscore and hyphen, so
        // "Ana_Ö/!" becomes "Ana_" and the file "Ana_.mp4"; a name with nothing left gives ".mp4".
        mediaInf.put("name", jsonObject.getJSONObject("author")
                .get("name").toString().replaceAll("[^a-zA-Z0-9 ._-]","" ) + ".mp4");

        // contentUrl is stored as the video's download URL.
        mediaInf.put("url", jsonObject.get("contentUrl").toString());

        return mediaInf;
    }
}
