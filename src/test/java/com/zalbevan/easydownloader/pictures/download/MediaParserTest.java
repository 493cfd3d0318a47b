/*
 * Checks MediaParser against fixed page strings, with no network involved. Instagram pages come
 * from QActivityTest's shared-data template and TikTok pages from its video-object template, and
 * each page is passed straight to the parser. Results are compared either as name-to-link
 * multimaps or as a name/url map.
 */
package com.zalbevan.easydownloader.pictures.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableListMultimap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaParserTest {

    private final MediaParser parser = new MediaParser();

    @Test
    public void singleVideoPostIsNamedAfterItsOwner() throws Exception {
        // The file name is the owner's username plus the extension for the media kind. The video
        // link keeps its query string, and display_url is passed over because is_video is true.
        String page = String.format(QActivityTest.SHARED_DATA, "{\"owner\":{\"username\":\"anna\"},"
                + "\"is_video\":true,\"video_url\":\"https://cdn.example/v/clip.mp4?x=1\",\"display_url\":\"https://cdn.example/p.jpg\"}");

        assertEquals(ImmutableListMultimap.of("anna.mp4", "https://cdn.example/v/clip.mp4?x=1"),
                ImmutableListMultimap.copyOf(parser.extractMediaLinks(page)));
    }

    @Test
    public void carouselGivesEveryChildByItsOwnKind() throws Exception {
        String page = String.format(QActivityTest.SHARED_DATA, "{\"owner\":{\"username\":\"anna\"},\"edge_sidecar_to_children\":"
                + "{\"edges\":[{\"node\":{\"is_video\":false,\"display_url\":\"https://cdn.example/1.jpg\"}},"
                + "{\"node\":{\"is_video\":true,\"video_url\":\"https://cdn.example/2.mp4\",\"display_url\":\"https://cdn.example/2.jpg\"}},"
                + "{\"node\":{\"is_video\":false,\"display_url\":\"https://cdn.example/3.jpg\"}}]}}");

        // List multimaps compare name by name, so this checks that both pictures stay in page
        // order under anna.jpg and that the video sits alone under anna.mp4. It does not check the
        // order between the two names.
        assertEquals(ImmutableListMultimap.of("anna.jpg", "https://cdn.example/1.jpg", "anna.jpg", "https://cdn.example/3.jpg",
                        "anna.mp4", "https://cdn.example/2.mp4"),
                ImmutableListMultimap.copyOf(parser.extractMediaLinks(page)));
    }

    @Test
    public void pageWithoutTheSharedDataGivesNothing() throws Exception {
        // Markup with no window._sharedData script gives an empty result rather than an error.
        assertTrue(parser.extractMediaLinks("<html><body><script>var a = 1;</script></body></html>").isEmpty());
    }

    @Test
    public void tikTokVideoIsNamedAfterItsAuthor() throws Exception {
        // There is no server in this test, so the {base} placeholder is replaced by hand.
        Map<String, String> media = parser.extractTikTokMedia(String.format(QActivityTest.TIKTOK, "Bob Smith")
                .replace("{base}", "https://cdn.example"));

        assertEquals("Bob Smith.mp4", media.get("name"));
        assertEquals("https://cdn.example/v/tt.mp4", media.get("url"));
        // A slash in the author name is removed, so "bo.lee/.x" becomes the flat name
        // "bo.lee.x.mp4" rather than a path.
        assertEquals("bo.lee.x.mp4", parser.extractTikTokMedia(String.format(QActivityTest.TIKTOK, "bo.lee/.x")).get("name"));
    }
}
