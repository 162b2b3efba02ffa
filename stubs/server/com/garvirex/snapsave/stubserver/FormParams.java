package com.garvirex.snapsave.stubserver;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the remote API server's request reading: the params of a POST body, either
 * application/x-www-form-urlencoded or multipart/form-data. In a multipart body the parts named
 * data and thumbnail_data are kept as bytes, every other part as text.
 */
final class FormParams {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.-]+)\"?", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> mText = new HashMap<>();
    private final Map<String, byte[]> mBytes = new HashMap<>();

    String get(String name) {
        return mText.get(name);
    }

    byte[] bytes(String name) {
        return mBytes.get(name);
    }

    static FormParams parse(String contentType, byte[] body) {
        FormParams params = new FormParams();
        Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/") && boundary.find()) {
            params.readMultipart(body, boundary.group(1));
        } else {
            params.readForm(new String(body, StandardCharsets.UTF_8));
        }
        return params;
    }

    private void readForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            mText.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                String key = name.group(1);
                if (key.equals("data") || key.equals("thumbnail_data")) {
                    mBytes.put(key, content);
                } else {
                    Matcher charset = CHARSET.matcher(headers);
                    Charset cs = charset.find() && Charset.isSupported(charset.group(1))
                            ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
                    mText.put(key, new String(content, cs));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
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
