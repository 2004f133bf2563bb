/*
 * Stand-in for the OSS bucket (cloud object storage) that holds the sensor's firmware, which
 * can't be reached from here. It serves the files of a folder over HTTP on this machine and
 * answers the two requests that the OSS Android SDK makes with path-style access:
 * GET /<bucket>/?prefix=... lists the objects, GET /<bucket>/<key> returns one. The folder holds
 * one sub-folder per bucket; an object is the file at <folder>/<bucket>/<key>.
 *
 * Start it by hand: java -cp target/test-classes com.quadetec.osm.sim.OssServer <folder> [port]
 */
package com.quadetec.osm.sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each sub-folder of the root as a bucket on the loopback address: a GET on a bucket path
 * lists its files as keys filtered by prefix and marker, and a GET on a key returns the file's
 * bytes with an MD5 ETag. Missing buckets and keys get XML errors. Unlike the real service, it
 * never checks request signatures or authorization headers.
 */
public class OssServer {

    private final File mRoot;
    private final HttpServer mServer;
    private final AtomicInteger mRequests = new AtomicInteger();

    public OssServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
        new OssServer(new File(args[0]), port);
        System.out.println("OSS stand-in serving " + args[0] + " on port " + port);
    }

    /** How many requests have been answered. */
    public int requests() {
        return mRequests.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/", 2);
            File bucket = new File(mRoot, parts[0]);
            // Only GET is answered, and every other method gets 405 here, whereas the real service
            // also takes uploads and deletes.
            if (!"GET".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "MethodNotAllowed", "only GET is served");
            } else if (parts[0].isEmpty() || !bucket.isDirectory()) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else if (parts.length == 1 || parts[1].isEmpty()) {
                list(exchange, bucket, query(exchange.getRequestURI().getRawQuery()));
            } else {
                File object = new File(bucket, parts[1]);
                if (!object.isFile() || !object.getCanonicalPath().startsWith(bucket.getCanonicalPath())) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    byte[] body = Files.readAllBytes(object.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                    exchange.getResponseHeaders().set("Last-Modified", httpDate(object.lastModified()));
                    send(exchange, 200, body);
                }
            }
        } finally {
            mRequests.incrementAndGet();
        }
    }

    private void list(HttpExchange exchange, File bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        List<String> keys = new ArrayList<>();
        collect(bucket, "", keys);
        keys.sort(null);
        // The listing always reports an empty delimiter and returns every key under the prefix as
        // a flat list. Sub-folders are never grouped into common prefixes, as the real service
        // does when a delimiter is requested.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
                .append("<Name>").append(escape(bucket.getName())).append("</Name>")
                .append("<Prefix>").append(escape(prefix)).append("</Prefix>")
                .append("<Marker>").append(escape(marker)).append("</Marker>")
                .append("<MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append("<Delimiter></Delimiter>");
        int count = 0;
        boolean truncated = false;
        for (String key : keys) {
            if (!key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            File file = new File(bucket, key);
            xml.append("<Contents><Key>").append(escape(key)).append("</Key>")
                    .append("<LastModified>").append(isoDate(file.lastModified())).append("</LastModified>")
                    .append("<ETag>\"").append(md5(Files.readAllBytes(file.toPath()))).append("\"</ETag>")
                    .append("<Type>Normal</Type><Size>").append(file.length()).append("</Size>")
                    .append("<StorageClass>Standard</StorageClass></Contents>");
            count++;
        }
        xml.append("<IsTruncated>").append(truncated).append("</IsTruncated></ListBucketResult>");
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void collect(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", keys);
            } else {
                keys.add(prefix + file.getName());
            }
        }
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + escape(message) + "</Message><RequestId>" + requestId() + "</RequestId><HostId>localhost</HostId></Error>";
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", requestId());
        exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String requestId() {
        return String.format("%024X", mRequests.get());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String isoDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
