package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** The image cache service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
    @Test
    public void theCacheServiceWritesTheFolders720pCopies() throws Exception {
        Phone.setUp();
        // a camera picture: 2048x1536 of noise, so its JPEG is over the 640 KB that gets a copy
        File big = Phone.file("DCIM/Camera/big.jpg", 0);
        // A fixed seed gives the same noise on every run. Noise barely compresses, so the JPEG
        // stays over the 640 KB size.
        int[] pixels = new Random(7).ints(2048 * 1536).toArray();
        try (FileOutputStream out = new FileOutputStream(big)) {
            Bitmap.createBitmap(pixels, 2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // read here first: the host's native graphics can't start up on the service's worker thread
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(big.getPath(), size);
        assertEquals(1536, size.outHeight);
        Service cache = Robolectric.buildService(ImageCacheService.class,
                new Intent("com.zalletia.belnenex.intent.CACHE_480X320").putExtra("dir", big.getParent())).create().get();
        // The start is called directly with the folder in the "dir" extra. Robolectric does not
        // run it from the build's intent.
        cache.onStartCommand(new Intent().putExtra("dir", big.getParent()), 0, 1);
        File root = Environment.getExternalStorageDirectory();
        // The copy's name is the file's path under the storage root with every "/" made "$". For
        // example, a root of /x and the file /x/DCIM/Camera/big.jpg give "$DCIM$Camera$big.jpg".
        File copy = new File(root, ".esharecache/720p/" + big.getAbsolutePath().replace(root.getAbsolutePath(), "").replace("/", "$"));
        // the sample size halves it to fit 1280x720's height
        Phone.waitFor("the 720p copy", () -> {
            // The options still have inJustDecodeBounds set, so only the size is read.
            BitmapFactory.decodeFile(copy.getPath(), size);
            // The width stays at or below zero while the copy is missing or not yet decodable. A
            // width of 2048 would be the full-size picture.
            return size.outWidth > 0 && size.outWidth < 2048;
        });
        // 2048 and 1536 each divided by a sample size of 2 give 1024 and 768.
        assertEquals(1024, size.outWidth);
        assertEquals(768, size.outHeight);
    }
}
