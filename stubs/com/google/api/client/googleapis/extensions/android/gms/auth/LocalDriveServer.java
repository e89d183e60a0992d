// Small working replacement for the Drive server (see README, stubs/): a loopback HTTP server that
// answers the Drive v2 calls the app makes (files.list by parent, and the file download link) from
// the folder of this machine named by the system property "cloud.storage.root". A file's id is its
// path below that folder, Base64url-encoded; the folder itself is "root".
package com.google.api.client.googleapis.extensions.android.gms.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDriveServer {
    public static final String ROOT_PROPERTY = "cloud.storage.root";
    public static final String ACCOUNT = "user@localhost";
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private static HttpServer sServer;

    public static synchronized String baseUrl() throws IOException {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/drive/v2/files", LocalDriveServer::list);
            server.createContext("/download/", LocalDriveServer::download);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LocalDriveServer");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
    }

    private static void list(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        // Only the first 'id' in parents term of q is read, with a space or a plus on each side of
        // in, and other terms such as trashed = false are ignored. No nextPageToken is ever sent,
        // and a query with no parents term gets 404, where Drive v2 would list the user's files.
        Matcher m = Pattern.compile("'([^']*)'[ +]in[ +]parents").matcher(query == null ? "" : query);
        File folder = m.find() ? find(m.group(1)) : null;
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            return;
        }
        Arrays.sort(children);
        String base = baseUrl();
        JsonArray items = new JsonArray();
        for (File child : children) {
            String id = idOf(child);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", child.getName());
            item.addProperty("modifiedDate", rfc3339(child.lastModified()));
            if (child.isDirectory()) {
                item.addProperty("mimeType", FOLDER_MIME);
            } else {
                String mime = URLConnection.getFileNameMap().getContentTypeFor(child.getName());
                item.addProperty("mimeType", mime == null ? "application/octet-stream" : mime);
                item.addProperty("fileSize", String.valueOf(child.length()));
                item.addProperty("downloadUrl", base + "download/" + id);
            }
            items.add(item);
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("items", items);
        send(exchange, 200, "application/json", list.toString());
    }

    private static void download(HttpExchange exchange) throws IOException {
        File file = find(exchange.getRequestURI().getPath().substring("/download/".length()));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static File root() {
        String root = System.getProperty(ROOT_PROPERTY);
        return root == null || !new File(root).isDirectory() ? null : new File(root);
    }

    private static String idOf(File file) {
        // A folder's URI ends in a slash, which is cut here so that the folder root/a/ gets the id
        // of the path a, and find maps that id back to the same File.
        String path = root().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static File find(String id) {
        File root = root();
        if (root == null) {
            return null;
        }
        if ("root".equals(id)) {
            return root;
        }
        String path;
        try {
            path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (Arrays.asList(path.split("/")).contains("..")) {
            return null;
        }
        File file = new File(root, path);
        return file.exists() ? file : null;
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
