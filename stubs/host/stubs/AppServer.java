// Stand-in for the app's web server (www.app-server.example and the other *.example hosts), which
// cannot be had: a small working replacement on the JDK's HTTP server, keeping its data in
// memory. It routes by path alone, so every host name reaches it once the JVM's proxy settings
// point at it (route): plain HTTP on its port, and HTTPS (the app's service path) through a
// CONNECT relay to its TLS side, whose key for www.app-server.example keytool makes once in
// target/server-key.p12. Run on its own it prints its port and its relay's port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppServer {
    static class Owner {
        int id;
        String name, password, phone, email;
    }

    static class Event {
        int id, ownerId;
        String guid, type, name, organizers, date, card, password, place, latitude, longitude,
                youtube, link, lang, bus, partner = "", partner2 = "";
        byte[] picture;
        List<String> invited = new ArrayList<String>();
    }

    private static final File KEY_STORE = new File("target/server-key.p12");
    private static final String KEY_PASSWORD = "eshurim";

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket relay;
    private final String banner1, banner2;
    private final Map<String, Owner> ownersByPhone = new HashMap<String, Owner>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final List<Event> events = new ArrayList<Event>();
    private final Map<Integer, byte[]> tempPictures = new HashMap<Integer, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int nextOwnerId = 1, nextEventId = 1, statsReports = 0;
    private final Map<String, Boolean> overTls = new HashMap<String, Boolean>();

    public AppServer(int port, String banner1, String banner2) throws IOException {
        this.banner1 = banner1;
        this.banner2 = banner2;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        relay = relay(secureServer.getAddress().getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port of the CONNECT relay that HTTPS requests take to the TLS side. */
    public int getSecurePort() {
        return relay.getLocalPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        secureServer.stop(0);
        relay.close();
    }

    /**
     * Points this JVM at the replacement: HTTP through its port, HTTPS through its relay, and
     * trusts its key, as a device that holds the server's certificate would.
     */
    public static void route(int port, int securePort) throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(securePort));
        HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
    }

    /** TLS with the replacement's key (server side) or trusting it (client side). */
    public static synchronized SSLContext context(boolean server) throws IOException {
        try {
            if (!KEY_STORE.exists()) {
                KEY_STORE.getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "server", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.app-server.example",
                        "-ext", "SAN=dns:www.app-server.example", "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                        "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, KEY_PASSWORD.toCharArray());
            }
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, KEY_PASSWORD.toCharArray());
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT on a new local port and relays that connection to the local port given. */
    public static ServerSocket relay(int upstreamPort) throws IOException {
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket client = relay.accept();
                    new Thread(() -> tunnel(client, upstreamPort)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return relay;
    }

    private static void tunnel(Socket client, int upstreamPort) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), upstreamPort)) {
            InputStream in = c.getInputStream();
            for (int b, lineEnds = 0; lineEnds < 4 && (b = in.read()) != -1; )
                lineEnds = (b == '\r' || b == '\n') ? lineEnds + 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            up.start();
            upstream.getInputStream().transferTo(c.getOutputStream());
            up.join();
        } catch (IOException | InterruptedException e) {
            // either side closed
        }
    }

    /** Whether the last request for that file (login.php…) came over TLS; null when none came. */
    public synchronized Boolean cameOverTls(String file) {
        return overTls.get(file);
    }

    /** How many statistics reports (stats.php) arrived. */
    public synchronized int getStatsReports() {
        return statsReports;
    }

    /** The owner a push token was registered for, or null. */
    public synchronized Integer getTokenOwner(String regId) {
        return tokens.get(regId);
    }

    public static void main(String[] args) throws Exception {
        AppServer s = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                "ca-app-pub-0000000000000000/1000000001", "ca-app-pub-0000000000000000/1000000002");
        System.out.println(s.getPort() + " " + s.getSecurePort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String file = path.substring(path.lastIndexOf('/') + 1);
            if (file.equals("uploadtemp.php")) {
                synchronized (this) {
                    tempPictures.put(Integer.valueOf(query.get("id")), body);
                }
                reply(ex, 200, "".getBytes());
                return;
            }
            if (file.endsWith(".jpg")) {
                byte[] picture = picture(path);
                if (picture == null)
                    reply(ex, 404, "".getBytes());
                else
                    reply(ex, 200, picture);
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String answer;
            synchronized (this) {
                overTls.put(file, ex instanceof HttpsExchange);
                answer = answer(file, form);
            }
            if (answer == null)
                reply(ex, 404, "<html><body>Not found</body></html>".getBytes());
            else
                reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(ex, 500, "<html><body>Error</body></html>".getBytes());
        }
    }

    private synchronized byte[] picture(String path) {
        String[] parts = path.split("/");
        String folder = parts[parts.length - 2];
        String name = parts[parts.length - 1];
        if (folder.equals("tempcards") && name.startsWith("IMG_"))
            return tempPictures.get(Integer.valueOf(name.substring(4, name.length() - 4)));
        for (Event e : events)
            if (folder.equals(String.valueOf(e.ownerId)) && name.equals(e.guid + ".jpg"))
                return e.picture;
        return null;
    }

    private String answer(String file, Map<String, String> f) {
        switch (file) {
            case "login.php": {
                String phone = f.get("phone");
                Owner o = ownersByPhone.get(phone);
                if (o == null) {
                    o = new Owner();
                    o.id = nextOwnerId++;
                    o.name = f.get("name");
                    o.password = f.get("password");
                    o.phone = phone;
                    o.email = f.get("email");
                    ownersByPhone.put(phone, o);
                } else if (!o.password.equals(f.get("password")))
                    return "0";
                return String.valueOf(o.id);
            }
            case "register.php":
                tokens.put(f.get("regId"), Integer.valueOf(f.get("ownerid")));
                return "";
            case "unregister.php":
                tokens.remove(f.get("regId"));
                return "";
            case "addevent.php": {
                Event e = new Event();
                e.id = nextEventId++;
                e.ownerId = Integer.parseInt(f.get("ownerid"));
                e.guid = f.get("guid");
                e.password = newPassword();
                fill(e, f);
                events.add(e);
                return String.valueOf(e.id);
            }
            case "editevent.php": {
                Event e = find(f.get("guid"));
                if (e == null || e.ownerId != Integer.parseInt(f.get("ownerid")))
                    return "0";
                fill(e, f);
                return String.valueOf(e.id);
            }
            case "getallevents.php": {
                List<Event> list = new ArrayList<Event>();
                for (Event e : events)
                    if (String.valueOf(e.ownerId).equals(f.get("id")))
                        list.add(e);
                return eventsXml(list);
            }
            case "getallparentsevents.php": {
                List<Event> list = new ArrayList<Event>();
                for (Event e : events)
                    if (!String.valueOf(e.ownerId).equals(f.get("id")) && isPartner(e, f.get("phone")))
                        list.add(e);
                return eventsXml(list);
            }
            case "getevent.php": {
                List<Event> list = new ArrayList<Event>();
                Event e = find(f.get("guid"));
                if (e != null && (String.valueOf(e.ownerId).equals(f.get("id")) || isPartner(e, f.get("phone"))))
                    list.add(e);
                return eventsXml(list);
            }
            case "getpassword.php": {
                Event e = find(f.get("guid"));
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><events>");
                if (e != null && String.valueOf(e.ownerId).equals(f.get("id")))
                    sb.append("<event><id>").append(e.id).append("</id><eventpassword>")
                            .append(esc(e.password)).append("</eventpassword></event>");
                return sb.append("</events>").toString();
            }
            case "deleteevent.php": {
                Event e = find(f.get("key"));
                if (e == null || !String.valueOf(e.ownerId).equals(f.get("id")))
                    return "1";
                events.remove(e);
                return "0";
            }
            case "addownerphone.php": {
                Event e = find(f.get("guid"));
                if (e == null || !String.valueOf(e.ownerId).equals(f.get("ownerid")))
                    return "1";
                e.partner = f.get("phone");
                return "0";
            }
            case "addcontacts.php": {
                Event e = find(f.get("guid"));
                int added = 0;
                if (e != null) {
                    int size = Integer.parseInt(f.get("size"));
                    for (int i = 1; i <= size; i++) {
                        String phone = f.get("phone" + i);
                        if (phone != null && !phone.isEmpty() && !e.invited.contains(phone)) {
                            e.invited.add(phone);
                            added++;
                        }
                    }
                }
                return String.valueOf(added);
            }
            case "getbanners.php":
                return "<?xml version=\"1.0\"?><banners><banner><banner1>" + esc(banner1) + "</banner1><banner2>"
                        + esc(banner2) + "</banner2></banner></banners>";
            case "stats.php":
                statsReports++;
                return "";
            default:
                return null;
        }
    }

    private void fill(Event e, Map<String, String> f) {
        e.type = f.get("type");
        e.name = f.get("name");
        e.organizers = f.get("organizers");
        e.date = f.get("date");
        e.card = f.get("card");
        e.place = f.get("place");
        e.latitude = f.get("latitude");
        e.longitude = f.get("longitude");
        e.youtube = f.get("youtube");
        e.link = f.get("link");
        e.lang = f.containsKey("lang") ? f.get("lang") : "0";
        e.bus = f.containsKey("bus") ? f.get("bus") : "0";
        if (f.get("picture") != null && !f.get("picture").isEmpty() && tempPictures.containsKey(e.ownerId))
            e.picture = tempPictures.remove(e.ownerId);
        e.invited.clear();
        int size = f.containsKey("invitedsize") ? Integer.parseInt(f.get("invitedsize")) : 0;
        for (int i = 1; i <= size; i++)
            e.invited.add(f.get("user" + i));
    }

    private Event find(String guid) {
        for (Event e : events)
            if (e.guid.equals(guid))
                return e;
        return null;
    }

    private static boolean isPartner(Event e, String phone) {
        String p = phone == null ? "" : phone.replace("+", "");
        return !p.isEmpty() && (p.equals(e.partner.replace("+", "")) || p.equals(e.partner2.replace("+", "")));
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String eventsXml(List<Event> list) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><events>");
        for (Event e : list) {
            sb.append("<event>");
            tag(sb, "id", String.valueOf(e.id));
            tag(sb, "ownerid", String.valueOf(e.ownerId));
            tag(sb, "eventuniqid", e.guid);
            tag(sb, "eventType", e.type);
            tag(sb, "eventname", e.name);
            tag(sb, "eventorganizers", e.organizers);
            tag(sb, "eventdate", e.date);
            tag(sb, "eventcard", e.card);
            tag(sb, "isimage", e.picture != null ? "1" : "0");
            tag(sb, "eventpassword", e.password);
            tag(sb, "eventplace", e.place);
            tag(sb, "Latitude", e.latitude);
            tag(sb, "Longitude", e.longitude);
            tag(sb, "eventyoutube", e.youtube);
            tag(sb, "placelink", e.link);
            tag(sb, "invitedlist", String.join(",", e.invited));
            tag(sb, "lang", e.lang);
            tag(sb, "bus", e.bus);
            tag(sb, "partner", e.partner);
            tag(sb, "partner2", e.partner2);
            sb.append("</event>");
        }
        return sb.append("</events>").toString();
    }

    private static void tag(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(esc(value == null ? "" : value))
                .append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty())
            return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
