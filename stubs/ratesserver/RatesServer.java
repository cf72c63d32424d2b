// Stand-in for the HKRate rates server (https://api.fxrates.example/): a local JDK HTTP server that
// answers the app's history, dayrange and latest requests with JSON computed from rates.csv, and
// checks the request signature and token. DisplayUtils.fetch is pointed at it with the system
// property "hkrate.server" (for example "http://127.0.0.1:8765/").
package ratesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RatesServer {

    /** The base URL the app computes its tokens from (the loaders' baseUrl). */
    public static final String APP_BASE_URL = "https://api.fxrates.example/";

    /** The signing key: the app's package name. */
    public static final String APP_PACKAGE = "com.zalrolia.hkrate";

    static final ZoneOffset HK = ZoneOffset.ofHours(8);

    /** Sides in a spread row and in a quote: buy_tt, sell_tt, buy_cash, sell_cash. */
    static final String[] SIDES = {"buy_tt", "sell_tt", "buy_cash", "sell_cash"};

    /** One middle-rate row of the data file: its time, date and the middle rate of each currency. */
    static class Quote {
        long time;
        String date;
        Map<String, Double> middle = new HashMap<>();
    }

    final HttpServer server;
    final List<String> currencies = new ArrayList<>();
    final List<Quote> quotes = new ArrayList<>();
    final Map<String, double[]> spreads = new LinkedHashMap<>();

    RatesServer(HttpServer server) throws IOException {
        this.server = server;
        load();
        server.createContext("/", this::handle);
    }

    public static RatesServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        RatesServer rs = new RatesServer(http);
        http.start();
        return rs;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        System.out.println(start(port).url());
    }

    /** Reads rates.csv; days_ago 0 is today in GMT+08:00, and no quote time is later than now. */
    void load() throws IOException {
        LocalDate today = LocalDate.now(HK);
        long now = System.currentTimeMillis();
        String section = "";
        try (InputStream in = RatesServer.class.getResourceAsStream("rates.csv")) {
            if (in == null) {
                throw new IOException("rates.csv not on the class path");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", -1);
                if (f[0].equals("middle") || f[0].equals("spread")) {
                    section = f[0];
                    for (int i = 3; section.equals("middle") && i < f.length; i++) {
                        currencies.add(f[i]);
                    }
                } else if (section.equals("middle")) {
                    LocalDate day = today.minusDays(Integer.parseInt(f[0]));
                    long time = day.atTime(LocalTime.parse(f[1])).toInstant(HK).toEpochMilli();
                    Quote q = new Quote();
                    q.time = Math.min(time, now);
                    q.date = day.toString();
                    for (int i = 2; i < f.length; i++) {
                        q.middle.put(currencies.get(i - 2), Double.parseDouble(f[i]));
                    }
                    quotes.add(q);
                } else {
                    double[] s = new double[4];
                    for (int i = 0; i < 4; i++) {
                        s[i] = f[i + 2].isEmpty() ? Double.NaN : Double.parseDouble(f[i + 2]);
                    }
                    spreads.put(f[0] + "," + f[1], s);
                }
            }
        }
        quotes.sort((a, b) -> Long.compare(a.time, b.time));
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            if (!ex.getRequestMethod().equals("GET") || !ex.getRequestURI().getPath().equals("/")) {
                status = 404;
                body = error("not found");
            } else {
                Map<String, String> outer = parse(ex.getRequestURI().getRawQuery());
                String q = outer.getOrDefault("q", "");
                int cut = q.lastIndexOf("&sig=");
                Map<String, String> p = parse(cut < 0 ? "" : q.substring(0, cut));
                String type = p.getOrDefault("type", "");
                if (!"hkrate".equals(outer.get("s"))) {
                    status = 403;
                    body = error("bad source");
                } else if (cut < 0 || !MessageDigest.isEqual(hmac(q.substring(0, cut)).getBytes(StandardCharsets.UTF_8),
                        q.substring(cut + 5).getBytes(StandardCharsets.UTF_8))) {
                    status = 403;
                    body = error("bad signature");
                } else if (!validToken(p.get("token"))) {
                    status = 403;
                    body = error("bad token");
                } else if (type.equals("latest")) {
                    body = latest();
                } else if (type.equals("history")) {
                    String day = p.get("day");
                    body = history(p.get("bank"), p.get("curr"), side(p), day == null ? Integer.MAX_VALUE : Integer.parseInt(day));
                } else if (type.equals("dayrange")) {
                    body = dayRange(p.get("bank"), p.get("curr"), side(p), LocalDate.parse(p.get("day")));
                } else {
                    status = 400;
                    body = error("unknown type");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error("bad request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON array, newest day first, of each day's last quote over the last {@code days} days. */
    String history(String bank, String curr, int side, int days) {
        Map<String, Quote> byDate = new LinkedHashMap<>();
        for (Quote q : quotes) {
            byDate.put(q.date, q);
        }
        List<String> rows = new ArrayList<>();
        if (quoted(bank, curr, side)) {
            LocalDate first = LocalDate.now(HK).minusDays(days - 1L);
            for (Quote q : byDate.values()) {
                if (!LocalDate.parse(q.date).isBefore(first)) {
                    rows.add(0, "{\"date\":\"" + q.date + "\",\"buy\":" + num(price(bank, curr, q, side))
                            + ",\"sell\":" + num(price(bank, curr, q, side + 1)) + ",\"price\":" + num(middle(curr, q)) + "}");
                }
            }
        }
        return "[" + String.join(",", rows) + "]";
    }

    /** Highs and lows of the given day's quotes, and the last quote before that day. */
    String dayRange(String bank, String curr, int side, LocalDate day) {
        long start = day.atStartOfDay(HK).toInstant().toEpochMilli();
        long end = day.plusDays(1).atStartOfDay(HK).toInstant().toEpochMilli();
        Double maxBuy = null, minBuy = null, maxSell = null, minSell = null, lastBuy = null, lastSell = null;
        for (Quote q : quotes) {
            Double buy = price(bank, curr, q, side);
            Double sell = price(bank, curr, q, side + 1);
            if (q.time < start) {
                lastBuy = buy;
                lastSell = sell;
            } else if (q.time < end) {
                maxBuy = buy == null || (maxBuy != null && maxBuy > buy) ? maxBuy : buy;
                minBuy = buy == null || (minBuy != null && minBuy < buy) ? minBuy : buy;
                maxSell = sell == null || (maxSell != null && maxSell > sell) ? maxSell : sell;
                minSell = sell == null || (minSell != null && minSell < sell) ? minSell : sell;
            }
        }
        return "{\"max_buy\":" + num(maxBuy) + ",\"min_buy\":" + num(minBuy) + ",\"max_sell\":" + num(maxSell)
                + ",\"min_sell\":" + num(minSell) + ",\"last_buy\":" + num(lastBuy) + ",\"last_sell\":" + num(lastSell) + "}";
    }

    /** Every institution's newest quotes (CNZ rows after CNY ones) and every currency's newest middle rate. */
    String latest() {
        Quote q = quotes.get(quotes.size() - 1);
        List<String> rates = new ArrayList<>();
        for (String key : spreads.keySet()) {
            String[] k = key.split(",");
            for (String curr : k[1].equals("CNY") ? new String[] {"CNY", "CNZ"} : new String[] {k[1]}) {
                StringBuilder sb = new StringBuilder("{\"bank\":\"" + k[0] + "\",\"curr\":\"" + curr + "\"");
                for (int i = 0; i < 4; i++) {
                    sb.append(",\"").append(SIDES[i]).append("\":").append(num(price(k[0], curr, q, i)));
                }
                sb.append(",\"time_tt\":").append(quoted(k[0], curr, 0) ? q.time : null);
                sb.append(",\"time_cash\":").append(quoted(k[0], curr, 2) ? q.time : null);
                rates.add(sb.append("}").toString());
            }
        }
        List<String> middle = new ArrayList<>();
        for (String curr : currencies) {
            for (String c : curr.equals("CNY") ? new String[] {"CNY", "CNZ"} : new String[] {curr}) {
                middle.add("{\"curr\":\"" + c + "\",\"price\":" + num(middle(c, q)) + ",\"time\":" + q.time + "}");
            }
        }
        return "{\"rates\":[" + String.join(",", rates) + "],\"middle\":[" + String.join(",", middle) + "]}";
    }

    /** The middle rate of a currency in a quote; CNZ is 100 / CNY. */
    Double middle(String curr, Quote q) {
        Double m = q.middle.get(curr.equals("CNZ") ? "CNY" : curr);
        return m == null || !curr.equals("CNZ") ? m : round(100 / m);
    }

    /** A side's price: middle * (1 - spread) for buy, middle * (1 + spread) for sell; CNZ is 100 / CNY. */
    Double price(String bank, String curr, Quote q, int side) {
        boolean cnz = "CNZ".equals(curr);
        double[] s = spreads.get(bank + "," + (cnz ? "CNY" : curr));
        Double m = q.middle.get(cnz ? "CNY" : curr);
        if (s == null || m == null || Double.isNaN(s[side])) {
            return null;
        }
        double v = round(m * (side % 2 == 0 ? 1 - s[side] : 1 + s[side]));
        return cnz ? round(100 / v) : v;
    }

    /** Whether the institution quotes either side of the tt (0) or cash (2) channel. */
    boolean quoted(String bank, String curr, int side) {
        double[] s = spreads.get(bank + "," + ("CNZ".equals(curr) ? "CNY" : curr));
        return s != null && !(Double.isNaN(s[side]) && Double.isNaN(s[side + 1]));
    }

    static int side(Map<String, String> p) {
        String ttCash = p.get("ttcash");
        if (!"tt".equals(ttCash) && !"cash".equals(ttCash)) {
            throw new IllegalArgumentException("ttcash");
        }
        return ttCash.equals("tt") ? 0 : 2;
    }

    boolean validToken(String token) {
        LocalDate today = LocalDate.now(HK);
        return token != null && (token.equals(token(today)) || token.equals(token(today.minusDays(1))));
    }

    /** The first 16 hex chars of SHA-256(APP_BASE_URL + "|" + yyyyMMdd), as DisplayUtils.getToken. */
    static String token(LocalDate day) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String s = APP_BASE_URL + "|" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex HMAC-SHA256 of the inner query keyed with the app's package name, as CurrencyNames.sign. */
    static String hmac(String query) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_PACKAGE.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(query.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static double round(double v) {
        return new BigDecimal(v).round(new MathContext(6)).doubleValue();
    }

    static String num(Double v) {
        return v == null ? "null" : BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }
}
