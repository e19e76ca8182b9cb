package com.mivorio.dev325277.app455805;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in radio server for runs and tests (not the app's code): a JDK HTTP server on loopback at
 * the caller's port, standing in for the internet radio stations the app plays.
 * <ul>
 * <li>/alpha/, /beta/, /gamma/: live stations streaming silent MP3 frames at their bitrate for as
 * long as a listener stays connected;</li>
 * <li>/{station}/7.html: the station's SHOUTcast status page, computed from its state
 * (currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle);</li>
 * <li>/beta.pls and /gamma.m3u: links to the beta and gamma streams;</li>
 * <li>/files/tune.mp3 and /files/page.html: plain files.</li>
 * </ul>
 */
public class RadioServer {
    /** One station's state; unique listeners are counted by client address, as SHOUTcast does. */
    private static final class Station {
        final String title;
        final int bitrate;
        final int maxListeners = 32;
        final Set<InetAddress> addresses = new HashSet<>();
        int listeners;
        int peak;
        String song;

        Station(String title, int bitrate, String song) {
            this.title = title;
            this.bitrate = bitrate;
            this.song = song;
        }
    }

    private final int port;
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public RadioServer(int port) {
        this.port = port;
        stations.put("alpha", new Station("Alpha Radio", 128, "Morning News"));
        stations.put("beta", new Station("Beta FM", 64, "Summer Hits"));
        stations.put("gamma", new Station("Gamma Jazz", 96, "Take Five"));
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A thread per exchange, so listeners stream side by side with other requests
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        running = true;
        server.start();
    }

    // Closes the port and every connection, and wakes the streaming threads so they end at once
    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public void setSong(String station, String song) {
        Station s = stations.get(station);
        synchronized (s) {
            s.song = song;
        }
    }

    public int listeners(String station) {
        Station s = stations.get(station);
        synchronized (s) {
            return s.listeners;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + port + "/";
        String[] parts = path.substring(1).split("/", -1);
        Station station = stations.get(parts[0]);
        if (station != null && parts.length == 2 && parts[1].isEmpty()) {
            stream(exchange, station);
        } else if (station != null && parts.length == 2 && parts[1].equals("7.html")) {
            String body;
            synchronized (station) {
                body = station.listeners + ",1," + station.peak + "," + station.maxListeners + ","
                        + station.addresses.size() + "," + station.bitrate + "," + station.song;
            }
            send(exchange, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>");
        } else if (path.equals("/beta.pls")) {
            send(exchange, "audio/x-scpls", "[playlist]\nFile1=" + base + "beta/\nTitle1=Beta FM\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
        } else if (path.equals("/gamma.m3u")) {
            send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Gamma Jazz\n" + base + "gamma/\n");
        } else if (path.equals("/files/tune.mp3")) {
            send(exchange, "audio/mpeg", silence(128, 200));
        } else if (path.equals("/files/page.html")) {
            send(exchange, "text/html", "<html><body><p>Evening Show: last night's programme.</p></body></html>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    // Streams chunked, a little every 50 ms, until the listener goes (a write fails) or the server stops
    private void stream(HttpExchange exchange, Station station) {
        synchronized (station) {
            station.listeners++;
            station.peak = Math.max(station.peak, station.listeners);
            station.addresses.add(exchange.getRemoteAddress().getAddress());
        }
        byte[] chunk = silence(station.bitrate, 2);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station.title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(station.bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server is stopping
        } finally {
            synchronized (station) {
                station.listeners--;
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // MPEG-1 layer III frames (44.1 kHz, mono) whose empty side information decodes to silence
    private static byte[] silence(int kbps, int frames) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int index = 0;
        while (rates[index] != kbps) {
            index++;
        }
        int size = 144000 * kbps / 44100;
        byte[] bytes = new byte[size * frames];
        for (int i = 0; i < bytes.length; i += size) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) (index << 4);
            bytes[i + 3] = (byte) 0xC4;
        }
        return bytes;
    }
}
