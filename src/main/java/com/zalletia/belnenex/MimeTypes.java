package com.zalletia.belnenex;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension; the receiver picks its player from them.
 */
public class MimeTypes {
	private static final String GENERIC = "application/octet-stream";
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// Keys are lower case because getMimeType lower-cases the extension before the lookup.
		String[][] table = {
				{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
				{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" },
				{ "m4a", "audio/mp4" }, { "aac", "audio/aac" }, { "flac", "audio/flac" },
				{ "amr", "audio/amr" }, { "wma", "audio/x-ms-wma" }, { "mid", "audio/midi" },
				{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "mkv", "video/x-matroska" },
				{ "avi", "video/x-msvideo" }, { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" },
				{ "flv", "video/x-flv" }, { "ts", "video/mp2t" }, { "rmvb", "video/vnd.rn-realvideo" },
				{ "webm", "video/webm" }, { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" },
				{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" },
				{ "pdf", "application/pdf" }, { "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "apk", "application/vnd.android.package-archive" }, { "zip", "application/zip" } };
		for (String[] entry : table) {
			TYPES.put(entry[0], entry[1]);
		}
	}

	/**
	 * Never null: an unknown or missing extension gives a generic type.
	 */
	public static String getMimeType(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name, so "a.b/c" gives the generic type.
		// "file." looks up an empty extension, which also gives the generic type.
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return GENERIC;
		}
		// Locale.US keeps lower-casing the same in every locale; in Turkish, for example, "I"
		// would not become "i".
		String type = TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? GENERIC : type;
	}
}
