// Stand-in for the app's backend, used by tests and the start command: request body parsing
// (form-urlencoded bodies and a small multipart/form-data parser).
package cz.nordevio.adamviewer.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the bodies the app posts: Volley's form-urlencoded params, the query string and the
 * hand-written multipart bodies of the form and chat posts.
 */
final class BodyParser {

    private BodyParser() {
    }

    /** One multipart part: its field name, optional file name, and content bytes. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        boolean isFile() {
            return filename != null;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses "a=1&b=2" (a query string or a form-urlencoded body) into an ordered map. */
    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(key), decode(value));
        }
        return result;
    }

    /** The value of a "key=value" attribute in a header such as Content-Type, or null. */
    static String headerAttribute(String header, String attribute) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(attribute)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Parses a multipart/form-data body. The boundary comes from the Content-Type header. Names
     * may be quoted or bare (the chat post writes name=photo without quotes).
     */
    static List<Part> parseMultipart(String contentType, byte[] body) throws IOException {
        String boundary = headerAttribute(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IOException("multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IOException("multipart body without its boundary");
        }
        pos += delimiter.length;
        while (true) {
            // "--" after a delimiter closes the body
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            // skip the line end after the delimiter
            while (pos < body.length && (body[pos] == '\r' || body[pos] == '\n' || body[pos] == ' ')) {
                pos++;
            }
            if (pos >= body.length) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) {
                throw new IOException("multipart part without headers end");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                throw new IOException("multipart part without closing boundary");
            }
            byte[] data = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, data, 0, data.length);

            String disposition = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String headerName = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String headerValue = line.substring(colon + 1).trim();
                if (headerName.equals("content-disposition")) {
                    disposition = headerValue;
                }
            }
            String name = headerAttribute(disposition, "name");
            String filename = headerAttribute(disposition, "filename");
            if (name != null) {
                parts.add(new Part(name, filename, data));
            }
            pos = contentEnd + nextDelimiter.length;
        }
        return parts;
    }

    static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
