// Stand-in for the billing and account server (a billing and sign-in service, not rebuilt here):
// a small HTTP server on 127.0.0.1 that computes each answer from the request and from its own
// data file, data.json beside this file. Setting.GET_SETTING_URL is pointed at getSettingUrl().
package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
    private static final String DATA = "stubs/server/billingserver/data.json";

    private final HttpServer mServer;
    private final JSONObject mData;
    /** Open card payments: tranid to its authCode. */
    private final Map<String, String> mTransactions = new HashMap<>();
    /** Accounts bound to another alliance's user: acctSrc/userId to the account. */
    private final Map<String, JSONObject> mBound = new HashMap<>();
    private final List<Map<String, String>> mPhoneReports = new ArrayList<>();
    private int mAccounts = 0;

    /** Starts the server on 127.0.0.1 at the given port (0: any free one). */
    public BillingServer(int port) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String getSettingUrl() {
        return getBaseUrl() + "/GetSettingsSv?product=";
    }

    public List<Map<String, String>> getPhoneReports() {
        return mPhoneReports;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html";
        String body;
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/GetSettingsSv": type = "application/json"; body = settings(q).toString(); break;
                case "/products": type = "application/json";
                    body = new JSONObject().put("ProductItemPriceList", product(q).getJSONArray("items")).toString(); break;
                case "/services": type = "application/json"; body = services(q).toString(); break;
                case "/billing": body = billingPage(q); break;
                case "/ingame3_1": type = "application/json"; body = inGame(q).toString(); break;
                case "/ingameweb": body = inGameWebPage(q); break;
                case "/cardpay": type = "application/json"; body = cardPay(q).toString(); break;
                case "/AppBillingResult": body = page("付款完成", null); break;
                case "/notice": type = "text/plain"; body = product(q).getString("notice"); break;
                case "/adv": body = page("MyCard 儲值優惠", null); break;
                case "/login": type = "application/json"; body = login(q).toString(); break;
                case "/register": type = "application/json"; body = newAccount().toString(); break;
                case "/registerOther": type = "application/json"; body = registerOther(q).toString(); break;
                case "/phonestatus": type = "application/json"; mPhoneReports.add(q); body = answer(1, "已記錄").toString(); break;
                default: send(exchange, 404, "text/plain", "not found: " + path); return;
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
            return;
        }
        send(exchange, 200, type, body);
    }

    private JSONObject settings(Map<String, String> q) throws Exception {
        String base = getBaseUrl();
        String product = "?product=" + URLEncoder.encode(q.get("product"), "UTF-8");
        product(q);
        String[][] urls = {
                {"advUrl", base + "/adv" + product},
                {"noticeUrl", base + "/notice" + product},
                {"toMycardBillingUrl", base + "/billing"},
                {"toMycardIngameUrl", base + "/ingame3_1"},
                {"productItemPriceUrl", base + "/products" + product},
                {"mycardBillingServiceList", base + "/services" + product + "&price="},
                {"mycardInGame3_1", base + "/ingame3_1"},
                {"toRegisterUrl", base + "/register;" + base + "/registerOther"},
                {"toLoginUrl", base + "/login"}};
        boolean newParam = "true".equals(q.get("newparam"));
        JSONObject json = new JSONObject();
        for (String[] url : urls) {
            json.put(newParam ? url[0].toLowerCase() : url[0], url[1]);
        }
        if (newParam) {
            json.put("phonestatusreporturl", base + "/phonestatus");
        }
        return json;
    }

    private JSONObject product(Map<String, String> q) throws JSONException {
        return mData.getJSONObject("products").getJSONObject(String.valueOf(q.get("product")));
    }

    /** The services that sell at the given price. */
    private JSONObject services(Map<String, String> q) throws JSONException {
        int price = Integer.parseInt(q.get("price"));
        JSONArray table = new JSONArray();
        JSONArray services = mData.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONArray prices = service.getJSONArray("prices");
            for (int j = 0; j < prices.length(); j++) {
                if (prices.getInt(j) == price) {
                    table.put(new JSONObject().put("FactoryName", service.getString("FactoryName"))
                            .put("StoreProductServiceId", service.getString("StoreProductServiceId")));
                }
            }
        }
        return new JSONObject().put("Table", table);
    }

    /** The payment page of a service the product's item is sold by, leading to its result page. */
    private String billingPage(Map<String, String> q) throws Exception {
        String price = q.get("price");
        boolean sold = false;
        JSONArray items = product(q).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            sold |= (item.getString("item") + item.getInt("amount")).equals(q.get("item"))
                    && String.valueOf(item.getInt("price")).equals(price);
        }
        JSONArray table = services(q).getJSONArray("Table");
        boolean offered = false;
        for (int i = 0; i < table.length(); i++) {
            offered |= table.getJSONObject(i).getString("StoreProductServiceId").equals(q.get("serviceid"));
        }
        if (!sold || !offered) {
            throw new IllegalArgumentException("no such item or service at this price");
        }
        return page(q.get("item") + " " + price + " 元，確認付款", "/AppBillingResult?serviceid=" + q.get("serviceid")
                + "&price=" + price + "&item=" + URLEncoder.encode(q.get("item"), "UTF-8"));
    }

    /** Step 3.1 of an in-game payment: web side or server side, as the product's data says. */
    private JSONObject inGame(Map<String, String> q) throws Exception {
        String authCode = UUID.randomUUID().toString().replace("-", "");
        if (product(q).getInt("inGame") == 2) {
            String facId = mData.getString("facId");
            String facMemId = q.get("userid");
            return new JSONObject().put("tradeType", 2).put("url", getBaseUrl() + "/ingameweb")
                    .put("authCode", authCode).put("facId", facId).put("facMemId", facMemId)
                    .put("hash", hash(facId + facMemId + authCode));
        }
        String tranId = "T" + authCode.substring(0, 8);
        mTransactions.put(tranId, authCode);
        return new JSONObject().put("tradeType", 1).put("url", getBaseUrl() + "/cardpay")
                .put("tranid", tranId).put("authCode", authCode);
    }

    private String inGameWebPage(Map<String, String> q) throws Exception {
        if (!hash(q.get("facId") + q.get("facMemId") + q.get("authCode")).equals(q.get("hash"))) {
            throw new IllegalArgumentException("hash does not match");
        }
        return page("MyCard 儲值", "/AppBillingResult?authCode=" + q.get("authCode"));
    }

    private JSONObject cardPay(Map<String, String> q) throws JSONException {
        if (!String.valueOf(q.get("authCode")).equals(mTransactions.get(q.get("tranid")))) {
            return new JSONObject().put("result", 0).put("msg", "交易序號錯誤");
        }
        JSONArray cards = mData.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (card.getString("cardid").equals(q.get("cardid")) && card.getString("cardpwd").equals(q.get("cardpwd"))) {
                mTransactions.remove(q.get("tranid"));
                return new JSONObject().put("result", 1).put("msg", "儲值成功");
            }
        }
        return new JSONObject().put("result", 0).put("msg", "卡號或密碼錯誤");
    }

    private JSONObject login(Map<String, String> q) throws JSONException {
        JSONArray accounts = mData.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("acctId").equals(q.get("acctId")) && account.getString("acctPwd").equals(q.get("acctPwd"))
                    && account.getString("acctSrc").equals(q.get("acctSrc"))) {
                return answer(1, "登入成功").put("userId", account.getString("userId"));
            }
        }
        return answer(0, "帳號或密碼錯誤").put("userId", "");
    }

    private JSONObject registerOther(Map<String, String> q) throws JSONException {
        String key = q.get("acctSrc") + "/" + q.get("userId");
        if (!mBound.containsKey(key)) {
            mBound.put(key, newAccount());
        }
        return mBound.get(key);
    }

    private JSONObject newAccount() throws JSONException {
        mAccounts++;
        return answer(1, "註冊成功").put("userId", String.valueOf(1758100000 + mAccounts)).put("accountId", "guest" + mAccounts);
    }

    private static JSONObject answer(int no, String msg) throws JSONException {
        return new JSONObject().put("ReturnMsgNo", no).put("ReturnMsg", msg);
    }

    private static String page(String text, String link) {
        return "<html><body><p>" + text + "</p>" + (link == null ? "" : "<a href=\"" + link + "\">確認</a>") + "</body></html>";
    }

    private static String hash(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
