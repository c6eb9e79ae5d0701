/*
 * Stand-in for the lab server the app talks to (the server that commands the lab's test systems).
 * A plain HTTP server on com.sun.net.httpserver that holds a small lab in memory, seeded from the
 * plain data file lab.txt beside it, and answers every method the app calls in compact XML:
 * channel values move with time, commands, acks, preferences and uploads change its state.
 * Run it: java stubs/labserver/LabServer.java 8080 [data file]
 */
package labserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabServer {
    /** 100 ns ticks from 1601-01-01 to 1970-01-01, GMT. */
    private static final long TICKS_1601_TO_1970 = 116444736000000000L;
    private static final int MAX_SAMPLES = 60;
    private static final List<String> STATES = Arrays.asList("Running", "User Paused", "Idle", "Stopped Complete", "Stopped Faulted");
    private static final DateTimeFormatter RSS_TIME =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter AFTER_TIME = DateTimeFormatter.ofPattern("d MMM yyyy H:mm:ss Z", Locale.US);
    private static final DateTimeFormatter NOTE_TIME =
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US).withZone(ZoneId.systemDefault());
    /** A test request's status time is shown as sent when it holds an AM or PM marker. */
    private static final DateTimeFormatter REQUEST_TIME =
            DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US).withZone(ZoneId.systemDefault());

    private static class Channel { String kind, label, name, unit, value, dest, msg; String[] eu; double amp, period; }
    private static class Cell { String name; boolean execute, write; final List<Channel> channels = new ArrayList<>(); }
    private static class Dashboard { String name; final List<Cell> cells = new ArrayList<>(); }
    private static class Circuit { String name, state; double volts, amps; }
    private static class Battery { String name; final List<Circuit> circuits = new ArrayList<>(); }
    private static class Note { String user, id, type, subject, message, status; long time; }
    private static class Request { String id, user, project, descr, status, pct, state, cell, cost, roles, actions; long since; }
    private static class Item { String guid, title, description, link; long time; }
    private static class Feed { String title, file; final List<Item> items = new ArrayList<>(); }
    private static class Beacon { String name, uuid, major, minor; final List<String[]> services = new ArrayList<>(); }

    /** A file received by QUERY_DATAFILE_UPLOAD. */
    public static class Upload {
        public final String name, testCell, project, testRequest;
        public final byte[] data;
        Upload(String name, String testCell, String project, String testRequest, byte[] data) {
            this.name = name; this.testCell = testCell; this.project = project; this.testRequest = testRequest; this.data = data;
        }
    }

    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final long _start = System.currentTimeMillis();
    private final Map<String, String> _users = new LinkedHashMap<>();
    private final Map<String, String> _preferences = new HashMap<>();
    private final Set<String> _devices = new HashSet<>();
    private final List<Dashboard> _dashboards = new ArrayList<>();
    private final List<Battery> _batteries = new ArrayList<>();
    private final List<Note> _notes = new ArrayList<>();
    private final List<Request> _requests = new ArrayList<>();
    private final List<Feed> _feeds = new ArrayList<>();
    private final List<Beacon> _beacons = new ArrayList<>();
    private final Map<String, List<String>> _commands = new HashMap<>();
    private final List<Upload> _uploads = new ArrayList<>();
    private int _itemCount;
    private HttpServer _server;
    private ExecutorService _pool;

    public static void main(String[] args) throws IOException {
        LabServer lab = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/labserver/lab.txt"));
        Map.Entry<String, String> demo = lab._users.entrySet().iterator().next();
        System.out.println("Lab server on http://localhost:" + lab.port() + "/ (set ssl off, server_base_url localhost:"
                + lab.port() + "); demo user " + demo.getKey() + " / " + demo.getValue());
    }

    /** Starts on this port (0 = a free one) with stubs/labserver/lab.txt of the working directory. */
    public static LabServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/labserver/lab.txt"));
    }

    public static LabServer start(int port, Path data) throws IOException {
        LabServer lab = new LabServer();
        lab.load(Files.readAllLines(data, StandardCharsets.UTF_8));
        lab._pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "lab-server"); t.setDaemon(true); return t; });
        lab._server = HttpServer.create(new InetSocketAddress(port), 0);
        lab._server.setExecutor(lab._pool);
        lab._server.createContext("/", lab::handle);
        lab._server.start();
        return lab;
    }

    public int port() { return _server.getAddress().getPort(); }

    public void stop() {
        _server.stop(0);
        _pool.shutdownNow();
    }

    // ---- accessors for tests -------------------------------------------------------------------

    /** The channel's value now (name is the channel's N, e.g. SP_A), or null if there is none. */
    public synchronized String channelValue(String testCell, String channelName) {
        Channel channel = findChannel(testCell, channelName);
        return channel == null ? null : value(channel, System.currentTimeMillis());
    }

    /** "read" or "unread", or null once the notification is deleted. */
    public synchronized String notificationStatus(String user, String id) {
        Note note = findNote(user, id);
        return note == null ? null : note.status;
    }

    public synchronized String preference(String user) { return _preferences.get(user); }

    /** Every command sent to this test system, as "destination: message", oldest first. */
    public synchronized List<String> commands(String testSystem) {
        return new ArrayList<>(_commands.getOrDefault(testSystem, Collections.emptyList()));
    }

    public synchronized List<Upload> uploads() { return new ArrayList<>(_uploads); }

    /** Replaces the allowed device ids; "any" allows every device. */
    public synchronized void setAllowedDevices(String... ids) {
        _devices.clear();
        for (String id : ids) _devices.add(id.toLowerCase(Locale.US));
    }

    /** Takes the dashboard and its test cells off the server. */
    public synchronized void removeDashboard(String name) {
        _dashboards.remove(dashboard(name));
    }

    /** Publishes a new item now in the feed with this title, linking a search page; returns its guid. */
    public String addFeedItem(String feedTitle, String title, String description) {
        return addFeedItem(feedTitle, title, description, "{base}/QUERY_SEARCH_ELAB_SUBMIT?name=" + title.replace(" ", "%20") + "&public=true");
    }

    /** Publishes a new item now with this link ({base} stands for the server's address); returns its guid. */
    public synchronized String addFeedItem(String feedTitle, String title, String description, String link) {
        for (Feed feed : _feeds) {
            if (feed.title.equals(feedTitle)) {
                Item item = item(feed, System.currentTimeMillis(), title, description, link);
                feed.items.add(0, item);
                return item.guid;
            }
        }
        throw new IllegalArgumentException("No feed " + feedTitle);
    }

    /** Adds a feed without items, served at {base}/Feeds/<file>. */
    public synchronized void addFeed(String title, String file) {
        Feed feed = new Feed();
        feed.title = title; feed.file = file;
        _feeds.add(feed);
    }

    // ---- seed data -----------------------------------------------------------------------------

    private void load(List<String> lines) {
        Dashboard dashboard = null;
        Cell cell = null;
        Battery battery = null;
        Feed feed = null;
        Beacon beacon = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String kind = line.substring(0, space);
            String[] f = line.substring(space + 1).trim().split("\\s*\\|\\s*", -1);
            switch (kind) {
                case "user":
                    _users.put(f[0], f[1]);
                    _preferences.put(f[0], f[2]);
                    break;
                case "devices":
                    setAllowedDevices(f);
                    break;
                case "dashboard":
                    dashboard = new Dashboard();
                    dashboard.name = f[0];
                    _dashboards.add(dashboard);
                    break;
                case "cell":
                    cell = new Cell();
                    cell.name = f[0];
                    cell.execute = f[1].contains("execute");
                    cell.write = f[1].contains("write");
                    dashboard.cells.add(cell);
                    break;
                case "analog": case "text": case "set": case "button": case "link":
                    Channel ch = new Channel();
                    ch.kind = kind; ch.label = f[0]; ch.name = f[1]; ch.unit = f[2];
                    ch.eu = Arrays.copyOfRange(f, 3, 7);
                    ch.value = f[7];
                    if (kind.equals("analog")) { ch.amp = Double.parseDouble(f[8]); ch.period = Double.parseDouble(f[9]); }
                    if (kind.equals("button")) { ch.dest = f[8]; ch.msg = f[9]; }
                    cell.channels.add(ch);
                    break;
                case "battery":
                    battery = new Battery();
                    battery.name = f[0];
                    _batteries.add(battery);
                    break;
                case "circuit":
                    Circuit circuit = new Circuit();
                    circuit.name = f[0]; circuit.state = f[1];
                    circuit.volts = Double.parseDouble(f[2]); circuit.amps = Double.parseDouble(f[3]);
                    battery.circuits.add(circuit);
                    break;
                case "notification":
                    Note note = new Note();
                    note.user = f[0]; note.id = f[1]; note.type = f[2];
                    note.time = minutesAgo(f[3]);
                    note.status = f[4]; note.subject = f[5]; note.message = f[6];
                    _notes.add(note);
                    break;
                case "request":
                    Request request = new Request();
                    request.id = f[0]; request.user = f[1]; request.project = f[2]; request.descr = f[3];
                    request.status = f[4]; request.pct = f[5]; request.state = f[6]; request.cell = f[7];
                    request.since = minutesAgo(f[8]);
                    request.cost = f[9]; request.roles = f[10]; request.actions = f[11];
                    _requests.add(request);
                    break;
                case "feed":
                    feed = new Feed();
                    feed.title = f[0]; feed.file = f[1];
                    _feeds.add(feed);
                    break;
                case "item":
                    feed.items.add(item(feed, minutesAgo(f[0]), f[1], f[2], f[3]));
                    break;
                case "beacon":
                    beacon = new Beacon();
                    beacon.name = f[0]; beacon.uuid = f[1]; beacon.major = f[2]; beacon.minor = f[3];
                    _beacons.add(beacon);
                    break;
                case "service":
                    beacon.services.add(f);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown seed line: " + line);
            }
        }
    }

    private long minutesAgo(String minutes) { return _start - Long.parseLong(minutes) * 60000L; }

    private Item item(Feed feed, long time, String title, String description, String link) {
        Item item = new Item();
        item.guid = feed.file + "-" + (++_itemCount);
        item.time = time; item.title = title; item.description = description; item.link = link;
        return item;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        String type = "text/xml; charset=utf-8";
        try {
            Headers headers = exchange.getRequestHeaders();
            String host = headers.getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port());
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] data = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                String user = authorize(headers);
                body = answer(path, query, user, data, headers.getFirst("Content-Type")).replace("{base}", base);
            }
            if (body.startsWith("<html>")) type = "text/html; charset=utf-8";
        } catch (Fail fail) {
            code = fail.code;
            body = fail.getMessage();
            type = "text/plain; charset=utf-8";
            if (code == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Lab\"");
        } catch (RuntimeException e) {
            code = 500;
            body = String.valueOf(e);
            type = "text/plain; charset=utf-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A device id (MAC) that is sent must be allowed (else 403, the DeviceIdInvalid screen); then
     * Basic credentials must match a user (else 401 with a challenge). Returns the user.
     */
    private String authorize(Headers headers) {
        String mac = headers.getFirst("MAC");
        if (mac != null && !_devices.contains("any") && !_devices.contains(mac.toLowerCase(Locale.US)))
            throw new Fail(403, "Device id " + mac + " is not allowed");
        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2 && pair[1].equals(_users.get(pair[0]))) return pair[0];
        }
        throw new Fail(401, "Login required");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private String answer(String path, Map<String, String> q, String user, byte[] data, String contentType) {
        if (path.startsWith("EditDashReport ")) return editDashReport(dashboard(path.substring(15)));
        if (path.startsWith("RefreshDashReport BatteryInfo_")) return batteryInfo(path.substring(30));
        if (path.startsWith("Feeds/")) return rss(path.substring(6), q.get("after"));
        switch (path) {
            case "DashboardReports": {
                StringBuilder xml = new StringBuilder("<DashboardReports>");
                for (Dashboard d : _dashboards) xml.append("<Dashboard>").append(el("Name", d.name)).append("</Dashboard>");
                return xml.append("</DashboardReports>").toString();
            }
            case "ViewDashDetails": return dashDetails(dashboard(q.get("Dashboard")), q.get("testcell"), "none".equals(q.get("channel")));
            case "ViewDashValues": return dashValues(dashboard(q.get("Dashboard")), q.get("testcell"), q.get("numsamples"));
            case "QUERY_DAC_SEND_COMMAND": return sendCommand(new String(data, StandardCharsets.UTF_8));
            case "BatteryMonitor": return batteryMonitor();
            case "GetUserNotifications": return notifications(q.getOrDefault("user", user));
            case "AckUserNotification": return ack(q.getOrDefault("user", user), q.get("id"), q.get("status"));
            case "GetUserNotificationPreference":
                return "<UserNotificationPreferences><UserNotificationPreference>"
                        + el("Current", _preferences.getOrDefault(q.getOrDefault("user", user), ""))
                        + "</UserNotificationPreference></UserNotificationPreferences>";
            case "SetUserNotificationPreference": return setPreference(q.getOrDefault("user", user), q.getOrDefault("option", ""));
            case "LABSCHEDULER_REPORT_MY_TEST_REQUESTS": return testRequests(user);
            case "QUERY_DATAFILE_UPLOAD": return upload(data, contentType);
            case "ViewFeeds": return viewFeeds(q);
            case "ManageLabFiles/iBeacon/default.xml": return beacons();
            case "QUERY_SEARCH_ELAB_SUBMIT": return search(q.getOrDefault("name", ""));
            default: throw new Fail(404, "No method " + path);
        }
    }

    // ---- dashboards and test cells -------------------------------------------------------------

    private Dashboard dashboard(String name) {
        for (Dashboard d : _dashboards) if (d.name.equalsIgnoreCase(name)) return d;
        throw new Fail(404, "No dashboard " + name);
    }

    private Cell cell(String name) {
        for (Dashboard d : _dashboards) for (Cell c : d.cells) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    private Channel findChannel(String testCell, String name) {
        Cell cell = cell(testCell);
        if (cell != null) for (Channel ch : cell.channels) if (ch.name.equals(name)) return ch;
        return null;
    }

    /** Analog channels move as base + amplitude * sin(2 pi t / period); the others hold their value. */
    private static String value(Channel ch, long millis) {
        if (!ch.kind.equals("analog")) return ch.value;
        double v = Double.parseDouble(ch.value) + ch.amp * Math.sin(2 * Math.PI * (millis / 1000.0) / ch.period);
        return String.format(Locale.US, "%.2f", v);
    }

    private String dashDetails(Dashboard d, String testCell, boolean namesOnly) {
        StringBuilder xml = new StringBuilder("<DashDetails>");
        long now = System.currentTimeMillis();
        for (Cell c : d.cells) {
            if (testCell != null && !c.name.equalsIgnoreCase(testCell)) continue;
            xml.append("<TC>").append(el("Name", c.name));
            if (!namesOnly) {
                xml.append(el("ExecuteProceduresPermission", c.execute)).append(el("WriteValuesPermission", c.write));
                for (Channel ch : c.channels) {
                    xml.append("<CH>").append(el("T", ch.label)).append(el("N", ch.name)).append(el("U", ch.unit))
                            .append(el("LE", ch.eu[0])).append(el("HE", ch.eu[1])).append(el("LL", ch.eu[2])).append(el("HL", ch.eu[3]));
                    if (ch.kind.equals("link")) xml.append(el("URL", ch.value));
                    xml.append(el("V", value(ch, now)));
                    if (ch.kind.equals("set")) xml.append("<ExtProp>").append(el("Type", "SetValue Button")).append("</ExtProp>");
                    if (ch.kind.equals("button"))
                        xml.append("<ExtProp>").append(el("Type", "CtrlButton")).append(el("BtnMailslotDest", ch.dest))
                                .append(el("BtnMailslotMsg", ch.msg)).append("</ExtProp>");
                    xml.append("</CH>");
                }
            }
            xml.append("</TC>");
        }
        return xml.append("</DashDetails>").toString();
    }

    /** numsamples samples spaced 1 s, newest first, as 100 ns ticks since 1601-01-01 GMT. */
    private String dashValues(Dashboard d, String testCell, String numSamples) {
        Cell c = null;
        for (Cell each : d.cells) if (each.name.equalsIgnoreCase(testCell)) c = each;
        if (c == null) throw new Fail(404, "No test cell " + testCell + " in " + d.name);
        int n = numSamples == null ? MAX_SAMPLES : Math.max(1, Math.min(MAX_SAMPLES, Integer.parseInt(numSamples)));
        long newest = System.currentTimeMillis() / 1000 * 1000;
        StringBuilder xml = new StringBuilder("<DashValues>").append(el("MaxSamples", MAX_SAMPLES))
                .append("<TC>").append(el("Name", c.name));
        for (int i = 0; i < n; i++) xml.append(el("TS", (newest - i * 1000L) * 10000 + TICKS_1601_TO_1970));
        for (Channel ch : c.channels) {
            xml.append("<CH>").append(el("T", ch.label));
            for (int i = 0; i < n; i++) xml.append(el("V", value(ch, newest - i * 1000L)));
            xml.append("</CH>");
        }
        return xml.append("</TC></DashValues>").toString();
    }

    /** Columns as "dashboard;label;name", one per label; rows are the dashboard's test cells. */
    private String editDashReport(Dashboard d) {
        StringBuilder xml = new StringBuilder("<EditDashReport><Channels>");
        Set<String> labels = new HashSet<>();
        for (Cell c : d.cells)
            for (Channel ch : c.channels)
                if (labels.add(ch.label))
                    xml.append("<Channel>").append(el("Name", d.name + ";" + ch.label + ";" + ch.name)).append("</Channel>");
        xml.append("</Channels><TestCells>");
        for (Cell c : d.cells) xml.append("<TC>").append(el("Name", c.name)).append("</TC>");
        return xml.append("</TestCells></EditDashReport>").toString();
    }

    /** Raw body "txtTestSystem=T&txtDestination=D&txtMessage=M" (not URL-encoded). */
    private String sendCommand(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String system = form.getOrDefault("txtTestSystem", "");
        String dest = form.getOrDefault("txtDestination", "");
        String message = form.getOrDefault("txtMessage", "");
        Cell cell = cell(system);
        if (cell == null) return error("Unknown test system " + system);
        if (dest.equals("Data_Engine")) {
            String[] parts = message.split(" ", 3);
            if (parts.length < 3 || !parts[0].equals("SET")) return error("Unknown command " + message);
            Channel ch = findChannel(system, parts[1]);
            if (ch == null) return error("No channel " + parts[1] + " on " + system);
            if (!ch.kind.equals("set") || !cell.write) return error("Channel " + parts[1] + " cannot be set");
            float low = Float.parseFloat(ch.eu[0]), high = Float.parseFloat(ch.eu[1]);
            if (low != 0 || high != 0) {
                try {
                    float v = Float.parseFloat(parts[2]);
                    if (v < low || v > high) return error(parts[2] + " is out of range " + ch.eu[0] + " to " + ch.eu[1]);
                } catch (NumberFormatException e) {
                    return error(parts[2] + " is not a number");
                }
            }
            ch.value = parts[2];
        } else if (!cell.execute) {
            return error("Procedures may not be run on " + system);
        }
        _commands.computeIfAbsent(cell.name, k -> new ArrayList<>()).add(dest + ": " + message);
        return "<SendCommand>" + el("RESULT", "OK") + "</SendCommand>";
    }

    private static String error(String message) { return "<SendCommand>" + el("ERROR", message) + "</SendCommand>"; }

    // ---- battery tests -------------------------------------------------------------------------

    private String batteryMonitor() {
        StringBuilder xml = new StringBuilder("<AtlasReport><BatteryMonitor><TestCells><Titles>");
        List<String> titles = new ArrayList<>();
        titles.add("Number of Circuits");
        titles.addAll(STATES);
        for (String title : titles) xml.append("<Title>").append(el("Name", title)).append(el("Unit", "circuits")).append("</Title>");
        xml.append("</Titles>");
        for (Battery b : _batteries) {
            xml.append("<Cell>").append(el("Name", b.name)).append(batteryChannel(titles.get(0), b.circuits.size()));
            for (String state : STATES) {
                int count = 0;
                for (Circuit c : b.circuits) if (c.state.equals(state)) count++;
                xml.append(batteryChannel(state, count));
            }
            xml.append("</Cell>");
        }
        return xml.append("</TestCells></BatteryMonitor></AtlasReport>").toString();
    }

    private static String batteryChannel(String title, int value) {
        return "<Channel>" + el("Title", title) + el("Value", value) + "</Channel>";
    }

    /** Circuits directly under the root, Name first, then channels: Title = label, Name = unit, Value. */
    private String batteryInfo(String test) {
        for (Battery b : _batteries) {
            if (!b.name.equalsIgnoreCase(test)) continue;
            double t = System.currentTimeMillis() / 1000.0;
            StringBuilder xml = new StringBuilder("<AtlasReport>");
            for (Circuit c : b.circuits) {
                boolean running = c.state.equals("Running");
                double volts = c.volts + (running ? 0.05 * Math.sin(2 * Math.PI * t / 60) : 0);
                xml.append("<Circuit>").append(el("Name", c.name))
                        .append(circuitChannel("Voltage", "V", String.format(Locale.US, "%.3f", volts)))
                        .append(circuitChannel("Current", "A", String.format(Locale.US, "%.2f", running ? c.amps : 0.0)))
                        .append(circuitChannel("State", "-", c.state)).append("</Circuit>");
            }
            return xml.append("</AtlasReport>").toString();
        }
        throw new Fail(404, "No battery test " + test);
    }

    private static String circuitChannel(String title, String unit, String value) {
        return "<Channel>" + el("Title", title) + el("Name", unit) + el("Value", value) + "</Channel>";
    }

    // ---- notifications and preferences ---------------------------------------------------------

    private Note findNote(String user, String id) {
        for (Note note : _notes) if (note.user.equals(user) && note.id.equals(id)) return note;
        return null;
    }

    private String notifications(String user) {
        StringBuilder xml = new StringBuilder("<Notifications>");
        for (Note n : _notes) {
            if (!n.user.equals(user)) continue;
            xml.append("<Notification>").append(el("Id", n.id)).append(el("Type", n.type))
                    .append(el("DateTime", NOTE_TIME.format(Instant.ofEpochMilli(n.time)))).append(el("Subject", n.subject))
                    .append(el("Message", n.message)).append(el("Status", n.status)).append("</Notification>");
        }
        return xml.append("</Notifications>").toString();
    }

    private String ack(String user, String id, String status) {
        Note note = findNote(user, id);
        if (note == null) throw new Fail(404, "No notification " + id + " for " + user);
        if ("delete".equals(status)) _notes.remove(note);
        else if ("read".equals(status) || "unread".equals(status)) note.status = status;
        else throw new Fail(400, "Unknown status " + status);
        return "<AckUserNotification>" + el("Id", id) + el("Status", status) + "</AckUserNotification>";
    }

    private String setPreference(String user, String option) {
        for (String part : option.split(","))
            if (!part.isEmpty() && !Arrays.asList("Email", "Push", "SMS").contains(part)) throw new Fail(400, "Unknown option " + part);
        _preferences.put(user, option);
        return "<SetUserNotificationPreference>" + el("DESCRIPTION", "Notification preference of " + user + " set to " + option)
                + "</SetUserNotificationPreference>";
    }

    // ---- test requests and uploads -------------------------------------------------------------

    private String testRequests(String user) {
        StringBuilder xml = new StringBuilder("<TestRequests>");
        long now = System.currentTimeMillis();
        for (Request r : _requests) {
            if (!r.user.equals(user)) continue;
            long minutes = (now - r.since) / 60000;
            xml.append("<TestRequest>").append(el("id", r.id)).append(el("descr", r.descr)).append(el("status", r.status))
                    .append(el("pctcomplete", r.pct)).append(el("statuscalendartime", REQUEST_TIME.format(Instant.ofEpochMilli(r.since))))
                    .append(el("statustime", (minutes / 60) + "h " + (minutes % 60) + "m")).append(el("totalcost", r.cost))
                    .append(el("roles", r.roles)).append("<ActionInfo>")
                    .append(el("actions", "trAction " + String.join(" trAction ", r.actions.split(",")))).append("</ActionInfo>")
                    .append(el("user", r.user)).append(el("state", r.state)).append(el("projname", r.project))
                    .append(el("assignedto", r.cell)).append("</TestRequest>");
        }
        return xml.append("</TestRequests>").toString();
    }

    /** multipart/form-data: file, TestCell, project, hdr0=TestRequest, val0=id. */
    private String upload(byte[] data, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Fail(400, "Not multipart");
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : new String(data, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (filename.find()) {
                fileName = filename.group(1);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String id = fields.get("val0");
        boolean known = false;
        for (Request r : _requests) known |= r.id.equals(id);
        String err = file == null ? "No file" : !known ? "Unknown test request " + id : "OK";
        if (err.equals("OK")) _uploads.add(new Upload(fileName, fields.get("TestCell"), fields.get("project"), id, file));
        return "<ret>" + el("err", err) + "</ret>";
    }

    // ---- feeds, beacons, search ----------------------------------------------------------------

    /** page counts from 0; filter matches a part of the title, ignoring case. */
    private String viewFeeds(Map<String, String> q) {
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        int size = Integer.parseInt(q.getOrDefault("pagesize", "50"));
        String filter = q.getOrDefault("filter", "").toLowerCase(Locale.US);
        List<Feed> matched = new ArrayList<>();
        for (Feed f : _feeds) if (f.title.toLowerCase(Locale.US).contains(filter)) matched.add(f);
        StringBuilder xml = new StringBuilder("<ViewFeeds>").append(el("total", _feeds.size())).append(el("matched", matched.size()));
        for (int i = page * size; i < Math.min(matched.size(), (page + 1) * size); i++)
            xml.append("<feed>").append(el("title", matched.get(i).title))
                    .append(el("link", "{base}/Feeds/" + matched.get(i).file)).append("</feed>");
        return xml.append("</ViewFeeds>").toString();
    }

    /**
     * RSS 2.0, items oldest first (the app moves its last update forward item by item and drops an
     * item older than the one before), only those published after `after` when it is given.
     */
    private String rss(String file, String after) {
        long since = Long.MIN_VALUE;
        if (after != null) {
            String date = after.contains(",") ? after.substring(after.indexOf(',') + 1).trim() : after.trim();
            try {
                since = OffsetDateTime.parse(date, AFTER_TIME).toEpochSecond();
            } catch (DateTimeParseException e) {
                throw new Fail(400, "Bad date " + after);
            }
        }
        long now = System.currentTimeMillis();
        for (Feed f : _feeds) {
            if (!f.file.equals(file)) continue;
            StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel>").append(el("title", f.title))
                    .append(el("link", "{base}/Feeds/" + f.file)).append(el("description", f.title));
            for (int i = f.items.size() - 1; i >= 0; i--) {
                Item item = f.items.get(i);
                if (item.time / 1000 <= since || item.time > now) continue;
                xml.append("<item>").append(el("title", item.title)).append(el("description", item.description))
                        .append(el("link", item.link)).append(el("guid", item.guid))
                        .append(el("pubDate", RSS_TIME.format(Instant.ofEpochMilli(item.time)))).append("</item>");
            }
            return xml.append("</channel></rss>").toString();
        }
        throw new Fail(404, "No feed " + file);
    }

    private String beacons() {
        StringBuilder xml = new StringBuilder("<Beacons>");
        for (Beacon b : _beacons) {
            xml.append("<Beacon>").append(el("Name", b.name)).append(el("UUID", b.uuid)).append(el("Major", b.major))
                    .append(el("Minor", b.minor)).append("<Services>");
            for (String[] s : b.services)
                xml.append("<Service>").append(el("Type", s[0])).append(el("Name", s[1])).append(el("URL", s[2])).append("</Service>");
            xml.append("</Services></Beacon>");
        }
        return xml.append("</Beacons>").toString();
    }

    /** A page listing the test cells and channels whose names hold the search name. */
    private String search(String name) {
        String needle = name.toLowerCase(Locale.US);
        StringBuilder html = new StringBuilder("<html><body><h1>").append(esc("Search: " + name)).append("</h1><ul>");
        for (Dashboard d : _dashboards)
            for (Cell c : d.cells)
                for (Channel ch : c.channels)
                    if ((c.name + " " + ch.label).toLowerCase(Locale.US).contains(needle))
                        html.append("<li>").append(esc(d.name + " / " + c.name + " / " + ch.label)).append("</li>");
        return html.append("</ul></body></html>").toString();
    }

    private static String el(String tag, Object text) { return "<" + tag + ">" + esc(String.valueOf(text)) + "</" + tag + ">"; }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
