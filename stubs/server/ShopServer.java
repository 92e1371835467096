/*
 * Stand-in for the shop vendor's servers, which can't be had here: one program on the JDK's HTTP and
 * HTTPS server, listening on 80 and 443 of 127.0.0.1. The app's *.example host names resolve here
 * through stubs/server/hosts (-Djdk.net.hosts.file), and its certificate, made by keytool at build
 * time (build/resources.sh), is trusted through -Djavax.net.ssl.trustStore. Answers are computed
 * from the request and from the data files in stubs/server/data; what the app sends is kept in
 * target/shop-server/state.properties. Run alone with `java ShopServer`; the tests start it through
 * ShopServerListener.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer implements HttpHandler {

    static final File DATA = new File("stubs/server/data");
    static final File STATE = new File("target/shop-server/state.properties");
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /** the keys the app encrypts with, by the host it sends them to */
    static final String APP_KEY = "YOUR_ENCRYPTION_KEY";
    static final String HISTORY_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    static final String DELIVERY_KEY = "YOUR_32_CHAR_ENCRYPTION_KEY_HERE";
    static final Map<String, String> TOKEN_KEYS = Map.of(
            "push-server.example", APP_KEY,
            "push.example", "PLACEHOLDER_KEY_0000000000000000");

    private static ShopServer running;

    private final Properties state = new Properties();
    private final JSONObject shop;
    private final JSONArray members;

    ShopServer() throws Exception {
        shop = new JSONObject(read("shop.json"));
        members = new JSONArray(read("members.json"));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("shop server on 127.0.0.1:80 and :443");
    }

    public static synchronized void start() throws Exception {
        if (running != null) return;
        ShopServer server = new ShopServer();
        STATE.getParentFile().mkdirs();
        server.save();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", server);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/shop-server/keystore.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // sets up the JDK's TLS before Robolectric puts Conscrypt first among the providers
        ssl.createSSLEngine();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        running = server;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            Map<String, String> params = params(exchange);
            if (path.equals("/m/download.html")) {
                // a file whose name only the server knows
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"catalog_" + params.get("no") + ".pdf\"");
                send(exchange, 200, "application/pdf", exchange.getRequestMethod().equals("HEAD") ? new byte[0] : "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.matches(".*\\.(png|jpg|gif)$")) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(DATA, "image.png").toPath()));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(path, host, exchange.getRequestHeaders().getFirst("Cookie"), params);
            }
            if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "text/html", "<html><body>error</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "text/plain; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    /** The answer to one request: text or JSON, or an HTTP error status. */
    Object answer(String path, String host, String cookie, Map<String, String> p) throws Exception {
        String adminId = shop.getString("admin_id");
        switch (path) {
            case "/api/get_domain.html":
                return adminId.equals(p.get("")) ? shop.getString("domain") : "<html><body>no shop</body></html>";
            case "/api/insert_token_new.html": {
                String device = decrypt(p.get("uuid"), TOKEN_KEYS.get(host));
                if (device == null || p.getOrDefault("token", "").isEmpty()) return result(false, "잘못된 요청입니다.");
                keep("token." + device, p.get("token"));
                keep("alim." + device, p.get("alim_yn"));
                return result(true, "");
            }
            case "/api/update_token_new.html": {
                String device = devicePart(decrypt(p.get("keycode"), APP_KEY));
                if (device == null) return result(false, "잘못된 요청입니다.");
                keep("alim." + device, p.get("alim_yn"));
                return result(true, "");
            }
            case "/api/ad_push_cnt.html": {
                if (!"powerapp|examplevendor".equals(decrypt(p.get("keycode"), APP_KEY))) return result(false, "잘못된 요청입니다.");
                String counter = ("0".equals(p.get("gubun")) ? "install." : "link.") + p.get("ref");
                keep(counter, String.valueOf(Integer.parseInt(state.getProperty(counter, "0")) + 1));
                return result(true, "");
            }
            case "/list/API/powerapp_info.html":
                if (!adminId.equals(p.get("admin_id"))) return result(false, encode("등록되지 않은 쇼핑몰입니다."));
                switch (String.valueOf(p.get("type"))) {
                    case "get_setting_data":
                        if (!host.equals(shop.getString("domain"))) return 403;
                        return result(true, "").put("data", shop.getJSONObject("settings"));
                    case "check_recommend_id": {
                        JSONObject invited = member(decode64(p.get("invite_id")));
                        String msg = invited == null ? "추천인 아이디를 찾을 수 없습니다." : "추천인 " + invited.getString("name") + "님이 확인되었습니다.";
                        return result(invited != null, encode(msg)).put("invite_result", String.valueOf(invited != null));
                    }
                    case "get_join_contract":
                        return result(true, "").put("data", shop.getJSONArray("join_contracts"));
                    case "find_delivery": {
                        // the device's orders placed within the dates asked
                        String device = decrypt(p.get("m_key"), DELIVERY_KEY);
                        if (device == null || !device.endsWith("|make_delivery")) return result(false, encode("잘못된 요청입니다."));
                        device = device.substring(0, device.indexOf('|'));
                        keep("delivery_range." + device, p.get("start_date") + "~" + p.get("end_date"));
                        JSONArray orders = new JSONObject(read("deliveries.json")).optJSONArray(device), found = new JSONArray();
                        for (int i = 0; orders != null && i < orders.length(); i++) {
                            JSONObject order = new JSONObject(orders.getJSONObject(i).toString());
                            String date = LocalDate.now().minusDays(order.getInt("days_ago")).format(DateTimeFormatter.BASIC_ISO_DATE);
                            if (date.compareTo(p.get("start_date")) >= 0 && date.compareTo(p.get("end_date")) <= 0) {
                                order.remove("days_ago");
                                found.put(order.put("order_date", date));
                            }
                        }
                        return result(true, "").put("data", found);
                    }
                    case "GET_PUSH_BENEFIT_LIST": {
                        // which of the device's pushes carry a benefit
                        String q = decrypt(p.get("q"), HISTORY_KEY);
                        if (q == null || !q.startsWith(adminId + "|")) return result(false, "");
                        JSONObject data = new JSONObject();
                        for (String key : p.getOrDefault("push_list", "").split(",")) {
                            if (!key.isEmpty()) data.put(key, new JSONObject().put("benefit", shop.getJSONObject("push_benefits").optBoolean(key)));
                        }
                        return new JSONObject().put("result", true).put("data", data);
                    }
                }
                break;
            case "/api/push_history_edit.html": {
                // the shop's changes to the pushes it sent, since the date the app asks from; each
                // goes to a device once (the app asks from the same date each time)
                String device = devicePart(decrypt(p.get("keycode"), HISTORY_KEY));
                if (device == null || !adminId.equals(p.get("shop_id"))) return result(false, "");
                JSONArray edits = new JSONArray(read("push_edits.json")), changes = new JSONArray();
                String handed = state.getProperty("edits." + device, "|");
                for (int i = 0; i < edits.length(); i++) {
                    if (edits.getJSONObject(i).getString("date").compareTo(p.getOrDefault("search_date", "")) > 0 && !handed.contains("|" + i + "|")) {
                        changes.put(edits.getJSONObject(i));
                        handed += i + "|";
                    }
                }
                keep("edits." + device, handed);
                return changes;
            }
            case "/m/userinfo_check.ajax.html": {
                // the web site's login, from its cookie
                String key = cookie == null ? "" : cookie.replaceAll(".*login_key=([^;]*).*", "$1");
                return state.getProperty("login." + key) == null ? new JSONObject().put("login", "N")
                        : new JSONObject().put("login", "Y").put("login_id_key", key);
            }
            case "/list/API/powerapp_push.html": {
                // the second step of a push benefit: the member gets it once
                String[] session = session(p);
                String benefit = session == null ? "" : session[1].split("\\|")[0];
                if (session == null || !shop.getJSONObject("push_benefits").optBoolean(benefit) || state.getProperty("benefit." + session[0] + "." + benefit) != null) {
                    return result(false, encode("받을 수 있는 혜택이 없습니다."));
                }
                keep("benefit." + session[0] + "." + benefit, "Y");
                return result(true, encode("혜택이 지급되었습니다."));
            }
            case "/ssl/msecure_ssl.html": {
                // the first step of a secure request: a one-time key pair for a member, for a
                // login (a right id and password) or for a push benefit (the push's key)
                JSONObject member;
                String purpose;
                if ("vendor".equals(p.get("ok"))) {
                    member = adminId.equals(p.get("admin_id")) ? member(URLDecoder.decode(p.getOrDefault("user_id", ""), "EUC-KR")) : null;
                    purpose = decrypt(p.get("rkey"), APP_KEY);
                } else {
                    member = member(p.get("id"));
                    if (!adminId.equals(p.get("sslid")) || member == null || !member.getString("password").equals(p.get("passwd"))) member = null;
                    purpose = "login";
                }
                if (member == null || purpose == null) return "N|" + encode("아이디 또는 비밀번호가 일치하지 않습니다.");
                String secureKey = UUID.randomUUID().toString(), mkey = UUID.randomUUID().toString();
                keep("ssl." + secureKey, mkey + "|" + member.getString("id") + "|" + purpose);
                return "Y|" + secureKey + "|" + mkey;
            }
            case "/list/API/powerapp_login.html": {
                // the login's second step: the key pair becomes the web site's login
                String[] session = session(p);
                if (session == null || !session[1].equals("login") || !adminId.equals(p.get("db"))) {
                    return result(false, encode("로그인 정보가 올바르지 않습니다. 다시 로그인해 주세요."));
                }
                String secureKey = UUID.randomUUID().toString(), mkey = UUID.randomUUID().toString();
                keep("login." + secureKey, mkey + "|" + session[0]);
                return result(true, "").put("msecure_key", secureKey).put("mkey", mkey);
            }
            case "/list/API/powerapp_join.html":
                return join(p);
        }
        return 404;
    }

    /** the member API: user name, push agreement, account finder */
    Object join(Map<String, String> p) throws Exception {
        String userId = p.containsKey("user_id") ? decode64(p.get("user_id")) : "";
        JSONObject member = member(userId);
        String q = decrypt(p.get("q"), APP_KEY);
        boolean signed = q != null && q.startsWith(shop.getString("admin_id") + "|") && q.endsWith("|" + userId);
        switch (String.valueOf(p.get("type"))) {
            case "find_id_password": {
                String name = new String(Base64.getMimeDecoder().decode(p.get("user_name")), "EUC-KR");
                for (int i = 0; i < members.length(); i++) {
                    JSONObject found = members.getJSONObject(i);
                    if (found.getString("name").equals(name) && found.getString("email").equals(p.get("email"))) {
                        String id = found.getString("id");
                        return result(true, encode(name + "님의 아이디는 " + id.substring(0, 2) + "*".repeat(id.length() - 2)
                                + " 입니다. 임시 비밀번호를 " + p.get("email") + "(으)로 보냈습니다."));
                    }
                }
                return result(false, encode("입력하신 정보와 일치하는 회원이 없습니다."));
            }
            case "GET_USER_NAME":
                if (!signed || member == null) return new JSONObject().put("result", false).put("data", new JSONObject());
                return new JSONObject().put("result", true)
                        .put("data", new JSONObject().put("name", encrypt(member.getString("name"), APP_KEY)));
            case "update_user_info": {
                String login = state.getProperty("login." + p.get("login_id_key"), "");
                if (member == null || !login.endsWith("|" + userId)) return new JSONObject().put("msg", encode("로그인 정보가 없습니다."));
                return new JSONObject().put("msg", "").put("user_group", member.getString("group")).put("user_reserve", member.getString("reserve"))
                        .put("user_emoney", member.getString("emoney")).put("user_point", member.getString("point")).put("user_coupon", member.getString("coupon"));
            }
            case "SET_PUSH_AGREE":
                if (!signed || member == null) return result(false, "회원 정보를 찾을 수 없습니다.");
                keep("push_agree." + userId, p.get("push_agree"));
                return new JSONObject().put("result", true);
        }
        return 404;
    }

    /** the member and purpose of a one-time key pair, used up; null when the pair is not one */
    String[] session(Map<String, String> p) throws Exception {
        String session = (String) state.remove("ssl." + p.get("msecure_key"));
        save();
        if (session == null || !"Y".equals(p.get("success")) || !session.startsWith(p.get("mkey") + "|")) return null;
        return session.substring(p.get("mkey").length() + 1).split("\\|", 2);
    }

    JSONObject member(String id) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("id").equals(id)) return members.getJSONObject(i);
        }
        return null;
    }

    static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    static String decode64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    static JSONObject result(boolean result, String msg) throws Exception {
        return new JSONObject().put("result", String.valueOf(result)).put("msg", msg);
    }

    /** "powerapp|deviceId" gives the device id */
    static String devicePart(String keycode) {
        return keycode != null && keycode.startsWith("powerapp|") ? keycode.substring("powerapp|".length()) : null;
    }

    void keep(String key, String value) throws Exception {
        state.setProperty(key, value == null ? "" : value);
        save();
    }

    void save() throws Exception {
        try (FileOutputStream out = new FileOutputStream(STATE)) {
            state.store(out, "kept by the shop server stand-in");
        }
    }

    /** AES/CBC with the first 16 bytes of the key as key and IV, as the app does */
    static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }

    static String encrypt(String text, String key) throws Exception {
        return Base64.getMimeEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static Map<String, String> params(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
