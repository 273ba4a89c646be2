/*
 * Serves an imitation of the login, cloud-print, public-print and push endpoints over HTTP or
 * HTTPS on a free loopback port, answering from in-memory maps that the add methods and earlier
 * requests change. handle reads the body, collapses repeated slashes, decodes path and query, then
 * routes under the instance lock, so requests never interleave with the synchronized seeding and
 * inspection methods. Any exception becomes a 500 carrying the exception text. route answers login
 * and push paths itself, sends /api/v1/ to publicPrint and the rest to cloud, where an unmatched
 * PUT is only recorded in acknowledged and other unmatched paths get a 404 JSON error.
 */
package com.cymelia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the cloud client talks to, which can't be had: the login/configuration
 * service (EmailLookup, token, configuration), the mobile-print cloud API (Device, Site, Job,
 * preview, user preferences), the public-print site service (/api/v1/) and push registration
 * (/push/). One server on 127.0.0.1, plain HTTP or TLS with a self-signed certificate made by the
 * JDK's keytool, answering from in-memory state that the requests change. Tests seed it with
 * users, printers and sites, start it and stop it; the app never starts it.
 */
public class CloudServer {
    private final HttpServer server;
    private final boolean tls;

    private final Map<String, String> users = new HashMap<>();
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, String> devicePins = new HashMap<>();
    private final Set<String> favoriteDevices = new LinkedHashSet<>();
    private final List<JSONObject> sites = new ArrayList<>();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final Map<String, byte[]> partData = new HashMap<>();
    private final List<JSONObject> prints = new ArrayList<>();
    private final Map<String, JSONObject> printSites = new LinkedHashMap<>();
    private final Set<String> favoriteSites = new LinkedHashSet<>();
    private final Map<String, JSONObject> publicJobs = new LinkedHashMap<>();
    private final Map<String, Integer> publicJobPolls = new HashMap<>();
    private final Map<String, Integer> previews = new HashMap<>();
    private final List<String> acknowledged = new ArrayList<>();
    private final Map<String, JSONObject> pushClients = new LinkedHashMap<>();
    private JSONObject preferences = new JSONObject();
    private int nextId = 1;

    public CloudServer(boolean tls) throws Exception {
        this.tls = tls;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        preferences.put("PrintPreferences", new JSONObject().put("ColorSetting", false).put("DuplexSetting", 0).put("StapleSetting", false));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, as the token reply's PrimaryURL carries it. */
    public String getHostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** scheme://host:port/ of the login service. */
    public String getBaseUrl() {
        return (tls ? "https://" : "http://") + getHostPort() + "/";
    }

    public synchronized void addUser(String email, String password) {
        users.put(email.toLowerCase(), password);
    }

    /** A cloud printer in the shape of the Device API; pin may be null. */
    public synchronized void addDevice(JSONObject device, String pin) {
        devices.put(device.optString("Id"), device);
        if (pin != null) devicePins.put(pin, device.optString("Id"));
    }

    /** A site of the cloud API (Name, Id, GPSLatitude, GPSLongitude, ...). */
    public synchronized void addSite(JSONObject site) {
        sites.add(site);
    }

    /** A public-print site (ID, SiteName, Latitude, Longitude, Hours, Capabilities, Pricing, ...). */
    public synchronized void addPrintSite(JSONObject site) {
        printSites.put(site.optString("ID"), site);
    }

    public synchronized List<String> getAcknowledged() {
        return new ArrayList<>(acknowledged);
    }

    public synchronized List<String> getPublicJobIds() {
        return new ArrayList<>(publicJobs.keySet());
    }

    public synchronized String getPreferences() {
        return preferences.toString();
    }

    public synchronized Map<String, JSONObject> getPushClients() {
        return new LinkedHashMap<>(pushClients);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("cloudserver", ".p12");
        store.delete();
        char[] pass = "changeit".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static class Reply {
        int status = 200;
        byte[] body = new byte[0];
        String type = "application/json; charset=utf-8";
        Map<String, String> headers = new HashMap<>();

        Reply json(Object value) {
            body = value.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }

        Reply error(int code, String detail) throws Exception {
            status = code;
            return json(new JSONObject().put("Detail", detail).put("XrxErrorCode", String.valueOf(code)));
        }
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            String path = URLDecoder.decode(raw, "UTF-8");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(ex, ex.getRequestMethod(), path, query, body);
            }
        } catch (Exception e) {
            reply = new Reply();
            reply.status = 500;
            reply.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private static String jsonDate(long ms) {
        return "/Date(" + ms + ")/";
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws Exception {
        String lower = path.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        Reply r = new Reply();
        // login and configuration
        if (lower.equals("/configuration")) return r.json(configuration());
        if (lower.startsWith("/emaillookup/email=")) return loginInfo(r, path.substring("/EmailLookup/email=".length()));
        if (lower.equals("/token") && method.equals("POST")) return token(r, text);
        if (lower.equals("/") && method.equals("POST")) return refresh(r, text);
        if (lower.equals("/reset")) return loginInfo(r, q.get("email"));
        // push registration
        if (lower.equals("/push/registerclient")) {
            JSONObject o = new JSONObject(text);
            pushClients.put(o.optString("DeviceId"), o);
            return r;
        }
        if (lower.equals("/push/unregisterclient")) {
            pushClients.remove(new JSONObject(text).optString("deviceId"));
            return r;
        }
        if (lower.startsWith("/api/v1/")) return publicPrint(r, method, path.substring("/api/v1/".length()), q, text);
        return cloud(r, ex, method, path.substring(1), lower.substring(1), q, body, text);
    }

    private JSONObject configuration() throws Exception {
        String base = getBaseUrl();
        return new JSONObject()
                .put("SupportInfo", new JSONObject().put("Email", "support@127.0.0.1").put("Feedback", "feedback@127.0.0.1")
                        .put("FAQ", base + "faq").put("Help", base + "help").put("CompanyName", "Stand-in").put("Phone", "0")
                        .put("Version", "1.0").put("Contact", base + "contact"))
                .put("ServersInfo", new JSONObject().put("MobilePrintCloudURL", getHostPort())
                        .put("PublicPrintURL", base.substring(0, base.length() - 1)).put("PushNotificationsURL", base + "push"))
                .put("SupportedMimeTypes", new JSONArray()
                        .put(mime("pdf")).put(mime("jpg")).put(mime("txt")))
                .put("PublicPrintEnabled", true).put("JobHistoryEnabled", true).put("PreviewEnabled", true)
                .put("UserPreferencesEnabled", true).put("DeviceLockSupport", 1).put("CertificateValidationEnabled", false);
    }

    private static JSONObject mime(String ext) throws Exception {
        return new JSONObject().put("FileExtension", ext).put("FeatureSupport", new JSONObject().put("Plex", true)
                .put("Stapling", true).put("Scaling", true).put("Preview", true).put("Print", true).put("Color", true).put("PageRange", 1));
    }

    private Reply loginInfo(Reply r, String email) throws Exception {
        if (email == null || !users.containsKey(email.toLowerCase())) return r.error(404, "Unknown e-mail address");
        String base = getBaseUrl();
        JSONArray params = new JSONArray()
                .put(new JSONObject().put("Description", "E-mail").put("DictionaryName", "Email").put("IsSecure", false).put("KeyboardType", 1)
                        .put("Label", "E-mail").put("IsRequired", true).put("DictionaryValue", email).put("IsVisible", false))
                .put(new JSONObject().put("Description", "Password").put("DictionaryName", "Password").put("IsSecure", true).put("KeyboardType", 0)
                        .put("Label", "Password").put("IsRequired", true).put("DictionaryValue", JSONObject.NULL).put("PlaceHolder", "password"));
        return r.json(new JSONObject().put("Alert", JSONObject.NULL).put("EmailAddress", email).put("IsCompanyIdFound", true)
                .put("IsRegistering", false).put("IsStep", false).put("IsThirdPartyAuthentication", false)
                .put("ServiceURL", base + "token").put("Description", "Sign in")
                .put("UIParamGroups", new JSONArray().put(new JSONObject().put("Description", "Account").put("Note", "").put("UIParams", params)))
                .put("SupportInfoRef", new JSONObject().put("URL", base + "configuration"))
                .put("PasswordReset", new JSONObject().put("Label", "Forgot password").put("URL", base + "reset?email=" + email)));
    }

    private Reply token(Reply r, String text) throws Exception {
        Map<String, String> form = new HashMap<>();
        JSONArray values = new JSONArray(text);
        for (int i = 0; i < values.length(); i++) {
            JSONObject o = values.getJSONObject(i);
            form.put(o.optString("Key"), o.optString("Value"));
        }
        String email = form.getOrDefault("Email", "").toLowerCase();
        String password = users.get(email);
        if (password == null || !password.equals(form.get("Password"))) return r.error(401, "Invalid e-mail or password");
        return tokenReply(r);
    }

    private Reply tokenReply(Reply r) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        long now = System.currentTimeMillis();
        return r.json(new JSONObject().put("ReturnToken", token).put("PrimaryURL", getHostPort()).put("SecondaryURL", JSONObject.NULL)
                .put("TokenCreationDate", jsonDate(now)).put("TokenExpirationDate", jsonDate(now + 86400000L))
                .put("StoragePermitted", true).put("CertificateValidationEnabled", false));
    }

    /** A new token for one issued before (the body is that token). */
    private Reply refresh(Reply r, String text) throws Exception {
        String token = text.trim().replace("\"", "");
        if (!tokens.contains(token)) return r.error(401, "Unknown token");
        return tokenReply(r);
    }

    private JSONObject device(String id) throws Exception {
        JSONObject d = devices.get(id);
        return d == null ? null : new JSONObject(d.toString()).put("IsFavorite", favoriteDevices.contains(id));
    }

    private static JSONObject page(List<JSONObject> items) throws Exception {
        return new JSONObject().put("Page", new JSONArray(items));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Within the request's Distance (DistanceUnit 1 = km, else miles) of its Latitude/Longitude. */
    private static boolean inRange(JSONObject search, double lat, double lon) {
        double km = distanceKm(search.optDouble("Latitude"), search.optDouble("Longitude"), lat, lon);
        double range = search.optDouble("Distance") * (search.optInt("DistanceUnit") == 1 ? 1.0 : 1.609344);
        return km <= range;
    }

    private Reply cloud(Reply r, HttpExchange ex, String method, String path, String lower, Map<String, String> q, byte[] body, String text) throws Exception {
        String[] seg = path.split("/");
        String last = seg[seg.length - 1];
        if (lower.equals("device/favorites")) {
            List<JSONObject> list = new ArrayList<>();
                for (String id : favoriteDevices) if (devices.containsKey(id)) list.add(device(id));
            return r.json(page(list));
        }
        if (lower.startsWith("device/getbyid/")) {
            JSONObject d = device(last);
            return d == null ? r.error(404, "No such printer") : r.json(d);
        }
        if (lower.startsWith("device/getdevicesbysite/")) {
            List<JSONObject> list = new ArrayList<>();
            for (String id : devices.keySet()) {
                JSONObject site = devices.get(id).optJSONObject("Site");
                if (site != null && last.equals(site.optString("Id"))) list.add(device(id));
            }
            return r.json(page(list));
        }
        if (lower.startsWith("device/addfavorite/")) {
            if (!devices.containsKey(last)) return r.error(404, "No such printer");
            favoriteDevices.add(last);
            return r;
        }
        if (lower.startsWith("device/deletefavorite/")) {
            favoriteDevices.remove(last);
            return r;
        }
        if (lower.equals("device/searchdevicesinrange")) {
            JSONObject search = new JSONObject(text);
            String terms = search.optString("SearchTerms", "").toLowerCase();
            List<JSONObject> list = new ArrayList<>();
            for (String id : devices.keySet()) {
                JSONObject d = devices.get(id);
                JSONObject site = d.optJSONObject("Site");
                boolean match = search.has("Latitude")
                        ? site != null && inRange(search, site.optDouble("GPSLatitude"), site.optDouble("GPSLongitude"))
                        : d.toString().toLowerCase().contains(terms);
                if (match) list.add(device(id));
            }
            return r.json(page(list));
        }
        if (lower.equals("device/canunlockwithpin")) {
            String id = devicePins.get(q.get("pin"));
            return id == null ? r.error(404, "Invalid code") : r.json(device(id));
        }
        if (lower.equals("device/unlock")) {
            String id = devicePins.get(q.get("pin"));
            if (id == null || !id.equals(new JSONObject(text).optString("DeviceId"))) return r.error(404, "Invalid code");
            favoriteDevices.add(id);
            return r.json(device(id));
        }
        if (seg.length == 3 && lower.startsWith("device/") && lower.endsWith("/status")) {
            JSONObject d = devices.get(seg[1]);
            if (d == null) return r.error(404, "No such printer");
            JSONObject status = d.optJSONObject("Status");
            return r.json(status != null ? status : new JSONObject().put("StatusType", 0).put("StatusValue", "Ready"));
        }
        if (lower.equals("site/searchsitesinrange")) {
            JSONObject search = new JSONObject(text);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : sites) if (inRange(search, s.optDouble("GPSLatitude"), s.optDouble("GPSLongitude"))) list.add(s);
            return r.json(page(list));
        }
        if (lower.equals("job/jobs")) return r.json(new JSONArray(jobs.values()));
        if (lower.equals("job/create")) {
            String id = newId("job");
            JSONObject job = new JSONObject().put("JobId", id).put("Name", new JSONArray("[" + text + "]").getString(0))
                    .put("ConfirmationPin", "1234").put("SubmissionDate", jsonDate(System.currentTimeMillis())).put("JobParts", new JSONArray());
            jobs.put(id, job);
            return r.json(job);
        }
        if (lower.startsWith("job/part/add/")) {
            JSONObject job = jobs.get(last);
            if (job == null) return r.error(404, "No such job");
            String name = URLDecoder.decode(String.valueOf(ex.getRequestHeaders().getFirst("Filename")), "UTF-8");
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
            String partId = newId("part");
            partData.put(partId, body);
            job.getJSONArray("JobParts").put(new JSONObject().put("JobPartId", partId).put("FileName", name)
                    .put("OriginalFileSize", body.length).put("JobStatus", new JSONObject().put("Status", "Ready"))
                    .put("MimeType", new JSONObject().put("MimeTypeValue", "application/" + ext).put("FileExtension", ext))
                    .put("ExpirationDate", jsonDate(System.currentTimeMillis() + 86400000L)));
            return r.json(job.getJSONArray("JobParts"));
        }
        if (lower.startsWith("job/submitpartialwithoption/")) {
            JSONObject job = jobs.get(last);
            JSONObject device = devices.get(q.get("deviceId"));
            if (job == null || device == null) return r.error(404, "No such job or printer");
            JSONObject request = new JSONObject(text);
            JSONArray ids = request.optJSONArray("JobPartIds");
            JSONArray parts = job.getJSONArray("JobParts");
            String submission = newId("print");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                if (ids != null && !ids.toString().contains(JSONObject.quote(part.getString("JobPartId")))) continue;
                prints.add(new JSONObject().put("DeviceName", device.optString("Name"))
                        .put("DisplayExtension", part.getJSONObject("MimeType").optString("FileExtension"))
                        .put("Name", part.optString("FileName")).put("StatusValue", "Printed").put("Status", 1)
                        .put("SubmissionDate", jsonDate(System.currentTimeMillis())).put("SubmissionId", submission)
                        .put("JobPartId", part.getString("JobPartId")).put("JobOption", request.optJSONObject("JobOption")));
            }
            r.headers.put("Location", "Job/prints/" + submission);
            return r;
        }
        if (lower.startsWith("job/jobpart/original/")) {
            byte[] data = partData.get(last);
            if (data == null) return r.error(404, "No such part");
            r.type = "application/octet-stream";
            r.body = data;
            return r;
        }
        if (lower.startsWith("job/delete/")) {
            JSONObject job = jobs.remove(last);
            return job == null ? r.error(404, "No such job") : r;
        }
        if (lower.startsWith("job/part/delete/")) {
            JSONObject job = jobs.get(last);
            if (job == null) return r.error(404, "No such job");
            JSONArray parts = job.getJSONArray("JobParts");
            for (int i = 0; i < parts.length(); i++) {
                if (parts.getJSONObject(i).optString("JobPartId").equals(q.get("jobPartId"))) {
                    partData.remove(q.get("jobPartId"));
                    parts.remove(i--);
                }
            }
            return r;
        }
        if (lower.startsWith("job/sessionpartsbyjobpart/")) {
            JSONArray list = new JSONArray();
            for (JSONObject p : prints) {
                if (!last.equals(p.optString("JobPartId"))) continue;
                list.put(new JSONObject().put("JobSession", new JSONObject().put("Device", new JSONObject().put("Name", p.optString("DeviceName")))
                        .put("UserClientPlatform", new JSONObject().put("PlatformType", "Android")).put("SubmissionDate", p.opt("SubmissionDate")))
                        .put("JobStatus", new JSONObject().put("Status", p.optString("StatusValue"))));
            }
            return r.json(list);
        }
        if (lower.equals("job/prints")) return r.json(new JSONArray(prints));
        if (lower.equals("user/preferences")) {
            if (method.equals("POST")) preferences = new JSONObject(text);
            return r.json(preferences);
        }
        if (seg.length == 3 && lower.startsWith("preview/") && lower.endsWith("/generate")) {
            if (!partData.containsKey(seg[1])) return r.error(404, "No such part");
            String instance = newId("preview");
            int pages = Math.max(1, new JSONObject(text).optInt("NumberOfPages", 1));
            previews.put(instance, pages);
            return r.json(new JSONObject().put("PreviewInstanceId", instance).put("TotalPages", pages));
        }
        if (seg.length == 5 && lower.startsWith("preview/") && seg[2].equalsIgnoreCase("data")) {
            Integer pages = previews.get(seg[3]);
            int page = Integer.parseInt(seg[4]);
            if (pages == null || page < 1 || page > pages) return r.error(404, "No such page");
            BufferedImage image = new BufferedImage(85, 110, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(10, 10 * page, 60, 5);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            r.type = "image/jpeg";
            r.body = out.toByteArray();
            return r;
        }
        if (method.equals("PUT")) {
            acknowledged.add(path);
            return r;
        }
        return r.error(404, "Unknown path " + path);
    }

    private JSONObject printSite(JSONObject s) throws Exception {
        return new JSONObject(s.toString()).put("IsFavorite", favoriteSites.contains(s.optString("ID")));
    }

    private Reply publicPrint(Reply r, String method, String path, Map<String, String> q, String text) throws Exception {
        String lower = path.toLowerCase();
        if (lower.equals("sites/search")) {
            JSONObject search = new JSONObject().put("Latitude", Double.parseDouble(q.get("latitude"))).put("Longitude", Double.parseDouble(q.get("longitude")))
                    .put("Distance", Double.parseDouble(q.get("range"))).put("DistanceUnit", q.get("distanceUnit").toLowerCase().startsWith("k") ? 1 : 0);
            JSONArray list = new JSONArray();
            for (JSONObject s : printSites.values()) {
                if (inRange(search, s.optDouble("Latitude"), s.optDouble("Longitude"))
                        && (q.get("providerId") == null || q.get("providerId").equals(s.optString("ProviderId")))) list.put(printSite(s));
            }
            return r.json(list);
        }
        if (lower.equals("sites/searchbyname")) {
            String filter = q.getOrDefault("filter", "").toLowerCase();
            JSONArray list = new JSONArray();
            for (JSONObject s : printSites.values()) if (s.optString("SiteName").toLowerCase().contains(filter)) list.put(printSite(s));
            return r.json(list);
        }
        if (lower.equals("sites/favorites")) {
            JSONArray list = new JSONArray();
            for (String id : favoriteSites) if (printSites.containsKey(id)) list.put(printSite(printSites.get(id)));
            return r.json(list);
        }
        if (lower.startsWith("sites/favorite/")) {
            String id = path.substring("sites/favorite/".length());
            if (!printSites.containsKey(id)) return r.error(404, "No such site");
            if (method.equals("DELETE")) favoriteSites.remove(id);
            else favoriteSites.add(id);
            return r;
        }
        if (lower.equals("sites") || lower.equals("sites/searchbyremoteid")) {
            String id = lower.equals("sites") ? q.get("id") : q.get("remoteId");
            JSONObject s = printSites.get(id);
            return s == null ? r.error(404, "No such site") : r.json(printSite(s).put("Name", s.optString("SiteName")));
        }
        if (lower.equals("job") && method.equals("PUT")) {
            JSONObject request = new JSONObject(text);
            if (!printSites.containsKey(request.optString("SiteId"))) return r.error(404, "No such site");
            String id = newId("pjob");
            String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new java.util.Date());
            publicJobs.put(id, new JSONObject().put("ID", id).put("DocumentId", request.optString("DocumentId"))
                    .put("DocumentName", request.optString("DocumentName")).put("SiteId", request.optString("SiteId"))
                    .put("Destination", printSites.get(request.optString("SiteId")).optString("SiteName"))
                    .put("ConfirmationCode", "C" + id).put("HasConfirmationCode", true).put("Options", request.optJSONObject("Options"))
                    .put("IsPickupReady", request.optBoolean("IsPickupReady")).put("SubmissionDate", now).put("CreatedDate", now)
                    .put("ExpirationDate", now).put("Status", "Processing").put("JobStatus", "Processing").put("Progress", 0.0)
                    .put("Completed", false).put("Failed", false).put("SubResourceUris", new JSONObject().put("JobStatus", "Job/Status?id=" + id)));
            r.headers.put("Resource-Id", id);
            r.headers.put("Status-Uri", "Job/Status?id=" + id);
            return r;
        }
        if (lower.equals("job/history")) return r.json(new JSONArray(publicJobs.values()));
        if (lower.equals("job")) {
            JSONObject job = publicJobs.get(q.get("id"));
            return job == null ? r.error(404, "No such job") : r.json(job.put("ID", q.get("id")).put("JobId", q.get("id")));
        }
        if (lower.equals("job/status")) {
            JSONObject job = publicJobs.get(q.get("id"));
            if (job == null) return r.error(404, "No such job");
            int polls = publicJobPolls.merge(q.get("id"), 1, Integer::sum);
            double progress = Math.min(1.0, polls * 0.5);
            job.put("Progress", progress).put("Completed", progress >= 1.0).put("Status", progress >= 1.0 ? "Ready for pickup" : "Processing");
            job.put("JobStatus", job.getString("Status"));
            return r.json(new JSONObject(job.toString()).put("JobId", job.getString("ID")).put("ModifiedDate", job.optString("CreatedDate")));
        }
        if (method.equals("PUT")) {
            acknowledged.add(path);
            return r;
        }
        return r.error(404, "Unknown path " + path);
    }
}
