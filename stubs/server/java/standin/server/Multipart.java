// Part of the stand-in for the app's servers: reads the multipart/form-data bodies the app uploads.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A multipart/form-data body split into its parts. */
final class Multipart {

    static final class Part {
        final String name;
        /** null for a plain field */
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final List<Part> parts = new ArrayList<>();

    /** Parses body with the boundary of contentType; throws IllegalArgumentException if it is not multipart. */
    Multipart(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = unquote(p.substring("boundary=".length()));
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("not a multipart body");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new IllegalArgumentException("multipart body without closing delimiter");
            }
            addPart(body, start, next - 2); // the CRLF before the next delimiter is not part of the data
            pos = next;
        }
    }

    private void addPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        int dataStart = headerEnd + 4;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                for (String param : value.split(";")) {
                    String p = param.trim();
                    if (p.startsWith("name=")) {
                        name = unquote(p.substring(5));
                    } else if (p.startsWith("filename=")) {
                        fileName = unquote(p.substring(9));
                    }
                }
            } else if (key.equals("content-type")) {
                type = value;
            }
        }
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        parts.add(new Part(name, fileName, type, data));
    }

    /** The first part of that name (case-insensitive), or null. */
    Part part(String name) {
        for (Part part : parts) {
            if (part.name != null && part.name.equalsIgnoreCase(name)) {
                return part;
            }
        }
        return null;
    }

    /** The text of the first plain field of that name, or null. */
    String field(String name) {
        Part part = part(name);
        return part == null ? null : part.text();
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
