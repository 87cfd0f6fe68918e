// A plain stand-in for the mobile operator's authentication server, not the real one.
// It listens on 127.0.0.1 only and keeps everything in memory, for the login SDK's tests and example.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthServer {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final String LIFETIME = "86400";
    private static final int SMS_LIMIT = 5;
    private static final HexFormat HEX = HexFormat.of();
    private static final String STRING = "\"([^\"\\\\]*+(?:\\\\(?:[\"\\\\/nrt]|u\\p{XDigit}{4})[^\"\\\\]*+)*+)\"";
    private static final Pattern MEMBER = Pattern.compile("\\s*" + STRING + "\\s*:\\s*(?:" + STRING
            + "|(true|false|null|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?))\\s*([,}])");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|(.))");

    public final Map<String, String[]> apps = new ConcurrentHashMap<>();
    public final Map<String, String> sims = new ConcurrentHashMap<>();
    public final Map<String, String> config = new ConcurrentHashMap<>();
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final Map<String, String> carrierFlags = new ConcurrentHashMap<>();
    public volatile String latestVersion;
    public volatile String updateHash;

    private final Map<String, String[]> sources = new ConcurrentHashMap<>(); // sourceid -> {appid, privateKey}
    private final Map<String, String[]> scrips = new ConcurrentHashMap<>(); // phonescrip -> {appid, number}
    // btid -> {appid, number, type ("3" wap, "2" sms), passid, openId}
    private final Map<String, String[]> btids = new ConcurrentHashMap<>();
    private final Map<String, Integer> smsCounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor;
    private final HttpServer server;

    public AuthServer(int port) throws IOException {
        for (String carrier : new String[] {"CMCC", "CUCC", "CTCC"}) {
            carrierFlags.put(carrier, "{\"wap\":\"1\",\"sms\":\"1\",\"upSms\":\"1\"}");
        }
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "auth-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        try {
            // Started from a daemon thread, so the dispatcher thread it creates is a daemon as well.
            executor.submit(server::start).get();
        } catch (InterruptedException | ExecutionException e) {
            stop();
            throw new IOException("cannot start the server", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            String version = latestVersion;
            if (method.equals("GET") && version != null && path.equals("download/" + version + ".zip")) {
                send(exchange, 200, "application/zip", zip(version));
                return;
            }
            Map<String, String> answer = null;
            if (method.equals("GET") && path.startsWith("outbox/")) {
                String code = outbox.get(path.substring("outbox/".length()));
                answer = code == null ? result("103404", "no SMS code for this number") : ok("code", code);
            } else if (method.equals("POST")) {
                answer = post(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", toJson(answer).getBytes(UTF_8));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            send(exchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 500, "text/plain", ("server error: " + e).getBytes(UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private Map<String, String> post(String path, String body) throws IOException, GeneralSecurityException {
        return switch (path) {
            case "config" -> {
                Map<String, String> answer = ok();
                answer.putAll(config);
                yield answer;
            }
            case "appinfo" -> appinfo(parse(body));
            case "phone" -> phone(parse(body));
            case "sms" -> sms(parse(body));
            case "auth" -> auth(parse(body));
            case "updateks" -> updateks(parse(body));
            case "update" -> update(parse(body));
            case "log" -> {
                logs.add(body);
                yield ok();
            }
            default -> null;
        };
    }

    private Map<String, String> appinfo(Map<String, String> req) {
        String appid = arg(req, "appid");
        String[] app = apps.get(appid);
        if (app == null) return result("103101", "unknown appid");
        if (!app[1].equals(arg(req, "apppackage"))) return result("103102", "package does not match the appid");
        String sourceid = randomHex();
        String privateKey = randomHex();
        sources.put(sourceid, new String[] {appid, privateKey});
        Map<String, String> answer = ok("sourceid", sourceid, "privateKey", privateKey, "capaids", "acd");
        answer.putAll(carrierFlags);
        return answer;
    }

    private Map<String, String> phone(Map<String, String> req) throws GeneralSecurityException {
        String[] source = source(req);
        if (source == null) return result("103103", "unknown sourceid");
        String number = sims.get(arg(req, "imsi"));
        if (number == null) number = sims.get(arg(req, "iccid"));
        if (number == null) return result("103111", "no number for this SIM");
        String phonescrip = randomHex();
        scrips.put(phonescrip, new String[] {source[0], number});
        String masked = number.substring(0, Math.min(3, number.length())) + "****"
                + number.substring(Math.max(0, number.length() - 4));
        String data = toJson(pairs(new LinkedHashMap<>(), "phonescrip", phonescrip,
                "securityphone", masked, "openId", openId(source[0], number)));
        return ok("resultdata", encrypt(HEX.parseHex(source[1]), data));
    }

    private Map<String, String> sms(Map<String, String> req) {
        String number = arg(req, "phonenumber");
        if (!number.matches("1\\d{10}")) return result("103125", "invalid phone number");
        if (smsCounts.getOrDefault(number, 0) >= SMS_LIMIT) return result("103901", "too many SMS codes");
        if (!apps.containsKey(arg(req, "appid"))) return result("103101", "unknown appid");
        smsCounts.merge(number, 1, Integer::sum);
        outbox.put(number, String.format("%06d", random.nextInt(1_000_000)));
        return ok("randomnum", randomHex());
    }

    private Map<String, String> auth(Map<String, String> req) {
        String[] source = source(req);
        if (source == null) return result("103103", "unknown sourceid");
        String number;
        String type;
        if (arg(req, "authtype").equals("2")) {
            number = arg(req, "account");
            if (!outbox.remove(number, arg(req, "passwd"))) return result("103108", "wrong SMS code");
            type = "2";
        } else {
            String phonescrip = arg(req, "phonescrip");
            String[] scrip = scrips.get(phonescrip);
            if (scrip == null || !scrip[0].equals(source[0]) || !scrips.remove(phonescrip, scrip)) {
                return result("103110", "invalid phonescrip");
            }
            number = scrip[1];
            type = "3";
        }
        String btid = randomHex();
        String passid = randomHex();
        String openId = openId(source[0], number);
        btids.put(btid, new String[] {source[0], number, type, passid, openId});
        return ok("nonce", randomHex(), "BTID", btid, "passid", passid, "lifetime", LIFETIME,
                "expiretime", expiretime(), "sqn", String.valueOf(1 + random.nextInt(1000)), "openId", openId);
    }

    private Map<String, String> updateks(Map<String, String> req) {
        String btid = arg(req, "btid");
        String[] record = btids.get(btid);
        if (record == null) return result("103119", "unknown BTID");
        String[] app = apps.get(record[0]);
        if (app == null || !decrypts(sha256(app[0].getBytes(UTF_8)), arg(req, "enccnonce"))) {
            return result("103120", "enccnonce does not decrypt");
        }
        long sqn = Long.parseLong(arg(req, "sqn")) + 1;
        if (!btids.remove(btid, record)) return result("103119", "unknown BTID");
        String newBtid = randomHex();
        btids.put(newBtid, record);
        return ok(record[2].equals("3") ? "WP Nonce" : "DUP Nonce", randomHex(), "BTID", newBtid,
                "lifetime", LIFETIME, "expiretime", expiretime(), "sqn", String.valueOf(sqn),
                "username", record[1], "msisdn", record[1], "passid", record[3]);
    }

    private Map<String, String> update(Map<String, String> req) throws IOException {
        String version = latestVersion;
        if (version == null || version.equals(arg(req, "sdkversion"))) {
            return result("103920", "already the latest version");
        }
        String hash = updateHash;
        return ok("upgrade_info", toJson(pairs(new LinkedHashMap<>(), "new_version", version,
                "new_url", url() + "/download/" + version + ".zip",
                "new_hash", hash != null ? hash : HEX.formatHex(sha256(zip(version))),
                "filedir", "sso_update_sdk")));
    }

    /** The record of the request's sourceid, or null when it is unknown or was issued to another appid. */
    private String[] source(Map<String, String> req) {
        String[] source = sources.get(arg(req, "sourceid"));
        return source != null && source[0].equals(arg(req, "appid")) ? source : null;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HEX.formatHex(bytes);
    }

    private static String expiretime() {
        return String.valueOf(System.currentTimeMillis() + Long.parseLong(LIFETIME) * 1000);
    }

    private static String openId(String appid, String number) {
        return HEX.formatHex(sha256((appid + ":" + number).getBytes(UTF_8))).substring(0, 32);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    private static boolean decrypts(byte[] key, String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            cipher.doFinal(data, 16, data.length - 16);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The update zip, built the same way every time so that its hash matches the download. */
    private static byte[] zip(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("sdk/version.txt");
            entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
            zip.putNextEntry(entry);
            zip.write(version.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String arg(Map<String, String> req, String key) {
        return req.getOrDefault(key, "");
    }

    private static Map<String, String> ok(String... keysAndValues) {
        return pairs(result("103000", "success"), keysAndValues);
    }

    private static Map<String, String> result(String code, String desc) {
        return pairs(new LinkedHashMap<>(), "resultCode", code, "resultDesc", desc);
    }

    private static Map<String, String> pairs(Map<String, String> map, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String toJson(Map<String, String> map) {
        return map.entrySet().stream().map(entry -> quote(entry.getKey()) + ":" + quote(entry.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    /** Reads a flat JSON object; every value becomes text, null values are left out. */
    private static Map<String, String> parse(String json) {
        String text = json.strip();
        Map<String, String> map = new LinkedHashMap<>();
        if (!text.startsWith("{")) throw new IllegalArgumentException("not a JSON object");
        if (text.matches("\\{\\s*}")) return map;
        Matcher member = MEMBER.matcher(text);
        for (int pos = 1; ; pos = member.end()) {
            if (!member.region(pos, text.length()).lookingAt()) {
                throw new IllegalArgumentException("bad JSON at " + pos);
            }
            String literal = member.group(3);
            if (!"null".equals(literal)) {
                map.put(unescape(member.group(1)), literal != null ? literal : unescape(member.group(2)));
            }
            if (member.group(4).equals("}")) break;
        }
        if (member.end() != text.length()) throw new IllegalArgumentException("text after the JSON object");
        return map;
    }

    private static String unescape(String text) {
        return ESCAPE.matcher(text).replaceAll(escape -> Matcher.quoteReplacement(escape.group(1) != null
                ? String.valueOf((char) Integer.parseInt(escape.group(1), 16))
                : switch (escape.group(2)) {
                    case "n" -> "\n";
                    case "r" -> "\r";
                    case "t" -> "\t";
                    default -> escape.group(2);
                }));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        AuthServer server = new AuthServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].substring(args[i].indexOf('=') + 1).split(",");
            if (args[i].startsWith("app=") && parts.length == 3) {
                server.apps.put(parts[0], new String[] {parts[1], parts[2]});
            } else if (args[i].startsWith("sim=") && parts.length == 2) {
                server.sims.put(parts[0], parts[1]);
            } else {
                throw new IllegalArgumentException("expected app=ID,KEY,PACKAGE or sim=KEY,NUMBER: " + args[i]);
            }
        }
        System.out.println("operator auth stand-in listening on " + server.url());
        Thread.currentThread().join();
    }
}
