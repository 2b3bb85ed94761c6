/*
 * Stand-in for the app's servers: member server, gearcenter (band authorisation), data centre,
 * firmware server and app-update server, with WeChat's sign-in platform and the weather service,
 * as one small HTTP server on 127.0.0.1:8081 (the code's placeholder host names reach it through
 * stubs/hosts). State is kept in memory.
 *
 * JSON envelope (POST /ronaldo-member, /ronaldo-gearcenter, /ronaldo-dc): request
 * {"action_cmd", "seq_id", "version", "source", "body": {...}}, body decoded by the charset of its
 * Content-Type (ISO-8859-1 when none); answer {"error_code": "<code>" (a string), "body": {...}}, plus
 * "error_msg" when the code is not 200. username/nickname/name arrive URL-encoded (UTF-8); every pwd
 * is md5(password + md5("abcdef")) in lower hex, as SysUtils.calcPasswordMd5 makes it.
 * Codes: 200 ok; 40001 bad request or unknown action_cmd; 41001 no such account; 41002 wrong
 * password; 41004 wrong old password; 41005 account exists; 41006 invalid e-mail; 42002 unknown
 * or logged-out tid (passport invalid: any action that needs a tid); 42004 band not authorised.
 *
 * member:
 *   login            {username, pwd, ...}  -> 200 {tid, uid, LT_<mac>: seconds, one per band the
 *                    user has uploaded data for or sent an LT_ for}; 41001 / 41002. A new login
 *                    replaces the account's previous tid.
 *   register_login   {username (third-party id), pwd, nickname, headimg} -> creates the account on
 *                    first use, then as login.
 *   register         {username: URL-encoded e-mail, pwd, nickname (optional, URL-encoded)}
 *                    -> 200 {uid}; 41006 not an e-mail; 41005 account exists; 40001 no pwd.
 *                    Does not log in.
 *   forget_password  {username: URL-encoded e-mail} -> 200 {}: sets a new random 8-character
 *                    password and records a reset mail carrying it (Account.mails); 41001 no such
 *                    account.
 *   logout {tid}; user_update {tid, name, gender, ..., LT_<mac>} stores the fields in the profile;
 *   user_headimg_upload {tid, img (Base64), format} stores the image bytes;
 *   change_password {tid, old_password, new_password} -> 200 or 41004;
 *   feedback {tid (may be empty), feedback, from, ...} stores the whole body.
 * gearcenter: gear_auth always refuses: 42004 with body {auth_flag: 2}, never 0.
 * data centre (tid needed): get_max_upload_count -> {maxcount}; upload_fitness / upload_bodyfunction
 *   store the datalist rows under the tid's account and answer {sync_key: "x_<n>"} (n grows) on the
 *   final chunk (isfinish 1); download_fitness2 / download_bodyfunction2 -> {datalist, sync_key}.
 * firmware: POST /firmware/<product code> (form method=bracelet.firmwareupgrade) -> {updateInfo:
 *   {versionCode, fwUrl, updateTips: {default, en}}} for the newest ota_*.bin of the folder whose
 *   header bytes 4..7 are the product code; versionCode is the image's own 12-char version, its
 *   first 12 bytes (file offset 28 + 8 x the block count of header bytes 16..19; header bytes 8..11
 *   are the band's OTA firmware version the image needs), newest by the app's rule (chars from 8 on
 *   as concatenated char codes). No folder or no file: versionCode "" (the app then says the band
 *   is up to date). GET fwUrl serves the file.
 * app update: GET /appupdate -> {versionCode, versionName, url, updateContent}, default 1 / "1.0".
 * weather service: GET /data/2.5/weather?lat=..&lon=..&units=metric|imperial -> {coord, main: {temp}, cod:
 *   200} from the temperature given for the nearest place within 10 km (setWeather), in °C for
 *   metric, °F for imperial, kelvin with no units; no such place -> 404 {cod: "404", message}. The
 *   code's host (api.openweathermap.org, port 80) reaches it as the test JVM's HTTP proxy (pom.xml).
 * WeChat's open platform (sign-in): GET /sns/oauth2/access_token?...&code=C -> {access_token,
 *   expires_in, openid, scope} for an auth code given by addWeChatAccount (each code works once);
 *   GET /sns/userinfo?access_token=T&openid=O -> {openid, nickname, headimgurl}; any other code or
 *   token -> {errcode, errmsg} (40029 unknown code, 40001 unknown token).
 *
 * Test API: start(), reset(), addAccount(email, password), login(email) -> tid, account(email),
 * feedback(), authRequests(), setMaxUploadCount(n), setFirmwareFolder(dir),
 * setAppRelease(code, name, content, apk), addWeChatAccount(code, openid, nickname, headimgurl),
 * setWeather(lat, lon, celsius).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerStandIn {

    /** One account of the member server. */
    public static final class Account {
        public final String email;
        public final String uid;
        public volatile String pwd;
        public volatile String tid;
        public final Map<String, String> profile = new ConcurrentHashMap<String, String>();
        public volatile byte[] avatar;
        public final List<JSONObject> fitness = new CopyOnWriteArrayList<JSONObject>();
        public final List<JSONObject> bodyfunction = new CopyOnWriteArrayList<JSONObject>();
        public final List<String> mails = new CopyOnWriteArrayList<String>();

        Account(String email, String uid, String pwd) {
            this.email = email;
            this.uid = uid;
            this.pwd = pwd;
        }
    }

    private static final String THREAD = "ServerStandIn";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern FW_FILE = Pattern.compile("/firmware/([^/]+)(?:/([^/]+))?");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Object LOCK = new Object();
    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static final Map<String, Account> sessions = new HashMap<String, Account>();
    private static final List<JSONObject> feedback = new CopyOnWriteArrayList<JSONObject>();
    private static final List<String> authRequests = new CopyOnWriteArrayList<String>();
    private static final Map<String, String[]> weChatCodes = new HashMap<String, String[]>();
    private static final Map<String, String[]> weChatTokens = new HashMap<String, String[]>();
    private static final List<double[]> weather = new CopyOnWriteArrayList<double[]>();
    private static Thread owner;
    private static int lastUid, syncKey, maxUploadCount;
    private static File firmwareFolder;
    private static int appVersionCode;
    private static String appVersionName, appUpdateContent;
    private static File appApk;

    static {
        reset();
    }

    private ServerStandIn() {
    }

    /**
     * Starts the server once per JVM. Robolectric may load this class once per sandbox; a start from
     * another sandbox stops the running server (through its thread) and binds its own.
     */
    public static synchronized void start() {
        if (owner != null && owner.isAlive()) {
            return;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (THREAD.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final HttpServer server = bind();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        // the dispatcher thread is a daemon when started from a daemon thread
        owner = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    server.stop(0);
                }
            }
        }, THREAD);
        owner.setDaemon(true);
        owner.start();
    }

    private static HttpServer bind() {
        // another test run on this machine may hold the port for a while
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
            } catch (BindException e) {
                if (i == 300) {
                    throw new IllegalStateException("127.0.0.1:8081 stays in use", e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Forgets all accounts, sessions, uploads and settings. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            sessions.clear();
            feedback.clear();
            authRequests.clear();
            weChatCodes.clear();
            weChatTokens.clear();
            weather.clear();
            lastUid = 10000;
            syncKey = 0;
            maxUploadCount = 500;
            firmwareFolder = null;
            appVersionCode = 1;
            appVersionName = "1.0";
            appUpdateContent = "";
            appApk = null;
        }
    }

    public static Account addAccount(String email, String password) {
        synchronized (LOCK) {
            return newAccount(email, md5(password + md5("abcdef")));
        }
    }

    /** Logs the account in as the login command does and gives its new tid. */
    public static String login(String email) {
        synchronized (LOCK) {
            return newSession(accounts.get(email));
        }
    }

    public static Account account(String email) {
        synchronized (LOCK) {
            return accounts.get(email);
        }
    }

    /** Each feedback body as received, with "uid" ("" when sent without login). */
    public static List<JSONObject> feedback() {
        return Collections.unmodifiableList(feedback);
    }

    /** The mac_id of each gear_auth request. */
    public static List<String> authRequests() {
        return Collections.unmodifiableList(authRequests);
    }

    public static void setMaxUploadCount(int n) {
        synchronized (LOCK) {
            maxUploadCount = n;
        }
    }

    public static void setFirmwareFolder(File folder) {
        synchronized (LOCK) {
            firmwareFolder = folder;
        }
    }

    /** The newest app release; apk (may be null) is served at the url given. */
    public static void setAppRelease(int versionCode, String versionName, String updateContent, File apk) {
        synchronized (LOCK) {
            appVersionCode = versionCode;
            appVersionName = versionName;
            appUpdateContent = updateContent;
            appApk = apk;
        }
    }

    /** A WeChat user whom WeChat signs in with the auth code (openid, nickname, head image url). */
    public static void addWeChatAccount(String code, String openid, String nickname, String headimgurl) {
        synchronized (LOCK) {
            weChatCodes.put(code, new String[] { openid, nickname, headimgurl });
        }
    }

    /** The temperature now at a place (degrees Celsius), answered for places within 10 km of it. */
    public static void setWeather(double lat, double lon, double celsius) {
        weather.add(new double[] { lat, lon, celsius });
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            byte[] in = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (LOCK) {
                if (path.startsWith("/ronaldo-")) {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
                    String text = new String(in, m.find() ? m.group(1) : "ISO-8859-1");
                    send(ex, 200, JSON, envelope(path, text).toString().getBytes("UTF-8"));
                    return;
                }
                if (path.equals("/data/2.5/weather") && "GET".equals(ex.getRequestMethod())) {
                    JSONObject w = weather(query(ex.getRequestURI().getRawQuery()));
                    send(ex, w.has("main") ? 200 : 404, JSON, w.toString().getBytes("UTF-8"));
                    return;
                }
                if (path.startsWith("/sns/")) {
                    send(ex, 200, JSON, weChat(path, ex.getRequestURI().getRawQuery()).toString().getBytes("UTF-8"));
                    return;
                }
                Matcher fw = FW_FILE.matcher(path);
                if (fw.matches() && fw.group(2) == null && "POST".equals(ex.getRequestMethod())) {
                    if (!"method=bracelet.firmwareupgrade".equals(new String(in, "ISO-8859-1"))) {
                        send(ex, 400, TEXT, "unknown method".getBytes("UTF-8"));
                    } else {
                        send(ex, 200, JSON, firmwareInfo(fw.group(1), host).toString().getBytes("UTF-8"));
                    }
                    return;
                }
                File file = null;
                if (fw.matches() && fw.group(2) != null && firmwareFolder != null
                        && fw.group(1).equals(productCode(new File(firmwareFolder, fw.group(2))))) {
                    file = new File(firmwareFolder, fw.group(2));
                } else if (path.equals("/appupdate")) {
                    JSONObject o = new JSONObject();
                    o.put("versionCode", appVersionCode);
                    o.put("versionName", appVersionName);
                    o.put("url", appApk == null ? "" : "http://" + host + "/appupdate/" + appVersionCode + ".apk");
                    o.put("updateContent", appUpdateContent);
                    send(ex, 200, JSON, o.toString().getBytes("UTF-8"));
                    return;
                } else if (path.equals("/appupdate/" + appVersionCode + ".apk")) {
                    file = appApk;
                }
                if (file != null && file.isFile() && "GET".equals(ex.getRequestMethod())) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(ex, 404, TEXT, "not found".getBytes("UTF-8"));
                }
            }
        } catch (JSONException e) {
            send(ex, 500, TEXT, String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private static JSONObject envelope(String path, String text) throws JSONException {
        JSONObject out = new JSONObject();
        int code;
        try {
            JSONObject req = new JSONObject(text);
            JSONObject b = req.optJSONObject("body");
            if (b == null) {
                b = new JSONObject();
            }
            String cmd = req.optString("action_cmd");
            if (path.equals("/ronaldo-member")) {
                code = member(cmd, req.optString("source"), b, out);
            } else if (path.equals("/ronaldo-gearcenter") && cmd.equals("gear_auth")) {
                authRequests.add(b.optString("mac_id"));
                out.put("auth_flag", 2);
                code = 42004;
            } else if (path.equals("/ronaldo-dc")) {
                code = dataCentre(cmd, b, out);
            } else {
                code = 40001;
            }
        } catch (JSONException e) {
            code = 40001;
        }
        JSONObject answer = new JSONObject();
        answer.put("error_code", String.valueOf(code));
        if (code != 200) {
            answer.put("error_msg", message(code));
        }
        answer.put("body", out);
        return answer;
    }

    private static String message(int code) {
        switch (code) {
        case 41001: return "no such account";
        case 41002: return "wrong password";
        case 41004: return "wrong old password";
        case 41005: return "account exists";
        case 41006: return "invalid e-mail";
        case 42002: return "passport invalid, please log in again";
        case 42004: return "this band is not authorised";
        default: return "bad request";
        }
    }

    private static int member(String cmd, String source, JSONObject b, JSONObject out) throws JSONException {
        String name = decode(b.optString("username"));
        Account a = accounts.get(name);
        String pwd = b.optString("pwd");
        if (cmd.equals("register_login") && a == null && name.length() > 0) {
            a = newAccount(name, pwd);
            a.profile.put("source", source);
            a.profile.put("name", decode(b.optString("nickname")));
            a.profile.put("headimg", b.optString("headimg"));
        }
        if (cmd.equals("login") || cmd.equals("register_login")) {
            if (a == null) {
                return 41001;
            }
            if (!a.pwd.equals(pwd)) {
                return 41002;
            }
            out.put("tid", newSession(a));
            out.put("uid", a.uid);
            Map<String, Long> lt = new HashMap<String, Long>();
            for (Map.Entry<String, String> e : a.profile.entrySet()) {
                if (e.getKey().startsWith("LT_")) {
                    lt.put(e.getKey().substring(3), Long.valueOf(e.getValue()));
                }
            }
            for (JSONObject row : a.fitness) {
                String mac = row.optString("mac_id");
                Long t = lt.get(mac);
                long rowTime = row.optLong("timestamp");
                lt.put(mac, t == null ? rowTime : Math.max(t, rowTime));
            }
            for (Map.Entry<String, Long> e : lt.entrySet()) {
                out.put("LT_" + e.getKey(), e.getValue().longValue());
            }
            return 200;
        }
        if (cmd.equals("register")) {
            if (!EMAIL.matcher(name).matches()) {
                return 41006;
            }
            if (a != null) {
                return 41005;
            }
            if (pwd.length() == 0) {
                return 40001;
            }
            a = newAccount(name, pwd);
            a.profile.put("name", decode(b.optString("nickname")));
            out.put("uid", a.uid);
            return 200;
        }
        if (cmd.equals("forget_password")) {
            if (a == null) {
                return 41001;
            }
            String chars = "abcdefghjkmnpqrstuvwxyz23456789";
            StringBuilder np = new StringBuilder();
            Random r = new Random();
            for (int i = 0; i < 8; i++) {
                np.append(chars.charAt(r.nextInt(chars.length())));
            }
            a.pwd = md5(np + md5("abcdef"));
            a.mails.add("To: " + a.email + "\nSubject: Password reset\n\nYour new password: " + np);
            return 200;
        }
        String tid = b.optString("tid");
        a = sessions.get(tid);
        if (cmd.equals("feedback") && (a != null || tid.length() == 0)) {
            JSONObject f = new JSONObject(b.toString());
            f.remove("tid");
            f.put("uid", a == null ? "" : a.uid);
            feedback.add(f);
            return 200;
        }
        if (a == null) {
            return 42002;
        }
        if (cmd.equals("logout")) {
            sessions.remove(tid);
            a.tid = null;
        } else if (cmd.equals("user_update")) {
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("tid") && !k.equals("uid") && !k.equals("vid")) {
                    a.profile.put(k, k.equals("name") ? decode(b.getString(k)) : b.getString(k));
                }
            }
        } else if (cmd.equals("user_headimg_upload")) {
            a.avatar = Base64.getMimeDecoder().decode(b.getString("img"));
            a.profile.put("headimg_format", b.optString("format"));
        } else if (cmd.equals("change_password")) {
            if (!a.pwd.equals(b.optString("old_password"))) {
                return 41004;
            }
            a.pwd = b.getString("new_password");
        } else {
            return 40001;
        }
        return 200;
    }

    private static int dataCentre(String cmd, JSONObject b, JSONObject out) throws JSONException {
        Account a = sessions.get(b.optString("tid"));
        if (a == null) {
            return 42002;
        }
        if (cmd.equals("get_max_upload_count")) {
            out.put("maxcount", maxUploadCount);
        } else if (cmd.equals("upload_fitness") || cmd.equals("upload_bodyfunction")) {
            JSONArray list = b.optJSONArray("datalist");
            for (int i = 0; list != null && i < list.length(); i++) {
                (cmd.equals("upload_fitness") ? a.fitness : a.bodyfunction).add(list.getJSONObject(i));
            }
            if (b.optInt("isfinish", 1) == 1) {
                out.put("sync_key", "x_" + (++syncKey));
            }
        } else if (cmd.equals("download_fitness2") || cmd.equals("download_bodyfunction2")) {
            out.put("datalist", new JSONArray(cmd.equals("download_fitness2") ? a.fitness : a.bodyfunction));
            out.put("sync_key", "x_" + syncKey);
        } else {
            return 40001;
        }
        return 200;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    /**
     * No appid is asked for in this stub, while OpenWeatherMap answers 401 without a valid API
     * key.
     */
    private static JSONObject weather(Map<String, String> q) throws JSONException {
        double lat = Double.parseDouble(q.getOrDefault("lat", "NaN"));
        double lon = Double.parseDouble(q.getOrDefault("lon", "NaN"));
        double[] place = null;
        double nearest = 10;
        for (double[] p : weather) {
            // km between the two points, on a sphere of the earth's mean radius
            double km = 6371 * Math.acos(Math.min(1, Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(p[0]))
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p[0]))
                    * Math.cos(Math.toRadians(lon - p[1]))));
            if (km <= nearest) {
                nearest = km;
                place = p;
            }
        }
        // This stub answers 404 beyond 10 km of every set place, while OpenWeatherMap answers for
        // any coordinates.
        if (place == null) {
            return new JSONObject().put("cod", "404").put("message", "city not found");
        }
        String units = q.get("units");
        double temp = "metric".equals(units) ? place[2]
                : "imperial".equals(units) ? place[2] * 9 / 5 + 32 : place[2] + 273.15;
        // This stub gives only coord, main.temp and cod, while OpenWeatherMap also sends weather,
        // wind, name and the rest of main.
        return new JSONObject().put("coord", new JSONObject().put("lat", place[0]).put("lon", place[1]))
                .put("main", new JSONObject().put("temp", temp)).put("cod", 200);
    }

    private static JSONObject weChat(String path, String query) throws JSONException {
        Map<String, String> q = query(query);
        JSONObject out = new JSONObject();
        String[] user;
        if (path.equals("/sns/oauth2/access_token")) {
            // appid, secret and grant_type go unchecked in this stub, unlike WeChat, which
            // requires them.
            user = weChatCodes.remove(String.valueOf(q.get("code")));
            if (user == null) {
                return out.put("errcode", 40029).put("errmsg", "unknown auth code");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            weChatTokens.put(token, user);
            // In this stub the token never expires despite expires_in, and WeChat's answer also
            // carries a refresh_token.
            return out.put("access_token", token).put("expires_in", 7200).put("openid", user[0])
                    .put("scope", "snsapi_userinfo");
        }
        user = weChatTokens.get(String.valueOf(q.get("access_token")));
        if (!path.equals("/sns/userinfo") || user == null || !user[0].equals(q.get("openid"))) {
            return out.put("errcode", 40001).put("errmsg", "unknown access token");
        }
        // WeChat's user info also gives sex, province, city, country and privilege, which this
        // stub leaves out.
        return out.put("openid", user[0]).put("nickname", user[1]).put("headimgurl", user[2]);
    }

    private static JSONObject firmwareInfo(String code, String host) throws JSONException {
        File best = null;
        String bestVersion = "";
        File[] files = firmwareFolder == null ? null : firmwareFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (code.equals(productCode(files[i]))) {
                String v = version(files[i]);
                if (v.length() == 12 && (best == null || versionNumber(v) > versionNumber(bestVersion))) {
                    best = files[i];
                    bestVersion = v;
                }
            }
        }
        JSONObject tips = new JSONObject();
        tips.put("default", best == null ? "" : "New firmware " + bestVersion.substring(8) + " for " + code);
        tips.put("en", tips.getString("default"));
        JSONObject info = new JSONObject();
        info.put("versionCode", bestVersion);
        info.put("fwUrl", best == null ? "" : "http://" + host + "/firmware/" + code + "/" + best.getName());
        info.put("updateTips", tips);
        return new JSONObject().put("updateInfo", info);
    }

    /** Header bytes 4..7 of an ota_*.bin firmware file, or null for any other file. */
    private static String productCode(File f) {
        String n = f.getName().toLowerCase();
        String h = n.startsWith("ota_") && n.endsWith(".bin") ? header(f) : null;
        return h == null ? null : h.substring(4, 8);
    }

    /** The first 12 bytes of an OTA file's image, or "" when it has none. */
    private static String version(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            int at = 28 + 8 * ((b[16] & 0xff) << 24 | (b[17] & 0xff) << 16 | (b[18] & 0xff) << 8 | (b[19] & 0xff));
            return b.length < at + 12 ? "" : new String(b, at, 12, Charset.forName("ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static String header(File f) {
        byte[] h = new byte[12];
        try (InputStream in = new FileInputStream(f)) {
            for (int n = 0, r; n < 12; n += r) {
                if ((r = in.read(h, n, 12 - n)) < 0) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return new String(h, Charset.forName("ISO-8859-1"));
    }

    /** The app's comparison: the characters from 8 on as concatenated decimal char codes. */
    private static long versionNumber(String v) {
        StringBuilder s = new StringBuilder("0");
        for (int i = 8; i < v.length(); i++) {
            s.append((int) v.charAt(i));
        }
        return Long.parseLong(s.toString());
    }

    private static Account newAccount(String email, String pwd) {
        Account a = new Account(email, String.valueOf(++lastUid), pwd);
        accounts.put(email, a);
        return a;
    }

    private static String newSession(Account a) {
        sessions.remove(a.tid);
        a.tid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(a.tid, a);
        return a.tid;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
