/*
 * Answers the driver app's activation, registration, questionnaire, cloud-login and HTTP-API
 * requests from a DispatchServer's tables; handle holds the server's lock while its handlers read
 * and change them, and accept takes the same lock. A PIN made by sendPin waits in the Sms table
 * until checkPin matches and removes it. A questionnaire row in Anket goes from done
 * (newDriverPin) to check (saveAnket) to worked (accept), which also adds its Driver row.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activation and driver-registration HTTP services of the dispatch-server stand-in
 * (app.taxi.DriverRegistrationTask, app.taxi.CloudLoginTask) and the HTTP API (app.taxi.ApiRequestTask), answered from DispatchServer's tables:
 * Driver (PIN, phone, KEY3, org), Org, AnketField (the questionnaire). No SMS goes out: the PIN that
 * would be sent is kept in the table Sms and printed to the server's log. State it adds: Sms, Anket.
 */
public class DriverApi {
    final DispatchServer server;

    public DriverApi(DispatchServer server) {
        this.server = server;
    }

    public void register(HttpServer http) {
        for (String m : new String[]{"RestoreDriverPhone", "EnterPINRestoreDriverPhone", "PhoneNewDriver", "NewDriverEnterPIN",
                "LoadQuestionnaire", "SaveQuestionnaire", "ApplyImageQuestionnaire"})
            http.createContext("/dw2/api/" + m + "/", ex -> handle(m, ex));
        http.createContext("/ActivateMobile/", ex -> handle("ActivateMobile", ex));
        http.createContext("/api/GetOrg/", ex -> handle("GetOrg", ex));
        http.createContext("/api/EnterSmen/", ex -> handle("EnterSmen", ex));
        http.createContext("/dw2/", this::image);
        http.createContext("/api/", this::api);
        http.createContext("/maps/api/staticmap", this::staticMap);
    }

    /** The route map's picture (FormDetailOrderInfo: /maps/api/staticmap?size=WxH&path=style|lat,lng|...), a plain stand-in for
     *  the map service: a PNG of the asked size, light grey, the path's points joined by a line in the path's colour, fitted
     *  into the picture. No map is drawn. */
    void staticMap(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        // Only size and path are read here: markers, center, zoom, scale and maptype are ignored,
        // and a repeated path parameter keeps only its last value. The public Static Maps service
        // honours those parameters and draws every path.
        for (String pair : ex.getRequestURI().getQuery().split("&")) if (pair.indexOf('=') > 0) q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        String[] size = q.getOrDefault("size", "").split("x"), path = q.getOrDefault("path", "").split("\\|");
        java.util.List<double[]> points = new java.util.ArrayList<>();
        int color = 0x0000ff;
        // Only plain numeric lat,lng pairs become points; address names and enc: polylines, which
        // the public service accepts, are silently skipped.
        for (String part : path) {
            // Only the six RGB hex digits are taken, so an alpha in 0xRRGGBBAA is dropped, and a
            // weight setting is ignored in favour of the fixed five-pixel stroke in png; the
            // public service applies both.
            if (part.startsWith("color:0x")) color = Integer.parseInt(part.substring(8, 14), 16);
            else if (part.matches("-?[0-9.]+,-?[0-9.]+")) points.add(new double[]{Double.parseDouble(part.split(",")[1]), Double.parseDouble(part.split(",")[0])});
        }
        byte[] png;
        try {
            // Any parsable size is drawn at full size, without the public service's 640-pixel
            // limit per side.
            png = png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), 0xeeeeee, color, points);
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (java.io.OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    /** A plain PNG picture w x h of one colour; points (x = longitude, y = latitude) fitted into it with a margin and joined
     *  by a line of the other colour. */
    static byte[] png(int w, int h, int background, int line, java.util.List<double[]> points) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(background));
        g.fillRect(0, 0, w, h);
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (double[] p : points) {
            x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]); y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
        }
        double scale = Math.min((w - 20) / Math.max(x1 - x0, 1e-9), (h - 20) / Math.max(y1 - y0, 1e-9));
        g.setColor(new java.awt.Color(line));
        g.setStroke(new java.awt.BasicStroke(5));
        for (int i = 1; i < points.size(); i++)
            g.drawLine((int) (10 + (points.get(i - 1)[0] - x0) * scale), (int) (h - 10 - (points.get(i - 1)[1] - y0) * scale),
                    (int) (10 + (points.get(i)[0] - x0) * scale), (int) (h - 10 - (points.get(i)[1] - y0) * scale));
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** HTTP API mode (app.taxi.ApiRequestTask, used when the authorization says UseHTTPApi 1): POST /api/{command}/?TOKEN=KEY3,
     *  the body one URL-encoded JSON text. The server's text command of that name answers it in JSON for the token's driver,
     *  from the same state the TCP session reads and changes. An unknown command gets 404. */
    void api(HttpExchange ex) throws IOException {
        String cmd = ex.getRequestURI().getPath().replaceAll("^/api/|/$", "");
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
        DispatchServer.Session s = server.new Session(null);
        s.driver = server.find("Driver", "KEY3", URLDecoder.decode(query.replaceFirst("^(.*&)?TOKEN=", "").replaceFirst("&.*", ""), "UTF-8"));
        s.json = true;
        String reply;
        try {
            Method m = DispatchServer.class.getMethod(cmd, DispatchServer.Session.class, Map.class);
            reply = s.driver == null ? DispatchServer.message(s, "Unknown token")
                    : (String) m.invoke(server, s, body.trim().isEmpty() ? new HashMap<String, String>() : DispatchServer.parse(body));
        } catch (Exception e) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        DispatchServer.answer(ex, reply);
    }

    /** An uploaded questionnaire image, at the url ApplyImageQuestionnaire answered (/dw2//uuid/field.jpg). */
    void image(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceFirst("^/dw2/+", "").split("/");
        Map<String, String> a = path.length == 2 ? server.find("Anket", "uuid", path[0]) : null;
        String jpeg = a == null ? null : a.get("jpeg_" + path[1].replace(".jpg", ""));
        if (jpeg == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(jpeg);
        ex.sendResponseHeaders(200, bytes.length);
        try (java.io.OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void handle(String method, HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) p.put("file", filePart(ex.getRequestBody().readAllBytes()));
        else p.putAll(DispatchServer.form(ex));
        String reply;
        synchronized (server) {
            switch (method) {
                case "ActivateMobile": reply = activate(server.find("Driver", "PIN", p.get("PIN")), p); break;
                case "PhoneNewDriver": reply = sendPin(p, "new"); break;
                case "RestoreDriverPhone": reply = sendPin(p, "restore"); break;
                case "NewDriverEnterPIN": reply = newDriverPin(p); break;
                case "EnterPINRestoreDriverPhone": {
                    Map<String, String> sms = checkPin(p, "restore");
                    reply = sms == null ? refuse("Wrong PIN") : activate(driverByPhone(sms.get("phone")), p);
                    break;
                }
                case "LoadQuestionnaire": reply = loadAnket(p.get("uuid")); break;
                case "SaveQuestionnaire": reply = saveAnket(p.get("uuid"), p.getOrDefault("questionnaire", "")); break;
                case "ApplyImageQuestionnaire": reply = saveImage(p); break;
                case "GetOrg": reply = findOrg(p.getOrDefault("org_name", "")); break;
                default: reply = enterShift(p);
            }
        }
        DispatchServer.answer(ex, reply);
    }

    /** The one file part of a multipart body (after its headers, before the closing boundary), Base64. */
    static String filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--");
        return start < 4 || end < start ? "" : Base64.getEncoder().encodeToString(Arrays.copyOfRange(body, start, end));
    }

    static String refuse(String why) {
        return "{\"result\":\"error\",\"err_txt\":\"" + why + "\"}";
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    Map<String, String> driverByPhone(String phone) {
        for (Map<String, String> d : server.table("Driver")) if (digits(d.get("phone")).equals(digits(phone))) return d;
        return null;
    }

    /** The accepted PIN's answer: the driver's KEY3, organisation and this server's address. */
    String activate(Map<String, String> driver, Map<String, String> p) {
        if (driver == null) return refuse("Wrong PIN");
        driver.put("KEY2", p.getOrDefault("KEY2", ""));
        if (!p.getOrDefault("token_fb", "").isEmpty()) driver.put("token", p.get("token_fb")); // the app's push token
        Map<String, String> org = server.find("Org", "uuid", driver.get("org"));
        Map<String, String> r = new LinkedHashMap<>();
        r.put("result", "done");
        r.put("err_txt", "The app is activated for " + driver.get("name"));
        r.put("KEY3", driver.get("KEY3"));
        r.put("UUID", org == null ? "" : org.get("uuid"));
        r.put("name", org == null ? "" : org.get("name"));
        r.put("Logo", org == null ? "" : org.getOrDefault("Logo", ""));
        r.put("IP1", "127.0.0.1");
        r.put("Port1", "" + server.tcpPort());
        r.put("IP2", "");
        r.put("Port2", "");
        return DispatchServer.json(r);
    }

    /** A new phone (kind new) or a driver's phone (kind restore) gets a PIN, kept in Sms and logged. */
    String sendPin(Map<String, String> p, String kind) {
        String phone = digits(p.get("phone"));
        if (phone.length() < 10) return refuse("Wrong phone number");
        boolean known = driverByPhone(phone) != null;
        if (kind.equals("new") && known) return refuse("This phone is registered already: restore the account");
        if (kind.equals("restore") && !known) return refuse("No driver has this phone");
        server.table("Sms").removeIf(s -> s.get("KEY2").equals(p.getOrDefault("KEY2", "")));
        Map<String, String> sms = new LinkedHashMap<>();
        sms.put("phone", phone);
        sms.put("KEY2", p.getOrDefault("KEY2", ""));
        sms.put("kind", kind);
        sms.put("PIN", String.format("%04d", server.random.nextInt(10000)));
        server.table("Sms").add(sms);
        System.out.println("SMS to +" + phone + ": PIN " + sms.get("PIN"));
        return "{\"result\":\"done\",\"err_txt\":\"The PIN is sent by SMS\",\"max_msg_count\":3,\"uuid\":\"\"}";
    }

    Map<String, String> checkPin(Map<String, String> p, String kind) {
        for (Map<String, String> s : server.table("Sms"))
            if (s.get("kind").equals(kind) && s.get("KEY2").equals(p.getOrDefault("KEY2", "")) && s.get("PIN").equals(p.get("pin"))) {
                server.table("Sms").remove(s);
                return s;
            }
        return null;
    }

    String newDriverPin(Map<String, String> p) {
        Map<String, String> sms = checkPin(p, "new");
        if (sms == null) return refuse("Wrong PIN");
        Map<String, String> anket = new LinkedHashMap<>();
        anket.put("uuid", UUID.randomUUID().toString());
        anket.put("phone", sms.get("phone"));
        anket.put("state", "done");
        server.table("Anket").add(anket);
        return "{\"result\":\"done\",\"err_txt\":\"Fill in the questionnaire\",\"uuid\":\"" + anket.get("uuid") + "\"}";
    }

    String loadAnket(String uuid) {
        Map<String, String> a = server.find("Anket", "uuid", uuid);
        if (a == null) return refuse("No such questionnaire");
        if (a.get("state").equals("worked"))
            return "{\"result\":\"worked\",\"err_txt\":\"The questionnaire is accepted\",\"tmp_key\":\"" + a.get("KEY3") + "\"}";
        if (a.get("state").equals("check")) return "{\"result\":\"check\",\"err_txt\":\"The questionnaire is being checked\"}";
        StringBuilder b = new StringBuilder("{\"result\":\"" + a.get("state") + "\",\"err_txt\":\"\",\"items\":[");
        for (Map<String, String> f : server.table("AnketField")) {
            Map<String, String> item = new LinkedHashMap<>(f);
            item.remove("items");
            item.put("val", a.getOrDefault("f_" + f.get("namefield"), ""));
            String json = DispatchServer.json(item);
            b.append(json, 0, json.length() - 1).append(",\"items\":[");
            if (f.containsKey("items")) for (String o : f.get("items").split(";"))
                b.append("{\"id\":\"").append(o.split(":")[0]).append("\",\"name\":\"").append(o.split(":")[1]).append("\"},");
            if (b.charAt(b.length() - 1) == ',') b.setLength(b.length() - 1);
            b.append("]},");
        }
        if (b.charAt(b.length() - 1) == ',') b.setLength(b.length() - 1);
        return b.append("]}").toString();
    }

    static final Pattern ITEM = Pattern.compile("\\{\"typeitem\":\"(\\w*)\",\"namefield\":\"(\\w*)\",\"val\":\"((?:[^\"\\\\]|\\\\.)*)\"\\}");

    /** Takes the questionnaire only with every required field filled; it then waits for acceptance. */
    String saveAnket(String uuid, String questionnaire) {
        Map<String, String> a = server.find("Anket", "uuid", uuid);
        if (a == null || !(a.get("state").equals("done") || a.get("state").equals("refine"))) return refuse("The questionnaire can't be changed");
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = ITEM.matcher(questionnaire);
        while (m.find()) values.put(m.group(2), m.group(3).replace("\\\"", "\"").replace("\\\\", "\\"));
        for (Map<String, String> f : server.table("AnketField"))
            if (f.get("is_optional").equals("0") && values.getOrDefault(f.get("namefield"), "").isEmpty())
                return "{\"result\":\"refine\",\"err_txt\":\"Fill in: " + f.get("caption") + "\"}";
        for (Map.Entry<String, String> v : values.entrySet()) a.put("f_" + v.getKey(), v.getValue());
        a.put("state", "check");
        return "{\"result\":\"done\",\"err_txt\":\"The questionnaire is sent for checking\"}";
    }

    /** The taxi service accepts a checked questionnaire: the new driver gets a KEY3 and a PIN. */
    public String accept(String uuid) {
        synchronized (server) {
            Map<String, String> a = server.find("Anket", "uuid", uuid);
            if (a == null || !a.get("state").equals("check")) return null;
            Map<String, String> d = new LinkedHashMap<>();
            d.put("KEY3", "K3-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
            d.put("PIN", String.format("%04d", server.random.nextInt(10000)));
            d.put("name", a.getOrDefault("f_fio", ""));
            d.put("phone", "+" + a.get("phone"));
            d.put("org", server.table("Org").get(0).get("uuid"));
            d.put("state", "1");
            d.put("Zone", "1");
            d.put("shift", "0");
            server.table("Driver").add(d);
            a.put("KEY3", d.get("KEY3"));
            a.put("state", "worked");
            return d.get("KEY3");
        }
    }

    String saveImage(Map<String, String> p) {
        Map<String, String> a = server.find("Anket", "uuid", p.get("uuid"));
        Map<String, String> f = server.find("AnketField", "namefield", p.get("FieldID"));
        if (a == null || f == null || !f.get("typeitem").equals("image") || p.getOrDefault("file", "").isEmpty())
            return refuse("The image is not taken");
        String url = a.get("uuid") + "/" + f.get("namefield") + ".jpg";
        a.put("f_" + f.get("namefield"), url);
        a.put("jpeg_" + f.get("namefield"), p.get("file"));
        return "{\"result\":\"done\",\"err_txt\":\"\",\"FieldID\":\"" + f.get("namefield") + "\",\"url\":\"" + url + "\"}";
    }

    String findOrg(String name) {
        StringBuilder b = new StringBuilder("[");
        for (Map<String, String> o : server.table("Org"))
            if (o.get("name").toLowerCase().contains(name.toLowerCase()))
                b.append("{\"uuid\":\"").append(o.get("uuid")).append("\",\"name\":\"").append(o.get("name")).append("\",\"city\":\"").append(o.get("city")).append("\"},");
        if (b.length() > 1) b.setLength(b.length() - 1);
        return b.append("]").toString();
    }

    /** Cloud login: the driver of that organisation with that PIN gets his token and the server list. */
    String enterShift(Map<String, String> p) {
        for (Map<String, String> d : server.table("Driver"))
            if (d.get("PIN").equals(p.get("pin")) && d.get("org").equals(p.get("org_uuid")))
                return "{\"result\":\"done\",\"err_txt\":\"\",\"token\":\"" + d.get("KEY3") + "\",\"servers\":[{\"IP\":\"127.0.0.1\",\"Port\":\"" + server.tcpPort() + "\"}]}";
        return refuse("Wrong PIN");
    }
}
