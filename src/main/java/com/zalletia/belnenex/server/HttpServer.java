package com.zalletia.belnenex.server;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.MimeTypes;
import com.zalletia.belnenex.PathEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The phone's HTTP/1.1 file server: the receiver fetches the files that Openfile and Savefile name
 * from it, and other devices browse it and upload into the Upload folder.
 */
public class HttpServer {
	private static final String TAG = "HttpServer";
	private static final int DEFAULT_PORT = 8888;

	private final Context context;
	/**
	 * volatile because isRunning and getPort are called from any thread.
	 */
	private volatile ServerSocket serverSocket;
	private File root;

	public HttpServer(Context context) {
		this.context = context;
	}

	/**
	 * Serves root on port 8888, or the next free port, until stop.
	 */
	public synchronized void start(File root) {
		if (isRunning()) {
			return;
		}
		this.root = root;
		// Tries ports 8888 through 8987 and keeps the first that binds; getPort tells which one.
		for (int port = DEFAULT_PORT; port < DEFAULT_PORT + 100 && serverSocket == null; port++) {
			try {
				ServerSocket socket = new ServerSocket();
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(port));
				serverSocket = socket;
			} catch (IOException e) {
				Log.i(TAG, "port " + port + " busy");
			}
		}
		if (serverSocket == null) {
			return;
		}
		// The loop keeps its own reference after stop clears the field. Closing the socket makes
		// accept throw, which ends the loop.
		final ServerSocket listening = serverSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!listening.isClosed()) {
					try {
						final Socket client = listening.accept();
						// One thread per connection. Each serves one request and then closes the
						// connection.
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}).start();
					} catch (IOException e) {
						break;
					}
				}
			}
		}, TAG).start();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}
	}

	public boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	public int getPort() {
		return isRunning() ? serverSocket.getLocalPort() : 0;
	}

	private void serve(Socket client) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			// Headers end at the first empty line. Names are lower-cased so that lookups ignore
			// case.
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			// The request line should look like "GET /path HTTP/1.1". Fewer than two words gives
			// 400.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				respond(out, "400 Bad Request", "text/plain", "Bad request".getBytes());
			} else if ("POST".equals(parts[0])) {
				// Every POST is an upload, whatever its path.
				receiveUpload(in, out, headers);
			} else {
				// Every other method is served like GET; HEAD sends only the headers.
				String path = parts[1];
				int query = path.indexOf('?');
				if (query >= 0) {
					path = path.substring(0, query);
				}
				// A '+' in a path is kept as '+' instead of becoming a space: "/a+b%20c" decodes
				// to "/a+b c".
				path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
				sendPath(out, new File(root, path), path, "HEAD".equals(parts[0]));
			}
			out.flush();
		} catch (IOException e) {
			Log.i(TAG, "request failed: " + e.getMessage());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private void sendPath(OutputStream out, File file, String path, boolean headOnly) throws IOException {
		if (file.isDirectory()) {
			respond(out, "200 OK", "text/html; charset=utf-8", listing(file, path).getBytes("UTF-8"));
		} else if (file.isFile() && file.canRead()) {
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + MimeTypes.getMimeType(file.getName())
					+ "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes());
			if (!headOnly) {
				FileInputStream input = new FileInputStream(file);
				try {
					byte[] buffer = new byte[64 * 1024];
					int read;
					// read gives -1 at the end of the file.
					while ((read = input.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					input.close();
				}
			}
		} else {
			respond(out, "404 Not Found", "text/plain", ("Not found: " + path).getBytes("UTF-8"));
		}
	}

	private static String listing(File dir, String path) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(escape(path)).append("</title></head><body><h3>").append(escape(path)).append("</h3>")
				.append("<form method=\"POST\" action=\"/\" enctype=\"multipart/form-data\">")
				.append("<input type=\"file\" name=\"file\"><input type=\"submit\" value=\"Upload\"></form><ul>");
		// Makes sure there is exactly one slash between the folder and each name.
		String base = path.endsWith("/") ? path : path + "/";
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName() + (f.isDirectory() ? "/" : "");
				html.append("<li><a href=\"").append(PathEncoder.encode(base + f.getName())).append("\">")
						.append(escape(name)).append("</a></li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	/** Saves each file part of a multipart/form-data body into the Upload folder. */
	private void receiveUpload(InputStream in, OutputStream out, Map<String, String> headers) throws IOException {
		String type = headers.get("content-type");
		String length = headers.get("content-length");
		int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
		if (boundaryAt < 0 || length == null) {
			respond(out, "400 Bad Request", "text/plain", "Expected multipart/form-data".getBytes());
			return;
		}
		// The whole body is held in memory, sized by Content-Length.
		byte[] body = readFully(in, Integer.parseInt(length));
		// Skips "boundary=" (9 characters) and drops quotes. Each part starts with "--" and the
		// boundary; ISO-8859-1 maps each character to one byte.
		byte[] delimiter = ("--" + type.substring(boundaryAt + 9).replace("\"", "")).getBytes("ISO-8859-1");
		File uploadDir = new File(Environment.getExternalStorageDirectory(), "Upload");
		uploadDir.mkdirs();
		StringBuilder saved = new StringBuilder();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			// The 2 skips the CRLF after the delimiter.
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			// The closing "--boundary--" has no part headers after it, so the loop ends there.
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String partHeaders = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
			int nameAt = partHeaders.indexOf("filename=\"");
			if (nameAt >= 0) {
				// Form fields without a filename are skipped.
				String name = partHeaders.substring(nameAt + 10, partHeaders.indexOf('"', nameAt + 10));
				// Keeps only the last name of a path the client sent: "C:\x\a.jpg" is saved as
				// "a.jpg". A file of the same name in Upload is overwritten.
				name = new File(name.replace('\\', '/')).getName();
				if (name.length() > 0) {
					FileOutputStream file = new FileOutputStream(new File(uploadDir, name));
					try {
						// the part's data ends with CRLF before the next delimiter
						file.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
					} finally {
						file.close();
					}
					saved.append("<li>").append(escape(name)).append("</li>");
				}
			}
			start = next;
		}
		respond(out, "200 OK", "text/html; charset=utf-8",
				("<html><body><p>Saved to " + escape(uploadDir.getPath()) + ":</p><ul>" + saved
						+ "</ul><a href=\"/\">Back</a></body></html>").getBytes("UTF-8"));
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes());
		out.write(body);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		// null only at the end of the stream with nothing read; a last line without '\n' is still
		// returned.
		return c < 0 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int done = 0;
		while (done < length) {
			int read = in.read(data, done, length - done);
			if (read < 0) {
				throw new IOException("body ended early");
			}
			done += read;
		}
		return data;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String escape(String text) {
		// '&' goes first so that the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
