package com.selnevik.egoTimer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stands in for the app's own cloud server (AppPrefs.cloudUrl), which can't be had: the PHP
 * endpoints under ajaxServer/ and remote/ that Cloud/CloudSync2, CloudLogin, CalendarSync,
 * Sync/mSyncService_Data, Helpers/SharingsHelper, Feedback and Holidays/HolidayXmlDownloader call,
 * with the request fields and reply words those callers use. It keeps users with their login
 * challenges, expiring tokens, the synced rows of every table per user (cloud id, modification
 * time), sharings and their log, feedback, purchases and the data-service content in memory, and
 * every reply is derived from that store. Purchases answer unpaid unless a test calls
 * setPurchase; the promo-code check (/codecheck/CODE) always refuses.
 * A small HTTP server on 127.0.0.1: start() returns the base URL to set as the cloud address.
 */
public final class CloudServer {

    static final String BASE_DATE = "2010-01-01 00:00:00";
    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    /** The sync tables in CloudSync2.SyncTable order, under the names requests and replies use. */
    static final String[] TABLES = {"goals", "tasks", "appointments", "appointments_google", "sparetime", "notes",
            "categories", "assignedtime", "ass_notes", "ass_contacts", "ass_attachments", "ass_location", "subtasks",
            "goal_spans", "reminders", "taskevents", "goal_parents_app_cp", "birthdays", "isotimer_events",
            "isotimer_calendars", "stickers", "progress_reports", "progress_items", "sharings", "sharings_log"};
    /** remote/sync_KEY.php → table (CloudSync2.getSyncUrl). */
    static final Map<String, String> ROW_ENDPOINTS = Map.ofEntries(Map.entry("task", "tasks"),
            Map.entry("appointment", "appointments"), Map.entry("goal", "goals"), Map.entry("sparetime", "sparetime"),
            Map.entry("note", "notes"), Map.entry("category", "categories"), Map.entry("assignedtime", "assignedtime"),
            Map.entry("ass_note", "ass_notes"), Map.entry("ass_contact", "ass_contacts"), Map.entry("subtask", "subtasks"),
            Map.entry("goalspan", "goal_spans"), Map.entry("ass_attachments", "ass_attachments"),
            Map.entry("ass_location", "ass_location"), Map.entry("reminder", "reminders"),
            Map.entry("taskevents", "taskevents"), Map.entry("goalparent", "goal_parents_app_cp"),
            Map.entry("stickers", "stickers"), Map.entry("birthdays", "birthdays"),
            Map.entry("progress_reports", "progress_reports"), Map.entry("progress_items", "progress_items"),
            Map.entry("appointments_google", "appointments_google"),
            Map.entry("isotimer_calendars", "isotimer_calendars"), Map.entry("isotimer_events", "isotimer_events"));
    /** Columns the app uploads under one name and reads back under another: "table.sent" → read name. */
    static final Map<String, String> READ_AS = Map.of("tasks.color", "color_bg", "appointments.color", "color_bg",
            "appointments.assGoalId", "assgoalid", "isotimer_events.assgoalid", "assGoalId",
            "isotimer_events.event_color", "eventColor");
    /** Columns of the server's tables that a row always has ("" when the app sent none); the app reads them back. */
    static final Map<String, List<String>> COLUMNS = Map.of("isotimer_events", List.of("repeats_enddate", "DURATION"));
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        long id;
        String email, password; // password null: account made by Google sign-in
    }

    static final class Token {
        String email, refresh;
        long expires;
    }

    static final class Row {
        long id, owner;
        String table, modified;
        JSONObject f = new JSONObject();
        Set<Long> seenBy = new HashSet<>(); // sharings_log: users that marked the entry seen
    }

    private static HttpServer server;
    private static int lastPort = 0;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, User> users;
    private static Map<String, String> challenges;
    private static Map<String, Token> tokens;
    private static Map<Long, Row> rows;
    private static Map<String, String> purchases;
    private static Map<String, List<JSONObject>> content;
    private static List<Map<String, String>> feedback, purchaseReports;
    private static List<String> mails, promoCodes;
    private static long nextUserId, nextRowId;

    private CloudServer() {
    }

    /**
     * Starts the server on 127.0.0.1 with an empty store and returns its base URL. Within one JVM it
     * binds the port of the previous start again when free, since CloudSync2 fixes its URLs when it
     * loads. A second call while running returns the same URL and keeps the store.
     */
    public static synchronized String start() {
        if (server == null) {
            users = new HashMap<>();
            challenges = new HashMap<>();
            tokens = new HashMap<>();
            rows = new LinkedHashMap<>();
            purchases = new HashMap<>();
            content = new HashMap<>();
            feedback = new ArrayList<>();
            purchaseReports = new ArrayList<>();
            mails = new ArrayList<>();
            promoCodes = new ArrayList<>();
            nextUserId = 1;
            nextRowId = 1001;
            try {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
                } catch (BindException e) {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", CloudServer::handle);
            server.start();
            lastPort = server.getAddress().getPort();
        }
        return "http://127.0.0.1:" + lastPort;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- read access and test controls ----

    public static synchronized Map<String, Long> users() {
        Map<String, Long> m = new HashMap<>();
        users.values().forEach(u -> m.put(u.email, u.id));
        return m;
    }

    /** The rows of a table as the given user downloads them; email null: every user's rows. */
    public static synchronized List<JSONObject> rows(String email, String table) {
        List<JSONObject> l = new ArrayList<>();
        User u = email == null ? null : users.get(key(email));
        for (Row r : rows.values()) {
            if (r.table.equals(table) && (email == null || u != null && visible(r, u))) l.add(out(r, u));
        }
        return l;
    }

    /** Makes every access token of the user run out, so its next request is answered TOKEN OUTDATED. */
    public static synchronized void expireToken(String email) {
        tokens.values().stream().filter(t -> t.email.equals(key(email))).forEach(t -> t.expires = 0);
    }

    /** Only a test's own call makes check_purchase.php answer PURCHASED (state "PURCHASED"). */
    public static synchronized void setPurchase(String email, String productId, String state) {
        purchases.put(key(email) + "|" + productId, state);
    }

    /** Adds a row of the data service's content: concepts, bullets, bulletentries, info, suggestions, languages. */
    public static synchronized void putContent(String table, Map<String, String> fields) {
        JSONObject o = new JSONObject(fields);
        if (!o.has("date")) put(o, "date", now());
        content.computeIfAbsent(table, k -> new ArrayList<>()).add(o);
    }

    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public static synchronized List<Map<String, String>> purchaseReports() {
        return new ArrayList<>(purchaseReports);
    }

    /** Mails the server would have sent: password resets and sharing invitations. */
    public static synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    public static synchronized List<String> promoCodes() {
        return new ArrayList<>(promoCodes);
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String reply;
            synchronized (CloudServer.class) {
                reply = dispatch(path, body);
            }
            byte[] b = (reply == null ? "NOT FOUND" : reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static String dispatch(String path, String body) throws Exception {
        if (path.startsWith("/codecheck/")) { // licence server: records the code and refuses it
            promoCodes.add(URLDecoder.decode(path.substring(11), StandardCharsets.UTF_8));
            return "INVALID";
        }
        switch (path) {
            case "/ajaxServer/login_app_request_challenge.php": return challenge(form(body));
            case "/ajaxServer/login_app.php": return login(form(body));
            case "/ajaxServer/signup_app.php": return signup(form(body));
            case "/ajaxServer/request_access_google_plus.php": return googleAccess(form(body));
            case "/ajaxServer/forgot_password.php": return forgotPassword(form(body));
            case "/ajaxServer/invite_user.php": return sharingsApi(form(body));
            case "/remote/Tokens/refreshToken.php": return refresh(body);
            case "/remote/sync.php": return download(form(body), null);
            case "/remote/_sync_isocal.php": return download(form(body), new String[]{"isotimer_calendars", "isotimer_events"});
            case "/remote/sync_fetchByCloudID.php": return fetchByCloudId(form(body));
            case "/remote/sync_batch.php": return batch(body);
            case "/remote/sync_delete.php": return delete(body, false);
            case "/remote/sync_delete_all.php": return delete(body, true);
            case "/remote/check_purchase.php": return checkPurchase(body);
            case "/remote/update_purchase.php": return updatePurchase(body);
            case "/remote/sync_conc_bull_bullentries_info.php": return content(form(body), "concepts", "strDateConcepts",
                    "bullets", "strDateBullets", "bulletentries", "strDateBulletEntries", "info", "strDateInfo");
            case "/remote/sync_suggestions.php": return content(form(body), "suggestions", "strDateSuggestions");
            case "/remote/sync_languages.php": return content(form(body), "languages", "strDateLanguages");
            case "/remote/feedback.php": feedback.add(form(body)); return "OK";
            case "/remote/get_holidays_xml.php": return holidaysXml(form(body).getOrDefault("ISO_Code", ""));
            default:
                if (path.startsWith("/remote/sync_") && path.endsWith(".php")) {
                    String table = ROW_ENDPOINTS.get(path.substring(13, path.length() - 4));
                    if (table != null) return pushRow(table, body);
                }
                return null;
        }
    }

    // ---- account ----

    private static String challenge(Map<String, String> p) {
        String email = key(p.get("email"));
        if (email.isEmpty()) return "ERROR";
        String c = random(16);
        challenges.put(email, c);
        return c;
    }

    /** The password field is Base64(challenge + password), as Cloud/Base64Encoder writes it. */
    private static String login(Map<String, String> p) throws Exception {
        User u = users.get(key(p.get("email")));
        if (u == null) return "EMAIL NOT FOUND";
        if (u.password == null) return "NO HASH SET";
        String c = challenges.remove(u.email);
        if (c == null) return "WRONG CREDENTIAL";
        String sent;
        try {
            sent = decode(p.get("password"));
        } catch (IllegalArgumentException e) {
            return "WRONG PASSWORD";
        }
        return sent.equals(c + u.password) ? session(u) : "WRONG PASSWORD";
    }

    private static String signup(Map<String, String> p) throws Exception {
        boolean encoded = "true".equals(p.get("doencrypt"));
        String email = key(encoded ? decode(p.get("email")) : p.get("email"));
        String password = encoded ? decode(p.get("password")) : p.getOrDefault("password", "");
        if (!email.contains("@") || password.isEmpty()) return "ERROR";
        User u = users.get(email);
        if (u != null) return u.password == null ? "ACCOUNT EXISTS GooglePlusSignUp" : "ACCOUNT EXISTS";
        return session(newUser(email, password));
    }

    /** Google sign-in: the ID token can't be checked here; any non-empty one opens or makes the account. */
    private static String googleAccess(Map<String, String> p) throws Exception {
        String email = key(p.get("email"));
        if (!email.contains("@") || p.getOrDefault("accessToken", "").isEmpty()) return "WRONG CREDENTIAL";
        User u = users.get(email);
        return session(u != null ? u : newUser(email, null));
    }

    private static String forgotPassword(Map<String, String> p) {
        User u = users.get(key(p.get("email")));
        if (u == null) return "NO USER";
        mails.add("password reset to " + u.email);
        return "RESULT OK";
    }

    private static String refresh(String body) throws Exception {
        JSONObject j;
        try {
            j = new JSONObject(body);
        } catch (Exception e) {
            return "ERROR";
        }
        User u = users.get(key(j.optString("email")));
        if (u == null) return "EMAIL NOT FOUND";
        String r = j.optString("token_r");
        boolean known = tokens.values().stream().anyMatch(t -> t.email.equals(u.email) && t.refresh.equals(r));
        if (!known) return "TOKEN NOT FOUND";
        return issue(u, r);
    }

    private static User newUser(String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        users.put(email, u);
        return u;
    }

    private static String session(User u) throws Exception {
        return issue(u, random(20));
    }

    private static String issue(User u, String refresh) throws Exception {
        Token t = new Token();
        t.email = u.email;
        t.refresh = refresh;
        t.expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        String token = random(16);
        tokens.put(token, t);
        return new JSONObject().put("token", token).put("refreshToken", refresh).put("user_id", u.id).toString();
    }

    /** null when email and token are good, else the word the app acts on. */
    private static String auth(String email, String token) {
        User u = users.get(key(email));
        if (u == null) return "EMAIL NOT FOUND";
        Token t = tokens.get(token == null ? "" : token);
        if (t == null || !t.email.equals(u.email)) return "WRONG_TOKEN";
        return t.expires < System.currentTimeMillis() ? "TOKEN OUTDATED" : null;
    }

    // ---- sync ----

    /** sync.php (every table, or the calendar tables): rows the user sees, changed since the strDate… field. */
    private static String download(Map<String, String> p, String[] tables) throws Exception {
        String err = auth(p.get("email"), p.get("token"));
        if (err != null) return err;
        User u = users.get(key(p.get("email")));
        String since = tables != null ? BASE_DATE : p.entrySet().stream().filter(e -> e.getKey().startsWith("strDate"))
                .map(Map.Entry::getValue).findFirst().orElse(BASE_DATE);
        JSONObject res = new JSONObject();
        for (String table : tables != null ? tables : TABLES) {
            JSONArray a = new JSONArray();
            for (Row r : rows.values()) {
                if (r.table.equals(table) && r.modified.compareTo(since) >= 0 && visible(r, u)) a.put(out(r, u));
            }
            res.put(table, a);
        }
        return res.put("cloudUserID", u.id).toString();
    }

    private static String fetchByCloudId(Map<String, String> p) throws Exception {
        String err = auth(p.get("email"), p.get("token"));
        if (err != null) return err;
        User u = users.get(key(p.get("email")));
        Row r = rows.get(parseId(p.get("cloudID")));
        if (r == null || !r.table.equals(p.get("table")) || !visible(r, u)) return "[]";
        return new JSONObject().put(r.table, new JSONArray().put(out(r, u))).put("cloudUserID", u.id).toString();
    }

    /** sync_TABLE.php: one row in myList; the reply is its bare cloud id. */
    private static String pushRow(String table, String body) throws Exception {
        JSONObject j;
        try {
            j = new JSONObject(body);
        } catch (Exception e) {
            return "Error: no JSON";
        }
        String err = auth(j.optString("email"), j.optString("token"));
        if (err != null) return err;
        JSONObject row = j.optJSONObject("myList");
        if (row == null) return "Error: no myList";
        return Long.toString(store(table, users.get(key(j.optString("email"))), row).id);
    }

    /** sync_batch.php: myBatch holds an array per table; the reply pairs each local row id with its cloud id. */
    private static String batch(String body) throws Exception {
        JSONObject j;
        try {
            j = new JSONObject(body);
        } catch (Exception e) {
            return "Error";
        }
        String err = auth(j.optString("email"), j.optString("token"));
        if (err != null) return err;
        User u = users.get(key(j.optString("email")));
        JSONObject b = j.optJSONObject("myBatch");
        if (b == null) return "Error";
        JSONObject res = new JSONObject();
        for (String table : TABLES) {
            JSONArray a = b.optJSONArray(table);
            if (a == null) continue;
            JSONArray ids = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                if (table.startsWith("sharings")) { // made by the sharings API; the app only sends status changes
                    Row r = rows.get(parseId(o.optString("cloudID")));
                    if (r == null || !r.table.equals(table) || !visible(r, u)) continue;
                    if (table.equals("sharings") && !o.optString("status").isEmpty()) put(r.f, "status", o.optString("status"));
                    else if ("seen".equals(o.optString("status"))) r.seenBy.add(u.id);
                    r.modified = now();
                    continue;
                }
                Row r = store(table, u, o);
                String local = o.optString("_id", o.optString("event_id", o.optString("CalProv_id")));
                if (!local.isEmpty()) ids.put(new JSONObject().put("egoTimer_rowId", local).put("cloudId", Long.toString(r.id)));
            }
            res.put(table, ids);
        }
        return res.put("remoteSyncTimeStamp", now()).toString();
    }

    /** One row removed, or every row of the table that the user owns. */
    private static String delete(String body, boolean all) throws Exception {
        JSONObject j = new JSONObject(body);
        String err = auth(j.optString("email"), j.optString("token"));
        if (err != null) return err;
        User u = users.get(key(j.optString("email")));
        String table = j.optString("table");
        if (all) {
            rows.values().removeIf(r -> r.table.equals(table) && r.owner == u.id);
            return "RESULT_OK";
        }
        Row r = rows.get(parseId(j.optString("cloudID")));
        if (r == null || !r.table.equals(table) || !visible(r, u)) return "ROW NOT FOUND";
        rows.remove(r.id);
        return "RESULT_OK";
    }

    /**
     * Updates the row whose cloud id the app sent (when the user sees it) or makes a new one. A cloud id
     * this server issued and later deleted comes back under the same id.
     */
    private static Row store(String table, User u, JSONObject o) throws Exception {
        long id = parseId(o.optString("cloudID"));
        Row old = rows.get(id), r = old;
        if (old == null || !old.table.equals(table) || !visible(old, u)) {
            r = new Row();
            r.id = old == null && id > 0 && id < nextRowId ? id : nextRowId++;
            r.owner = u.id;
            r.table = table;
            rows.put(r.id, r);
        }
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            r.f.put(k, o.get(k));
        }
        r.f.put("cloudID", Long.toString(r.id));
        r.modified = now();
        return r;
    }

    /** A row as sent to the user: cloud id as _id, the app's read names, a status and a date always present. */
    private static JSONObject out(Row r, User u) {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = r.f.keys(); it.hasNext(); ) {
            String k = it.next();
            put(o, k, r.f.opt(k));
            String alias = READ_AS.get(r.table + "." + k);
            if (alias != null && !r.f.has(alias)) put(o, alias, r.f.opt(k));
        }
        for (String k : COLUMNS.getOrDefault(r.table, List.of())) {
            if (!o.has(k)) put(o, k, "");
        }
        put(o, "_id", Long.toString(r.id));
        if (o.optString("date").isEmpty()) put(o, "date", r.modified);
        if (!o.has("status")) put(o, "status", "");
        if (u != null && r.seenBy.contains(u.id)) put(o, "status", "seen");
        return o;
    }

    /** Own rows, sharings addressed to the user, and rows shared with the user that were not declined. */
    private static boolean visible(Row r, User u) {
        if (r.owner == u.id) return true;
        if (r.table.equals("sharings")) return u.email.equals(key(r.f.optString("shared_user_email")));
        if (r.table.equals("sharings_log")) {
            Row item = rows.get(parseId(r.f.optString("assId")));
            return item != null && visible(item, u);
        }
        for (Row s : rows.values()) {
            if (s.table.equals("sharings") && s.f.optString("table_type").equals(r.table)
                    && s.f.optString("assId").equals(Long.toString(r.id))
                    && u.email.equals(key(s.f.optString("shared_user_email"))) && !"DECLINED".equals(s.f.optString("status")))
                return true;
        }
        return false;
    }

    // ---- sharings (CloudSync2.API_URL = ajaxServer/invite_user.php) ----

    private static String sharingsApi(Map<String, String> p) throws Exception {
        String tableType = p.getOrDefault("table_type", "");
        if (p.containsKey("createLogEntry")) { // log entry of an action on a shared item; no token sent
            User actor = null;
            for (User x : users.values()) if (Long.toString(x.id).equals(p.get("user_id"))) actor = x;
            if (actor == null) return "ERROR";
            log(actor, p.getOrDefault("sharer_name", actor.email), p.get("rowId"), tableType, p.get("log"), p.getOrDefault("comment", ""));
            return "OK";
        }
        String err = auth(p.get("email"), p.get("token"));
        if (err != null) return err;
        User u = users.get(key(p.get("email")));
        if (p.containsKey("acceptInvite")) {
            for (Row s : rows.values()) {
                if (s.table.equals("sharings") && s.f.optString("assId").equals(p.get("assId"))
                        && s.f.optString("table_type").equals(tableType) && u.email.equals(key(s.f.optString("shared_user_email")))) {
                    boolean yes = "true".equals(p.get("acceptInvite"));
                    s.f.put("status", yes ? "ACCEPTED" : "DECLINED").put("shared_user_id", u.id).put("date", now());
                    s.modified = now();
                    log(u, u.email, p.get("assId"), tableType, yes ? "SHARE_ACCEPTED" : "SHARE_DECLINED", "");
                    return "OK";
                }
            }
            return "SHARING NOT FOUND";
        }
        Row item = rows.get(parseId(p.get("rowId")));
        if (item == null || !item.table.equals(tableType) || !visible(item, u)) return "ROW NOT FOUND";
        if (p.containsKey("shared_user_email")) {
            String to = key(p.get("shared_user_email"));
            if (!to.contains("@")) return "ERROR";
            User target = users.get(to);
            Row s = new Row();
            s.id = nextRowId++;
            s.owner = u.id;
            s.table = "sharings";
            s.modified = now();
            s.f.put("user_id", u.id).put("user_name", u.email).put("sharer_user_email", u.email)
                    .put("assId", Long.toString(item.id)).put("table_type", tableType)
                    .put("share_type", p.getOrDefault("share_type", "")).put("shared_user_id", target == null ? 0 : target.id)
                    .put("shared_user_email", to).put("shared_user_name", to)
                    .put("status", target == null ? "PENDING_NOUSER" : "PENDING").put("message", p.getOrDefault("message", ""))
                    .put("shared_date", now()).put("date", now()).put("cloudID", Long.toString(s.id));
            rows.put(s.id, s);
            if (!"1".equals(p.get("doNotSendEmail"))) mails.add("invitation to " + to + " from " + u.email);
            log(u, u.email, Long.toString(item.id), tableType, "SHARE_RECEIVED", p.getOrDefault("message", ""));
            return new JSONObject().put("result", "OK").put("shared_user_id", target == null ? 0 : target.id).toString();
        }
        log(u, u.email, Long.toString(item.id), tableType, "COMMENT", p.getOrDefault("comment", ""));
        return "OK";
    }

    private static void log(User actor, String name, String assId, String tableType, String log, String comment) throws Exception {
        Row item = rows.get(parseId(assId));
        Set<String> affected = new TreeSet<>();
        if (item != null) {
            affected.add(Long.toString(item.owner));
            for (Row s : rows.values()) {
                if (s.table.equals("sharings") && s.f.optString("assId").equals(assId) && !"DECLINED".equals(s.f.optString("status")))
                    affected.add(s.f.optString("shared_user_id"));
            }
        }
        affected.remove(Long.toString(actor.id));
        affected.remove("0");
        Row r = new Row();
        r.id = nextRowId++;
        r.owner = actor.id;
        r.table = "sharings_log";
        r.modified = now();
        r.seenBy.add(actor.id);
        r.f.put("user_id", actor.id).put("user_name", name).put("assId", assId == null ? "" : assId).put("table_type", tableType)
                .put("log", log == null ? "" : log).put("predicate", item == null ? "" : item.f.optString("title"))
                .put("comment", comment).put("affected_users", String.join(",", affected)).put("status", "new")
                .put("log_date", now()).put("date", now()).put("cloudID", Long.toString(r.id));
        rows.put(r.id, r);
    }

    // ---- purchases, content, holidays ----

    /** email arrives Base64-encoded; only a purchase set by setPurchase answers its state. */
    private static String checkPurchase(String body) throws Exception {
        JSONObject j = new JSONObject(body);
        return purchases.getOrDefault(key(decode(j.optString("email"))) + "|" + j.optString("productID"), "NOT PURCHASED");
    }

    /** The app's report of a store purchase is kept as an unverified claim; it does not make check_purchase pass. */
    private static String updatePurchase(String body) throws Exception {
        JSONObject j = new JSONObject(body);
        purchaseReports.add(Map.of("email", key(decode(j.optString("email"))), "productID", j.optString("productID")));
        return "OK";
    }

    /** Pairs of reply key and date field: the content rows dated on or after it, in the requested language. */
    private static String content(Map<String, String> p, String... keysAndDates) throws Exception {
        JSONObject res = new JSONObject();
        String lang = p.getOrDefault("languageID", "");
        for (int i = 0; i < keysAndDates.length; i += 2) {
            String since = p.getOrDefault(keysAndDates[i + 1], "");
            JSONArray a = new JSONArray();
            for (JSONObject o : content.getOrDefault(keysAndDates[i], List.of())) {
                if (o.optString("date").compareTo(since) >= 0 && (lang.isEmpty() || !o.has("languageID")
                        || lang.equals(o.optString("languageID")))) a.put(o);
            }
            res.put(keysAndDates[i], a);
        }
        return res.toString();
    }

    /** The holiday file of the country as the jollyday package holds it, or "" for none. */
    private static String holidaysXml(String iso) throws Exception {
        if (!iso.matches("[A-Za-z_]+")) return "";
        try (InputStream in = CloudServer.class.getClassLoader()
                .getResourceAsStream("holidays/Holidays_" + iso.toLowerCase(Locale.ROOT) + ".xml")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- helpers ----

    private static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** android.util.Base64.DEFAULT output: MIME-style with line breaks. */
    private static String decode(String b64) {
        return new String(Base64.getMimeDecoder().decode(b64 == null ? "" : b64), StandardCharsets.UTF_8);
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(FMT);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
