/*
 * Reassembles frames from packets that each carry a 44-byte header of big-endian fields followed
 * by a payload. processPacket decodes the header and appends type-1 payloads to one buffer. When a
 * frame closes or a new one begins, it passes that buffer to the listener and resets it.
 * lastIndex, ready and expectedSize carry fragment order, gap state and the announced size between
 * calls, so the order packets arrive in matters. The buffer is static, so every instance shares
 * it.
 */
package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;

public class FrameDecoder {
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(500*1024);
    private boolean ready = true;
    private int lastIndex;
    private int expectedSize;
    private int streamId;
    private FrameListener listener;

    public static int readInt(byte[] buffer, int start) {
        // Big-endian: the second byte is shifted up and then logically down into bits 16-23, and
        // the masks drop sign bits, so bytes 00 00 01 02 give 258.
        return buffer[start] << 24 | buffer[start + 1] << 24 >>> 8 | buffer[start + 2] << 8 & 65280 | buffer[start + 3] & 255;
    }

    public static long readLong(byte[] buffer, int start) {
        long result = 0;
        for (int i = start; i < start + 8; i++) {
          result = (result<<8)^((long)buffer[i]&0xFF);
        }
        return result;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void processPacket(String address, byte[] packet) {
        if (packet == null || packet.length < 44) return;
        int type = readInt(packet, 0);
        readInt(packet, 4);
        readLong(packet, 8);
        int expectedSize = readInt(packet, 16);
        int frameIdx = readInt(packet, 20);
        int totalFragments = readInt(packet, 24);
        readLong(packet, 28);
        int payloadSize = readInt(packet, 36);
        int frameId = readInt(packet, 40);
        int offset = 44;
        // Rejects a negative size or one that runs past the end of the packet, so each
        // buffer.write stays in bounds.
        if (payloadSize < 0 || payloadSize > packet.length - offset) return;


        if (type == 1) {
            // A fragment whose index equals totalFragments closes a frame, a frame of one fragment
            // (index 0) too. The flag is true only if no gap was seen and the assembled size
            // matches the announced size.
            if ((lastIndex == 0 || lastIndex < totalFragments) && totalFragments == frameIdx) {
                lastIndex = 0;
                buffer.write(packet, offset, payloadSize);
                boolean recovered = ready && expectedSize == buffer.size();
                // The buffer is reset right after this call, so the listener must use or copy it
                // before returning; streamId here still holds the frame id of the previous type-1
                // packet.
                if (listener != null) listener.onFrame(streamId, buffer, recovered, address);
                ready = true;
                buffer.reset();
            } else if (frameIdx == 0 && lastIndex == 0) {
                buffer.write(packet, offset, payloadSize);
            } else if (frameIdx > 0 && frameIdx == lastIndex + 1) {
                lastIndex = frameIdx;
                buffer.write(packet, offset, payloadSize);
            } else if (frameIdx == 0 && lastIndex > 0) {
                lastIndex = frameIdx;
                // compares against the size announced by the previous packet
                boolean delta = ready && ((this.expectedSize - buffer.size()) < -2500);
                if (listener != null) listener.onFrame(streamId, buffer, delta, address);
                ready = true;
                buffer.reset();
                buffer.write(packet, offset, payloadSize);
            } else {
                lastIndex = frameIdx;
                ready = false;
            }

            this.expectedSize = expectedSize;
            streamId = frameId;
        }
    }

    public interface FrameListener {
        void onFrame(int frame, ByteArrayOutputStream stream, boolean delta, String ip);
    }
}
