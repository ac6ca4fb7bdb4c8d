package com.zalletia.escreen.log;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class StorageUtils {
	public static ArrayList<File> getExternalDirs(Context context) {
		 ArrayList<File> roots=new ArrayList<File>();
		for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
			if (file != null) {
                // The app-specific part of each path is stripped to get the volume root. Volumes
                // that are not available are skipped.
                String path = file.getAbsolutePath().replaceAll("/Android/data/" + context.getPackageName() + "/files", "");
                Logger.debug("path: " + path);
				roots.add(new File(path));
			}
		}
		return roots;
	}
}
