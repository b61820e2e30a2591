/*
 * Stands in for every host the app reaches: its PHP web service (any host, path
 * .../webService/<method>[/<arg>...], answered by WebService), OpenWeatherMap (/data/2.5/weather) and
 * the media host (category images and product thumbnails under /media/, product images under /app/,
 * user pictures /media/images/clients/img/USER_IMG_<id>.jpg). One JDK HttpServer on 127.0.0.1 that the
 * JVM reaches as its http proxy, so no URL in the app changes. An https URL (sign-up, login, the
 * synchronisation and the DAOs' web-service calls) comes as CONNECT
 * to a second local port (the JDK server cannot take CONNECT), which ends TLS with a key pair made at
 * start and hands the plain request to the same HttpServer.
 */
package com.norlano.totalcarcare.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {

    /** Set once the server runs: Robolectric loads this class once per sandbox, the server is one per JVM. */
    public static final String PORT_PROPERTY = "totalcarcare.server.port";
    private static final String CERT_PROPERTY = "totalcarcare.server.cert";

    private static final Pattern USER_PICTURE = Pattern.compile("/media/images/clients/img/USER_IMG_(\\d+)\\.jpg");

    private LocalServer() {
    }

    /** Starts the server once per JVM and points the JVM's http and https proxies at it; returns its port. */
    public static synchronized int start() throws Exception {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) {
            trustCertificate(); // Robolectric puts its own default hostname verifier back before each test
            return Integer.parseInt(running);
        }
        WebService.load(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", LocalServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(LocalServer::daemon));
        http.start();
        int port = http.getAddress().getPort();

        // a key pair for TLS, made by the JDK's keytool, trusted by this JVM's https connections
        File store = File.createTempFile("localserver", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=LocalServer", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "localserver", "-keypass", "localserver").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "localserver".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "localserver".toCharArray());
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        final Certificate cert = keys.getCertificate("server");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);
        // From here on, https connections in this JVM trust only the certificate made above, not
        // the certificate authorities the JDK trusts by default, so the handshake succeeds only
        // with this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        System.setProperty(CERT_PROPERTY, Base64.getEncoder().encodeToString(cert.getEncoded()));
        trustCertificate();

        ServerSocket connect = new ServerSocket(0, 50, loopback);
        daemon(() -> {
            while (true) {
                try {
                    Socket client = connect.accept();
                    daemon(() -> tunnel(client, serverTls, port)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + connect.getLocalPort());
        System.setProperty(PORT_PROPERTY, "" + port);
        return port;
    }

    /** The certificate names no host: any host name is accepted from this server's certificate. */
    private static void trustCertificate() {
        byte[] cert = Base64.getDecoder().decode(System.getProperty(CERT_PROPERTY));
        // Replaces the JDK's default host name check, which would refuse this certificate because
        // the host asked for is not named in it. This check passes only when the server's leaf
        // certificate is byte for byte the one made in start.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return Arrays.equals(session.getPeerCertificates()[0].getEncoded(), cert);
            } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
                return false;
            }
        });
    }

    /** data.json beside this source file, from the project folder (the working folder of tests). */
    private static File dataFile() {
        String base = System.getProperty("basedir", System.getProperty("user.dir"));
        return new File(base, "stubs/server/com/norlano/totalcarcare/server/data.json");
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "local-server");
        thread.setDaemon(true);
        return thread;
    }

    // ---- https: CONNECT, then TLS, then the plain bytes to the HttpServer

    private static void tunnel(Socket client, SSLContext tls, int httpPort) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                client.close();
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            client.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
            secure.setUseClientMode(false);
            Socket plain = new Socket("127.0.0.1", httpPort);
            daemon(() -> copy(secure, plain)).start();
            copy(plain, secure);
        } catch (IOException | RuntimeException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- requests

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "NO");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readBody(exchange, params, files);

        String[] segments = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            if (segments[i].equals("webService")) {
                List<String> args = new ArrayList<>();
                for (int j = i + 2; j < segments.length; j++) {
                    args.add(URLDecoder.decode(segments[j], "UTF-8"));
                }
                return WebService.call(URLDecoder.decode(segments[i + 1], "UTF-8"), args, params, files);
            }
        }
        if (path.endsWith("/data/2.5/weather")) {
            return weather(params);
        }
        Matcher picture = USER_PICTURE.matcher(path);
        if (picture.matches()) {
            byte[] jpeg = WebService.photo(Integer.parseInt(picture.group(1)));
            return jpeg == null ? Reply.text(404, "") : new Reply(200, "image/jpeg", jpeg);
        }
        if (path.startsWith("/media/") && WebService.isPicture("media", path.substring(7))
                || path.startsWith("/app/") && WebService.isPicture("app", path.substring(5))) {
            return new Reply(200, "image/png", png(path.hashCode() & 0xffffff));
        }
        return Reply.text(404, "");
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) {
            return;
        }
        if (type != null && type.startsWith("application/json")) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } else if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(new String(body, StandardCharsets.ISO_8859_1),
                    "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
        } else {
            readForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void readForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** multipart/form-data as VMHHTTP writes it: text parts, and file parts (with a filename). The first
     * part of a name wins (VMHHTTP sends a JSON array value as one part per element). */
    private static void readMultipart(String body, String boundary, Map<String, String> params,
                                      Map<String, byte[]> files) {
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                files.putIfAbsent(name.group(1), bytes);
            } else {
                params.putIfAbsent(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- OpenWeatherMap stand-in: kelvin temperature from the latitude and the local solar hour,
    // a French description and its icon code picked from the coordinates

    private static final String[][] WEATHER = {{"01", "ciel dégagé"}, {"02", "peu nuageux"},
            {"03", "partiellement nuageux"}, {"04", "couvert"}, {"10", "légère pluie"}, {"50", "brume"}};

    private static Reply weather(Map<String, String> params) throws Exception {
        double lat;
        double lon;
        try {
            // Only lat and lon are read. The real OpenWeatherMap service also needs an appid key,
            // answers 401 without one, and honours units and lang. Here a missing key is accepted
            // and the temperature is always in kelvin, which the real service gives only when
            // units is not set.
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (RuntimeException e) {
            return new Reply(400, "application/json; charset=utf-8",
                    "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The local hour is the UTC hour shifted by one hour per 15 degrees of longitude, and
        // floorMod keeps it in 0..23. At 23:00 UTC and lon 30 it is 23 + 2 = 25, so 1, which
        // counts as night.
        int hour = (int) Math.floorMod(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
                + Math.round(lon / 15), 24);
        boolean day = hour >= 6 && hour < 18;
        // The real service reports observed weather; here the sky depends only on the whole
        // degrees of the coordinates, so the same place always gets the same sky. For lat 48.86,
        // lon 2.35 the index is (48 × 31 + 2 × 17) mod 6 = 1522 mod 6 = 4, which is light rain
        // with icon 10.
        String[] sky = WEATHER[Math.floorMod((int) Math.floor(lat) * 31 + (int) Math.floor(lon) * 17, WEATHER.length)];
        // The temperature falls with distance from the equator and gains or loses 3 K for day or
        // night, rounded to two decimals. For lat 48.86 by day it is 273.15 + 30 - 0.45 × 48.86 +
        // 3 = 284.16 K, about 11 °C.
        double kelvin = Math.round((273.15 + 30 - 0.45 * Math.abs(lat) + (day ? 3 : -3)) * 100) / 100.0;
        // The real service puts an English group name such as Clear or Rain in main; here main
        // holds the same French text as description. The real reply also carries a numeric
        // condition id and fields such as wind, sys and name, which this reply does not have.
        JSONObject condition = new JSONObject().put("main", sky[1]).put("description", sky[1])
                .put("icon", sky[0] + (day ? "d" : "n"));
        JSONObject reply = new JSONObject()
                .put("coord", new JSONObject().put("lat", lat).put("lon", lon))
                .put("weather", new JSONArray().put(condition))
                .put("main", new JSONObject().put("temp", kelvin))
                .put("cod", 200);
        return Reply.json(reply);
    }

    /** A plain 16 x 16 PNG of one colour, the placeholder for every picture of the shop. */
    private static byte[] png(int rgb) throws IOException {
        int w = 16;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < w; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** One reply: status, content type, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
