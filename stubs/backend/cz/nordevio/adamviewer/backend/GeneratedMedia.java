// Stand-in for the app's backend, used by tests and the start command: small generated media
// (a PNG for every image URL, a link page and a short audio stream).
package cz.nordevio.adamviewer.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Builds the bytes the server answers for images, the link page and the audio stream. */
final class GeneratedMedia {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private GeneratedMedia() {
    }

    /**
     * A solid-colour RGB PNG. The colour is derived from the seed (the image path) so different
     * images look different.
     */
    static byte[] png(int width, int height, String seed) {
        int hash = seed == null ? 0 : seed.hashCode();
        byte r = (byte) (0x40 + ((hash >>> 16) & 0x7f));
        byte g = (byte) (0x40 + ((hash >>> 8) & 0x7f));
        byte b = (byte) (0x40 + (hash & 0x7f));

        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(PNG_SIGNATURE);
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type RGB
            d.writeByte(0); // compression
            d.writeByte(0); // filter
            d.writeByte(0); // interlace
            writeChunk(out, "IHDR", ihdr.toByteArray());
            writeChunk(out, "IDAT", compressed.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    static byte[] linkPage() {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Link</title></head>"
                + "<body><h1>Link</h1><p>Page served by the test backend.</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Two silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each): a header then
     * zero bytes.
     */
    static byte[] mp3() {
        int frameLength = 417;
        byte[] out = new byte[frameLength * 2];
        for (int f = 0; f < 2; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xff;
            out[o + 1] = (byte) 0xfb;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0x64;
        }
        return out;
    }
}
