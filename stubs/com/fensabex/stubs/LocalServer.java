/*
 * Local stand-in for the outside servers the app talks to, for runs and tests on this machine:
 * Meta's Graph lead endpoint (/graph/{form}/leads), a Google Ads lead script (/script) and the
 * Drive REST API (/drive/v3/..., /upload/drive/v3/...). It answers from the lead data it is given
 * and keeps Drive's files in memory. Point the app at it with the system properties it prints.
 *
 * Run: java -cp <classes and org.json> com.fensabex.stubs.LocalServer [port] [data.json], where
 * data.json is {"meta":{"token":..,"forms":{"<form id>":[lead, ..]}},
 * "google":{"key":..,"leads":[lead, ..]},"drive":{"token":..,"email":..}}.
 */
package com.fensabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalServer {
    public String metaToken = "", googleKey = "", driveToken = "", driveEmail = "agent@example.com";
    /** Meta leads per form id, each {created_time, id, field_data}. */
    public final Map<String, List<JSONObject>> metaLeads = new HashMap<>();
    /** Google script leads, each {id, created, name, phone, ...}. */
    public final List<JSONObject> googleLeads = new ArrayList<>();
    /** Drive's files and folders by id. */
    public final Map<String, DriveFile> drive = new LinkedHashMap<>();

    private final HttpServer server;
    private int nextId = 1;

    public static final class DriveFile {
        public String id, name, mimeType;
        public List<String> parents = new ArrayList<>();
        public byte[] content = new byte[0];
        public long modified;
    }

    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); }
            catch (Exception e) { reply(ex, 500, "{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}"); }
            finally { ex.close(); }
        });
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Sets the system properties that point the app at this server. */
    public void pointApp() {
        System.setProperty("fensabex.graph", base() + "graph/");
        System.setProperty("fensabex.drive.api", base() + "drive/v3/");
        System.setProperty("fensabex.drive.upload", base() + "upload/drive/v3/");
    }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("graph") && seg.length == 3 && seg[2].equals("leads")) meta(ex, seg[1], q);
        else if (seg[0].equals("script")) google(ex, q);
        else if (seg[0].equals("drive") || seg[0].equals("upload")) {
            if (!("Bearer " + driveToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, error("Invalid Credentials"));
            } else {
                drive(ex, path.substring(path.indexOf("/v3/") + 4), q, seg[0].equals("upload"));
            }
        } else reply(ex, 404, error("Not found: " + path));
    }

    // ---- Meta ----

    private void meta(HttpExchange ex, String form, Map<String, String> q) throws Exception {
        if (!metaToken.equals(q.get("access_token"))) { reply(ex, 400, error("Invalid OAuth access token")); return; }
        long after = Long.MIN_VALUE;
        JSONArray filters = new JSONArray(q.getOrDefault("filtering", "[]"));
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.getJSONObject(i);
            if ("time_created".equals(f.optString("field")) && "GREATER_THAN".equals(f.optString("operator"))) {
                after = f.getLong("value");
            }
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        List<JSONObject> match = new ArrayList<>();
        for (JSONObject l : metaLeads.getOrDefault(form, new ArrayList<>())) {
            if (fmt.parse(l.getString("created_time")).getTime() / 1000 > after) match.add(l);
        }
        match.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
        int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
        // after is a plain numeric offset into the matching leads here, while the Graph API pages
        // with opaque cursors.
        int from = Integer.parseInt(q.getOrDefault("after", "0"));
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(match.size(), from + limit); i++) data.put(match.get(i));
        JSONObject out = new JSONObject().put("data", data);
        if (from + limit < match.size()) {
            String raw = ex.getRequestURI().getRawQuery().replaceAll("(^|&)after=[^&]*", "");
            out.put("paging", new JSONObject().put("next", base() + "graph/" + form + "/leads?" + raw + "&after=" + (from + limit)));
        }
        reply(ex, 200, out.toString());
    }

    /** A lead as Meta's lead endpoint returns it; created is in ms since the epoch. */
    public static JSONObject metaLead(String id, long created, String... fieldValuePairs) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray fields = new JSONArray();
        for (int i = 0; i + 1 < fieldValuePairs.length; i += 2) {
            fields.put(new JSONObject().put("name", fieldValuePairs[i]).put("values", new JSONArray().put(fieldValuePairs[i + 1])));
        }
        return new JSONObject().put("id", id).put("created_time", fmt.format(created)).put("field_data", fields);
    }

    // ---- Google script ----

    private void google(HttpExchange ex, Map<String, String> q) throws Exception {
        if (!googleKey.equals(q.get("key"))) { reply(ex, 200, "{\"ok\":false,\"error\":\"Wrong key\"}"); return; }
        long since = Long.parseLong(q.getOrDefault("since", "0"));
        JSONArray leads = new JSONArray();
        for (JSONObject l : googleLeads) if (l.optLong("created") > since) leads.put(l);
        reply(ex, 200, new JSONObject().put("ok", true).put("leads", leads).toString());
    }

    // ---- Drive ----

    private void drive(HttpExchange ex, String rest, Map<String, String> q, boolean upload) throws Exception {
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        // Answers without looking at the fields parameter, which Drive v3 requires for about.get.
        if (rest.equals("about")) {
            reply(ex, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", driveEmail)).toString());
        } else if (rest.equals("files") && method.equals("GET")) {
            reply(ex, 200, new JSONObject().put("files", search(q.getOrDefault("q", ""))).toString());
        } else if (rest.equals("files") && method.equals("POST")) {
            DriveFile f = new DriveFile();
            JSONObject meta;
            // The stub ignores uploadType: every POST to the upload path is split as multipart,
            // metadata part then content, and a PATCH stores the whole body, whereas Drive reads
            // the body according to uploadType (media, multipart or resumable).
            if (upload) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
                String[] parts = new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary));
                meta = new JSONObject(partBody(parts[1]));
                f.content = partBody(parts[2]).getBytes(StandardCharsets.UTF_8);
            } else {
                meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
            f.id = "f" + nextId++;
            f.name = meta.optString("name");
            f.mimeType = meta.optString("mimeType");
            JSONArray parents = meta.optJSONArray("parents");
            for (int i = 0; parents != null && i < parents.length(); i++) f.parents.add(parents.getString(i));
            f.modified = System.currentTimeMillis();
            drive.put(f.id, f);
            reply(ex, 200, new JSONObject().put("id", f.id).toString());
        } else if (rest.startsWith("files/")) {
            DriveFile f = drive.get(rest.substring(6));
            if (f == null) { reply(ex, 404, error("File not found: " + rest.substring(6))); return; }
            if (method.equals("PATCH")) {
                f.content = body;
                f.modified = System.currentTimeMillis();
                reply(ex, 200, new JSONObject().put("id", f.id).toString());
            } else if ("media".equals(q.get("alt"))) {
                reply(ex, 200, new String(f.content, StandardCharsets.UTF_8));
            } else {
                // Ignores the fields parameter and always returns id, name, modifiedTime and size,
                // whereas Drive v3 returns only its default fields unless fields asks for more.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                reply(ex, 200, new JSONObject().put("id", f.id).put("name", f.name)
                        .put("modifiedTime", fmt.format(f.modified)).put("size", String.valueOf(f.content.length)).toString());
            }
        } else reply(ex, 404, error("Not found: " + rest));
    }

    /** Files matching a Drive query's name, mimeType and parent terms, newest first. */
    private JSONArray search(String query) throws Exception {
        // Only name=, mimeType= and in parents terms are read and any other term, such as
        // trashed=false, is ignored, whereas Drive evaluates the whole query; each hit also
        // carries only its id.
        String name = term(query, "name='([^']*)'");
        String mime = term(query, "mimeType='([^']*)'");
        String parent = term(query, "'([^']*)' in parents");
        List<DriveFile> hits = new ArrayList<>();
        for (DriveFile f : drive.values()) {
            if ((name == null || name.equals(f.name)) && (mime == null || mime.equals(f.mimeType))
                    && (parent == null || f.parents.contains(parent))) hits.add(f);
        }
        hits.sort((a, b) -> Long.compare(b.modified, a.modified));
        JSONArray out = new JSONArray();
        for (DriveFile f : hits) out.put(new JSONObject().put("id", f.id));
        return out;
    }

    private static String term(String query, String regex) {
        Matcher m = Pattern.compile(regex).matcher(query);
        return m.find() ? m.group(1) : null;
    }

    /** A multipart part's body: what follows its blank header line, less the line break before the next boundary. */
    private static String partBody(String part) {
        String b = part.substring(part.indexOf("\r\n\r\n") + 4);
        return b.endsWith("\r\n") ? b.substring(0, b.length() - 2) : b;
    }

    // ---- plumbing ----

    private static String error(String message) {
        return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws Exception {
        LocalServer s = new LocalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 1) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
            JSONObject meta = data.optJSONObject("meta"), google = data.optJSONObject("google"), drive = data.optJSONObject("drive");
            if (meta != null) {
                s.metaToken = meta.optString("token");
                JSONObject forms = meta.optJSONObject("forms");
                for (String form : forms == null ? new ArrayList<String>() : (Iterable<String>) forms::keys) {
                    JSONArray leads = forms.getJSONArray(form);
                    List<JSONObject> list = s.metaLeads.computeIfAbsent(form, k -> new ArrayList<>());
                    for (int i = 0; i < leads.length(); i++) list.add(leads.getJSONObject(i));
                }
            }
            if (google != null) {
                s.googleKey = google.optString("key");
                JSONArray leads = google.optJSONArray("leads");
                for (int i = 0; leads != null && i < leads.length(); i++) s.googleLeads.add(leads.getJSONObject(i));
            }
            if (drive != null) {
                s.driveToken = drive.optString("token");
                s.driveEmail = drive.optString("email", s.driveEmail);
            }
        }
        System.out.println("Local server at " + s.base() + "; run the app with -Dfensabex.graph=" + s.base()
                + "graph/ -Dfensabex.drive.api=" + s.base() + "drive/v3/ -Dfensabex.drive.upload=" + s.base()
                + "upload/drive/v3/ and the Google script URL " + s.base() + "script");
    }
}
