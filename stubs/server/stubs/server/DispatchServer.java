package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the taxi dispatch server, which can't be had: the TCP session that
 * app.taxi.ServerSessionThread speaks and the HTTP side services get_ip and getinfo_n1, on 127.0.0.1.
 * It answers from its own state, loaded from the data file it ships (stubs/server/data.xml); what the
 * app sends changes that state. A text command (packet 56) is answered by the public method of the same
 * name; add a method to add a command.
 */
public class DispatchServer {
    public static final int MAGIC_REPLY = 0x80000000;
    static final String TEXT = "msg";

    public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    public final Map<String, Session> online = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    ServerSocket tcp;
    HttpServer http;
    HttpServer flights;
    int packetNumber = 1;
    int chatId = 1;

    public DispatchServer(File data) throws Exception {
        files = new File(data.getAbsoluteFile().getParentFile(), "files");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Map<String, String> record = new LinkedHashMap<>();
                putAttributes(record, n);
                if (!n.getTextContent().trim().isEmpty()) record.put(TEXT, n.getTextContent().trim());
                if (n.getNodeName().equals("Chat")) record.put("id", "" + chatId++);
                table(n.getNodeName()).add(record);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(new File(args.length > 2 ? args[2] : "stubs/server/data.xml"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 20403, args.length > 1 ? Integer.parseInt(args[1]) : 20480);
        System.out.println("Dispatch server: TCP 127.0.0.1:" + server.tcpPort() + ", HTTP 127.0.0.1:" + server.httpPort()
                + " (app setting ServerHost = 127.0.0.1:" + server.httpPort() + ")");
    }

    public void start(int tcpPort, int httpPort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/dev/get_ip/", this::getIp);
        http.createContext("/getinfo_n1/", this::getInfo);
        http.createContext("/api_m/calc_route/", this::calc_route);
        new DriverApi(this).register(http);
        registerBackground(http);
        http.createContext("/", this::upload);
        if (!table("Settings").isEmpty()) table("Settings").get(0).put("PortSendFile", "" + httpPort());
        http.start();
        flights = HttpServer.create(new InetSocketAddress(local, 0), 0);
        flights.createContext("/", this::flights);
        flights.start();
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket socket = tcp.accept();
                    new Thread(new Session(socket), "dispatch-session").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "dispatch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        flights.stop(0);
        tcp.close();
        for (Session s : online.values()) s.socket.close();
    }

    public int tcpPort() { return tcp.getLocalPort(); }

    public int httpPort() { return http.getAddress().getPort(); }

    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public synchronized Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : table(table)) if (value != null && value.equals(r.get(key))) return r;
        return null;
    }

    // ---- HTTP side services ----

    void getIp(HttpExchange ex) throws IOException {
        form(ex);
        answer(ex, "[{\"IP\":\"127.0.0.1\",\"Port\":\"" + tcpPort() + "\"}]");
    }

    /** Update check: Ret=1 and the URL only when the data holds a newer version than the app's LastVer. */
    void getInfo(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex);
        Map<String, String> u = table("Update").isEmpty() ? new HashMap<>() : table("Update").get(0);
        int ver = Integer.parseInt(u.getOrDefault("ver", "0"));
        boolean newer = ver > Integer.parseInt(p.getOrDefault("LastVer", "0")) && !u.getOrDefault("url", "").isEmpty()
                && find("Driver", "KEY3", p.get("KEY3")) != null;
        answer(ex, "Ret=" + (newer ? 1 : 0) + "&URL=" + (newer ? u.get("url") : "") + "&Comment=" + u.getOrDefault("comment", "")
                + "&LastVerUpdate=" + ver + "&TimeSendChangeIp=" + u.getOrDefault("TimeSendChangeIp", "0"));
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- pushes (server -> client commands), for tests and the console ----

    /** Sends a text command (56 or 57, text at body offset 39) to the driver's session; false if not on line. */
    public boolean push(String key3, int command, String text) throws IOException {
        Session s = online.get(key3);
        if (s == null) return false;
        s.send(command, nextNumber(), withText(text));
        return true;
    }

    /** Withdraws an order from the driver that holds it: the order is free again and packet 35 (code 5) tells the app. */
    public boolean withdrawOrder(String orderId) throws IOException {
        Map<String, String> order = find("Order", "ID", orderId);
        if (order == null || order.get("driver").isEmpty()) return false;
        Session s = online.get(order.get("driver"));
        synchronized (this) {
            order.put("driver", "");
            order.put("status", "");
            order.put("final", "");
        }
        if (s == null) return false;
        orderEvent(s, orderId, 5);
        return true;
    }

    /** Packet 35: an event of the driver's order (5 withdrawn, 9 the client is told the car waits at the address). */
    void orderEvent(Session s, String orderId, int code) throws IOException {
        byte[] body = new byte[16];
        putInt(body, 0, Integer.parseInt(orderId));
        putInt(body, 4, code);
        s.send(35, nextNumber(), body);
    }

    synchronized int nextNumber() { return packetNumber++; }

    // ---- text commands (packet 56): one method per command, named as the command ----

    public String list_order(Session s, Map<String, String> p) {
        List<Map<String, String>> free = new ArrayList<>();
        synchronized (this) {
            for (Map<String, String> o : table("Order")) if (o.get("driver").isEmpty()) free.add(o);
        }
        return reply(s, "list_order", null, null, "items", "Order", free);
    }

    public String list_zones(Session s, Map<String, String> p) {
        List<Map<String, String>> zones = new ArrayList<>();
        synchronized (this) {
            for (Map<String, String> z : table("Zone")) {
                Map<String, String> zone = new LinkedHashMap<>(z);
                int cars = 0, ahead = 0, orders = 0;
                boolean mine = z.get("ID").equals(s.driver.get("Zone"));
                long since = Long.parseLong(s.driver.getOrDefault("ZoneSince", "0")); // the queue: who stood in first, then data order
                boolean before = true;
                for (Map<String, String> d : table("Driver")) {
                    if (d == s.driver) before = false;
                    if (z.get("ID").equals(d.get("Zone")) && online.containsKey(d.get("KEY3"))) {
                        cars++;
                        long t = Long.parseLong(d.getOrDefault("ZoneSince", "0"));
                        if (d != s.driver && (t < since || t == since && before)) ahead++;
                    }
                }
                for (Map<String, String> o : table("Order")) if (z.get("ID").equals(o.get("Zone")) && o.get("driver").isEmpty()) orders++;
                // as the app reads them: ActivCar 1 = the driver's zone, NumQueue = his place in its queue (0 = not in it),
                // item1 / item2 = the cars and free orders counters of the list's two columns
                zone.put("ActivCar", mine ? "1" : "0");
                zone.put("NumQueue", "" + (mine ? ahead + 1 : 0));
                zone.put("Orders", "" + orders);
                zone.put("item1", "" + cars);
                zone.put("item2", "" + orders);
                zones.add(zone);
            }
        }
        return reply(s, "list_zones", null, null, "Zone", "Zone", zones);
    }

    /** Takes a free order or moves the driver's own order on; a final status ends it. Refuses others' orders. */
    public synchronized String set_order_status(Session s, Map<String, String> p) {
        Map<String, String> order = find("Order", "ID", p.get("orderid"));
        Map<String, String> status = find("OrderStatus", "ID", p.get("status"));
        String error = order == null ? "Order not found" : status == null ? "Unknown status"
                : !order.get("driver").isEmpty() && !order.get("driver").equals(s.key3()) ? "The order is taken by another driver"
                : "1".equals(order.get("final")) ? "The order is closed" : "";
        if (error.isEmpty()) {
            order.put("driver", s.key3());
            order.put("status", status.get("ID"));
            order.put("final", status.get("final"));
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put(s.json ? "orderid" : "order_id", p.get("orderid"));
        f.put("status", p.get("status"));
        f.put(s.json ? "RetCode" : "ret_code", error.isEmpty() ? "1" : "0");
        if (!error.isEmpty()) f.put(s.json ? "err_txt" : "TXTMessage", error);
        return reply(s, "set_order_status", null, f, null, null, null);
    }

    /** Status_ID from the menu -> the driver state of the data; answered as StatusTaP_ID. */
    public synchronized String driver_status(Session s, Map<String, String> p) {
        Map<String, String> st = find("DriverStatus", "ID", p.get("Status_ID"));
        if (st != null) s.driver.put("state", st.get("state"));
        Map<String, String> f = new LinkedHashMap<>();
        f.put("StatusTaP_ID", s.driver.get("state"));
        f.put(s.json ? "err_txt" : "TXTMessage", st == null ? "Unknown status" : st.get("Name"));
        if (!s.json) f.put("MessageMode", "hide");
        return reply(s, s.json ? "driver_status" : "txt_msg", null, f, null, null, null);
    }

    public String chat_all_get_msg(Session s, Map<String, String> p) { return chat(s, "all", null, null); }

    public String chat_all_add_msg(Session s, Map<String, String> p) { return chat(s, "all", null, p.get(TEXT)); }

    public String chat_pers_get_msg(Session s, Map<String, String> p) { return chat(s, "pers", null, null); }

    public String chat_pers_add_msg(Session s, Map<String, String> p) { return chat(s, "pers", null, p.get(TEXT)); }

    public String chat_get_msg(Session s, Map<String, String> p) { return chat(s, "order", p.get("orderid"), null); }

    public String chat_add_msg(Session s, Map<String, String> p) { return chat(s, "order", p.get("orderid"), p.get(TEXT)); }

    // ---- the driver's other screens: profile, zones, archive, news, robots, money ----

    /** Profile: name and phone of the driver, the car, the service's phones and the driver's royalties. */
    public synchronized String get_main_pers_info(Session s, Map<String, String> p) {
        Map<String, String> car = find("Car", "KEY3", s.key3()), f = new LinkedHashMap<>();
        if (car == null) car = new HashMap<>();
        f.put("pers_info1", s.driver.get("name"));
        f.put("pers_info2", s.driver.get("phone"));
        f.put("pers_info3", "Zone: " + s.driver.getOrDefault("Zone", ""));
        f.put("pers_info4", "Balance: " + balance(s).get("money"));
        for (int i = 1; i <= 4; i++) f.put("trans_info" + i, car.getOrDefault(new String[]{"marka", "model", "gnum", "color"}[i - 1], ""));
        StringBuilder b = new StringBuilder("<phones>");
        for (Map<String, String> ph : table("ServicePhone")) b.append("<x p=\"").append(esc(ph.get("p"))).append("\" type=\"").append(esc(ph.get("type"))).append("\"/>");
        b.append("</phones><royalties>");
        for (Map<String, String> r : table("Royalty")) if (s.key3().equals(r.get("KEY3")))
            b.append("<x name=\"").append(esc(r.get("name"))).append("\" m=\"").append(r.get("m")).append("\">").append(esc(r.get(TEXT))).append("</x>");
        return reply(s, "get_main_pers_info", null, f, null, null, null).replace("</mdv>", b + "</royalties></mdv>");
    }

    /** Stands the driver in the zone, or takes the driver out of it when it is the current zone; logs the change. */
    public String set_new_curr_zone(Session s, Map<String, String> p) {
        synchronized (this) {
            Map<String, String> zone = find("Zone", "ID", p.get("ID"));
            if (zone != null) {
                String now = new SimpleDateFormat("dd.MM HH:mm").format(new Date());
                for (Map<String, String> h : table("ZoneHistory")) if (s.key3().equals(h.get("KEY3")) && h.get("time_stop").isEmpty()) {
                    h.put("time_stop", now);
                    h.put("lenzone", (System.currentTimeMillis() - Long.parseLong(h.getOrDefault("since", "" + System.currentTimeMillis()))) / 60000 + " min");
                }
                boolean leave = zone.get("ID").equals(s.driver.get("Zone"));
                s.driver.put("Zone", leave ? "" : zone.get("ID"));
                s.driver.put("ZoneSince", "" + System.nanoTime());
                Map<String, String> h = new LinkedHashMap<>();
                h.put("KEY3", s.key3());
                h.put("id", "" + (table("ZoneHistory").size() + 1));
                h.put("time_stop", leave ? now : "");
                h.put("lenzone", "");
                h.put("name", zone.get("Z_Name"));
                h.put("time_start", now);
                h.put("who", leave ? "left" : "driver");
                h.put("since", "" + System.currentTimeMillis());
                table("ZoneHistory").add(h);
            }
        }
        return list_zones(s, p);
    }

    public synchronized String history_zone_change(Session s, Map<String, String> p) {
        return reply(s, "history_zone_change", null, null, "items", "I", mine("ZoneHistory", s));
    }

    /** Finished orders: item 0 = today, 1 = last 7 days, 2 = last 30 days (the data's rows by days ago, and the orders ended today). */
    public synchronized String last_archive_orders_n2(Session s, Map<String, String> p) {
        int days = new int[]{0, 7, 30}[Math.max(0, Math.min(2, Integer.parseInt(p.getOrDefault("item", "0").trim())))];
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> a : mine("Archive", s)) if (Integer.parseInt(a.remove("days")) <= days) items.add(a);
        Map<String, String> car = find("Car", "KEY3", s.key3());
        for (Map<String, String> o : table("Order")) {
            if (!s.key3().equals(o.get("driver")) || !"1".equals(o.get("final"))) continue;
            Map<String, String> a = new LinkedHashMap<>();
            String[] v = {"1", o.get("ID"), o.get("TimePodachi"), o.get("OrderInfo"), o.get("short_info_param2"), "0", o.get("short_info_param1"),
                    o.get("TimePodachi"), "", o.get("ID"), "0", o.get("name_client"), car == null ? "" : car.get("model"), car == null ? "" : car.get("marka"),
                    "0", "0", "0", o.get("status"), o.get("Comment"), "0", "", "", car == null ? "" : car.get("gnum"), s.driver.get("name")};
            String[] k = {"type", "order_uuid", "tp", "os", "typepay", "teo", "money", "start", "stop", "numzakaz", "dist", "pname", "tmodel", "tmarka",
                    "is_driver_feedback", "is_show_check", "to", "osi", "comment", "bb", "cm", "ab", "gnum", "pfio"};
            for (int i = 0; i < k.length; i++) a.put(k[i], v[i]);
            items.add(a);
        }
        return reply(s, "last_archive_orders_n2", null, null, "items", "I", items);
    }

    /** The driver's rows of a table, without the owner column. */
    List<Map<String, String>> mine(String table, Session s) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : table(table)) if (s.key3().equals(r.get("KEY3"))) {
            Map<String, String> row = new LinkedHashMap<>(r);
            row.remove("KEY3");
            rows.add(row);
        }
        return rows;
    }

    public synchronized String confirm_read_news(Session s, Map<String, String> p) {
        Map<String, String> news = find("News", "ID", p.get("uuid"));
        if (news != null && !news.getOrDefault("read", "").contains(s.key3() + ";")) news.put("read", news.getOrDefault("read", "") + s.key3() + ";");
        Map<String, String> f = new LinkedHashMap<>();
        f.put("result", news == null ? "error" : "done");
        return reply(s, "confirm_read_news", null, f, null, null, null);
    }

    /** The driver's robot n (1..5), made on first use from the data's defaults. */
    synchronized Map<String, String> robot(Session s, String n) {
        for (Map<String, String> r : table("Robot")) if (s.key3().equals(r.get("KEY3")) && n.equals(r.get("n"))) return r;
        Map<String, String> r = new LinkedHashMap<>(robotDefault(n));
        r.put("KEY3", s.key3());
        r.put("n", n);
        table("Robot").add(r);
        return r;
    }

    /** Robot n on or off; answered with the robots' state as get_main_driver_info carries it. */
    public synchronized String robot(Session s, Map<String, String> p) {
        String n = p.getOrDefault("TypeRobot_ID", "");
        if (n.matches("[1-5]")) robot(s, n).put("enable", "1".equals(p.getOrDefault("is_enebled", p.get("is_enable"))) ? "1" : "0");
        StringBuilder b = new StringBuilder("<mdv ver=\"1\" command=\"get_main_driver_info\">");
        for (int i = 1; i <= 5; i++) {
            b.append("<Robot").append(i);
            for (Map.Entry<String, String> a : robot(s, "" + i).entrySet()) if (!a.getKey().matches("KEY3|n|msg")) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            b.append('>').append(esc(find("Robot", "KEY3", "default").get(TEXT))).append(" ").append(i).append("</Robot").append(i).append('>');
        }
        return b.append("</mdv>").toString();
    }

    /** The robot parameters a child robotN carries (attributes d, t, l, s, lat, lng) go into that robot. */
    public synchronized String set_robot_param(Session s, Map<String, String> p) {
        for (int i = 1; i <= 5; i++) if (p.containsKey("robot" + i))
            for (String k : new String[]{"d", "t", "l", "s", "lat", "lng", "dist", "time"}) if (p.containsKey(k)) robot(s, "" + i).put(k.equals("dist") ? "d" : k.equals("time") ? "t" : k, p.get(k));
        return robot(s, new HashMap<>());
    }

    /** Order sources with the driver's choice: is_enable 0 for the ones the driver has turned off. */
    public synchronized String get_robot_orders_sources(Session s, Map<String, String> p) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> src : table("OrderSource")) {
            Map<String, String> item = new LinkedHashMap<>(src);
            item.put("is_enable", ("" + s.driver.get("sources_off")).contains(";" + src.get("teo") + ";") ? "0" : "1");
            items.add(item);
        }
        return reply(s, "get_robot_orders_sources", null, null, "items", "item", items);
    }

    /** Turns a source on or off for the driver; only a source with aed=1 may be changed. */
    public synchronized String set_order_source(Session s, Map<String, String> p) {
        Map<String, String> src = find("OrderSource", "teo", p.get("ID"));
        String off = s.driver.getOrDefault("sources_off", ";").replace(";" + p.get("ID") + ";", ";");
        if (src != null && "1".equals(src.get("aed"))) s.driver.put("sources_off", "0".equals(p.get("enable")) ? off + p.get("ID") + ";" : off);
        return get_robot_orders_sources(s, p);
    }

    synchronized Map<String, String> balance(Session s) {
        Map<String, String> b = find("Balance", "KEY3", s.key3());
        if (b == null) {
            b = new LinkedHashMap<>();
            b.put("KEY3", s.key3());
            b.put("money", "0");
            table("Balance").add(b);
        }
        return b;
    }

    public synchronized String get_balance(Session s, Map<String, String> p) {
        return txtMsg(s, "Balance", balance(s).get("money"), "dialog");
    }

    /** Board tariffs: the data's tariffs with ID, Name and a Comment made from their prices. */
    public synchronized String get_board_tarrifs(Session s, Map<String, String> p) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> t : table("Tariff")) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("ID", t.get("ID"));
            item.put("Name", t.get("Name"));
            item.put("Comment", "from " + t.get("MinMoney") + ", " + t.get("KmCost") + "/km, " + t.get("MinuteCost") + "/min");
            items.add(item);
        }
        return reply(s, "get_board_tarrifs", null, null, "items", "Tariff", items);
    }

    /** Finds the recipient driver by phone (prefix + number); PersTo = the recipient's phone, ClientTo 0. */
    public synchronized String transfer_money_find(Session s, Map<String, String> p) {
        String phone = "+" + p.getOrDefault("phone_prefix", "") + p.getOrDefault("phone", "");
        Map<String, String> to = find("Driver", "phone", phone), f = new LinkedHashMap<>();
        boolean ok = to != null && to != s.driver;
        f.put("result", ok ? "done" : "error");
        f.put("PersTo", ok ? phone : "0");
        f.put("ClientTo", "0");
        f.put("TXTMessage", ok ? "Transfer to " + to.get("name") + ": enter the amount" : "No other driver with the phone " + phone);
        return reply(s, "transfer_money_find", null, f, null, null, null);
    }

    /** Moves money_to from the driver's balance to the driver pers_to; refused over the balance or for a bad amount. */
    public synchronized String transfer_money_to(Session s, Map<String, String> p) {
        Map<String, String> to = find("Driver", "phone", p.get("pers_to")), f = new LinkedHashMap<>();
        double have = Double.parseDouble(balance(s).get("money")), sum;
        try {
            sum = Double.parseDouble(p.getOrDefault("money_to", "").trim());
        } catch (NumberFormatException e) {
            sum = -1;
        }
        String error = to == null || to == s.driver ? "Unknown recipient" : sum <= 0 ? "Wrong amount" : sum > have ? "Not enough money: " + have : "";
        if (error.isEmpty()) {
            balance(s).put("money", "" + (have - sum));
            Map<String, String> their = find("Balance", "KEY3", to.get("KEY3"));
            if (their == null) table("Balance").add(their = new LinkedHashMap<>(Map.of("KEY3", to.get("KEY3"), "money", "0")));
            their.put("money", "" + (Double.parseDouble(their.get("money")) + sum));
        }
        f.put("result", error.isEmpty() ? "done" : "error");
        f.put("TXTMessage", error.isEmpty() ? sum + " sent to " + to.get("name") + ", balance " + balance(s).get("money") : error);
        return reply(s, "transfer_money_to", null, f, null, null, null);
    }

    /** Adds the driver's line (if any) and answers with the chat as this driver sees it (who = mine). */
    synchronized String chat(Session s, String kind, String orderId, String text) {
        if (text != null && !text.trim().isEmpty()) {
            Map<String, String> line = new LinkedHashMap<>();
            line.put("kind", kind);
            line.put("orderid", orderId);
            line.put("to", "dispatcher");
            line.put("from", s.key3());
            line.put("user_name", s.driver.get("name"));
            line.put("time_msg", new SimpleDateFormat("HH:mm").format(new Date()));
            line.put(TEXT, text.trim());
            line.put("id", "" + chatId++);
            table("Chat").add(line);
        }
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> c : table("Chat")) {
            boolean mine = s.key3().equals(c.get("from"));
            boolean visible = kind.equals("all") || kind.equals("pers") && (mine || s.key3().equals(c.get("to")))
                    || kind.equals("order") && (orderId != null && orderId.equals(c.get("orderid")));
            if (kind.equals(c.get("kind")) && visible) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("who", "" + mine);
                item.put("id", c.get("id"));
                item.put("time_msg", c.get("time_msg"));
                item.put("user_name", c.get("user_name"));
                item.put(TEXT, c.get(TEXT));
                items.add(item);
            }
        }
        Map<String, String> attrs = new LinkedHashMap<>();
        if (orderId != null) attrs.put("orderid", orderId);
        return reply(s, kind.equals("order") ? "chat_get_msg" : "chat_" + kind + "_get_msg", attrs, null, "items", "m", items);
    }

    /** The shift's parameters (GetSmenaParam: the menu's shift item, the status bar's shift icon, a sign-in without an open
     *  shift), read by the app's SmenaParam: an open shift is offered to close (TypeStartSmena 2, its car); else the driver's
     *  cars (his Car rows) to choose the one to open it with (3), or, with no car, the shift PIN alone (1). */
    public synchronized String GetSmenaParam(Session s, Map<String, String> p) {
        boolean open = "1".equals(s.driver.get("shift"));
        StringBuilder cars = new StringBuilder();
        for (Map<String, String> c : table("Car"))
            if (s.key3().equals(c.get("KEY3")) && (!open || cars.length() == 0 || c.get("ID").equals(s.driver.get("car"))))
                cars.append("<Smena ID=\"").append(c.get("ID")).append("\" Active=\"").append(open ? 1 : 0).append("\" InfoCar=\"")
                        .append(esc(c.get("marka") + " " + c.get("model") + "\\n" + c.get("gnum") + ", " + c.get("color"))).append("\"/>");
        int type = open ? 2 : cars.length() > 0 ? 3 : 1;
        return "<mdv ver=\"1\" command=\"SmenaParam\" TypeStartSmena=\"" + type + "\">" + cars + "</mdv>";
    }

    /** The driver's status as the app reads it: his working state with the shift open, else the status by which the app
     *  shows a closed shift (Settings' ShiftClosedState, outside its working 0..49). */
    String driverStatus(Map<String, String> d) {
        return "1".equals(d.get("shift")) ? d.get("state") : table("Settings").get(0).get("ShiftClosedState");
    }

    /** Shift (FormEnterSmen): Type 3/4 opens it with the driver's PIN and the chosen car/driver ID, then the zones are shown;
     *  Type 2 closes it. The app gets the driver's status (driverStatus) either way. */
    public synchronized String SetSmenaParam(Session s, Map<String, String> p) {
        Map<String, String> f = new LinkedHashMap<>();
        boolean close = "2".equals(p.get("Type")), open = !close && s.driver.get("PIN").equals(p.get("PIN"));
        if (close || open) s.driver.put("shift", open ? "1" : "0");
        if (open) s.driver.put(p.get("Type").equals("3") ? "car" : "partner", p.getOrDefault("ID", ""));
        f.put(s.json ? "err_txt" : "TXTMessage", close ? "The shift is closed" : open ? "The shift is open: choose your zone" : "Wrong PIN");
        if (close || open) f.put("StatusTaP_ID", driverStatus(s.driver));
        if (open) f.put("show_zones", "1");
        return reply(s, "txt_msg", null, f, null, null, null);
    }

    // ---- background jobs: GPS positions, push tokens, files (sounds, update packages) ----

    File files;

    /** The driver's position (text command "gps"): kept in its Driver row (lat, lon, speed). */
    public synchronized String gps(Session s, Map<String, String> p) {
        s.driver.put("lat", p.get("lat"));
        s.driver.put("lon", p.get("lon"));
        s.driver.put("speed", p.get("speed"));
        return "";
    }

    void registerBackground(HttpServer http) {
        http.createContext("/dev/update_token/", this::updateToken);
        http.createContext("/files/", this::file);
    }

    /** The push token a driver's app sends with its KEY3: kept in its Driver row (token). */
    void updateToken(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex);
        Map<String, String> d = find("Driver", "KEY3", p.get("KEY3"));
        synchronized (this) {
            if (d != null) d.put("token", p.getOrDefault("Token", ""));
        }
        answer(ex, "{\"result\":\"" + (d == null ? "error" : "done") + "\"}");
    }

    /** A file it hands out (sounds, update packages) from the files folder beside the data file. */
    void file(HttpExchange ex) throws IOException {
        File f = new File(files, new File(ex.getRequestURI().getPath()).getName());
        byte[] bytes = f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
        ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (bytes != null) out.write(bytes);
        }
    }

    // ---- end of the trip: pre-close check, closing the paid order, file upload ----

    /** The order if this driver holds it and it is still open, else null. */
    synchronized Map<String, String> heldOrder(Session s, String id) {
        Map<String, String> o = find("Order", "ID", id);
        return o != null && s.key3().equals(o.get("driver")) && !"1".equals(o.get("final")) ? o : null;
    }

    /** Closes the order as paid: final status, the sum and how it was paid. */
    static void closePaid(Map<String, String> o, String status, String money, String pay) {
        o.put("status", status);
        o.put("final", "1");
        o.put("money", money);
        o.put("pay", pay);
    }

    /** Pre-close check (TCalcForm): the driver's open order with a sum not under its tariff's MinMoney is closed and paid
     *  (is_close_order 1); otherwise refused with the reason and the repeat button (bt1). */
    public synchronized String before_close_order_n1(Session s, Map<String, String> p) {
        Map<String, String> o = heldOrder(s, p.get("OrderID"));
        Map<String, String> t = find("Tariff", "ID", p.get("Tariff_ID"));
        String error = o == null ? "The order is not yours or is closed"
                : t != null && Double.parseDouble(p.get("Money")) < Double.parseDouble(t.get("MinMoney")) ? "The sum is under the minimum " + t.get("MinMoney") : "";
        if (error.isEmpty()) closePaid(o, "1", p.get("Money"), p.get("Type_Pay"));
        Map<String, String> f = new LinkedHashMap<>();
        f.put("OrderID", p.get("OrderID"));
        f.put("Title", error.isEmpty() ? "Order closed" : "Order not closed");
        f.put("TXTMessage", error.isEmpty() ? "Paid " + p.get("Money") : error);
        f.put("is_close_order", error.isEmpty() ? "1" : "0");
        f.put("tp", p.get("Type_Pay"));
        f.put("bt1", error.isEmpty() ? "0" : "1");
        f.put("bt2", "0");
        return reply(s, "before_close_order_n1", null, f, null, null, null);
    }

    /** End of the trip (TaxoFragment after TCalcForm): the driver's open order takes the final status with the sum, its
     *  split between the pay types and the trip's distance; others' or closed orders and unknown statuses are refused. */
    public synchronized String endorder(Session s, Map<String, String> p) {
        Map<String, String> o = heldOrder(s, p.get("orderid"));
        String error = o == null ? "The order is not yours or is closed" : find("OrderStatus", "ID", p.get("status")) == null ? "Unknown status" : "";
        if (error.isEmpty()) closePaid(o, p.get("status"), p.get("money"),
                p.get("payid1") + ":" + p.get("money_payid1") + ";" + p.get("payid2") + ":" + p.get("money_payid2"));
        if (error.isEmpty()) o.put("dist", p.get("dist"));
        Map<String, String> f = new LinkedHashMap<>();
        f.put(s.json ? "orderid" : "order_id", p.get("orderid"));
        f.put(s.json ? "RetCode" : "ret_code", error.isEmpty() ? "1" : "0");
        if (!error.isEmpty()) f.put(s.json ? "err_txt" : "TXTMessage", error);
        return reply(s, "endorder", null, f, null, null, null);
    }

    /** File upload (FileSendThread posts to the PortSendFile port, which start() sets to the HTTP port): stores the
     *  file (base64) with its command, order and device in table File; an empty or undecodable file is refused (400). */
    void upload(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex);
        byte[] data;
        try {
            data = java.util.Base64.getDecoder().decode(p.getOrDefault("BinData_JPGFile_ToSave", ""));
        } catch (IllegalArgumentException e) {
            data = new byte[0];
        }
        if (data.length == 0) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        Map<String, String> file = new LinkedHashMap<>();
        for (String k : new String[]{"Command", "Order_ID", "IDDevice", "FileName", "UUID"}) file.put(k, p.getOrDefault(k, ""));
        file.put("data", p.get("BinData_JPGFile_ToSave"));
        synchronized (this) {
            table("File").add(file);
        }
        answer(ex, "{\"result\":\"done\",\"FileName\":\"" + new File(file.get("FileName")).getName() + "\"}");
    }

    // ---- orders: the card of an order, taking it, returning it, auction bids, cancel with a cause ----

    /** The order's card (info_order) as the app parses it; a free order comes with the offer to confirm (conf), a free
     *  auction order (Status 8) with its auction instead. */
    public synchronized String get_info_order(Session s, Map<String, String> p) {
        Map<String, String> o = find("Order", "ID", p.get("OrderID"));
        if (o == null || !o.get("driver").isEmpty() && !o.get("driver").equals(s.key3()))
            return message(s, o == null ? "Order not found" : "The order is taken by another driver");
        StringBuilder b = new StringBuilder("<mdv ver=\"1\" command=\"info_order\"><Order ID=\"" + o.get("ID") + "\"/>");
        Map<String, String> auction = find("Auction", "order", o.get("ID"));
        String[][] fields = {{"Start", "OrderInfo"}, {"Comment", "Comment"}, {"TimePodachi", "TimePodachi"}, {"LatStart", "Lat"},
                {"LongStart", "Long"}, {"name_client", "name_client"}, {"PreCalcMoney", "short_info_param1"}};
        for (String[] f : fields) b.append('<').append(f[0]).append('>').append(esc(o.get(f[1]))).append("</").append(f[0]).append('>');
        b.append(card(o.get("ID")));
        b.append("<Status>").append(!o.get("driver").isEmpty() ? o.get("status") : auction != null ? "8" : "0").append("</Status>");
        // an offer in the auction (Status 8) stays on the driver's screen for ShowTime seconds
        if (auction != null) b.append(element("Auction", auction, "")).append("<ShowTime>120</ShowTime>");
        b.append("<End_adrs>");
        for (Map<String, String> r : table("Stop")) if (o.get("ID").equals(r.get("order"))) b.append(element("A", r, ""));
        b.append("</End_adrs><ControlStatus>");
        for (Map<String, String> r : table("ControlPoint")) if (o.get("ID").equals(r.get("order"))) b.append(element("I", r, ""));
        b.append("</ControlStatus><ISMTS>");
        for (Map<String, String> m : table("StatusMove")) {
            if (!o.get("ID").equals(m.get("order"))) continue; // the order's own buttons; others take the configuration's
            StringBuilder reasons = new StringBuilder();
            for (Map<String, String> r : table("CancelReason")) if ("2".equals(m.get("ID")) && m.get("StatusID").equals(r.get("StatusID")))
                reasons.append(element("I", r, esc(r.get(TEXT))));
            b.append(element("I", m, reasons.toString()));
        }
        b.append("</ISMTS>");
        if (o.get("driver").isEmpty() && auction == null) b.append("<conf time=\"30\">").append(esc(o.get("OrderInfo"))).append("</conf>");
        return b.append("</mdv>").toString();
    }

    /** The driver confirms the offer (type_set driver): the order is taken as set_order_status 2 does; time_out leaves it free. */
    public synchronized String conf_order(Session s, Map<String, String> p) {
        if (!"driver".equals(p.get("type_set"))) return message(s, "The time to confirm is over");
        Map<String, String> q = new HashMap<>();
        q.put("orderid", p.get("order"));
        q.put("status", "2");
        return set_order_status(s, q);
    }

    /** The driver gives his open order back: it is free again and withdrawn from him. */
    public synchronized String back_order(Session s, Map<String, String> p) throws IOException {
        Map<String, String> o = find("Order", "ID", p.get("orderid"));
        boolean mine = o != null && s.key3().equals(o.get("driver")) && !"1".equals(o.get("final"));
        if (mine) withdrawOrder(o.get("ID"));
        return message(s, mine ? "The order " + o.get("ID") + " is given back" : "Order not found");
    }

    /** A bid in the order's auction: taken when not below MinMoney (it becomes Auction_money), else refused. */
    public synchronized String auction_bid(Session s, Map<String, String> p) {
        Map<String, String> a = find("Auction", "order", p.get("orderid"));
        String error = a == null ? "No auction on this order"
                : Double.parseDouble(p.get("bid")) < Double.parseDouble(a.get("MinMoney")) ? "The bid is below the minimum " + a.get("MinMoney") : "";
        if (error.isEmpty()) a.put("Auction_money", p.get("bid"));
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("order_id", p.get("orderid"));
        Map<String, String> f = new LinkedHashMap<>();
        f.put("TXTMessage", error.isEmpty() ? "Bid " + p.get("bid") + " accepted" : error);
        f.put("MessageMode", "hide");
        return reply(s, "auction_order_change", attrs, f, null, null, null);
    }

    /** The driver drops his order with a cause (CancelReason ID): the cause is kept and the order is withdrawn from him. */
    public synchronized String break_order_cause(Session s, Map<String, String> p) throws IOException {
        Map<String, String> o = find("Order", "ID", p.get("orderid"));
        Map<String, String> reason = find("CancelReason", "ID", p.get("reasonid"));
        if (o == null || !s.key3().equals(o.get("driver")) || reason == null)
            return message(s, reason == null ? "Unknown cause" : "Order not found");
        Map<String, String> cause = new LinkedHashMap<>(p);
        cause.put("driver", s.key3());
        table("Cause").add(cause);
        withdrawOrder(o.get("ID")); // free again, and packet 35 takes it off the driver's phone
        return message(s, "The order " + o.get("ID") + " is dropped: " + reason.get(TEXT));
    }

    /** The dispatcher sets the status of an order: the driver who holds it gets it as a set_order_status text. */
    public boolean dispatcherStatus(String orderId, String status) throws IOException {
        Map<String, String> o = find("Order", "ID", orderId);
        Session s = o == null ? null : online.get(o.get("driver"));
        if (s == null) return false;
        Map<String, String> q = new HashMap<>();
        q.put("orderid", orderId);
        q.put("status", status);
        s.send(56, nextNumber(), withText(set_order_status(s, q)));
        return true;
    }

    /** A new order (one taken by phone): it joins the data and every driver on line gets the free orders again. */
    public void addOrder(Map<String, String> order) throws IOException {
        synchronized (this) {
            table("Order").add(order);
        }
        if (robotTakes(order)) return;
        for (Session s : online.values()) s.send(56, nextNumber(), withText(list_order(s, null)));
    }

    /** A text message (txt_msg) to the driver. */
    static String message(Session s, String text) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(s.json ? "err_txt" : "TXTMessage", text);
        return reply(s, "txt_msg", null, f, null, null, null);
    }

    /** A data row as an element: its attributes but the row's own keys (order, msg), then the inner XML. */
    static String element(String tag, Map<String, String> row, String inner) {
        StringBuilder b = new StringBuilder("<").append(tag);
        for (Map.Entry<String, String> a : row.entrySet())
            if (!a.getKey().equals("order") && !a.getKey().equals(TEXT)) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        return b.append('>').append(inner).append("</").append(tag).append('>').toString();
    }

    /** Route service (RouteCalcTask): Coords=lat;lon~lat;lon -> great-circle distance in metres times the road factor, time at the speed of the data. */
    void calc_route(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) if (pair.indexOf('=') > 0) q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        Map<String, String> r = table("Route").get(0);
        try {
            String[] c = q.get("Coords").split("[;~]");
            double la1 = Math.toRadians(Double.parseDouble(c[0])), la2 = Math.toRadians(Double.parseDouble(c[2]));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(Double.parseDouble(c[3]) - Double.parseDouble(c[1])) / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(h)) * Double.parseDouble(r.get("factor"));
            answer(ex, "{\"result\":\"done\",\"dist\":" + Math.round(km * 1000) + ",\"time\":" + Math.round(km / Double.parseDouble(r.get("speed")) * 3600) + "}");
        } catch (RuntimeException e) {
            answer(ex, "{\"result\":\"disable\",\"text_error\":\"Bad Coords\"}");
        }
    }

    /** A reply text in the session's format: XML mdv with attrs, child elements fields and items; JSON flat. */
    static String reply(Session s, String cmd, Map<String, String> attrs, Map<String, String> fields,
                        String listName, String itemTag, List<Map<String, String>> items) {
        StringBuilder b = new StringBuilder();
        if (s.json) {
            Map<String, String> flat = new LinkedHashMap<>();
            flat.put("cmd", cmd);
            flat.put("result", "done");
            flat.put("err_txt", "");
            if (attrs != null) flat.putAll(attrs);
            if (fields != null) flat.putAll(fields);
            b.append(json(flat));
            if (items != null) {
                b.setLength(b.length() - 1);
                b.append(",\"").append(listName).append("\":[");
                for (Map<String, String> item : items) b.append(json(item)).append(',');
                if (!items.isEmpty()) b.setLength(b.length() - 1);
                b.append("]}");
            }
            return b.toString();
        }
        b.append("<mdv ver=\"1\" command=\"").append(cmd).append('"');
        if (attrs != null) for (Map.Entry<String, String> a : attrs.entrySet()) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        b.append('>');
        if (fields != null) for (Map.Entry<String, String> f : fields.entrySet()) b.append('<').append(f.getKey()).append('>').append(esc(f.getValue())).append("</").append(f.getKey()).append('>');
        if (items != null) {
            for (Map<String, String> item : items) {
                b.append('<').append(itemTag);
                for (Map.Entry<String, String> a : item.entrySet()) if (!a.getKey().equals(TEXT)) b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
                b.append('>').append(esc(item.getOrDefault(TEXT, ""))).append("</").append(itemTag).append('>');
            }
        }
        return b.append("</mdv>").toString();
    }

    static String json(Map<String, String> map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue();
            b.append('"').append(e.getKey()).append("\":");
            if (v.equals("true") || v.equals("false")) b.append(v);
            else b.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"');
            b.append(',');
        }
        if (b.length() > 1) b.setLength(b.length() - 1);
        return b.append('}').toString();
    }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

    /** The command text as a map: cmd, attributes, child elements (text and attributes), own text as "msg". */
    static Map<String, String> parse(String text) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        if (text.trim().startsWith("{")) {
            Matcher m = JSON_PAIR.matcher(text);
            while (m.find()) p.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\r\\n", "\n").replace("\\\\", "\\") : m.group(2));
            return p;
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        StringBuilder own = new StringBuilder();
        putAttributes(p, root);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE) own.append(n.getNodeValue());
            if (n instanceof Element) {
                p.put(n.getNodeName(), n.getTextContent());
                putAttributes(p, n);
            }
        }
        p.put("cmd", root.getAttribute("command"));
        if (!own.toString().trim().isEmpty() || !p.containsKey(TEXT)) p.put(TEXT, own.toString().trim()); // else a child msg
        return p;
    }

    static void putAttributes(Map<String, String> p, Node n) {
        for (int i = 0; i < n.getAttributes().getLength(); i++) p.put(n.getAttributes().item(i).getNodeName(), n.getAttributes().item(i).getNodeValue());
    }

    // ---- wire format: 16-byte header of four little-endian ints, then the body ----

    static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    static int getInt(byte[] b, int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) v |= (b[off + i] & 0xff) << (8 * i);
        return v;
    }

    /** The client's ByteCodec.keyBytes: the XOR base key the app derives from the Signature text it sends. */
    static byte[] keyBytes(String signature) {
        byte[] key = new byte[30];
        byte[] text = signature.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, key, 0, Math.min(30, text.length));
        return key;
    }

    static byte[] withText(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[39 + t.length];
        System.arraycopy(t, 0, body, 39, t.length);
        return body;
    }

    static String textAt(byte[] body, int off) {
        int end = body.length;
        while (end > off && body[end - 1] == 0) end--;
        return end > off ? new String(body, off, end - off, StandardCharsets.UTF_8) : "";
    }

    /** One connected app: authorization, then replies to its packets; acks of pushes are counted. */
    public class Session implements Runnable {
        public final Socket socket;
        public final Set<Integer> acks = ConcurrentHashMap.newKeySet();
        public final byte[] sessionKey = new byte[30];
        public Map<String, String> driver;
        public boolean json;
        DataInputStream in;
        OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
        }

        public String key3() { return driver.get("KEY3"); }

        @Override
        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                byte[] header = new byte[16];
                while (true) {
                    in.readFully(header);
                    int length = getInt(header, 0), command = getInt(header, 4), key = getInt(header, 8), number = getInt(header, 12);
                    if (length < 16 || length > (1 << 20)) break;
                    byte[] body = new byte[length - 16];
                    in.readFully(body);
                    if (command == 259) {
                        for (int i = 0; i < body.length; i++) body[i] ^= (byte) (key - 3);
                        if (!authorize(body)) break;
                    } else if ((command & MAGIC_REPLY) != 0) {
                        acks.add(number);
                    } else if (driver != null) {
                        for (int i = 0; i < body.length; i++) body[i] ^= sessionKey[i % 29];
                        send(command | MAGIC_REPLY, number, answer(command, body));
                    }
                }
            } catch (Exception e) {
                // link closed
            } finally {
                if (driver != null) online.remove(key3(), this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        /** Accepts a known KEY3 (body[0] = 0, session key at 48..77, reply text at 103); refuses others (body[0] = 1). */
        boolean authorize(byte[] body) throws Exception {
            String text = textAt(body, 39);
            Map<String, String> p = parse(text);
            json = text.trim().startsWith("{");
            Map<String, String> d = find("Driver", "KEY3", p.get("KEY3"));
            StringBuilder xml = new StringBuilder("<mdv ver=\"1\" command=\"");
            if (d == null) {
                xml.append("txt_msg\"><TXTMessage>Unknown activation key: activate the application with your PIN</TXTMessage></mdv>");
            } else {
                Map<String, String> set = table("Settings").isEmpty() ? new HashMap<>() : table("Settings").get(0);
                xml.append("authorization\"><Status>1</Status><StatusDriver>").append(driverStatus(d))
                        .append("</StatusDriver><CheckSumm>").append(confSum())
                        .append("</CheckSumm><FlagActiveCar>").append(d.get("shift"))
                        .append("</FlagActiveCar><TXTMessage></TXTMessage><PortSendFile>").append(set.getOrDefault("PortSendFile", "0"))
                        .append("</PortSendFile><PortFligthSchedule>").append(flights.getAddress().getPort())
                        .append("</PortFligthSchedule><TaximeterMode>").append(set.getOrDefault("TaximeterMode", "0"))
                        .append("</TaximeterMode><ProtocolLang>").append(json ? "json" : "xml")
                        .append("</ProtocolLang><UseHTTPApi>").append(set.getOrDefault("UseHTTPApi", "0"))
                        .append("</UseHTTPApi><RobotActive>").append(set.getOrDefault("RobotActive", "0"))
                        .append("</RobotActive><SITE_CALC_ROUTE>http://127.0.0.1:").append(httpPort()).append("</SITE_CALC_ROUTE></mdv>");
                random.nextBytes(sessionKey);
            }
            byte[] t = xml.toString().getBytes(StandardCharsets.UTF_8);
            byte[] reply = new byte[103 + t.length];
            reply[0] = (byte) (d == null ? 1 : 0);
            byte[] base = keyBytes(p.getOrDefault("Signature", ""));
            for (int i = 0; i < 30; i++) reply[48 + i] = (byte) (sessionKey[i] ^ base[i]);
            System.arraycopy(t, 0, reply, 103, t.length);
            int x = 1 + random.nextInt(200);
            for (int i = 0; i < reply.length; i++) reply[i] ^= (byte) x;
            write(MAGIC_REPLY | 259, x + 2, 0, reply);
            if (d == null) return false;
            driver = d;
            Session old = online.put(key3(), this);
            if (old != null && old != this) old.socket.close();
            return true;
        }

        /** The reply body to a client packet: ping 23 and unknown packets get an empty one; 56 the text command's answer. */
        byte[] answer(int command, byte[] body) throws Exception {
            if (command == 19) {
                List<Integer> ids = new ArrayList<>();
                synchronized (DispatchServer.this) {
                    for (Map<String, String> o : table("Order")) if (key3().equals(o.get("driver")) && !"1".equals(o.get("final"))) ids.add(Integer.parseInt(o.get("ID")));
                }
                byte[] list = new byte[ids.size() * 6];
                for (int i = 0; i < ids.size(); i++) putInt(list, i * 6, ids.get(i));
                return list;
            }
            if (command != 56) return new byte[0];
            Map<String, String> p = parse(textAt(body, 39));
            String reply = "";
            try {
                Method m = DispatchServer.class.getMethod(p.get("cmd"), Session.class, Map.class);
                reply = (String) m.invoke(DispatchServer.this, this, p);
            } catch (NoSuchMethodException e) {
                // a command this stand-in does not know yet: bare reply
            }
            return withText(reply);
        }

        /** Sends a frame with the body XOR-ed with the session key (key field 1). */
        public synchronized void send(int command, int number, byte[] body) throws IOException {
            byte[] coded = body.clone();
            for (int i = 0; i < coded.length; i++) coded[i] ^= sessionKey[i % 29];
            write(command, 1, number, coded);
        }

        synchronized void write(int command, int key, int number, byte[] body) throws IOException {
            byte[] frame = new byte[16 + body.length];
            putInt(frame, 0, frame.length);
            putInt(frame, 4, command);
            putInt(frame, 8, key);
            putInt(frame, 12, number);
            System.arraycopy(body, 0, frame, 16, body.length);
            out.write(frame);
            out.flush();
        }
    }

    // ---- HTTP API mode: the command only the API asks (DriverApi.api answers /api/{command}/) ----

    /** The driver's open orders (those packet 19 lists), order_id and status_id each: the app drops the ones not listed. */
    public synchronized String get_my_orders_list(Session s, Map<String, String> p) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> o : table("Order")) {
            if (!s.key3().equals(o.get("driver")) || "1".equals(o.get("final"))) continue;
            Map<String, String> item = new LinkedHashMap<>();
            item.put("order_id", o.get("ID"));
            item.put("status_id", o.get("status"));
            mine.add(item);
        }
        return reply(s, "get_my_orders_list", null, null, "items", "Order", mine);
    }

    // ---- auto-accept robots: the robots' state on the driver's menu, and what a robot takes ----

    /** The default robot n starts from: the data's default row for n, else the general one (without n). */
    synchronized Map<String, String> robotDefault(String n) {
        for (Map<String, String> r : table("Robot")) if ("default".equals(r.get("KEY3")) && n.equals(r.get("n"))) return r;
        return find("Robot", "KEY3", "default");
    }

    /** The driver's info on opening the menu: the robots' state (as the answer to the robot command carries it). */
    public String get_main_driver_info(Session s, Map<String, String> p) {
        return robot(s, new HashMap<>()).replace("</mdv>", pers(s) + "</mdv>");
    }

    /** A new order goes to the first driver on line with a robot switched on whose rule it meets and its source (default 1)
     *  not turned off; the order is his (status 2) and his order ids (packet 19) make the app ask for its card. */
    boolean robotTakes(Map<String, String> order) throws IOException {
        for (Session s : online.values()) {
            synchronized (this) {
                boolean take = !s.driver.getOrDefault("sources_off", ";").contains(";" + order.getOrDefault("source", "1") + ";"), rule = false;
                for (String n : new String[]{"1", "2", "4", "5"}) rule |= "1".equals(robot(s, n).get("enable")) && robotRule(n, robot(s, n), s.driver, order);
                if (!take || !rule) continue;
                order.put("driver", s.key3());
                order.put("status", "2");
                order.put("final", "0");
            }
            try {
                s.send(19, nextNumber(), s.answer(19, null));
            } catch (Exception e) {
                throw new IOException(e);
            }
            return true;
        }
        return false;
    }

    /** Robots 1 and 2: the pick-up within d km of the driver's last position and due within t minutes; robots 4 and 5:
     *  within d km of the robot's point, robot 4 only for a pick-up from its time t to l minutes later. */
    static boolean robotRule(String n, Map<String, String> r, Map<String, String> driver, Map<String, String> order) {
        boolean own = n.equals("1") || n.equals("2");
        String lat = own ? driver.get("lat") : r.get("lat"), lng = own ? driver.get("lon") : r.get("lng");
        if (lat == null || lng == null) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            long due = f.parse(order.get("TimePodachi")).getTime(), from = n.equals("4") ? f.parse(r.get("t")).getTime() : 0;
            double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(Double.parseDouble(order.get("Lat")));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2)
                    * Math.pow(Math.sin(Math.toRadians(Double.parseDouble(order.get("Long")) - Double.parseDouble(lng)) / 2), 2);
            boolean near = 2 * 6371 * Math.asin(Math.sqrt(h)) <= Double.parseDouble(r.get("d"));
            if (own) return near && due - System.currentTimeMillis() <= Long.parseLong(r.get("t")) * 60000;
            return near && (!n.equals("4") || due >= from && due <= from + Long.parseLong(r.get("l")) * 60000);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the current order's card and calls: phones, types, status lists; the client called through the exchange ----

    /** The card fields of the data's OrderCard row of the order as info_order elements; a status list (DCBS, HTPBS, HMPTS,
     *  HEATS, SPCMT: comma separated) as one child per status. The order's tag text (TXTMessage) is empty unless set there;
     *  the number the exchange calls (ClientPhone) stays on the server. */
    synchronized String card(String orderId) {
        Map<String, String> card = find("OrderCard", "order", orderId);
        StringBuilder b = new StringBuilder(card != null && card.containsKey("TXTMessage") ? "" : "<TXTMessage></TXTMessage>");
        if (card != null) for (Map.Entry<String, String> e : card.entrySet()) if (!e.getKey().matches("order|ClientPhone"))
            b.append('<').append(e.getKey()).append('>').append(e.getKey().matches("DCBS|HTPBS|HMPTS|HEATS|SPCMT")
                    ? "<I>" + e.getValue().replace(",", "</I><I>") + "</I>" : esc(e.getValue())).append("</").append(e.getKey()).append('>');
        return b.toString();
    }

    /** Event 59 (the client's call button when the order's card says call_through_ats): the exchange connects the driver's
     *  phone with the client's; the call is kept in table Call. Only for the driver's open order; at the address (status 3)
     *  the client is then told that the car waits: event 9, from which the app counts the waiting. */
    synchronized String callClient(Session s, Map<String, String> p) throws IOException {
        Map<String, String> o = heldOrder(s, p.get("OrderID")), card = find("OrderCard", "order", p.get("OrderID"));
        if (!"59".equals(p.get("Event_ID")) || o == null || card == null) return message(s, "No call for this order");
        Map<String, String> call = new LinkedHashMap<>();
        call.put("order", o.get("ID"));
        call.put("from", s.driver.get("phone"));
        call.put("to", card.getOrDefault("ClientPhone", ""));
        table("Call").add(call);
        if ("3".equals(o.get("status"))) orderEvent(s, o.get("ID"), 9);
        return message(s, "Calling " + o.get("name_client") + ": wait for the call to your phone");
    }

    // ---- chats, news and photo control: what the dispatcher sends ----

    /** The news as the app keeps them (list_news: News ID, Title, text); who has read one stays here. */
    public synchronized String list_news(Session s, Map<String, String> p) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> n : table("News")) {
            Map<String, String> item = new LinkedHashMap<>(n);
            item.remove("read");
            items.add(item);
        }
        return reply(s, "list_news", null, null, "items", "News", items);
    }

    /** The dispatcher gives a driver an order: it is his (status 2), and packet 19 brings him the list of his open orders. */
    public boolean assignOrder(String orderId, String key3) throws Exception {
        Map<String, String> o = find("Order", "ID", orderId);
        Session s = online.get(key3);
        if (o == null || s == null) return false;
        synchronized (this) {
            o.put("driver", key3);
            o.put("status", "2");
            o.put("final", "0");
        }
        s.send(19, nextNumber(), s.answer(19, null));
        return true;
    }

    /** The dispatcher adds news: it joins the data and every driver on line gets the news again. */
    public void addNews(String title, String text) throws IOException {
        synchronized (this) {
            Map<String, String> n = new LinkedHashMap<>();
            n.put("ID", "" + (table("News").size() + 1));
            n.put("Title", title);
            n.put(TEXT, text);
            table("News").add(n);
        }
        for (Session s : online.values()) s.send(56, nextNumber(), withText(list_news(s, null)));
    }

    /** The dispatcher asks the driver for photos (fotocontrol): the data's PhotoTask rows under a new task UUID, kept in
     *  table PhotoControl; the photos come back through the upload service (Command photo_control, that UUID). */
    public boolean askPhotos(String key3) throws IOException {
        Session s = online.get(key3);
        if (s == null) return false;
        String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
        StringBuilder b = new StringBuilder("<mdv ver=\"1\" command=\"fotocontrol\" UUID=\"" + uuid + "\">");
        synchronized (this) {
            for (Map<String, String> t : table("PhotoTask")) b.append(element("Task", t, ""));
            table("PhotoControl").add(new LinkedHashMap<>(Map.of("KEY3", key3, "UUID", uuid)));
        }
        s.send(56, nextNumber(), withText(b.append("</mdv>").toString()));
        return true;
    }

    // ---- the main screen's menu: balance, driver events ----

    /** A txt_msg as the app reads it, XML or JSON: the text with its title, shown as a dialog or (hide) as a bar. */
    static String txtMsg(Session s, String title, String text, String mode) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("ShowTime", "5");
        f.put("SoundTime", "0");
        f.put("TXTMessage", text);
        f.put("MessageMode", mode);
        f.put("Title", title);
        return reply(s, "txt_msg", null, f, null, null, null);
    }

    /** A driver event from the menu (Event_ID 51..69 of the data's EventType: late, waiting, called the client, alarm):
     *  kept with the driver's open order and position for the dispatcher; an event the data does not know is refused. */
    public synchronized String event_message(Session s, Map<String, String> p) throws IOException {
        if ("59".equals(p.get("Event_ID"))) return callClient(s, p);
        Map<String, String> type = find("EventType", "ID", p.get("Event_ID"));
        if (type == null) return txtMsg(s, "Event", "Unknown event " + p.get("Event_ID"), "dialog");
        Map<String, String> e = new LinkedHashMap<>();
        e.put("KEY3", s.key3());
        e.put("Event_ID", type.get("ID"));
        e.put("order", "");
        for (Map<String, String> o : table("Order")) if (s.key3().equals(o.get("driver")) && !"1".equals(o.get("final"))) e.put("order", o.get("ID"));
        for (String k : new String[]{"lat", "lon", "teletime"}) e.put(k, p.getOrDefault(k, ""));
        table("Event").add(e);
        return txtMsg(s, type.get("Name"), "The dispatcher has it", "hide");
    }

    /** A client taken on board with a board tariff (the tariffs dialog): a new order of this driver, client on board
     *  (status 5), priced from the tariff's minimum; answered with its ID and start (the driver's zone). */
    public synchronized String add_board_order(Session s, Map<String, String> p) {
        Map<String, String> t = find("Tariff", "ID", p.get("tariffs"));
        if (t == null) return txtMsg(s, "Board order", "Unknown tariff " + p.get("tariffs"), "dialog");
        int id = 1000;
        for (Map<String, String> o : table("Order")) id = Math.max(id, Integer.parseInt(o.get("ID")));
        Map<String, String> zone = find("Zone", "ID", s.driver.get("Zone")), o = new LinkedHashMap<>();
        String start = "On board" + (zone == null ? "" : ", " + zone.get("Z_Name"));
        String[] k = {"ID", "Zone", "OrderInfo", "Comment", "NearestTime", "TimePodachi", "Lat", "Long", "short_info_param1", "short_info_param2",
                "short_info_param3", "name_client", "is_disable", "driver", "status", "final", "Tariff"};
        String[] v = {"" + (id + 1), s.driver.getOrDefault("Zone", ""), start, "", "0", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()),
                p.getOrDefault("lat", "0"), p.getOrDefault("lon", "0"), t.get("MinMoney"), "Cash", "", "", "0", s.key3(), "5", "0", t.get("ID")};
        for (int i = 0; i < k.length; i++) o.put(k[i], v[i]);
        table("Order").add(o);
        Map<String, String> f = new LinkedHashMap<>();
        f.put("OrderID", o.get("ID"));
        f.put("StartAddress", start);
        return reply(s, "add_board_order", null, f, null, null, null);
    }

    // ---- the remaining screens: the driver's photo in the profile ----

    /** The driver's photo (the data's DriverPhoto row) as the menu's driver info announces it: the app asks for it when
     *  UUID or PhotoLastCh differ from the ones it keeps. */
    synchronized String pers(Session s) {
        Map<String, String> ph = find("DriverPhoto", "KEY3", s.key3());
        return "<Pers DisEdit=\"0\" UUID=\"" + (ph == null ? "" : ph.get("UUID")) + "\" PhotoLastCh=\"" + (ph == null ? "" : ph.get("PhotoLastCh")) + "\"/>";
    }

    /** The driver's photo: UUID, PhotoLastCh and the picture (a plain PNG of the row's size and colour) in Base64. */
    public synchronized String get_photo_profile(Session s, Map<String, String> p) throws IOException {
        Map<String, String> ph = find("DriverPhoto", "KEY3", s.key3()), f = new LinkedHashMap<>();
        if (ph == null) return message(s, "No photo");
        f.put("UUID", ph.get("UUID"));
        f.put("PhotoLastCh", ph.get("PhotoLastCh"));
        f.put(s.json ? "photo" : TEXT, java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(DriverApi.png(Integer.parseInt(ph.get("w")),
                Integer.parseInt(ph.get("h")), Integer.parseInt(ph.get("rgb"), 16), 0, new ArrayList<>())));
        return s.json ? reply(s, "get_photo_profile", null, f, null, null, null) : reply(s, "get_photo_profile", null, null, null, "Photo", List.of(f));
    }

    // ---- tariffs: the tariff the current order's screen asks for, as the app's tariff parsers read it ----

    /** update_request of type get_tariff (the order's tariff is not on the phone): answered with apply_tariff, the data's
     *  pay types, extras and that tariff; other types get the bare reply. */
    public synchronized String update_request(Session s, Map<String, String> p) {
        if (!"get_tariff".equals(p.get("type"))) return "";
        Map<String, String> t = find("Tariff", "ID", p.get("tariff_uuid"));
        if (t == null) return message(s, "Unknown tariff " + p.get("tariff_uuid"));
        return "<mdv ver=\"1\" command=\"apply_tariff\" tariff_uuid=\"" + esc(t.get("ID")) + "\">" + tariffDocument(t) + "</mdv>";
    }

    /** The tariff sections: TypePay, Opt_Equipment (the extras), Tariffs with the tariff's landing (MinMoney), its price per
     *  km, waiting the driver switches on by hand (FlagActive 6, MinuteCost a minute), waiting at the address once the client
     *  is told (FlagActive 3, the same rate, outside zone 3, the airport) and its extras' prices (TariffExtra), and the pay types it takes (TTP: all). */
    synchronized String tariffDocument(Map<String, String> t) {
        String day = " StartTime=\"00:00:00\" EndTime=\"23:59:59\"", zones = " ZoneIn_ID=\"0\" ZoneNotIn_ID=\"0\" MarginRound_ID=\"0\"";
        StringBuilder b = new StringBuilder("<TypePay>");
        for (Map<String, String> pay : table("TypePay")) b.append(element("I", pay, ""));
        b.append("</TypePay><Opt_Equipment>");
        for (Map<String, String> e : table("Equip")) b.append(element("I", e, ""));
        b.append("</Opt_Equipment><Tariffs><T ID=\"").append(esc(t.get("ID"))).append("\" Name=\"").append(esc(t.get("Name")))
                .append("\" TimeStartIsDial=\"0\" TimeStartIsDialShort=\"0\" IsBoard=\"0\">")
                .append("<I Name=\"FixMoney\" ID=\"1\" FlagActive=\"0\" MarginCaption=\"Landing\" Money=\"").append(t.get("MinMoney")).append('"').append(day).append("/>")
                .append("<I Name=\"DistMoney\" ID=\"2\" FlagActive=\"0\" MarginCaption=\"Distance\" MinuteStart=\"0\" RunStart=\"0\" RunLen=\"1000\" ParamStartOnlyZone=\"0\" Money=\"")
                .append(t.get("KmCost")).append('"').append(day).append(zones).append("/>")
                .append("<I Name=\"TimeMoney\" ID=\"3\" FlagActive=\"6\" MarginCaption=\"Waiting\" StartMinute=\"0\" MinuteLen=\"1000\" UseNotGPS=\"0\" MinuteCost=\"")
                .append(t.get("MinuteCost")).append('"').append(day).append(zones).append("/>")
                .append("<I Name=\"TimeMoney\" ID=\"5\" FlagActive=\"3\" MarginCaption=\"Waiting at the address\" StartMinute=\"0\" MinuteLen=\"1000\" UseNotGPS=\"0\" MinuteCost=\"")
                .append(t.get("MinuteCost")).append('"').append(day).append(" ZoneIn_ID=\"0\" ZoneNotIn_ID=\"3\" MarginRound_ID=\"0\"/>")
                .append("<I Name=\"OptEquip\" ID=\"4\" SOPE=\"0\" MarginCaption=\"Extras\"").append(day).append('>');
        for (Map<String, String> x : table("TariffExtra")) if (t.get("ID").equals(x.get("tariff")))
            b.append("<E ID=\"").append(x.get("equip")).append("\" M=\"").append(x.get("M")).append("\" P=\"0\"/>");
        b.append("</I><I Name=\"TTP\">");
        for (Map<String, String> pay : table("TypePay")) b.append("<P TP_ID=\"").append(pay.get("ID")).append("\"/>");
        return b.append("</I></T></Tariffs>").toString();
    }

    // ---- the taxi service's configuration: the files the app keeps by type (its table ConfFile) ----

    /** The configuration files: 1 the order statuses (OrderStatus rows with their button's drawable ico), 2 the transitions
     *  between them for orders without their own (Transition: main_stat -> to_stat1 left button, to_stat2 right one), 3 the
     *  drawer's menu (Menu: ID = group * 100 + place, RC = the action code, RC 2000 + n opens group n), 4 the GPS send
     *  timings (the Timing row's attributes, each a Param). A file's UUID is made from its text: a changed file is a new one. */
    public synchronized List<Map<String, String>> confFiles() {
        String[][] kinds = {{"1", "statuses", "OrderStatus", "status"}, {"2", "transitions", "Transition", "item"}, {"3", "buttons", "Menu", "button"},
                {"4", "timings", "Timing", ""}};
        List<Map<String, String>> files = new ArrayList<>();
        for (String[] k : kinds) {
            StringBuilder b = new StringBuilder("<" + k[1] + ">");
            for (Map<String, String> r : table(k[2])) {
                if (!k[3].isEmpty()) b.append(element(k[3], r, ""));
                else for (Map.Entry<String, String> a : r.entrySet()) b.append('<').append(a.getKey()).append(" Param=\"").append(esc(a.getValue())).append("\"/>");
            }
            Map<String, String> file = new LinkedHashMap<>();
            String text = b.append("</").append(k[1]).append('>').toString();
            file.put("UUID", java.util.UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString());
            file.put("Type", k[0]);
            file.put(TEXT, text);
            files.add(file);
        }
        return files;
    }

    /** The sum the authorization sends (CheckSumm): of the files' UUIDs, so it changes with any file. */
    String confSum() {
        CRC32 crc = new CRC32();
        for (Map<String, String> f : confFiles()) crc.update(f.get("UUID").getBytes(StandardCharsets.UTF_8));
        return "" + crc.getValue();
    }

    /** The configuration files (asked for when the authorization's CheckSumm is not the one the app keeps), with that sum. */
    public String list_conf_files(Session s, Map<String, String> p) {
        return reply(s, "list_conf_files", Map.of("CheckSumm", confSum()), null, "items", "ConfFile", confFiles());
    }

    // ---- the flight schedule and the driver's feedback ----

    /** The flight schedule (TFligthSchedule posts to the PortFligthSchedule port of the first server): the data's Flight rows
     *  by airport, arrivals (direction in) and departures (out), in the JSON the screen parses. */
    void flights(HttpExchange ex) throws IOException {
        form(ex);
        Map<String, Map<String, StringBuilder>> airports = new LinkedHashMap<>();
        synchronized (this) {
            for (Map<String, String> f : table("Flight")) {
                Map<String, String> item = new LinkedHashMap<>(f);
                item.remove("airport");
                item.remove("direction");
                Map<String, StringBuilder> a = airports.computeIfAbsent(f.get("airport"), k -> new LinkedHashMap<>(Map.of("in", new StringBuilder(), "out", new StringBuilder())));
                StringBuilder list = a.get(f.get("direction"));
                list.append(list.length() > 0 ? "," : "").append(json(item));
            }
        }
        StringBuilder b = new StringBuilder("{\"Result\":\"Done\",\"ErrTXT\":\"\",\"airoport\":[");
        for (Map.Entry<String, Map<String, StringBuilder>> a : airports.entrySet())
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"Name\":\"").append(a.getKey()).append("\",\"direction_in\":[")
                    .append(a.getValue().get("in")).append("],\"direction_out\":[").append(a.getValue().get("out")).append("]}");
        answer(ex, b.append("]}").toString());
    }

    /** The driver's message to the dispatcher (TFeedBack: email, msg): kept in table Feedback with the driver and the time. */
    public synchronized String feedback(Session s, Map<String, String> p) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("KEY3", s.key3());
        f.put("email", p.getOrDefault("email", ""));
        f.put(TEXT, p.getOrDefault(TEXT, ""));
        f.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        table("Feedback").add(f);
        return txtMsg(s, "Feedback", "The dispatcher has your message", "hide");
    }
}
