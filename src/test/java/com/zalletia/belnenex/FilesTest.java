package com.zalletia.belnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.belnenex.server.HttpServer;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import receiver.Receiver;

/** Other files, saving to the receiver, the phone's HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private Receiver receiver;
    private HttpServer http;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        if (main != null) main.finish();
        if (http != null) http.stop();
        if (receiver != null) receiver.stop();
    }

    private ListView documents() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.file_list);
        Phone.tap(main, R.id.layout_document);
        // Exactly one file under Documents is expected.
        Phone.waitFor("the documents", () -> list.getAdapter().getCount() == 1);
        return list;
    }

    @Test
    public void anotherFileOpensOnTheReceiverWithTheRemote() throws Exception {
        receiver = Phone.receiver(null);
        http = Phone.serveFiles(receiver);
        File pdf = Phone.file("Documents/notes.pdf", 500);
        ListView list = documents();
        Phone.tapItem(list, 0);
        Phone.started(main, NewRemoteMainActivity.class);
        // The path goes in PathEncoder's form, followed by the file's MIME type.
        Phone.waitForCommand(receiver, "Openfile Open " + PathEncoder.encode(pdf.getAbsolutePath()) + " application/pdf");
    }

    /** Long press, yes, and the copy screen until the receiver's final status. */
    private CopyFileActivity save(ListView list) {
        // A long press on item 0 asks whether to save it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the yes start the copy screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class, Phone.started(main, CopyFileActivity.class)).setup().get();
        Phone.waitFor("the copy to end", copy::isFinishing);
        return copy;
    }

    @Test
    public void savingCopiesTheFileToTheReceiverUntilItReportsDone() throws Exception {
        receiver = Phone.receiver(null);
        http = Phone.serveFiles(receiver);
        File pdf = Phone.file("Documents/notes.pdf", 300000);
        CopyFileActivity copy = save(documents());
        assertTrue(Phone.received(receiver, "Savefile Save " + PathEncoder.encode(pdf.getAbsolutePath())));
        // All 300000 bytes reach the receiver.
        assertEquals(300000, new File(receiver.outDir, "saved/notes.pdf").length());
        // The toast is the file name followed by the save message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("notes.pdf" + copy.getString(R.string.save_file)));
    }

    @Test
    public void aFailedOrFullCopyEndsWithItsMessage() throws Exception {
        receiver = Phone.receiver(null, 1000);
        http = Phone.serveFiles(receiver);
        Phone.file("Documents/notes.pdf", 300000);
        ListView list = documents();
        CopyFileActivity copy = save(list);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(copy.getString(R.string.server_space)));

        // With the phone's server stopped, the second copy of the same file ends with the error
        // message.
        http.stop();
        // A pause so the server is down before the second save.
        Thread.sleep(600);
        copy = save(list);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(copy.getString(R.string.error)));
    }

    @Test
    public void uploadScreenShowsTheAddressOfThePhonesServer() throws Exception {
        IHttpServer web = (IHttpServer) Phone.webServer().onBind(null);
        web.start(); // asked to start while it runs, it keeps running
        assertTrue(web.isRunning());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, R.id.ll_file_share);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, Phone.started(main, UploadActivity.class)).setup().get();
        String address = "http://127.0.0.2:" + Phone.app().getLocalPort();
        assertTrue(((TextView) upload.findViewById(R.id.textip)).getText().toString().endsWith(address));
    }

    /**
     * status receives the response code and the Content-Length. The body is followed by a newline
     * and the content type. Error responses are read from the error stream, because getInputStream
     * throws on them.
     */
    private static String get(String url, int[] status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        status[0] = connection.getResponseCode();
        status[1] = connection.getContentLength();
        try (InputStream in = status[0] == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8") + "\n" + connection.getContentType();
        }
    }

    @Test
    public void httpServerServesFilesFoldersUploadsAndNotFound() throws Exception {
        http = new HttpServer(Phone.app());
        // Served from the root, a URL path is a file's absolute path.
        http.start(new File("/"));
        String base = "http://127.0.0.1:" + http.getPort();
        // The space in the name must survive PathEncoder's encoding.
        File song = Phone.file("My Music/a b.mp3", 0);
        Files.write(song.toPath(), "tune".getBytes());
        int[] status = new int[2];

        String body = get(base + PathEncoder.encode(song.getAbsolutePath()), status);
        assertEquals(200, status[0]);
        // Four bytes, the length of "tune".
        assertEquals(4, status[1]);
        assertEquals("tune\naudio/mpeg", body);

        // A folder is answered with a listing that links to its files and holds an upload form.
        body = get(base + PathEncoder.encode(song.getParent()), status);
        assertEquals(200, status[0]);
        assertTrue(body.contains("href=\"" + PathEncoder.encode(song.getAbsolutePath()) + "\""));
        assertTrue(body.contains("enctype=\"multipart/form-data\""));

        get(base + "/no/such/file", status);
        assertEquals(404, status[0]);

        HttpURLConnection post = (HttpURLConnection) new URL(base + "/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // The photo holds CR LF, so the upload must keep bytes inside a part intact and not split
        // them at line ends.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, '\r', '\n', 1, 2, 3};
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // One part named file, closed by the boundary with a trailing --.
        form.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes());
        form.write(photo);
        form.write("\r\n--XyZ--\r\n".getBytes());
        try (OutputStream out = post.getOutputStream()) {
            form.writeTo(out);
        }
        assertEquals(200, post.getResponseCode());
        // Uploads land in Upload under external storage.
        assertArrayEquals(photo, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Upload/photo.jpg").toPath()));
    }
}
