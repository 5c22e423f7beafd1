package com.selnevik.egoTimer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for Google's REST services that the app's Google sync calls, which can't be had: the
 * Calendar API v3 (calendarList, colors, events list with showDeleted/updatedMin, instances of a
 * repeating event, get, insert, update, delete), the Tasks API v1 (tasklists list/get/insert/delete,
 * tasks list with updatedMin/showHidden/showDeleted, get, insert, patch with If-Match etag, update,
 * delete) and the Drive API v3 (resumable upload, files list of a folder). The app's clients are
 * pointed at it with AppPrefs.setGoogleApiAddress. Requests carry an OAuth token; addAccount says
 * which account a token belongs to, and any other token is refused with 401. Each account has its
 * calendars (the primary one has the account's address as id, also called "primary"), its task
 * lists (a default list "My Tasks", also called "@default") and its Drive files, kept in memory;
 * deleted events and tasks stay, marked cancelled or deleted. Every reply is derived from that store.
 * A small HTTP server on 127.0.0.1: start() returns its root URL.
 */
public final class GoogleServer {

    static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final DateTimeFormatter INSTANCE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    static final DateTimeFormatter INSTANCE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** The calendar colour palette that colors.get serves (id → background, foreground). */
    static final String[][] PALETTE = {{"1", "#ac725e", "#1d1d1d"}, {"2", "#d06b64", "#1d1d1d"},
            {"3", "#f83a22", "#1d1d1d"}, {"4", "#fa573c", "#1d1d1d"}, {"5", "#ff7537", "#1d1d1d"},
            {"6", "#ffad46", "#1d1d1d"}, {"7", "#42d692", "#1d1d1d"}, {"8", "#16a765", "#1d1d1d"},
            {"9", "#7bd148", "#1d1d1d"}, {"10", "#b3dc6c", "#1d1d1d"}, {"11", "#9fe1e7", "#1d1d1d"},
            {"12", "#4986e7", "#1d1d1d"}};

    static final class Account {
        String email;
        final Map<String, JSONObject> calendars = new LinkedHashMap<>();
        /** calendar id → event id → event (instance exceptions are kept under their instance id) */
        final Map<String, Map<String, JSONObject>> events = new HashMap<>();
        final Map<String, JSONObject> taskLists = new LinkedHashMap<>();
        /** list id → task id → task */
        final Map<String, Map<String, JSONObject>> tasks = new HashMap<>();
        String defaultList;
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        final Map<String, byte[]> contents = new HashMap<>();
    }

    private static HttpServer server;
    private static int lastPort;
    private static Map<String, Account> accounts;
    private static Map<String, String> tokens;
    /** resumable Drive uploads in progress: upload id → the file's metadata and the bytes so far */
    private static Map<String, JSONObject> uploads;
    private static Map<String, ByteArrayOutputStream> uploadBytes;
    private static long nextId;
    private static long clock;

    private GoogleServer() {
    }

    /**
     * Starts the server on 127.0.0.1 with an empty store and returns its root URL (ending in "/").
     * A second call while running returns the same URL and keeps the store.
     */
    public static synchronized String start() {
        if (server == null) {
            accounts = new LinkedHashMap<>();
            tokens = new HashMap<>();
            uploads = new HashMap<>();
            uploadBytes = new HashMap<>();
            nextId = 1;
            try {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", lastPort), 0);
                } catch (BindException e) {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", GoogleServer::handle);
            server.start();
            lastPort = server.getAddress().getPort();
        }
        return root();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String root() {
        return "http://127.0.0.1:" + lastPort + "/";
    }

    // ---- the Google side: accounts and what their owner does on other devices ----

    /**
     * Makes the account known (with its primary calendar and default task list) and lets the
     * token act for it.
     */
    public static synchronized void addAccount(String email, String token) {
        Account a = accounts.get(email);
        if (a == null) {
            a = new Account();
            a.email = email;
            accounts.put(email, a);
            putCalendar(a, email, email, "1");
            JSONObject list = newList("My Tasks");
            a.taskLists.put(list.optString("id"), list);
            a.tasks.put(list.optString("id"), new LinkedHashMap<>());
            a.defaultList = list.optString("id");
        }
        tokens.put(token, email);
    }

    public static synchronized void addCalendar(String email, String calendarId, String summary, String colorId) {
        putCalendar(accounts.get(email), calendarId, summary, colorId);
    }

    /** Adds or replaces an event as its owner would on Google's side; returns it as stored. */
    public static synchronized JSONObject putEvent(String email, String calendarId, JSONObject event) {
        Map<String, JSONObject> events = calendarEvents(accounts.get(email), calendarId);
        JSONObject e = json(event.toString());
        if (!e.has("id")) {
            put(e, "id", "ev" + nextId++);
        }
        JSONObject old = events.get(e.optString("id"));
        put(e, "created", old == null ? now() : old.optString("created"));
        stamp(e, "confirmed");
        events.put(e.optString("id"), e);
        return e;
    }

    /** Deletes an event, or with instanceStart ("yyyyMMdd'T'HHmmss'Z'") one instance of it. */
    public static synchronized void cancelEvent(String email, String calendarId, String eventId, String instanceStart) {
        deleteEvent(accounts.get(email), calendarId, instanceStart == null ? eventId : eventId + "_" + instanceStart);
    }

    /** The events of a calendar as they stand on Google's side, cancelled ones included. */
    public static synchronized List<JSONObject> events(String email, String calendarId) {
        return copies(calendarEvents(accounts.get(email), calendarId).values());
    }

    /** The task lists of the account. */
    public static synchronized List<JSONObject> taskLists(String email) {
        return copies(accounts.get(email).taskLists.values());
    }

    /** The tasks of a list (id, or "@default"), deleted ones included. */
    public static synchronized List<JSONObject> tasks(String email, String listId) {
        Account a = accounts.get(email);
        Map<String, JSONObject> tasks = a.tasks.get(listId(a, listId));
        return tasks == null ? new ArrayList<>() : copies(tasks.values());
    }

    /** Changes a task as its owner would on Google's side (the fields given replace the task's). */
    public static synchronized JSONObject changeTask(String email, String listId, String taskId, JSONObject fields) {
        Account a = accounts.get(email);
        JSONObject t = a.tasks.get(listId(a, listId)).get(taskId);
        merge(t, fields);
        stamp(t, null);
        return json(t.toString());
    }

    /** Adds a file or folder (mimeType) to a Drive folder ("root") of the account; returns its id. */
    public static synchronized String addDriveFile(String email, String parentId, String name, String mimeType,
                                                   byte[] content) {
        Account a = accounts.get(email);
        JSONObject f = newFile(name, mimeType, parentId);
        a.files.put(f.optString("id"), f);
        if (content != null) {
            a.contents.put(f.optString("id"), content);
        }
        return f.optString("id");
    }

    /** The Drive files of the account (metadata). */
    public static synchronized List<JSONObject> driveFiles(String email) {
        return copies(accounts.get(email).files.values());
    }

    public static synchronized byte[] driveContent(String email, String fileId) {
        return accounts.get(email).contents.get(fileId);
    }

    // ---- HTTP ----

    static final class Reply {
        int code = 200;
        String body;
        Map<String, String> headers = new HashMap<>();

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) { // the clients compress their bodies
                in = new GZIPInputStream(new ByteArrayInputStream(in)).readAllBytes();
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            Reply reply;
            synchronized (GoogleServer.class) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? query.get("access_token") : auth.replaceFirst("(?i)^Bearer ", "");
                if (query.containsKey("oauth_token")) {
                    token = query.get("oauth_token");
                }
                Account a = token == null || !tokens.containsKey(token) ? null : accounts.get(tokens.get(token));
                if (a == null) {
                    reply = error(401, "Invalid Credentials");
                } else {
                    reply = dispatch(a, method, path, query, in, ex);
                }
            }
            byte[] b = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) {
                ex.getResponseBody().write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Reply dispatch(Account a, String method, String rawPath, Map<String, String> q, byte[] in,
                                  HttpExchange ex) {
        List<String> p = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                p.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        String body = new String(in, StandardCharsets.UTF_8);
        String path = String.join("/", p);
        // Calendar v3
        if (path.equals("calendar/v3/users/me/calendarList") && method.equals("GET")) {
            return ok(page("calendar#calendarList", new ArrayList<>(a.calendars.values()), q));
        }
        if (path.equals("calendar/v3/colors") && method.equals("GET")) {
            return ok(colors());
        }
        if (p.size() >= 5 && path.startsWith("calendar/v3/calendars/") && p.get(4).equals("events")) {
            String cal = p.get(3);
            if (calendarId(a, cal) == null) {
                return error(404, "Not Found");
            }
            if (p.size() == 5) {
                if (method.equals("GET")) {
                    // Only showDeleted, updatedMin, maxResults and pageToken are read. Others such
                    // as singleEvents, timeMin, timeMax and orderBy are ignored, whereas the
                    // Calendar API filters by time and expands repeating events into instances
                    // when singleEvents is true.
                    return ok(page("calendar#events", listEvents(a, cal, q), q));
                }
                if (method.equals("POST")) {
                    return ok(insertEvent(a, cal, json(body)));
                }
            } else if (p.size() == 6) {
                String id = p.get(5);
                JSONObject e = calendarEvents(a, cal).get(id);
                switch (method) {
                    case "GET":
                        return e == null ? error(404, "Not Found") : ok(e);
                    case "PUT":
                        return e == null ? error(404, "Not Found") : ok(updateEvent(a, cal, id, json(body)));
                    case "DELETE":
                        // An event that is already cancelled is cancelled again here and answered
                        // with 204, whereas the Calendar API answers 410 Gone for it.
                        return deleteEvent(a, cal, id) ? new Reply(204, null) : error(404, "Not Found");
                    default:
                        break;
                }
            } else if (p.size() == 7 && p.get(6).equals("instances") && method.equals("GET")) {
                JSONObject e = calendarEvents(a, cal).get(p.get(5));
                return e == null ? error(404, "Not Found") : ok(page("calendar#events", instances(a, cal, e, q), q));
            }
        }
        // Tasks v1
        if (path.equals("tasks/v1/users/@me/lists")) {
            if (method.equals("GET")) {
                return ok(page("tasks#taskLists", new ArrayList<>(a.taskLists.values()), q));
            }
            if (method.equals("POST")) {
                JSONObject list = newList(json(body).optString("title"));
                a.taskLists.put(list.optString("id"), list);
                a.tasks.put(list.optString("id"), new LinkedHashMap<>());
                return ok(list);
            }
        }
        if (p.size() == 6 && path.startsWith("tasks/v1/users/@me/lists/")) {
            String id = listId(a, p.get(5));
            JSONObject list = a.taskLists.get(id);
            if (list == null) {
                return error(404, "Not Found");
            }
            if (method.equals("GET")) {
                return ok(list);
            }
            if (method.equals("DELETE")) {
                if (id.equals(a.defaultList)) {
                    return error(400, "Invalid Value");
                }
                a.taskLists.remove(id);
                a.tasks.remove(id);
                return new Reply(204, null);
            }
        }
        if (p.size() >= 5 && path.startsWith("tasks/v1/lists/") && p.get(4).equals("tasks")) {
            String listId = listId(a, p.get(3));
            Map<String, JSONObject> tasks = a.tasks.get(listId);
            if (tasks == null) {
                return error(404, "Not Found");
            }
            if (p.size() == 5) {
                if (method.equals("GET")) {
                    return ok(page("tasks#tasks", listTasks(tasks, q), q));
                }
                if (method.equals("POST")) {
                    // The parent and previous query parameters are ignored and the task is only
                    // appended, whereas the Tasks API places the new task by them.
                    JSONObject t = json(body);
                    put(t, "id", "task" + nextId++);
                    put(t, "kind", "tasks#task");
                    if (!t.has("status")) {
                        put(t, "status", "needsAction");
                    }
                    stamp(t, null);
                    tasks.put(t.optString("id"), t);
                    return ok(t);
                }
            } else if (p.size() == 6) {
                JSONObject t = tasks.get(p.get(5));
                if (t == null) {
                    return error(404, "Not Found");
                }
                String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
                if (ifMatch != null && !ifMatch.equals(t.optString("etag"))) {
                    return error(412, "Precondition Failed");
                }
                switch (method) {
                    case "GET":
                        return ok(t);
                    case "PATCH":
                        merge(t, json(body));
                        stamp(t, null);
                        return ok(t);
                    case "PUT":
                        JSONObject n = json(body);
                        put(n, "id", t.optString("id"));
                        put(n, "kind", "tasks#task");
                        stamp(n, null);
                        tasks.put(t.optString("id"), n);
                        return ok(n);
                    case "DELETE":
                        put(t, "deleted", true);
                        stamp(t, null);
                        return new Reply(204, null);
                    default:
                        break;
                }
            }
        }
        // Drive v3
        if (path.equals("upload/drive/v3/files")) {
            return upload(a, method, q, in, ex);
        }
        if (path.equals("drive/v3/files") && method.equals("GET")) {
            return ok(listFiles(a, q));
        }
        return error(404, "Not Found");
    }

    // ---- Calendar ----

    private static void putCalendar(Account a, String id, String summary, String colorId) {
        JSONObject c = new JSONObject();
        put(c, "kind", "calendar#calendarListEntry");
        put(c, "id", id);
        put(c, "summary", summary);
        put(c, "colorId", colorId);
        put(c, "timeZone", "UTC");
        put(c, "accessRole", "owner");
        for (String[] color : PALETTE) {
            if (color[0].equals(colorId)) {
                put(c, "backgroundColor", color[1]);
                put(c, "foregroundColor", color[2]);
            }
        }
        a.calendars.put(id, c);
        a.events.put(id, new LinkedHashMap<>());
    }

    private static String calendarId(Account a, String id) {
        if (id.equals("primary")) {
            return a.email;
        }
        return a.calendars.containsKey(id) ? id : null;
    }

    private static Map<String, JSONObject> calendarEvents(Account a, String calendarId) {
        return a.events.get(calendarId(a, calendarId));
    }

    private static JSONObject colors() {
        JSONObject calendar = new JSONObject();
        for (String[] color : PALETTE) {
            JSONObject def = new JSONObject();
            put(def, "background", color[1]);
            put(def, "foreground", color[2]);
            put(calendar, color[0], def);
        }
        JSONObject o = new JSONObject();
        put(o, "kind", "calendar#colors");
        put(o, "updated", now());
        put(o, "calendar", calendar);
        // No event colours are served, whereas the Calendar API returns an event palette as well.
        put(o, "event", new JSONObject());
        return o;
    }

    /**
     * The calendar's events with the exceptions of repeating ones (singleEvents false), with
     * updatedMin and showDeleted: cancelled ones only with either.
     */
    private static List<JSONObject> listEvents(Account a, String cal, Map<String, String> q) {
        boolean showDeleted = "true".equals(q.get("showDeleted"));
        Instant updatedMin = q.containsKey("updatedMin") ? instant(q.get("updatedMin")) : null;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : calendarEvents(a, cal).values()) {
            if (!showDeleted && updatedMin == null && "cancelled".equals(e.optString("status"))) {
                continue;
            }
            if (updatedMin != null && instant(e.optString("updated")).isBefore(updatedMin)) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    private static JSONObject insertEvent(Account a, String cal, JSONObject e) {
        if (!e.has("id")) {
            put(e, "id", "ev" + nextId++);
        }
        put(e, "kind", "calendar#event");
        put(e, "created", now());
        stamp(e, "confirmed");
        calendarEvents(a, cal).put(e.optString("id"), e);
        return e;
    }

    private static JSONObject updateEvent(Account a, String cal, String id, JSONObject e) {
        JSONObject old = calendarEvents(a, cal).get(id);
        put(e, "id", id);
        put(e, "kind", "calendar#event");
        put(e, "created", old.optString("created"));
        stamp(e, e.has("status") ? e.optString("status") : "confirmed");
        calendarEvents(a, cal).put(id, e);
        return e;
    }

    /**
     * Marks the event cancelled; an instance id (event id "_" instance start) keeps a cancelled
     * exception of the repeating event.
     */
    private static boolean deleteEvent(Account a, String cal, String id) {
        Map<String, JSONObject> events = calendarEvents(a, cal);
        JSONObject e = events.get(id);
        if (e == null) {
            int u = id.lastIndexOf('_');
            JSONObject parent = u < 0 ? null : events.get(id.substring(0, u));
            if (parent == null) {
                return false;
            }
            JSONObject instance = instanceOf(parent, instanceStart(id.substring(u + 1)));
            put(instance, "created", now());
            events.put(id, instance);
            e = instance;
        }
        stamp(e, "cancelled");
        return true;
    }

    /**
     * The instances of a repeating event (RRULE FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL,
     * COUNT, UNTIL, BYDAY and BYMONTHDAY=-1; EXDATE dates left out), at most 500 and none past two
     * years after the first, each replaced by its exception where one is kept (a cancelled one only
     * with showDeleted).
     */
    private static List<JSONObject> instances(Account a, String cal, JSONObject event, Map<String, String> q) {
        boolean showDeleted = "true".equals(q.get("showDeleted"));
        Map<String, JSONObject> events = calendarEvents(a, cal);
        List<JSONObject> out = new ArrayList<>();
        JSONArray recurrence = event.optJSONArray("recurrence");
        if (recurrence == null) {
            out.add(event);
            return out;
        }
        Map<String, String> rule = new HashMap<>();
        Set<String> exdates = new HashSet<>();
        for (int i = 0; i < recurrence.length(); i++) {
            String line = recurrence.optString(i);
            if (line.startsWith("RRULE:")) {
                for (String part : line.substring(6).split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        rule.put(part.substring(0, eq), part.substring(eq + 1));
                    }
                }
            } else if (line.startsWith("EXDATE")) {
                for (String d : line.substring(line.indexOf(':') + 1).split(",")) {
                    exdates.add(d.trim());
                }
            }
        }
        boolean allDay = event.optJSONObject("start").has("date");
        LocalDateTime first = start(event);
        String freq = rule.getOrDefault("FREQ", "DAILY");
        int interval = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : 500;
        LocalDateTime until = rule.containsKey("UNTIL") ? instanceStart(rule.get("UNTIL")) : first.plusYears(2);
        List<DayOfWeek> byDay = new ArrayList<>();
        if (rule.containsKey("BYDAY")) {
            for (String d : rule.get("BYDAY").split(",")) {
                // Only the last two letters are kept, so an ordinal such as 2TU or -1FR loses its
                // number, and BYDAY is applied only to WEEKLY rules. The Calendar API honours
                // both.
                byDay.add(day(d.substring(d.length() - 2)));
            }
        }
        int made = 0;
        for (int step = 0; made < count && step < 2000; step++) {
            List<LocalDateTime> starts = new ArrayList<>();
            switch (freq) {
                case "WEEKLY":
                    LocalDateTime week = first.plusWeeks((long) step * interval);
                    if (byDay.isEmpty()) {
                        starts.add(week);
                    } else {
                        LocalDateTime monday = week.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                        for (DayOfWeek d : DayOfWeek.values()) {
                            if (byDay.contains(d)) {
                                starts.add(monday.plusDays(d.getValue() - 1));
                            }
                        }
                    }
                    break;
                case "MONTHLY":
                    LocalDateTime month = first.plusMonths((long) step * interval);
                    starts.add("-1".equals(rule.get("BYMONTHDAY")) ? month.with(TemporalAdjusters.lastDayOfMonth()) : month);
                    break;
                case "YEARLY":
                    starts.add(first.plusYears((long) step * interval));
                    break;
                default:
                    starts.add(first.plusDays((long) step * interval));
                    break;
            }
            boolean past = false;
            for (LocalDateTime s : starts) {
                if (s.isBefore(first) || made >= count) {
                    continue;
                }
                if (s.isAfter(until)) {
                    past = true;
                    break;
                }
                made++;
                String key = allDay ? s.format(INSTANCE_DATE) : s.format(INSTANCE_TIME);
                if (exdates.contains(key) || exdates.contains(s.format(INSTANCE_DATE))) {
                    continue;
                }
                JSONObject exception = events.get(event.optString("id") + "_" + key);
                if (exception != null) {
                    if (showDeleted || !"cancelled".equals(exception.optString("status"))) {
                        out.add(exception);
                    }
                } else {
                    out.add(instanceOf(event, s));
                }
            }
            if (past) {
                break;
            }
        }
        return out;
    }

    /** The occurrence of the repeating event that starts at s (UTC), with the event's duration. */
    private static JSONObject instanceOf(JSONObject event, LocalDateTime s) {
        boolean allDay = event.optJSONObject("start").has("date");
        long minutes = ChronoUnit.MINUTES.between(start(event), end(event));
        JSONObject i = json(event.toString());
        i.remove("recurrence");
        String key = allDay ? s.format(INSTANCE_DATE) : s.format(INSTANCE_TIME);
        put(i, "id", event.optString("id") + "_" + key);
        put(i, "recurringEventId", event.optString("id"));
        put(i, "start", dateOf(s, allDay));
        put(i, "originalStartTime", dateOf(s, allDay));
        put(i, "end", dateOf(s.plusMinutes(minutes), allDay));
        return i;
    }

    private static JSONObject dateOf(LocalDateTime t, boolean allDay) {
        JSONObject o = new JSONObject();
        if (allDay) {
            put(o, "date", t.toLocalDate().toString());
        } else {
            put(o, "dateTime", t.atOffset(ZoneOffset.UTC).format(RFC3339));
        }
        return o;
    }

    private static LocalDateTime start(JSONObject event) {
        return moment(event.optJSONObject("start"));
    }

    private static LocalDateTime end(JSONObject event) {
        return moment(event.optJSONObject("end"));
    }

    private static LocalDateTime moment(JSONObject d) {
        if (d.has("date")) {
            return LocalDate.parse(d.optString("date")).atStartOfDay();
        }
        return LocalDateTime.ofInstant(instant(d.optString("dateTime")), ZoneOffset.UTC);
    }

    /** "yyyyMMdd'T'HHmmss'Z'" or "yyyyMMdd" (RRULE UNTIL, EXDATE, instance ids) as UTC. */
    private static LocalDateTime instanceStart(String s) {
        if (s.length() == 8) {
            return LocalDate.parse(s, INSTANCE_DATE).atStartOfDay();
        }
        return LocalDateTime.parse(s.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
    }

    private static DayOfWeek day(String code) {
        switch (code) {
            case "MO": return DayOfWeek.MONDAY;
            case "TU": return DayOfWeek.TUESDAY;
            case "WE": return DayOfWeek.WEDNESDAY;
            case "TH": return DayOfWeek.THURSDAY;
            case "FR": return DayOfWeek.FRIDAY;
            case "SA": return DayOfWeek.SATURDAY;
            default: return DayOfWeek.SUNDAY;
        }
    }

    // ---- Tasks ----

    private static JSONObject newList(String title) {
        JSONObject list = new JSONObject();
        put(list, "kind", "tasks#taskList");
        put(list, "id", "list" + nextId++);
        put(list, "title", title);
        stamp(list, null);
        return list;
    }

    private static String listId(Account a, String id) {
        return id.equals("@default") ? a.defaultList : id;
    }

    /** The list's tasks with updatedMin, showDeleted and showHidden (and showCompleted). */
    private static List<JSONObject> listTasks(Map<String, JSONObject> tasks, Map<String, String> q) {
        boolean showDeleted = "true".equals(q.get("showDeleted"));
        boolean showHidden = "true".equals(q.get("showHidden"));
        boolean showCompleted = !"false".equals(q.get("showCompleted"));
        Instant updatedMin = q.containsKey("updatedMin") ? instant(q.get("updatedMin")) : null;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : tasks.values()) {
            if (t.optBoolean("deleted") && !showDeleted || t.optBoolean("hidden") && !showHidden
                    || "completed".equals(t.optString("status")) && !showCompleted) {
                continue;
            }
            if (updatedMin != null && instant(t.optString("updated")).isBefore(updatedMin)) {
                continue;
            }
            out.add(t);
        }
        return out;
    }

    // ---- Drive ----

    private static JSONObject newFile(String name, String mimeType, String parentId) {
        JSONObject f = new JSONObject();
        String id = "file" + nextId++;
        put(f, "kind", "drive#file");
        put(f, "id", id);
        put(f, "name", name);
        put(f, "mimeType", mimeType == null ? "application/octet-stream" : mimeType);
        put(f, "parents", new JSONArray().put(parentId == null ? "root" : parentId));
        put(f, "webViewLink", root() + "file/d/" + id + "/view");
        return f;
    }

    /**
     * Resumable upload: the POST with the file's metadata opens a session (its address in
     * Location), the PUTs bring the bytes ("Content-Range: bytes a-b/total"); the last one makes
     * the file. uploadType=media or multipart bodies are taken whole.
     */
    private static Reply upload(Account a, String method, Map<String, String> q, byte[] in, HttpExchange ex) {
        String type = q.getOrDefault("uploadType", "media");
        if (method.equals("POST") && type.equals("resumable")) {
            String id = "up" + nextId++;
            JSONObject meta = in.length == 0 ? new JSONObject() : json(new String(in, StandardCharsets.UTF_8));
            String contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!meta.has("mimeType") && contentType != null) {
                put(meta, "mimeType", contentType);
            }
            uploads.put(id, meta);
            uploadBytes.put(id, new ByteArrayOutputStream());
            Reply r = new Reply(200, null);
            r.headers.put("Location", root() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            return r;
        }
        if (method.equals("PUT") && q.containsKey("upload_id")) {
            String id = q.get("upload_id");
            JSONObject meta = uploads.get(id);
            if (meta == null) {
                return error(404, "Not Found");
            }
            uploadBytes.get(id).write(in, 0, in.length);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long have = uploadBytes.get(id).size();
            // A chunk whose Content-Range gives the total always finishes the file here, even when
            // bytes are still missing. Drive answers 308 until all the bytes have arrived.
            if (range != null && range.endsWith("/*")) {
                Reply r = new Reply(308, null);
                r.headers.put("Range", "bytes=0-" + (have - 1));
                return r;
            }
            uploads.remove(id);
            return ok(createFile(a, meta, uploadBytes.remove(id).toByteArray()));
        }
        if (method.equals("POST")) {
            // A multipart body is stored whole as the file's content and the file is named
            // "Untitled", whereas Drive separates the metadata part from the content.
            return ok(createFile(a, new JSONObject(), in));
        }
        return error(400, "Bad Request");
    }

    private static JSONObject createFile(Account a, JSONObject meta, byte[] content) {
        JSONArray parents = meta.optJSONArray("parents");
        JSONObject f = newFile(meta.optString("name", "Untitled"), meta.optString("mimeType", null),
                parents == null ? null : parents.optString(0));
        a.files.put(f.optString("id"), f);
        a.contents.put(f.optString("id"), content);
        return f;
    }

    /** files.list with q "'FOLDER' in parents and trashed = false", folders first, then by name. */
    private static JSONObject listFiles(Account a, Map<String, String> q) {
        String query = q.getOrDefault("q", "");
        // Only the folder id at the start of q is read, so terms such as trashed = false or name
        // conditions are ignored, whereas Drive applies the whole query.
        String parent = query.startsWith("'") ? query.substring(1, query.indexOf('\'', 1)) : null;
        List<JSONObject> files = new ArrayList<>();
        for (JSONObject f : a.files.values()) {
            if (parent == null || f.optJSONArray("parents").optString(0).equals(parent)) {
                files.add(f);
            }
        }
        files.sort((x, y) -> {
            boolean fx = x.optString("mimeType").equals("application/vnd.google-apps.folder");
            boolean fy = y.optString("mimeType").equals("application/vnd.google-apps.folder");
            return fx != fy ? (fx ? -1 : 1) : x.optString("name").compareToIgnoreCase(y.optString("name"));
        });
        JSONObject o = new JSONObject();
        put(o, "kind", "drive#fileList");
        put(o, "files", new JSONArray(files));
        return o;
    }

    // ---- helpers ----

    /** A page of items: maxResults (default 100) from pageToken (an offset). */
    private static JSONObject page(String kind, List<JSONObject> items, Map<String, String> q) {
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100;
        JSONObject o = new JSONObject();
        put(o, "kind", kind);
        put(o, "items", new JSONArray(items.subList(Math.min(from, items.size()), Math.min(from + max, items.size()))));
        if (from + max < items.size()) {
            put(o, "nextPageToken", Integer.toString(from + max));
        }
        return o;
    }

    /** Sets the updated time (each later than the one before), a new etag and, if given, the status. */
    private static void stamp(JSONObject o, String status) {
        put(o, "updated", now());
        put(o, "etag", "\"" + Long.toString(nextId++) + "\"");
        if (status != null) {
            put(o, "status", status);
        }
    }

    private static String now() {
        long t = Math.max(System.currentTimeMillis(), clock + 1);
        clock = t;
        return Instant.ofEpochMilli(t).atOffset(ZoneOffset.UTC).format(RFC3339);
    }

    private static Instant instant(String rfc3339) {
        return OffsetDateTime.parse(rfc3339).toInstant();
    }

    private static void merge(JSONObject into, JSONObject fields) {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = fields.opt(k);
            if (v == JSONObject.NULL) {
                into.remove(k);
            } else {
                put(into, k, v);
            }
        }
    }

    private static List<JSONObject> copies(java.util.Collection<JSONObject> items) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : items) {
            l.add(json(o.toString()));
        }
        return l;
    }

    private static Reply ok(JSONObject o) {
        return new Reply(200, o.toString());
    }

    private static Reply error(int code, String message) {
        JSONObject e = new JSONObject();
        put(e, "code", code);
        put(e, "message", message);
        JSONObject o = new JSONObject();
        put(o, "error", e);
        return new Reply(code, o.toString());
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }
}
