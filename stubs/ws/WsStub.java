/*
 * Stand-in for the service's web server (http://service.example/ws/), used by the tests and for
 * manual runs. It is NOT the real service: it keeps in memory what the app sends and answers
 * from that and from its data file (stubs/wsdata.txt, format in that file's top comment).
 *
 * Protocol (as TaskNetwork speaks it): POST <url>wsappjsonsincDati.aspx with the form body
 * servizio=S&message=M; the answer is one line, and an empty line means failure to the app.
 * The app lowercases many messages, so badges, serials, codes and IUAs are matched without case;
 * codes are answered in the case the data file holds.
 *
 * Standalone, from the project directory:
 *   java stubs/ws/WsStub.java [port, default 80] [data file, default stubs/wsdata.txt]
 * Tests: WsStub.start(80, Path.of("stubs/wsdata.txt")) ... stop().
 */
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WsStub {

    /** Every request as "servizio message", in arrival order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Raw messages received by inviodati, in arrival order (no de-duplication). */
    public final List<String> punches = Collections.synchronizedList(new ArrayList<>());
    /** Raw messages received by inviopasti. */
    public final List<String> meals = Collections.synchronizedList(new ArrayList<>());
    /** Raw messages received by acquistopasti and acquistoore (accepted ones only). */
    public final List<String> purchases = Collections.synchronizedList(new ArrayList<>());
    /** Texts received by inviosms, by PAI code in lower case. */
    public final Map<String, List<String>> sms = new ConcurrentHashMap<>();

    private record Operator(String badge, String serial, String use, String surname, String name) {}
    private record Activity(String badge, String code, String descr, String type, String nfc,
                            String used, String base, String day, String month, String year) {}
    private record Credit(String id, String code, int n, String mode) {}
    private static final class Registration {
        String badge, sentSerial = "", terminal; final List<String> iuas = new ArrayList<>(); String code;
    }

    private final Path dataFile;
    private final List<Operator> operators = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<String> versions = new ArrayList<>(), apks = new ArrayList<>();
    // State below is guarded by "this" (every request is answered under the lock).
    private final List<Credit> credits = new ArrayList<>();
    private final Map<String, Registration> registrations = new HashMap<>(); // by badge, lower case
    private final Map<String, String> nfcByBadge = new HashMap<>();           // setnfc, badge lower case
    private final Set<String> deliveredActivities = new HashSet<>();         // "badge|code", lower case
    private final Map<String, List<String>> batches = new HashMap<>();       // idws lower case -> keys
    private final Map<String, Integer> mealsBought = new HashMap<>();        // code -> meals bought
    private final Set<String> deliveredCredits = new HashSet<>();            // credit id
    private final SecureRandom random = new SecureRandom();
    private int seq;

    private HttpServer server;
    private ExecutorService executor;

    private WsStub(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        load(dataFile);
    }

    /** Binds 127.0.0.1:port and serves /ws/ with a fresh state loaded from dataFile. */
    public static WsStub start(int port, Path dataFile) {
        try {
            WsStub stub = new WsStub(dataFile);
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            stub.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "WsStub-" + port); t.setDaemon(true); return t; });
            stub.server.setExecutor(stub.executor);
            stub.server.createContext("/ws/", stub::handle);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops at once and releases the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The registration code printed for the badge's latest sincdati (IUA characters 3 to 10), or null. */
    public synchronized String codeFor(String badge) {
        Registration r = registrations.get(lc(badge));
        return r == null ? null : r.code;
    }

    /** The latest IUA issued to the badge, or null. */
    public synchronized String iuaFor(String badge) {
        Registration r = registrations.get(lc(badge));
        return r == null || r.iuas.isEmpty() ? null : r.iuas.get(r.iuas.size() - 1);
    }

    /** The badge's serial: recorded by setnfc, else from the data file, else sent with sincdati; "" if none. */
    public synchronized String serialOf(String badge) {
        String s = nfcByBadge.get(lc(badge));
        if (s != null) return s;
        Operator o = operator(badge);
        if (o != null) return o.serial;
        Registration r = registrations.get(lc(badge));
        return r == null ? "" : r.sentSerial;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/wsdata.txt").toAbsolutePath();
        start(port, data);
        System.out.println("WsStub (stand-in web service) listening on http://127.0.0.1:" + port + "/ws/ with " + data);
    }

    // ---------------------------------------------------------------- data file

    private void load(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (lc(f[0]) + "/" + f.length) {
                case "operatore/4", "operatore/6" ->
                        operators.add(new Operator(f[1], f[2], f[3], f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : ""));
                case "attivita/11" -> activities.add(new Activity(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]));
                case "crediti/3" -> credits.add(new Credit("C" + (++seq), f[1], Integer.parseInt(f[2]), "set"));
                case "versione/2" -> versions.add(f[1]);
                case "apk/2" -> apks.add(f[1]);
                default -> throw new IllegalArgumentException(file + ":" + n + ": unknown record: " + line);
            }
        }
    }

    private Operator operator(String badge) {
        for (Operator o : operators) if (o.badge.equalsIgnoreCase(badge)) return o;
        return null;
    }

    private Activity activity(String code) {
        for (Activity a : activities) if (a.code.equalsIgnoreCase(code)) return a;
        return null;
    }

    /** Every badge the stand-in knows (data file and registrations), in lower case. */
    private Set<String> badges() {
        Set<String> all = new LinkedHashSet<>();
        for (Operator o : operators) all.add(lc(o.badge));
        all.addAll(registrations.keySet());
        return all;
    }

    /** Serials that identify the badge's operator (data file, setnfc, sincdati), lower case. */
    private Set<String> serialsOf(String badge) {
        Set<String> s = new HashSet<>();
        s.add(lc(serialOf(badge)));
        Operator o = operator(badge);
        if (o != null) s.add(lc(o.serial));
        Registration r = registrations.get(lc(badge));
        if (r != null) s.add(lc(r.sentSerial));
        s.remove("");
        return s;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.substring(path.lastIndexOf('/') + 1).equalsIgnoreCase("wsappjsonsincDati.aspx")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            calls.add(form.getOrDefault("servizio", "") + " " + form.getOrDefault("message", ""));
            String reply;
            try {
                synchronized (this) {
                    reply = answer(form.getOrDefault("servizio", ""), form.getOrDefault("message", ""));
                }
            } catch (RuntimeException e) {
                System.err.println("WsStub: " + form + ": " + e);
                reply = "";
            }
            byte[] b = (reply.replace("\r", " ").replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                     URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- services

    private String answer(String service, String message) {
        Map<String, String> m = json(message);
        switch (lc(service)) {
            case "sincdati": return sincdati(m);
            case "setiua": {
                for (Registration r : registrations.values())
                    for (String iua : r.iuas) if (iua.equalsIgnoreCase(m.getOrDefault("iua", ""))) return OK;
                return KO;
            }
            case "setnfc": {
                String badge = m.getOrDefault("badge", ""), serial = m.getOrDefault("serialnfc", "");
                if (badge.isBlank() || serial.isBlank()) return KO;
                nfcByBadge.put(lc(badge), serial);
                return OK;
            }
            case "gendati": return registrations.containsKey(lc(m.getOrDefault("badge", ""))) ? OK : KO;
            case "aggiornamentitimbapp": {
                String sent = firstVersion(message), newest = firstVersion(newest(versions));
                return sent != null && newest != null && compareVersions(newest, sent) > 0 ? OK : KO;
            }
            case "getapk": return Objects.requireNonNullElse(newest(apks), "");
            case "aggiornaap": return aggiornaAP(message.trim());
            case "confermaaggiornaap": {
                List<String> keys = batches.get(lc(message.trim()));
                if (keys != null) { deliveredActivities.addAll(keys); return OK; }
                for (Credit c : credits) if (c.id.equalsIgnoreCase(message.trim())) { deliveredCredits.add(c.id); return OK; }
                return KO;
            }
            case "pastipai": return pastipai(message.trim());
            case "acquistopasti": return acquisto(message, false);
            case "acquistoore": return acquisto(message, true);
            case "infosms": {
                List<String> texts = sms.get(lc(message.trim()));
                if (texts == null) return "";
                synchronized (texts) { return String.join("@", texts); }
            }
            case "inviosms": {
                int i = message.indexOf(';');
                if (i <= 0 || message.substring(i + 1).isBlank()) return KO;
                sms.computeIfAbsent(lc(message.substring(0, i).trim()), k -> Collections.synchronizedList(new ArrayList<>()))
                   .add(message.substring(i + 1));
                return OK;
            }
            case "inviodati": if (message.isBlank()) return KO; punches.add(message); return OK;
            case "inviopasti": if (message.isBlank()) return KO; meals.add(message); return OK;
            case "rmensile": return rmensile(m);
            default: return "";
        }
    }

    private static final String OK = "{\"esito\":\"OK\"}", KO = "{\"esito\":\"KO\"}";

    private String sincdati(Map<String, String> m) {
        String badge = m.getOrDefault("badge", "").trim();
        if (badge.isEmpty()) return KO;
        Registration r = registrations.computeIfAbsent(lc(badge), k -> new Registration());
        if (r.terminal == null) r.terminal = String.valueOf(registrations.size());
        r.badge = badge;
        if (!m.getOrDefault("serialnfc", "").isBlank() && !m.get("serialnfc").equalsIgnoreCase("null"))
            r.sentSerial = m.get("serialnfc");
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        String iua = "TMB" + code + String.format("%03d", ++seq);
        r.iuas.add(iua);
        r.code = iua.substring(3, 11);
        System.out.println("codice registrazione " + badge + ": " + r.code);
        System.out.flush();
        return obj("esito", "OK", "numeroterminale", r.terminal, "iua", iua,
                   "datetime", String.valueOf(System.currentTimeMillis()), "serialnfc", serialOf(badge));
    }

    /** The undelivered activities of every operator identified by that serial, as one batch "idws". */
    private String aggiornaAP(String serial) {
        List<String> keys = new ArrayList<>();
        StringBuilder list = new StringBuilder();
        for (String badge : badges()) {
            if (serial.isEmpty() || !serialsOf(badge).contains(lc(serial))) continue;
            for (Activity a : activities) {
                String key = lc(a.badge + "|" + a.code);
                if (!lc(a.badge).equals(badge) || deliveredActivities.contains(key)) continue;
                keys.add(key);
                list.append(list.length() == 0 ? "" : ",").append(obj("codiceattivita", a.code, "descrizione", a.descr,
                        "tipo", a.type, "NFC", a.nfc, "usata", a.used, "base", a.base,
                        "giorno", a.day, "mese", a.month, "anno", a.year));
            }
        }
        if (keys.isEmpty()) return KO;
        String idws = "AP" + (++seq);
        batches.put(lc(idws), keys);
        return "{\"servizio\":\"aggiornaAP\",\"idws\":" + q(idws) + ",\"messaggio\":[" + list + "]}";
    }

    private String pastipai(String badge) {
        StringBuilder list = new StringBuilder();
        for (Credit c : credits) {
            Activity a = activity(c.code);
            if (deliveredCredits.contains(c.id) || a == null || !a.badge.equalsIgnoreCase(badge)) continue;
            list.append(list.length() == 0 ? "" : ",")
                .append(obj("id", c.id, "idpai", a.code, "pasti", String.valueOf(c.n), "servizio", c.mode));
        }
        return "{\"pasti\":[" + list + "]}";
    }

    /** "pai;quantity;importo;vcc;data;badge"; quantity = meals, or minutes when hours. */
    private String acquisto(String message, boolean hours) {
        String[] f = message.split(";", -1);
        if (f.length != 6) return obj("esito", "KO", "msg", "attesi 6 campi, ricevuti " + f.length);
        Activity a = activity(f[0].trim());
        if (a == null) return obj("esito", "KO", "msg", "PAI sconosciuto: " + f[0].trim());
        int n;
        try { n = Integer.parseInt(f[1].trim()); } catch (NumberFormatException e) { n = 0; }
        if (n <= 0) return obj("esito", "KO", "msg", "quantita non valida: " + f[1].trim());
        purchases.add(message);
        if (hours) {
            credits.add(new Credit("C" + (++seq), a.code, n, "add"));
            return obj("esito", "OK", "msg", String.valueOf(n));
        }
        return obj("esito", "OK", "msg", String.valueOf(mealsBought.merge(a.code, n, Integer::sum)));
    }

    private static final List<String> MONTHS = List.of("gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre");

    private String rmensile(Map<String, String> m) {
        String badge = m.getOrDefault("badge", "").trim(), mese = lc(m.getOrDefault("mese", "").trim());
        int year = toInt(m.get("anno")), month = MONTHS.indexOf(mese) + 1;
        if (month == 0) month = toInt(mese);
        if (year <= 0 || month < 1 || month > 12) return "Mese o anno non validi";
        Set<String> serials = serialsOf(badge), iuas = new HashSet<>();
        Registration r = registrations.get(lc(badge));
        if (r != null) for (String iua : r.iuas) iuas.add(lc(iua));
        // the operator's punches of the month, in time order, each received copy counted once
        Map<String, Object[]> own = new LinkedHashMap<>();
        synchronized (punches) {
            for (String raw : punches) {
                Map<String, String> p = json(raw);
                if (!serials.contains(lc(p.getOrDefault("nfcoperatore", ""))) && !iuas.contains(lc(p.getOrDefault("iua", "")))) continue;
                LocalDateTime t;
                try {
                    t = LocalDateTime.of(toInt(p.get("anno")), toInt(p.get("mese")), toInt(p.get("giorno")),
                                         toInt(p.get("ora")), toInt(p.get("minuti")));
                } catch (RuntimeException e) { continue; }
                if (t.getYear() != year || t.getMonthValue() != month) continue;
                String verso = lc(p.getOrDefault("verso", "").trim()), code = lc(p.getOrDefault("codiceattivita", ""));
                own.putIfAbsent(lc(p.get("iua") + "|" + p.get("idtransizione") + "|" + t + "|" + verso + "|" + code),
                                new Object[]{t, verso, code});
            }
        }
        List<Object[]> sorted = new ArrayList<>(own.values());
        sorted.sort(Comparator.comparing(o -> (LocalDateTime) o[0]));
        // each "U" closes the oldest open "E" of the same activity, else the oldest open "E"
        TreeMap<LocalDate, Long> days = new TreeMap<>();
        List<Object[]> open = new ArrayList<>();
        for (Object[] p : sorted) {
            LocalDateTime t = (LocalDateTime) p[0];
            days.putIfAbsent(t.toLocalDate(), 0L);
            if (p[1].equals("e")) { open.add(p); continue; }
            if (!p[1].equals("u") || open.isEmpty()) continue;
            Object[] start = open.stream().filter(e -> e[2].equals(p[2])).findFirst().orElse(open.get(0));
            open.remove(start);
            LocalDateTime s = (LocalDateTime) start[0];
            days.merge(s.toLocalDate(), ChronoUnit.MINUTES.between(s, t), Long::sum);
        }
        if (days.isEmpty()) return "Nessuna timbratura@Totale 00:00";
        StringBuilder out = new StringBuilder();
        long total = 0;
        for (Map.Entry<LocalDate, Long> d : days.entrySet()) {
            LocalDate day = d.getKey();
            out.append(String.format("%02d/%02d/%04d %s@", day.getDayOfMonth(), day.getMonthValue(), day.getYear(), hhmm(d.getValue())));
            total += d.getValue();
        }
        return out + "Totale " + hhmm(total);
    }

    // ---------------------------------------------------------------- helpers

    private static String hhmm(long minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }

    private static String lc(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    private static int toInt(String s) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*");

    private static String firstVersion(String s) {
        Matcher m = VERSION.matcher(s == null ? "" : s);
        return m.find() ? m.group() : null;
    }

    /** The item holding the highest dotted number (a version, or an apk name such as TimbApp_B_9.9.apk). */
    private static String newest(List<String> items) {
        String best = null;
        for (String v : items) {
            String x = firstVersion(v), y = firstVersion(best);
            if (best == null || compareVersions(x == null ? "0" : x, y == null ? "0" : y) > 0) best = v;
        }
        return best;
    }

    /** Compares dotted numbers: 1.10 > 1.9, 2 == 2.0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? toInt(x[i]) : 0, i < y.length ? toInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Flat JSON reader: every "key":value pair (string or bare value), keys in lower case, first one wins. */
    static Map<String, String> json(String s) {
        Map<String, String> m = new HashMap<>();
        Matcher x = PAIR.matcher(s == null ? "" : s);
        while (x.find()) m.putIfAbsent(lc(x.group(1)), x.group(2) != null ? unescape(x.group(2)) : x.group(3));
        return m;
    }

    private static final Pattern PAIR =
            Pattern.compile("\"([^\"]*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\w.+-]+))");

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            c = s.charAt(++i);
            if (c == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
        }
        return b.toString();
    }

    /** A JSON string literal. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A flat JSON object of string values from key, value, key, value... */
    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return b.append('}').toString();
    }
}
