// A stand-in for the app's service (all its www.*.example hosts, one base URL), which can't be had
// here. JDK only (com.sun.net.httpserver); serves 127.0.0.1; keeps accounts, sessions and clips in
// memory and computes each answer from what it was sent. Its data files (alerts.properties and the
// pages) are read from the directory named by -Dstubserver.dir, else ./stubs/stubserver.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.*;

public final class StubServer {
  /** type, name, description, saveable, primaryColour, accentColour, saveAction, copyTextAction */
  static final String[][] TYPES = {
      {"PLAIN_TEXT", "Text", "Copied text", "false", "#1565C0", "#90CAF9", "Save", "Copy text"},
      {"HTML_TEXT", "Formatted text", "Copied formatted text", "false", "#283593", "#9FA8DA", "Save", "Copy text"},
      {"URL", "Link", "Copied link", "false", "#00838F", "#80DEEA", "Save", "Copy link"},
      {"SMS", "Text message", "Copied text message", "false", "#2E7D32", "#A5D6A7", "Save", "Copy message"},
      {"PHONE_CALL", "Phone call", "Copied phone call", "false", "#558B2F", "#C5E1A5", "Save", "Copy number"},
      {"PICTURE", "Picture", "Copied picture", "true", "#AD1457", "#F48FB1", "Save picture", "Copy link"},
      {"VIDEO", "Video", "Copied video", "true", "#6A1B9A", "#CE93D8", "Save video", "Copy link"},
      {"FILE", "File", "Copied file", "true", "#4E342E", "#BCAAA4", "Save file", "Copy link"},
      {"CONTACT", "Contact", "Copied contact", "false", "#EF6C00", "#FFCC80", "Save contact", "Copy name"}};
  static final long QUOTA = 100L << 20;
  static final String HTML = "text/html; charset=UTF-8";

  static final class Account {
    String email, name, pass;
    Instant reg = now();
    final Set<String> clients = new LinkedHashSet<>();
    final List<Clip> clips = new ArrayList<>(); // oldest first
  }

  static final class Session { String ac, client, clientName; Account acct; }

  static final class Clip {
    String uid, type, title, text, pt, mime, fileName, putToken, clientId, clientFN, evType, evClient;
    Instant date = now(), evTime;
    byte[] data, icon;
    boolean file, trashed;
    int progress = 100;
    long size;
    Account acct;
  }

  static final class Part {
    String name, fileName, type;
    byte[] data;
    String text() { return new String(data, charset(type)); }
  }

  /** Ends a request with this status and {"message": ...}. */
  static final class Fail extends Exception {
    final int code;
    Fail(int code, String message) { super(message); this.code = code; }
  }

  private final HttpServer http;
  private final ExecutorService pool;
  private final Path dir;
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Clip> clips = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** The `content` headers GET /debugcopy was sent, oldest first. */
  public final List<String> debugCopies = Collections.synchronizedList(new ArrayList<>());

  private StubServer(int port) throws IOException {
    dir = Path.of(System.getProperty("stubserver.dir", "stubs/stubserver"));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
    http.setExecutor(pool);
    http.createContext("/", this::serve);
    http.start();
  }

  /** Serves on 127.0.0.1 at port, 0 = any free port. */
  public static StubServer start(int port) {
    try { return new StubServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public int getPort() { return http.getAddress().getPort(); }

  public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

  public void stop() { http.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) throws InterruptedException {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("listening on " + s.getBaseUrl());
    Thread.currentThread().join();
  }

  // ---- routes ----

  private void serve(HttpExchange ex) throws IOException {
    try {
      String m = ex.getRequestMethod(), p = ex.getRequestURI().getRawPath();
      Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
      Matcher g;
      synchronized (this) {
        if (p.equals("/api/v2/register")) register(ex, form(ex, m));
        else if (p.equals("/api/v2/auth")) {
          Map<String, String> f = form(ex, m);
          Account a = accounts.get(nz(f.get("u")).trim().toLowerCase(Locale.ROOT));
          if (a == null || !a.pass.equals(f.get("p"))) throw new Fail(403, "Wrong email or password");
          signIn(ex, a);
        } else if (p.equals("/logout")) {
          method(m, "POST");
          Session s = session(ex, q);
          if (s != null) sessions.remove(s.ac);
          ex.getResponseHeaders().add("Set-Cookie", "ac=; Path=/; Max-Age=0");
          json(ex, 200, msg(s != null ? "Signed out" : "Not signed in"));
        } else if (p.equals("/login")) // where the signed-out are sent; 401 with lf, so the app's failure paths see it
          send(ex, q.containsKey("lf") ? 401 : 200, HTML, page("Sign in", "<p>Please sign in to the app to continue.</p>"));
        else if (p.equals("/api/v2/userinfo")) {
          Session s = session(ex, q);
          if (s == null) throw new Fail(401, "Not signed in");
          json(ex, 200, userInfo(s.acct));
        } else if (p.equals("/api/v2/alerts/latest")) alertLatest(ex);
        else if ((g = match("/api/v2/alerts/(\\d+)/(action|image\\.png)", p)) != null) alertPart(ex, g.group(1), g.group(2));
        else if ((g = match("/icons/([A-Z_]+)\\.png", p)) != null) {
          String[] t = typeInfo(g.group(1));
          if (t == null) throw new Fail(404, "No icon for " + g.group(1));
          send(ex, 200, "image/png", png(48, 48, t[4], t[5]));
        } else if (p.equals("/debugcopy")) {
          String c = ex.getRequestHeaders().getFirst("content");
          if (c == null) throw new Fail(400, "The content header is missing");
          debugCopies.add(c);
          json(ex, 200, msg("Debug copy " + debugCopies.size() + " received"));
        } else if (p.equals("/resetpassword")) file(ex, "resetpassword.html", "");
        else if (p.equals("/abouttheapp")) file(ex, "abouttheapp.html", q.getOrDefault("version", "unknown"));
        else if (p.equals("/support/guides/how-to-copy")) file(ex, "how-to-copy.html", "");
        else if ((g = match("/upload/([^/]+)/([^/]+)", p)) != null) { method(m, "PUT"); put(ex, g.group(1), g.group(2)); }
        else {
          Session s = session(ex, q);
          if (s != null) signedIn(ex, s, m, p);
          else { // to the login page, whose URL carries lf; a relative Location, as servers may send
            hdr(ex, "Location", "/login?lf=" + enc(ex.getRequestURI().toString()));
            send(ex, 302, HTML, page("Sign in", "<a href=\"/login\">Sign in</a>"));
          }
        }
      }
    } catch (Fail e) {
      json(ex, e.code, msg(e.getMessage()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      json(ex, 500, msg(String.valueOf(e)));
    } finally {
      ex.close();
    }
  }

  private void signedIn(HttpExchange ex, Session s, String m, String p) throws IOException, Fail {
    Account a = s.acct;
    Matcher g;
    if ((g = match("/paste/first/(\\d+)", p)) != null) {
      List<Clip> l = live(a);
      jsonGet(ex, clipList(a, l.subList(0, Math.min(count(g.group(1)), l.size()))));
    } else if ((g = match("/paste/from/([^/]+)/(next|prev)/(\\d+)", p)) != null) {
      int at = a.clips.indexOf(own(a, g.group(1), false)), n = count(g.group(3));
      boolean next = g.group(2).equals("next");
      List<Clip> l = new ArrayList<>(); // newest first: next = the n just older than ID, prev = the n just newer
      for (Clip c : live(a)) if (next == a.clips.indexOf(c) < at && c != a.clips.get(at)) l.add(c);
      jsonGet(ex, clipList(a, next ? l.subList(0, Math.min(n, l.size())) : l.subList(Math.max(0, l.size() - n), l.size())));
    } else if ((g = match("/show/([^/]+)/(json|view)", p)) != null) {
      Clip c = own(a, g.group(1), true);
      if (g.group(2).equals("json")) jsonGet(ex, clipDoc(c));
      else send(ex, 200, HTML, view(c));
    } else if (p.equals("/clips") || p.equals("/copy")) {
      method(m, "POST");
      upload(ex, s, p.equals("/copy"));
    } else if ((g = match("/(trash|restore)/([^/]+)", p)) != null) {
      method(m, "POST");
      Clip c = own(a, g.group(2), false);
      c.trashed = g.group(1).equals("trash");
      event(c, c.trashed ? "removedClip" : "newClip", s.client);
      json(ex, 200, clipDoc(c));
    } else if (p.equals("/api/v2/clips/search")) {
      // Header values come URL-encoded (the app's CachingHttpRequest.setHeader): "café" as "caf%C3%A9".
      String query = dec(ex.getRequestHeaders().getFirst("q")), n = dec(ex.getRequestHeaders().getFirst("count"));
      if (query == null || query.isEmpty()) throw new Fail(400, "The q header is missing");
      int max = count(n == null ? "50" : n);
      List<Clip> found = new ArrayList<>();
      for (Clip c : live(a))
        if (found.size() < max && String.join("\n", nz(c.title), nz(c.text), nz(c.pt), nz(c.fileName))
            .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) found.add(c);
      jsonGet(ex, clipList(a, found));
    } else if ((g = match("/(file|preview)/([^/]+)(/[^/]*)?", p)) != null) {
      Clip c = own(a, g.group(2), false);
      byte[] b = g.group(1).equals("file") ? c.data : c.icon;
      if (b == null) throw new Fail(404, "No " + g.group(1) + " for " + c.uid + " yet");
      send(ex, 200, g.group(1).equals("file") ? c.mime : "image/jpeg", b);
    } else throw new Fail(404, "Nothing at " + p);
  }

  // ---- accounts ----

  private void register(HttpExchange ex, Map<String, String> f) throws IOException, Fail {
    String email = nz(f.get("email")).trim(), key = email.toLowerCase(Locale.ROOT);
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid email address");
    if (accounts.containsKey(key)) throw new Fail(400, "An account already exists for " + email);
    if (nz(f.get("p")).isEmpty()) throw new Fail(400, "Please enter a password");
    Account a = new Account();
    a.email = email;
    a.name = nz(f.get("name")).trim();
    a.pass = f.get("p");
    accounts.put(key, a);
    signIn(ex, a); // rt (recommendation token) is accepted and not used
  }

  private void signIn(HttpExchange ex, Account a) throws IOException {
    Session s = new Session();
    s.ac = token(16);
    s.acct = a;
    String c = cookies(ex).get("c"), ua = nz(ex.getRequestHeaders().getFirst("User-Agent")).trim();
    s.client = c != null && c.matches("[0-9a-f]{16}") ? c : token(8); // this device keeps its id
    String last = ua.substring(ua.lastIndexOf(' ') + 1); // "... Label/1.0" -> Label
    s.clientName = last.isEmpty() ? "Unknown device" : last.split("/")[0];
    a.clients.add(s.client);
    sessions.put(s.ac, s);
    ex.getResponseHeaders().add("Set-Cookie", "ac=" + s.ac + "; Path=/; Max-Age=2592000; HttpOnly");
    ex.getResponseHeaders().add("Set-Cookie", "c=" + s.client + "; Path=/; Max-Age=31536000");
    json(ex, 200, userInfo(a));
  }

  private static Map<String, Object> userInfo(Account a) {
    return obj("username", a.email, "friendlyName", a.name.isEmpty() ? a.email.substring(0, a.email.indexOf('@')) : a.name,
        "registrationDate", a.reg.toString(), "quota", QUOTA, "experimental", false,
        "trackingId", UUID.nameUUIDFromBytes(a.email.toLowerCase(Locale.ROOT).getBytes(UTF_8)).toString(),
        "clientCount", (long) a.clients.size(), "experiments", List.of());
  }

  /** The session of the `ac` query parameter (POST, PUT, DELETE) or else of the `ac` cookie. */
  private Session session(HttpExchange ex, Map<String, String> q) {
    Session s = sessions.get(nz(q.get("ac")));
    return s != null ? s : sessions.get(nz(cookies(ex).get("ac")));
  }

  private static Map<String, String> cookies(HttpExchange ex) {
    Map<String, String> m = new HashMap<>();
    for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String kv : h.split(";"))
        if (kv.indexOf('=') > 0) m.putIfAbsent(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
    return m;
  }

  // ---- clips ----

  private void upload(HttpExchange ex, Session s, boolean contact) throws IOException, Fail {
    Map<String, Part> f = multipart(ex);
    Map<String, String> t = new HashMap<>();
    for (Part p : f.values()) if (p.fileName == null) t.put(p.name, p.text());
    Part content = f.get("content");
    String type = t.get("type");
    if (contact && !"CONTACT".equals(type)) throw new Fail(400, "POST /copy takes type CONTACT");
    if (typeInfo(type) == null) throw new Fail(400, "Unknown clip type " + type);
    if (content == null) throw new Fail(400, "The content part is missing");
    Clip c = new Clip();
    c.uid = token(6);
    c.type = type;
    c.title = t.get("title");
    c.pt = t.get("pt");
    c.icon = f.containsKey("icon") ? f.get("icon").data : null;
    c.size = content.data.length;
    if (contact) {
      String v = content.text();
      if (!v.trim().toUpperCase(Locale.ROOT).startsWith("BEGIN:VCARD")) throw new Fail(400, "The content is not a vCard");
      Matcher fn = Pattern.compile("(?m)^FN[^:\\r\\n]*:(.*?)\\r?$").matcher(v);
      c.text = fn.find() ? fn.group(1).trim() : "Contact";
      c.fileName = "contact.vcf";
      c.mime = "text/vcard";
      c.data = content.data;
    } else if ("1".equals(t.get("p"))) { // partial: the file comes by PUT to putUrl
      c.fileName = nz(t.get("filename"));
      c.mime = nz(t.get("mimetype"));
      if (c.fileName.isEmpty() || c.mime.isEmpty()) throw new Fail(400, "A partial upload needs filename and mimetype");
      c.progress = 0;
      c.putToken = token(16);
    } else if (content.fileName != null) {
      c.fileName = content.fileName;
      c.mime = content.type != null ? content.type : "application/octet-stream";
      c.data = content.data;
    } else c.text = content.text();
    c.file = c.fileName != null;
    long used = c.size;
    for (Clip o : s.acct.clips) used += o.size;
    if (used > QUOTA) throw new Fail(402, "You are over your usage allowance");
    if (nz(c.title).isEmpty()) c.title = c.file && !contact ? c.fileName : firstLine(c.pt != null ? c.pt : c.text.replaceAll("<[^>]*>", ""));
    c.clientId = s.client;
    c.clientFN = s.clientName;
    c.acct = s.acct;
    event(c, "newClip", s.client);
    s.acct.clips.add(c);
    clips.put(c.uid, c);
    json(ex, 200, clipDoc(c));
  }

  /** PUT /upload/UID/TOKEN: the putUrl of a partial clip; its token is the authority. */
  private void put(HttpExchange ex, String uid, String tok) throws IOException, Fail {
    Clip c = clips.get(uid);
    if (c == null || c.putToken == null) throw new Fail(404, "No upload waits at " + uid);
    if (!c.putToken.equals(tok)) throw new Fail(403, "Wrong upload address");
    c.data = ex.getRequestBody().readAllBytes();
    c.mime = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), c.mime);
    c.size = c.data.length;
    c.progress = 100;
    c.putToken = null;
    event(c, "updatedClip", c.clientId);
    json(ex, 200, clipDoc(c));
  }

  private static void event(Clip c, String type, String client) { c.evType = type; c.evTime = now(); c.evClient = client; }

  private static List<Clip> live(Account a) {
    List<Clip> l = new ArrayList<>();
    for (Clip c : a.clips) if (!c.trashed) l.add(0, c);
    return l;
  }

  private static Clip own(Account a, String uid, boolean liveOnly) throws Fail {
    for (Clip c : a.clips) if (c.uid.equals(uid) && !(liveOnly && c.trashed)) return c;
    throw new Fail(404, "No clip " + uid);
  }

  private static int count(String n) throws Fail {
    int i = n.trim().matches("\\d{1,3}") ? Integer.parseInt(n.trim()) : 0;
    if (i < 1 || i > 100) throw new Fail(400, "A count is from 1 to 100, not " + n);
    return i;
  }

  private static Map<String, Object> doc(Account a) {
    Map<String, Object> info = new LinkedHashMap<>();
    for (String[] t : TYPES)
      info.put(t[0], obj("name", t[1], "description", t[2], "icon", "/icons/" + t[0] + ".png", "saveable", Boolean.valueOf(t[3]),
          "primaryColour", t[4], "accentColour", t[5], "saveAction", t[6], "copyTextAction", t[7]));
    List<Clip> l = live(a);
    // In ms: 30 s while the account had a clip in the last 10 minutes, else 5 min.
    boolean busy = !l.isEmpty() && l.get(0).date.isAfter(now().minusSeconds(600));
    return obj("pollInterval", busy ? 30000 : 300000, "formatInfo", info);
  }

  private static Map<String, Object> clipList(Account a, List<Clip> l) {
    List<Object> out = new ArrayList<>();
    for (Clip c : l) out.add(clipJson(c));
    Map<String, Object> m = doc(a);
    m.put("clips", out);
    return m;
  }

  private static Map<String, Object> clipDoc(Clip c) {
    Map<String, Object> m = doc(c.acct), e = obj("type", c.evType, "timestamp", c.evTime.toString(), "triggerClientId", c.evClient);
    if (!c.file && nz(c.pt != null ? c.pt : c.text).trim().matches("[\\p{L}\\p{N}_-]+")) e.put("subType", "keyword");
    m.put("clip", clipJson(c));
    m.put("event", e);
    return m;
  }

  private static Map<String, Object> clipJson(Clip c) {
    Map<String, Object> formats = new LinkedHashMap<>(), f;
    String plain;
    if (c.type.equals("CONTACT") && c.data != null) { // the vCard itself, which the app writes to a .vcf for the contacts app
      plain = c.text != null ? c.text : nz(c.title);
      f = fmt(c.type, new String(c.data, UTF_8), false, plain, c.mime, c.size);
    } else if (c.file) {
      f = fmt(c.type, "/file/" + c.uid + "/" + enc(c.fileName).replace("+", "%20"), true, c.title, c.mime, c.size);
      if (c.icon != null) f.put("icon", "/preview/" + c.uid);
      else if (c.data != null && c.mime.startsWith("image/")) f.put("icon", f.get("content"));
      f.put("description", c.fileName + ", " + (c.size < 1024 ? c.size + " B" : (c.size + 512) / 1024 + " KB"));
      plain = c.title;
    } else {
      plain = c.pt != null ? c.pt : c.type.equals("HTML_TEXT") ? c.text.replaceAll("<[^>]*>", "") : c.text;
      f = fmt(c.type, c.text, false, c.title, c.type.equals("HTML_TEXT") ? "text/html" : c.type.equals("URL") ? "text/uri-list" : "text/plain", c.size);
      f.put("description", firstLine(plain));
    }
    formats.put(c.type, List.of(f));
    if (!c.type.equals("PLAIN_TEXT")) formats.put("PLAIN_TEXT", List.of(fmt("PLAIN_TEXT", plain, false, c.title, "text/plain", plain.getBytes(UTF_8).length)));
    Map<String, Object> m = obj("uid", c.uid, "clipDate", c.date.toString(), "primaryType", c.type, "formats", formats,
        "progress", c.progress, "clientId", c.clientId, "clientFN", c.clientFN);
    if (c.putToken != null) m.put("putUrl", "/upload/" + c.uid + "/" + c.putToken);
    return m;
  }

  private static Map<String, Object> fmt(String type, String content, boolean ref, String title, String mime, long size) {
    return obj("content", content, "isRef", ref, "type", type, "title", title, "mimetype", mime, "size", size);
  }

  private static byte[] view(Clip c) {
    String url = c.file ? "/file/" + c.uid + "/" + enc(c.fileName).replace("+", "%20") : "";
    String body = !c.file ? (c.type.equals("HTML_TEXT") ? "<div>" + c.text + "</div>" : "<pre>" + esc(c.text) + "</pre>")
        : c.data == null ? "<p>" + esc(c.fileName) + " is still uploading.</p>"
        : c.mime.startsWith("image/") ? "<img src=\"" + url + "\" style=\"max-width:100%\">"
        : "<p><a href=\"" + url + "\">" + esc(c.fileName) + "</a> (" + c.size + " bytes)</p>";
    return page(c.title, "<p>" + c.type + ", " + c.date + ", from " + esc(c.clientFN) + "</p>" + body);
  }

  // ---- alerts (alerts.properties) ----

  private Properties alerts() throws IOException {
    Properties p = new Properties();
    Path f = dir.resolve("alerts.properties");
    if (Files.exists(f)) try (Reader r = Files.newBufferedReader(f, UTF_8)) { p.load(r); }
    return p;
  }

  private void alertLatest(HttpExchange ex) throws IOException {
    Properties p = alerts();
    int id = -1;
    for (String k : p.stringPropertyNames()) if (k.matches("\\d+\\.message")) id = Math.max(id, Integer.parseInt(k.split("\\.")[0]));
    if (id < 0) { ex.sendResponseHeaders(204, -1); return; }
    String n = id + ".", handler = p.getProperty(n + "action.handler", "API");
    List<Object> actions = new ArrayList<>();
    if (p.containsKey(n + "action.title")) actions.add(obj("title", p.getProperty(n + "action.title"), "handler", handler,
        "href", handler.equals("API") ? "/api/v2/alerts/" + id + "/action" : p.getProperty(n + "action.href", "/"),
        "method", handler.equals("API") ? p.getProperty(n + "action.method", "POST") : null, "rel", p.getProperty(n + "action.rel")));
    json(ex, 200, obj("messageId", String.valueOf(id), "message", p.getProperty(n + "message"), "subMessage", p.getProperty(n + "subMessage", ""),
        "imageUrl", p.containsKey(n + "image") ? "/api/v2/alerts/" + id + "/image.png" : "", "actions", actions));
  }

  private void alertPart(HttpExchange ex, String id, String part) throws IOException, Fail {
    Properties p = alerts();
    if (part.equals("action")) {
      if (!p.containsKey(id + ".action.reply")) throw new Fail(404, "Alert " + id + " has no action");
      method(ex.getRequestMethod(), p.getProperty(id + ".action.method", "POST").toUpperCase(Locale.ROOT));
      json(ex, 200, msg(p.getProperty(id + ".action.reply")));
    } else {
      String[] s = p.getProperty(id + ".image", "").trim().split("[\\sx]+"); // WIDTHxHEIGHT #BACK #FRONT
      if (s.length != 4) throw new Fail(404, "Alert " + id + " has no image");
      send(ex, 200, "image/png", png(Integer.parseInt(s[0]), Integer.parseInt(s[1]), s[2], s[3]));
    }
  }

  // ---- request bodies ----

  private static void method(String m, String wanted) throws Fail {
    if (!m.equals(wanted)) throw new Fail(405, "Use " + wanted);
  }

  /** A POSTed form, urlencoded or multipart. */
  private static Map<String, String> form(HttpExchange ex, String m) throws IOException, Fail {
    method(m, "POST");
    String ct = nz(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
    Map<String, String> f = new HashMap<>();
    if (ct.startsWith("multipart/")) for (Part p : multipart(ex).values()) f.put(p.name, p.text());
    else if (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded")) f = parseQuery(new String(ex.getRequestBody().readAllBytes(), US_ASCII));
    else throw new Fail(400, "Send a form, not " + ct);
    return f;
  }

  /** multipart/form-data read by RFC 2046 5.1.1 and RFC 7578: whatever strays from them is a 400. */
  static Map<String, Part> multipart(HttpExchange ex) throws IOException, Fail {
    Map<String, String> ct = params(nz(ex.getRequestHeaders().getFirst("Content-Type")));
    String b = ct.get("boundary");
    if (!"multipart/form-data".equalsIgnoreCase(ct.get(""))) throw new Fail(400, "Expected multipart/form-data");
    if (b == null || !b.matches("[0-9A-Za-z'()+_,\\-./:=? ]{0,69}[0-9A-Za-z'()+_,\\-./:=?]")) throw new Fail(400, "Bad or missing boundary");
    return parseMultipart(ex.getRequestBody().readAllBytes(), b);
  }

  static Map<String, Part> parseMultipart(byte[] body, String boundary) throws Fail {
    byte[] dash = ("--" + boundary).getBytes(US_ASCII), delim = ("\r\n--" + boundary).getBytes(US_ASCII), crlf = {'\r', '\n'};
    int pos = startsAt(body, 0, dash) ? 0 : indexOf(body, delim, 0); // else a preamble, then CRLF dash-boundary
    if (pos < 0) throw new Fail(400, "No boundary delimiter in the body");
    if (pos > 0) pos += 2;
    Map<String, Part> parts = new LinkedHashMap<>();
    while (true) {
      int p = pos + dash.length;
      if (startsAt(body, p, new byte[] {'-', '-'})) { // close-delimiter, transport-padding, [CRLF epilogue]
        p = padding(body, p + 2);
        if (parts.isEmpty()) throw new Fail(400, "A multipart body needs a body part");
        if (p < body.length && !startsAt(body, p, crlf)) throw new Fail(400, "Junk after the close delimiter");
        return parts;
      }
      p = padding(body, p);
      if (!startsAt(body, p, crlf)) throw new Fail(400, "A boundary line must end in CRLF");
      int end = indexOf(body, delim, p + 2);
      if (end < 0) throw new Fail(400, "No close delimiter");
      Part part = parsePart(Arrays.copyOfRange(body, p + 2, end));
      if (parts.put(part.name, part) != null) throw new Fail(400, "Part " + part.name + " sent twice");
      pos = end + 2;
    }
  }

  private static Part parsePart(byte[] raw) throws Fail {
    int sep = startsAt(raw, 0, new byte[] {'\r', '\n'}) ? 0 : indexOf(raw, "\r\n\r\n".getBytes(US_ASCII), 0);
    if (sep < 0) throw new Fail(400, "A part's headers must end with an empty line");
    Part part = new Part();
    String head = new String(raw, 0, sep, UTF_8);
    for (String line : head.isEmpty() ? new String[0] : head.split("\r\n")) {
      int i = line.indexOf(':');
      if (i <= 0) throw new Fail(400, "Bad part header: " + line);
      String k = line.substring(0, i).trim(), v = line.substring(i + 1).trim();
      if (k.equalsIgnoreCase("Content-Type")) part.type = v;
      else if (k.equalsIgnoreCase("Content-Disposition")) {
        Map<String, String> d = params(v);
        if (!"form-data".equalsIgnoreCase(d.get(""))) throw new Fail(400, "A part's disposition must be form-data");
        part.name = d.get("name");
        part.fileName = d.get("filename");
      }
    }
    if (part.name == null) throw new Fail(400, "A part has no name");
    part.data = Arrays.copyOfRange(raw, sep == 0 ? 2 : sep + 4, raw.length);
    return part;
  }

  /** "a/b; k=v; k2=\"v;2\"" as {""=a/b, k=v, k2=v;2}; empty pieces are passed over. */
  static Map<String, String> params(String h) {
    Map<String, String> m = new HashMap<>();
    Matcher x = Pattern.compile("\\s*([^;=\\s]*)\\s*(?:=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*?))?\\s*(?:;|$)").matcher(h);
    for (int i = 0; x.find() && x.start() < h.length(); i++) {
      String k = x.group(1), v = x.group(2);
      if (i == 0) m.put("", k);
      else if (v != null && !k.isEmpty())
        m.put(k.toLowerCase(Locale.ROOT), v.length() > 1 && v.startsWith("\"") ? v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1") : v);
    }
    return m;
  }

  private static int padding(byte[] b, int p) { while (p < b.length && (b[p] == ' ' || b[p] == '\t')) p++; return p; }

  private static boolean startsAt(byte[] b, int at, byte[] s) {
    if (at < 0 || at + s.length > b.length) return false;
    for (int i = 0; i < s.length; i++) if (b[at + i] != s[i]) return false;
    return true;
  }

  private static int indexOf(byte[] b, byte[] s, int from) {
    for (int i = from; i + s.length <= b.length; i++) if (startsAt(b, i, s)) return i;
    return -1;
  }

  static Map<String, String> parseQuery(String q) {
    Map<String, String> m = new HashMap<>();
    for (String kv : nz(q).split("&"))
      if (!kv.isEmpty()) m.put(dec(kv.split("=", 2)[0]), kv.contains("=") ? dec(kv.split("=", 2)[1]) : "");
    return m;
  }

  // ---- answers ----

  /** Sets a header with its name cased as given: the app reads e.g. exactly "Content-Type", which add() would send as "Content-type". */
  private static void hdr(HttpExchange ex, String k, String v) { ex.getResponseHeaders().putAll(Map.of(k, List.of(v))); }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    hdr(ex, "Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
  }

  private static void json(HttpExchange ex, int code, Object o) throws IOException {
    send(ex, code, "application/json; charset=UTF-8", toJson(o).getBytes(UTF_8));
  }

  /** A GET's JSON with an ETag of its body; If-None-Match with that tag gets 304. */
  private static void jsonGet(HttpExchange ex, Object o) throws IOException {
    byte[] body = toJson(o).getBytes(UTF_8);
    String tag;
    try { tag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16) + "\""; }
    catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    hdr(ex, "ETag", tag);
    hdr(ex, "Cache-Control", "private, max-age=0");
    if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) ex.sendResponseHeaders(304, -1);
    else send(ex, 200, "application/json; charset=UTF-8", body);
  }

  /** A page from the data directory, "${version}" filled in. */
  private void file(HttpExchange ex, String name, String version) throws IOException, Fail {
    Path f = dir.resolve(name);
    if (!Files.exists(f)) throw new Fail(404, "Missing page " + f);
    send(ex, 200, HTML, Files.readString(f).replace("${version}", esc(version)).getBytes(UTF_8));
  }

  /** JSON of maps, lists, strings, numbers and booleans; a null value leaves its key out, but for method and rel. */
  static String toJson(Object o) {
    if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
    StringBuilder b = new StringBuilder();
    if (o instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
        if (e.getValue() != null || e.getKey().equals("method") || e.getKey().equals("rel"))
          b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
      return b.length() == 0 ? "{}" : b.append('}').toString();
    }
    if (o instanceof List) {
      for (Object e : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(toJson(e));
      return b.length() == 0 ? "[]" : b.append(']').toString();
    }
    b.append('"');
    for (char c : o.toString().toCharArray())
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    return b.append('"').toString();
  }

  /** A PNG of one colour with a centred square of another. */
  static byte[] png(int w, int h, String back, String front) throws IOException {
    int bg = Integer.parseInt(back.substring(1), 16), fg = Integer.parseInt(front.substring(1), 16), s = Math.min(w, h) / 4;
    ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
      for (int y = 0; y < h; y++) {
        z.write(0); // filter: none
        for (int x = 0; x < w; x++) {
          int c = Math.abs(x - w / 2) < s && Math.abs(y - h / 2) < s ? fg : bg;
          z.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
      }
    }
    out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
    chunk(out, "IDAT", raw.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(US_ASCII));
    crc.update(data);
    out.write(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(US_ASCII)).array());
    out.write(data);
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  // ---- helpers ----

  private static Matcher match(String re, String p) { Matcher m = Pattern.compile(re).matcher(p); return m.matches() ? m : null; }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private static Map<String, Object> msg(String m) { return obj("message", m); }

  private static String[] typeInfo(String type) { for (String[] t : TYPES) if (t[0].equals(type)) return t; return null; }

  private String token(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

  private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

  private static String nz(String s) { return s == null ? "" : s; }

  private static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

  private static String dec(String s) {
    try { return s == null ? null : URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
  }

  private static String esc(String s) { return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  private static String firstLine(String s) {
    String l = nz(s).strip().split("\\R", 2)[0];
    return l.length() > 60 ? l.substring(0, 57) + "..." : l;
  }

  static Charset charset(String type) {
    try { return Charset.forName(params(nz(type)).getOrDefault("charset", "UTF-8")); } catch (RuntimeException e) { return UTF_8; }
  }

  private static byte[] page(String title, String body) {
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
        + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8);
  }
}
