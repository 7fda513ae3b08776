/*
 * Checks the extension and saved-name helpers under Robolectric, which supplies the Uri parsing
 * getFileExtension relies on.
 */
package com.quavevik.downloadtube;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void extensionComesFromTheLastPathSegmentOnly() {
        // Dots in the query and fragment are ignored; only clip.mp4 is looked at.
        assertEquals(".mp4", Utils.getFileExtension("https://example.com/v/clip.mp4?t=1.x#a.b"));
        assertEquals("", Utils.getFileExtension("https://example.com/v.d/clip"));
        // A link with no path at all gives "", just as a null link does.
        assertEquals("", Utils.getFileExtension("https://example.com"));
        assertEquals("", Utils.getFileExtension(null));
    }

    @Test
    public void savedNameDropsQueryAndReplacesUnsafeCharacters() {
        assertEquals("/my_clip_1_.mp4", Utils.normalizzaStringaPerDownload("/my clip(1).mp4?t=1#x"));
    }
}
