package com.zalletia.belnenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes a file path for the URL the receiver fetches it by; the slashes stay.
 */
public class PathEncoder {

	public static String encode(String path) {
		StringBuilder sb = new StringBuilder();
		// A limit of -1 keeps empty segments, so leading, trailing and doubled slashes survive:
		// "/a b/" becomes "/a%20b/".
		String[] segments = path.split("/", -1);
		try {
			for (int i = 0; i < segments.length; i++) {
				if (i > 0) {
					sb.append('/');
				}
				// URLEncoder writes a space as '+', but in a path '+' is not a space.
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
