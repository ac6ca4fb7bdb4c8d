package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The paths the receiver fetches and the types it plays them by. */
public class PathsAndTypesTest {

    @Test
    public void pathEncoderKeepsTheSlashesAndEncodesEachSegment() {
        // Slashes stay as they are. Each segment is percent-encoded as UTF-8: the space becomes
        // %20 and ü becomes %C3%BC, and "+", "#" and "?" are encoded too.
        assertEquals("/sdcard/My%20Music/%C3%BC%2B%23%3F.mp3", PathEncoder.encode("/sdcard/My Music/ü+#?.mp3"));
        // An empty path stays empty.
        assertEquals("", PathEncoder.encode(""));
    }

    @Test
    public void mimeTypesGoByTheExtensionWithAGenericFallback() {
        // The extension matches regardless of case.
        assertEquals("image/jpeg", MimeTypes.getMimeType("/DCIM/A.JPG"));
        assertEquals("audio/mpeg", MimeTypes.getMimeType("song.mp3"));
        assertEquals("video/mp4", MimeTypes.getMimeType("/Movies/clip.mp4"));
        assertEquals("application/vnd.android.package-archive", MimeTypes.getMimeType("app.apk"));
        // The dot in the folder name "dir.d" is not read as an extension. A file with no extension
        // falls back to the generic type.
        assertEquals("application/octet-stream", MimeTypes.getMimeType("/data/dir.d/README"));
        // An unknown extension falls back the same way.
        assertEquals("application/octet-stream", MimeTypes.getMimeType("archive.xyz"));
    }
}
