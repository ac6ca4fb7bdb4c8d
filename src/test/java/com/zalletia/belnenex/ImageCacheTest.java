package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 22: the image cache service. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    @Test
    public void theCacheServiceWritesTheFolders720pCopies() throws Exception {
        Phone.setUp();
        File big = Phone.file("DCIM/Camera/big.jpg", 700 * 1024);
        Service cache = Robolectric.buildService(ImageCacheService.class,
                new Intent("com.zalletia.belnenex.intent.CACHE_480X320").putExtra("dir", big.getParent())).create().get();
        cache.onStartCommand(new Intent().putExtra("dir", big.getParent()), 0, 1);
        File root = Environment.getExternalStorageDirectory();
        File copy = new File(root, ".esharecache/720p/" + big.getAbsolutePath().replace(root.getAbsolutePath(), "").replace("/", "$"));
        Phone.waitFor("the 720p copy", copy::exists);
    }
}
