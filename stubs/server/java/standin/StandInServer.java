// Stand-in for the institute's server, which can't be had here. It answers every endpoint of the
// app's APIInterface over plain HTTP on 127.0.0.1, with the form fields the app sends and the reply
// shapes its models read: sign-up by OTP (the SMS is printed on stdout instead of sent), access
// checks, institute contacts, posts (fetch, upload with an image, delete) and the files they point
// to, and the admin's user list and access changes. State lives in memory and starts from seed.json;
// the seed's image and audio files are placeholder media generated at start.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers each request on the HttpServer's thread through handle: paths under /files/ are served
 * from the in-memory files map, with a single "bytes=start-end" range giving a 206 or, past the
 * end, a 416; any other path, minus its leading slash, goes to dispatch. Dispatch, lastOtp and the
 * file lookup all lock this object, so the users, posts, pending sign-ups and deletion times are
 * touched by one request at a time. A Refused still gets status 200, with
 * {"error":true,"message":...}, while an unknown endpoint gets 404 and any other exception gets
 * 500. request_sms stores a six-digit OTP per mobile, and verify_otp turns it into a user with a
 * new apikey. verify_inst_access and the post and user-list endpoints first pass authed, which
 * needs that mobile and apikey. post_fetch returns posts whose post_ts is not earlier, as text,
 * than last_fetch_ts, newest first, along with the ids of posts deleted since then.
 */
public class StandInServer {

    // Seed and state records; field names are the seed's (and for Post the reply's) JSON keys.
    static class Official { String name, phone; }
    static class Institute {
        String inst_id, name, address, email, photo; // photo: a file name served under /files/
        Official president, secretary;
        LinkedHashMap<String, String> social, gps;
    }
    static class User { int user_id, mem_type, disabled; String name, mobile, email, apikey, created_at, device_token; }
    /** img_url/aud_url hold file names served under /files/, "" when none. */
    static class Post {
        int post_id, grp_id, post_type, post_man_id;
        String post_man, post_ts, post_expiry_ts = "", post_heading, post_body, img_url = "", aud_url = "";
    }
    static class Seed { Institute institute; List<User> users; List<Post> posts; }
    /** A sign-up waiting for its OTP. */
    static class Pending { String name, email, otp; }
    /** An error reply: {"error":true,"message":...}. */
    @SuppressWarnings("serial")
    static class Refused extends Exception { Refused(String message) { super(message); } }

    private static final byte[] NOT_FOUND = "Not found".getBytes(StandardCharsets.UTF_8);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Institute institute;
    private final List<User> users;
    private final List<Post> posts;
    private final Map<Integer, String> deletedAt = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId = 1, nextPostId = 1, uploads = 0;

    private StandInServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Seed seed;
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")))) {
            seed = gson.fromJson(in, Seed.class);
        }
        institute = seed.institute;
        users = seed.users;
        posts = seed.posts;
        for (User u : users) nextUserId = Math.max(nextUserId, u.user_id + 1);
        for (Post p : posts) {
            nextPostId = Math.max(nextPostId, p.post_id + 1);
            makeMedia(p.img_url);
            makeMedia(p.aud_url);
        }
        makeMedia(institute.photo);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The OTP last "sent" by SMS to this mobile, or null. */
    public synchronized String lastOtp(String mobile) {
        return lastOtps.get(mobile);
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject reply;
            try {
                reply = dispatch(path.substring(1), body, type == null ? "" : type);
            } catch (Refused r) {
                reply = json("error", true, "message", r.getMessage());
            }
            if (reply == null) send(ex, 404, "text/plain", NOT_FOUND);
            else send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject dispatch(String endpoint, byte[] body, String contentType) throws Refused {
        if (endpoint.equals("post_mp_poster.php")) return uploadPost(contentType, body);
        Map<String, String> f = parseForm(new String(body, StandardCharsets.UTF_8));
        switch (endpoint) {
            case "request_sms.php": return requestSms(f);
            case "verify_otp.php": return verifyOtp(f);
            case "verify_inst_access.php": return verifyInstAccess(f);
            case "contacts.php": return contacts(f);
            case "post_fetch.php": return postFetch(f);
            case "post_delete.php": return postDelete(f);
            case "user_list.php": return userList(f);
            case "user_mem_inst.php": return userMemInst(f);
            default: return null;
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", NOT_FOUND);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long start = Long.parseLong(m.group(1));
        if (start >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        int end = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[end - (int) start + 1];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD") || data.length == 0) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return f;
    }

    // ---- endpoints ----

    private JsonObject requestSms(Map<String, String> f) throws Refused {
        String name = f.get("name"), mobile = f.get("mobile"), email = f.get("email");
        if (isEmpty(name) || isEmpty(mobile) || isEmpty(email)) throw new Refused("Name, mobile and email are required");
        Pending p = new Pending();
        p.name = name;
        p.email = email;
        p.otp = String.format("%06d", random.nextInt(1000000));
        pending.put(mobile, p);
        lastOtps.put(mobile, p.otp);
        System.out.println("SMS to " + mobile + ": <#> Your OTP is " + p.otp);
        return ok("OTP sent");
    }

    private JsonObject verifyOtp(Map<String, String> f) throws Refused {
        String mobile = f.get("mobile");
        Pending p = pending.get(mobile);
        if (p == null || !p.otp.equals(f.get("otp"))) throw new Refused("Invalid OTP");
        pending.remove(mobile);
        User u = findUser(mobile);
        if (u == null) {
            u = new User();
            u.user_id = nextUserId++;
            u.mobile = mobile;
            u.mem_type = 2;
            u.apikey = UUID.randomUUID().toString().replace("-", "");
            u.created_at = now();
            users.add(u);
        }
        u.name = p.name;
        u.email = p.email;
        u.device_token = f.get("device_token");
        return json("error", false, "message", "",
                "profile", json("name", u.name, "mobile", u.mobile, "email", u.email, "apikey", u.apikey));
    }

    private JsonObject verifyInstAccess(Map<String, String> f) throws Refused {
        User u = authed(f, false, true);
        return json("error", false, "message", u.disabled == 1 ? "Your access is disabled" : "",
                "mem_type", Integer.toString(u.mem_type), "disabled", u.disabled);
    }

    private JsonObject contacts(Map<String, String> f) throws Refused {
        if (!institute.inst_id.equals(f.get("inst_id"))) throw new Refused("Unknown institute");
        return json("error", false,
                "officials", json("president", institute.president, "secretary", institute.secretary),
                "official_name", institute.name, "email", institute.email, "address", institute.address,
                "photo_url", fileUrl(institute.photo), "social", institute.social, "gps_location", institute.gps);
    }

    private JsonObject postFetch(Map<String, String> f) throws Refused {
        authed(f, false, false);
        String since = f.get("last_fetch_ts") == null ? "" : f.get("last_fetch_ts");
        JsonArray list = new JsonArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            if (p.post_ts.compareTo(since) >= 0) {
                JsonObject o = gson.toJsonTree(p).getAsJsonObject();
                o.addProperty("img_url", fileUrl(p.img_url));
                o.addProperty("aud_url", fileUrl(p.aud_url));
                o.addProperty("img_size", fileSize(p.img_url));
                o.addProperty("aud_size", fileSize(p.aud_url));
                list.add(o);
            }
        }
        JsonArray deleted = new JsonArray();
        for (Map.Entry<Integer, String> e : deletedAt.entrySet()) {
            if (e.getValue().compareTo(since) >= 0) deleted.add(e.getKey());
        }
        return json("error", false, "inst_id", institute.inst_id, "new_post_cnt", list.size(),
                "posts", list, "deleted_posts", deleted);
    }

    private JsonObject postDelete(Map<String, String> f) throws Refused {
        authed(f, true, false);
        for (Post p : posts) {
            if (Integer.toString(p.post_id).equals(f.get("post_id"))) {
                posts.remove(p);
                deletedAt.put(p.post_id, now());
                return ok("Post deleted");
            }
        }
        throw new Refused("Post not found");
    }

    private JsonObject userList(Map<String, String> f) throws Refused {
        authed(f, true, false);
        JsonArray list = new JsonArray();
        for (User u : users) {
            list.add(json("user_id", u.user_id, "user_name", u.name, "user_mobile", u.mobile, "user_email", u.email,
                    "user_created_at", u.created_at, "user_mem_type", u.mem_type, "member_disabled", u.disabled));
        }
        return json("error", false, "message", "", "users", list);
    }

    private JsonObject userMemInst(Map<String, String> f) throws Refused {
        authed(f, true, false);
        User target = null;
        for (User u : users) {
            if (Integer.toString(u.user_id).equals(f.get("user_id"))) target = u;
        }
        if (target == null) throw new Refused("User not found");
        String memType = f.get("mem_type"), disabled = f.get("disabled");
        if (!isEmpty(memType)) {
            if (!memType.matches("2|4|6|8|10")) throw new Refused("Invalid member type");
            target.mem_type = Integer.parseInt(memType);
        } else if ("0".equals(disabled) || "1".equals(disabled)) {
            target.disabled = Integer.parseInt(disabled);
        } else {
            throw new Refused("Nothing to update");
        }
        return ok("User updated");
    }

    /** Multipart: the first part with a file name is the image; a later one (the thumb) is ignored. */
    private JsonObject uploadPost(String contentType, byte[] body) throws Refused {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/") || !bm.find()) throw new Refused("Multipart body expected");
        Map<String, String> f = new HashMap<>();
        String fileName = null;
        byte[] fileData = null;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0) break; // the closing "--boundary--" has no delimiter after it
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                if (fileData == null) {
                    fileName = file.group(1);
                    fileData = content;
                }
            } else if (name.find()) {
                f.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        User u = authed(f, true, false);
        Post p = new Post();
        p.post_id = nextPostId++;
        p.grp_id = toInt(f.get("grp_id"), 0);
        p.post_type = toInt(f.get("post_type"), 1);
        p.post_man_id = u.user_id;
        p.post_man = u.name;
        p.post_ts = now();
        p.post_expiry_ts = f.get("post_expiry") == null ? "" : f.get("post_expiry");
        p.post_heading = f.get("heading");
        p.post_body = f.get("message");
        if (fileData != null) {
            int dot = fileName.lastIndexOf('.');
            p.img_url = "upload" + (++uploads) + (dot >= 0 ? fileName.substring(dot).toLowerCase() : ".bin");
            files.put(p.img_url, fileData);
        }
        posts.add(p);
        return ok("Post uploaded");
    }

    // ---- helpers ----

    /** The user whose apikey and mobile match; admin-only and disabled checks as asked. */
    private User authed(Map<String, String> f, boolean adminOnly, boolean allowDisabled) throws Refused {
        User u = findUser(f.get("mobile"));
        if (u == null || f.get("apikey") == null || !f.get("apikey").equals(u.apikey)) throw new Refused("Invalid api key");
        if (!allowDisabled && u.disabled == 1) throw new Refused("Your access is disabled");
        if (adminOnly && u.mem_type < 6) throw new Refused("Access denied");
        return u;
    }

    private User findUser(String mobile) {
        for (User u : users) {
            if (u.mobile.equals(mobile)) return u;
        }
        return null;
    }

    private JsonObject ok(String message) {
        return json("error", false, "message", message);
    }

    /** A JSON object from alternating keys and values (values go through Gson). */
    private JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private String fileUrl(String name) {
        return isEmpty(name) ? "" : baseUrl() + "files/" + name;
    }

    private String fileSize(String name) {
        return isEmpty(name) || !files.containsKey(name) ? "" : Integer.toString(files.get(name).length);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- placeholder media ----

    /** Makes a placeholder for a seed file name: a solid-colour PNG or a 3 s 440 Hz WAV tone. */
    private void makeMedia(String name) throws IOException {
        if (isEmpty(name) || files.containsKey(name)) return;
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f).getRGB();
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 400; x++) img.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            files.put(name, out.toByteArray());
        } else if (name.endsWith(".wav")) {
            files.put(name, toneWav(8000, 3, 440));
        }
    }

    /** 16-bit mono PCM WAV: a 44-byte RIFF header followed by the samples, little-endian. */
    private static byte[] toneWav(int rate, int seconds, double hz) {
        int samples = rate * seconds, dataLen = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000));
        }
        return b.array();
    }
}
