package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalletia.escreen.log.PacketSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picture chunks both ways (PacketSender, FrameDecoder) and the receiver's app list (AppsInfoCache). */
@RunWith(RobolectricTestRunner.class)
public class PicturesAndAppsTest {

    private static List<byte[]> chunks(byte[] jpeg, long frame) {
        List<byte[]> chunks = new ArrayList<>();
        PacketSender sender = new PacketSender();
        // The list holds its own copy of each chunk.
        sender.setListener(chunk -> chunks.add(chunk.clone()));
        // The chunk array is 1450 bytes; a 44-byte header plus 1400 bytes of picture (1444) fits
        // in it.
        sender.sendChunks(7, 1234L, frame, 90, new byte[1450], jpeg);
        return chunks;
    }

    private static byte[] picture(int size, int seed) {
        byte[] data = new byte[size];
        // A fixed pattern; the seed makes each picture different.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    @Test
    public void packetSenderCutsAPictureInto1400ByteChunksWithTheHeader() {
        byte[] jpeg = picture(3000, 1);
        List<byte[]> chunks = chunks(jpeg, 5);
        // 3000 bytes gives 1400 + 1400 + 200, so the last index is 2.
        assertEquals(3, chunks.size());
        int[] sizes = {1400, 1400, 200};
        for (int i = 0; i < 3; i++) {
            ByteBuffer header = ByteBuffer.wrap(chunks.get(i));
            // Header: 1 at offset 0, 7 at 4, the frame at 8, the total length at 16, the index at
            // 20, the last index at 24, this chunk's size at 36, 90 at 40; the picture starts at
            // 44.
            assertEquals(1, header.getInt(0));
            assertEquals(7, header.getInt(4));
            assertEquals(5L, header.getLong(8));
            assertEquals(3000, header.getInt(16));
            assertEquals(i, header.getInt(20));
            assertEquals(2, header.getInt(24));
            assertEquals(sizes[i], header.getInt(36));
            assertEquals(90, header.getInt(40));
            assertArrayEquals(Arrays.copyOfRange(jpeg, i * 1400, i * 1400 + sizes[i]),
                    Arrays.copyOfRange(chunks.get(i), 44, 44 + sizes[i]));
        }
        // 2800 bytes fills exactly two chunks, so the last index is 1.
        assertEquals(1, ByteBuffer.wrap(chunks(picture(2800, 1), 0).get(0)).getInt(24));
        // An empty picture gives no chunks at all.
        assertTrue(chunks(new byte[0], 0).isEmpty());
    }

    @Test
    public void frameDecoderJoinsTheChunksAndFlagsAGap() {
        FrameDecoder decoder = new FrameDecoder();
        List<byte[]> frames = new ArrayList<>();
        List<Boolean> whole = new ArrayList<>();
        decoder.setListener((frame, stream, delta, ip) -> {
            frames.add(stream.toByteArray());
            // The flag is true only for a frame with all its chunks.
            whole.add(delta);
        });
        byte[] first = picture(4000, 2);
        for (byte[] chunk : chunks(first, 0)) decoder.processPacket("127.0.0.1", chunk);
        assertEquals(1, frames.size());
        assertArrayEquals(first, frames.get(0));
        assertTrue(whole.get(0));

        // a lost chunk: the broken frame is handed on when the next begins, marked as not whole
        List<byte[]> second = chunks(picture(4000, 3), 1);
        decoder.processPacket("127.0.0.1", second.get(0));
        // Chunk 1 of the second picture is left out.
        decoder.processPacket("127.0.0.1", second.get(2));
        byte[] third = picture(4000, 4);
        for (byte[] chunk : chunks(third, 2)) decoder.processPacket("127.0.0.1", chunk);
        // The broken second frame is handed on when the third begins, then the whole third one.
        assertEquals(3, frames.size());
        assertFalse(whole.get(1));
        assertTrue(whole.get(2));
        assertArrayEquals(third, frames.get(2));

        decoder.processPacket("127.0.0.1", new byte[30]); // shorter than a header: dropped
        assertEquals(3, frames.size());

        // pictures of one chunk each are each a frame
        byte[] small = picture(900, 5), smaller = picture(700, 6);
        decoder.processPacket("127.0.0.1", chunks(small, 3).get(0));
        decoder.processPacket("127.0.0.1", chunks(smaller, 4).get(0));
        // A 900- or 700-byte picture is one chunk and is handed on at once.
        assertEquals(5, frames.size());
        assertArrayEquals(small, frames.get(3));
        assertArrayEquals(smaller, frames.get(4));
    }

    private static byte[] le(int value) {
        // Lengths and numbers in the app list are little-endian.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static void field(ByteArrayOutputStream out, byte[] data) {
        out.writeBytes(le(data.length));
        out.writeBytes(data);
    }

    /** One whole app, then one cut off after its package name. */
    private static byte[] appList() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        field(body, "Music".getBytes());
        field(body, "com.tv.music".getBytes());
        field(body, "3.0".getBytes());
        // versionCode is a field of its own: a 4-byte length, then a 4-byte int.
        field(body, le(0));
        field(body, new byte[] {1, 2, 3});
        field(body, "Video".getBytes());
        field(body, "com.tv.video".getBytes());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The leading total counts its own 4 bytes as well as the body.
        all.writeBytes(le(body.size() + 4));
        all.writeBytes(body.toByteArray());
        return all.toByteArray();
    }

    @Test
    public void drainingTheAppListSocketEndsWhenTheReceiverHasClosedIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            // The peer closes at once, so draining must meet the end of the stream.
            server.accept().close();
            Thread draining = new Thread(() -> new AppsInfoCache().drainSocket(socket));
            draining.start();
            draining.join(3000);
            assertFalse(draining.isAlive());
        }
    }

    @Test
    public void appListParsesEachAppAndStopsAtATruncatedOne() {
        AppsInfoCache cache = new AppsInfoCache();
        byte[] data = appList();
        assertTrue(cache.isComplete(data));
        // One byte short of the stated total is incomplete.
        assertFalse(cache.isComplete(Arrays.copyOf(data, data.length - 1)));
        cache.parseApps(data);
        // The Video entry stops after its package name, so it is not added.
        assertEquals(1, cache.apps.size());
        AppsInfoCache.AppInfo music = cache.apps.get(0);
        assertEquals("com.tv.music", music.packageName);
        assertEquals("Music", music.label);
        assertEquals("3.0", music.versionName);
        assertEquals(0, music.versionCode);
        assertArrayEquals(new byte[] {1, 2, 3}, music.icon);
    }
}
