package com.zalletia.escreen.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.belnenex.MimeTypes;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*<p>
*  文件搜索类</p>
*/ 
public class FileSearcher {
	
	private SearchListener listener;
	private static volatile FileSearcher instance=null;
	public static FileSearcher getInstance(Context context){
		if (instance==null) {
			synchronized (FileSearcher.class) {   
                if (instance == null) {   
                    instance = new FileSearcher(context);
                }
            } 
		}
		return instance;
	}
	
	public interface SearchListener{
		void onProgress();
	}

	/**
	 * Progress goes to the UI at most once a second unless force is set, as at the end of a scan.
	 */
	private void notifyProgress(boolean force) {
		// send progress message to UI thread
		if (System.currentTimeMillis() - lastNotifyTime > 1000 || force) {
			handler.sendEmptyMessage(progressMessage);
			lastNotifyTime = System.currentTimeMillis();
		}
	}

	private boolean isIgnoredDir(String name) {
		return name.equals(".")
				|| name.equals("..")
				|| name.equalsIgnoreCase("Android")
				|| name.equalsIgnoreCase("LOST.DIR")
				|| name.equalsIgnoreCase("tencentmapsdk")
				|| name.equalsIgnoreCase("taobao")
				|| name.equalsIgnoreCase("alipay")
				|| name.equalsIgnoreCase("navione")
				|| name.equalsIgnoreCase("picstore")
				|| name.equalsIgnoreCase("qzone")
				|| name.equalsIgnoreCase("tencent")
				|| name.equalsIgnoreCase("brut.googlemaps")
				|| name.startsWith(".");
	}

	private boolean isAudio(File file) {
		String mime = MimeTypes.getMimeType(file.getAbsolutePath());
		return  mime.startsWith("audio/");
	}

	private boolean isVideo(File file) {
		String mime = MimeTypes.getMimeType(file.getAbsolutePath());
		return  mime.startsWith("video/");
	}

	private boolean isDocument(File file) {
		String lower = file.getName().toLowerCase();
		return  lower.endsWith(".txt") 
				|| lower.endsWith(".pdf")
				|| lower.endsWith(".doc")
				|| lower.endsWith(".docx")
				|| lower.endsWith(".xls")
				|| lower.endsWith(".xlsx")
				|| lower.endsWith(".ppt")
				|| lower.endsWith(".pptx");
	}
	
	private boolean isApk(File file) {
		String lower = file.getAbsolutePath().toLowerCase();
		return  lower.endsWith(".apk");
	}

	
	private ArrayList<File> searchRoots;
	private final int sortByName=1, sortByDate=2, sortBySize=3;
	
	private void scanDirectory(File dir) {
		//handle files
		File[] files = dir.listFiles();
		
		File lastFile = null;
		ArrayList<File> imagesInFolder = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (!searching) {
					break;
				}
				if (f.isDirectory()) {
					if (isIgnoredDir(f.getName())) {
						continue;
					}
					//recursive scan sub directory
					scanDirectory(f);
				} else {
					if (isDocument(f)) {
						documentFiles.add(f);
					}
					// Documents are recorded before this check. Reaching a file under /tencent/
					// ends the scan of this directory, so later entries and this folder's images
					// are not recorded.
					if (f.getAbsolutePath().contains("/tencent/")) {
						return;
					}
					if (isImage(f)) {
						imagesInFolder.add(f);
						lastFile = f;
					}else if (isAudio(f)) {
						audioFiles.add(f);
					} else if (isVideo(f)) {
						videoFiles.add(f);
					} else if (isApk(f)) {
						apkFiles.add(f);
					}
				}
				//notify progress to UI thread
				notifyProgress(false);
			}
			// A folder is listed only if it holds at least one image. Its images are keyed by the
			// parent path, which getImagesInFolder looks up with getPath().
			if (lastFile!=null) {
				imageFolders.add( lastFile.getParentFile());
				sortFiles(imagesInFolder, sortByDate);
				imagesByFolder.put(lastFile.getParent(), imagesInFolder);
			}
		}
	}
	private ScanThread scanThread=null;
	
	private volatile boolean searching=false;
	// 进度通知消息
	private final int progressMessage = 1;
	private long lastNotifyTime;
	public FileSearcher(Context context) {
		searchRoots = StorageUtils.getExternalDirs(context);
	}
	// model 
	private ArrayList<File> imageFolders = new ArrayList<File>();
	private HashMap<String, ArrayList<File>> imagesByFolder = new HashMap<String, ArrayList<File>>();
	// file lists by type
	private List<File> audioFiles = new ArrayList<File>();
	private List<File> videoFiles = new ArrayList<File>();
	private List<File> documentFiles = new ArrayList<File>();
	private List<File> apkFiles = new ArrayList<File>();

	public void sortFiles(List<File> files, final int sortType) {
		try {
			Collections.sort(files, new Comparator<File>() {
				@SuppressLint("NewApi")
				private int compareFiles(File lhs, File rhs) {
					if (lhs.isDirectory() && rhs.isFile()) {
						return -1;
					} else if (lhs.isFile() && rhs.isDirectory()) {
						return 1;
					} else {
						switch (sortType) {
						case sortByName:

							return Collator.getInstance(Locale.CHINA).compare(lhs.getName(), rhs.getName());
						case sortByDate:
							return Long.compare(rhs.lastModified(), lhs.lastModified());
						case sortBySize:
							if (lhs.getTotalSpace()> rhs.getTotalSpace()) {
								return 1;
							}
							if (lhs.getTotalSpace() <= rhs.getTotalSpace()) {
								return 0;
							} else {
								return -1;
							}
						}
						return 0;
					}
				}

				@SuppressLint("NewApi")
				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<File> getAudioFiles() {
		return audioFiles;
	}

	public boolean isStorageRoot(File dir) {
		// With several roots, the parents of the roots count as the storage root. With one root,
		// the root itself does.
		if (searchRoots.size() > 1) {
			for (File f : searchRoots) {
				if (f.getParentFile().getAbsolutePath().equals(dir.getAbsolutePath())) {
					return true;
				}
			}
		} else {
			for (File f : searchRoots) {
				if (f.getAbsolutePath().equals(dir.getAbsolutePath())) {
					return true;
				}
			}
		}
		return false;
	}

	public List<File> getVideoFiles() {
		return videoFiles;
	}

	public boolean isImage(File file) {
		String mime=MimeTypes.getMimeType(file.getAbsolutePath());
		return mime.startsWith("image/");
	}

	public ArrayList<File> listChildren(File dir) {
		ArrayList<File> subFiles = new ArrayList<File>();
		if (!isStorageRoot(dir)) {
			// The "/.#" entry under the parent stands for the way up, and it is added only below a
			// storage root.
			subFiles.add(new File(dir.getParent() + "/.#"));
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				if (isApk(f)) {
					continue;
				}
				subFiles.add(f);
			}
		}
		
		sortFiles(subFiles, sortByName);
		
		return subFiles;
	}

	public List<File> getDocumentFiles() {
		return documentFiles;
	}
	public List<File> getApkFiles() {
		return apkFiles;
	}
	public ArrayList<File> getStorageRoots(){
		return searchRoots;
	}

	public ArrayList<File> getImageFolders() {
		return imageFolders;
	}

	public ArrayList<File> getImagesInFolder(File dir) {
		return imagesByFolder.get(dir.getPath());
	}

	/**
	 * The old scan is stopped, and has ended, before the results are cleared.
	 */
	public void startSearch(SearchListener listener) {
		stopSearch();
		clearResults();
		
		this.listener=listener;
		searching = true;
		
		scanThread = new ScanThread();
		scanThread.start();
	}

	public void clearResults() {
		imageFolders.clear();
		imagesByFolder.clear();
		documentFiles.clear();
		videoFiles.clear();
		audioFiles.clear();
		apkFiles.clear();
	}

	public void stopSearch() {
		if (scanThread != null) {
			searching = false;
			try {
				scanThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scanThread = null;
		}
	}

	/**
	 * This Handler is bound to the looper of the thread that builds the singleton, so onProgress
	 * runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressMessage: 
				if(listener!=null){
					listener.onProgress();
				}
			}
		}
	};

	class ScanThread extends Thread {
		@Override
		public void run() {
			for (File root : FileSearcher.this.searchRoots) {
				scanDirectory(root);
			}
			// Sorting happens only after every root is scanned. The lists are not sorted while the
			// scan is in progress.
			sortFiles(imageFolders, sortByDate);
			sortFiles(audioFiles, sortByName);
			sortFiles(videoFiles, sortByName);
			sortFiles(documentFiles, sortByName);
			sortFiles(apkFiles, sortByName);
			
			notifyProgress(true);
			Logger.error("search over");
		}

	}
	
}
