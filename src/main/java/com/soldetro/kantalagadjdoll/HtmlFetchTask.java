package com.soldetro.kantalagadjdoll;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page (7.html at the stream's host and port). Its body is
 * one CSV line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
public class HtmlFetchTask extends MetadataTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlFetchTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    TrackInfo fetch(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        // Shoutcast v1 answers with the HTML page only to a browser user agent
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        String html;
        try {
            html = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        return parse(html);
    }

    /** Parses the page into a TrackInfo; the title keeps any commas it holds */
    private static TrackInfo parse(String html) throws IOException {
        Matcher body = BODY.matcher(html);
        String line = Html.fromHtml(body.find() ? body.group(1) : html, Html.FROM_HTML_MODE_LEGACY)
                .toString().trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a Shoutcast status line: " + line);
        }

        TrackInfo info = new TrackInfo(fields[6].trim());
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
