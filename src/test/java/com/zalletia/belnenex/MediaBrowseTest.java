package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.escreen.log.FileSearcher;
import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Browsing the phone's media. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowseTest {
    private MainActivity main;

    private void tap(int id) throws InterruptedException {
        Phone.tap(main, id);
        // The condition always holds, so only waitFor's final idle runs. That lets the tap's
        // posted work finish.
        Phone.waitFor("the tap", () -> true);
    }

    private static List<String> names(android.widget.Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Both the list and the grid hold File items. Any other item type fails this cast.
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    private void back() {
        // Only the key down is sent; the screen acts on onKeyDown alone.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void foldersImagesAudioVideoDocumentsAndTwoBacksToExit() throws Exception {
        Phone.setUp();
        Phone.file("Music/song.mp3", 10);
        Phone.file("Pictures/a.jpg", 10);
        Phone.file("Pictures/b.png", 10);
        Phone.file("Movies/clip.mp4", 10);
        Phone.file("Documents/notes.pdf", 10);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.file_list);
        GridView grid = main.findViewById(R.id.gridview);
        // Waits for the media scan to list the storage root.
        Phone.waitFor("the storage listing", () -> names(list.getAdapter()).contains("Music"));

        tap(R.id.layout_audio);
        Phone.waitFor("the audio", () -> names(list.getAdapter()).equals(List.of("song.mp3")));
        assertTrue(main.findViewById(R.id.layout_audio).isSelected());
        tap(R.id.layout_video);
        // Video and documents are checked straight after the tap because the scan has already
        // listed them.
        assertEquals(List.of("clip.mp4"), names(list.getAdapter()));
        tap(R.id.layout_document);
        assertEquals(List.of("notes.pdf"), names(list.getAdapter()));

        tap(R.id.layout_image);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(List.of("Pictures"), names(grid.getAdapter()));
        grid.performItemClick(null, 0, 0);
        Phone.waitFor("the folder's images", () -> names(grid.getAdapter()).size() == 2);
        // The images of a folder show three to a row.
        assertEquals(3, grid.getNumColumns());
        back();
        Phone.waitFor("the image folders", () -> names(grid.getAdapter()).equals(List.of("Pictures")));

        tap(R.id.layout_directory);
        assertEquals(View.VISIBLE, list.getVisibility());
        int music = names(list.getAdapter()).indexOf("Music");
        Phone.tapItem(list, music);
        // The folder listing starts with the ".#" entry, ahead of its files.
        Phone.waitFor("the folder", () -> names(list.getAdapter()).equals(List.of(".#", "song.mp3")));
        back();
        Phone.waitFor("the storage listing", () -> names(list.getAdapter()).contains("Music"));

        back();
        // The first back at the storage root does not exit. Only the second back in a row finishes
        // the screen.
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSearchStartedAgainListsEachFileOnceAndItsFoldersStillShow() throws Exception {
        Phone.setUp();
        for (int i = 0; i < 3000; i++) {
            // 3000 files in folders of 20: i / 20 runs from 0 to 149, giving 150 folders.
            Phone.file("Music/" + i / 20 + "/song" + i + ".mp3", 1);
        }
        File pictures = Phone.file("Pictures/a.jpg", 10).getParentFile();
        FileSearcher searcher = FileSearcher.getInstance(Phone.app());
        // a folder in the grid that the search holds nothing of, as while it searches again
        searcher.clearResults();
        ImageFileAdapter folders = new ImageFileAdapter(Phone.app());
        folders.setFiles(List.of(pictures));
        // The label is the folder name, two tabs and the number of its images the search holds,
        // which is 0 after the clear.
        assertEquals("Pictures\t\t0", ((TextView) folders.getView(0, null, null).findViewById(R.id.image_name1)).getText().toString());

        searcher.startSearch(() -> { });
        // A second start while the first search runs must not list any file twice.
        searcher.startSearch(() -> { });
        Phone.waitFor("the search", () -> searcher.getImageFolders().size() == 1);
        // Gives a second pass time to add duplicates, so that the exact count below would catch
        // them.
        Thread.sleep(500);
        // Exactly one entry per file written above.
        assertEquals(3000, searcher.getAudioFiles().size());
    }
}
