/*
 * Decodes image files at reduced size and saves JPEG copies for 720p and 1080p under hidden
 * folders in external storage. decodeDownsampled and decodeBounded first read only the image
 * bounds, then pick an inSampleSize from the integer ratio of size to target. The cache methods
 * name each copy after the source path, skip files already cached, and write only when a bitmap
 * was decoded. Only cacheDir, set when the class loads, is shared.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.escreen.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ThumbnailCache
{
	private static ThumbnailCache instance;
	/**
	 * Read once when the class loads and used both for the cache root and for shortening source
	 * paths.
	 */
	private static String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ThumbnailCache()
	{

	}
	
	/**
	 * Lazily created on first call and reused afterwards.
	 */
	public static ThumbnailCache getInstance()
	{
		if (instance == null)
		{
			instance = new ThumbnailCache();
		}
		return instance;
	}
	
	public Bitmap decodeDownsampled(String path)
	{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    options.inSampleSize = 1;
	    BitmapFactory.decodeFile(path, options);
	    // The division is integer division before Math.ceil, so ratios round down. A 1000x1500
	    // image gives 1500/320 = 4 and 1000/480 = 2, so the sample size is 4; a 600x400 image
	    // gives 1 and 1, so it is decoded at full size.
	    int heightRatio = (int)Math.ceil(options.outHeight / 320);
	    int widthRatio = (int)Math.ceil(options.outWidth / 480);
	    options.inSampleSize = (heightRatio > 1 || widthRatio > 1) ? (heightRatio > widthRatio ? heightRatio : widthRatio) : 1;
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	public Bitmap decodeBounded(String path, int maxWidth, int maxHeight)
	{
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    options.inSampleSize = 1;
	    // With inJustDecodeBounds set, decodeFile fills only the out sizes and returns null, so
	    // bitmap stays null unless the full decode below runs.
	    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
	    int heightRatio = (int)Math.ceil(options.outHeight / maxHeight);
	    int widthRatio = (int)Math.ceil(options.outWidth / maxWidth);
	    // For a 4000x3000 image with 1920x1080 bounds, the ratios are 3000/1080 = 2 and 4000/1920
	    // = 2, so it is sampled by 2.
	    options.inSampleSize = (heightRatio > 1 || widthRatio > 1) ? (heightRatio > widthRatio ? heightRatio : widthRatio) : 1;
	    // only files over 640 KB are decoded; smaller ones return the bounds-only result
	    if(new File(path).length() > 1024 * 640){
	    	options.inJustDecodeBounds = false;
		    bitmap = BitmapFactory.decodeFile(path, options);
	    }
	    return bitmap;
	}
	
	public void cache720p(File file){
		File dir720p = new File(cacheDir + "/.esharecache/720p/");
		if(!dir720p.exists()){
			dir720p.mkdirs();
		}
		// The path has cacheDir removed and each "/" turned into "$", so cacheDir + "/DCIM/a.jpg"
		// is stored as "$DCIM$a.jpg".
		File cacheFile = new File(cacheDir + "/.esharecache/720p/" + file.getAbsolutePath().replace(cacheDir, "").replace("/", "$"));
		// An existing copy is never rewritten, even if the source has changed since.
		if(cacheFile.exists()){
			return;
		}
		Bitmap bitmap = decodeBounded(file.getAbsolutePath(), 1280, 720);
		String fileName = file.getName().toLowerCase(Locale.ENGLISH);
		FileOutputStream out;
		try
		{
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// Nothing is written when the bitmap is null, for example for a file of 640 KB or
			// less, so a later call tries again.
			if(bitmap != null && format != null){
				out = new FileOutputStream(cacheFile);
				bitmap.compress(format, 85, out);
				out.flush();
				out.close();
			}
			// The bitmap is freed after compressing because it is not used afterwards.
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
			Logger.debug("compress finish--------");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as cache720p with 1920x1080 bounds, except the output is written only for names ending
	 * in jpg, jpeg or png, all encoded as JPEG.
	 */
	public void cache1080p(File file){
		File dir1080p = new File(cacheDir + "/.esharecache/1080p/");
		if(!dir1080p.exists()){
			dir1080p.mkdirs();
		}
		File cacheFile = new File(cacheDir + "/.esharecache/1080p/" + file.getAbsolutePath().replace(cacheDir, "").replace("/", "$"));
		if(cacheFile.exists()){
			return;
		}
		Bitmap bitmap = decodeBounded(file.getAbsolutePath(), 1920, 1080);
		String fileName = file.getName().toLowerCase();
		FileOutputStream out;
		try
		{
			Bitmap.CompressFormat format = null;
			// The name is lowercased first, so "IMG.PNG" matches. "a.gif" leaves format null, so
			// nothing is written, but the bitmap is still recycled.
			if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("png")) {
				format = Bitmap.CompressFormat.JPEG;
			}
			if(bitmap != null && format != null){
				out = new FileOutputStream(cacheFile);
				bitmap.compress(format, 85, out);
				out.flush();
				out.close();
			}
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
