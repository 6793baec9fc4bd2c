package com.rallatro.basicapp;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' link to the stand-in backend (stubs/server/backend): one server per JVM, found
 * through the System properties that DataManager reads, so every Robolectric sandbox shares it.
 */
public final class Backend {
    private Backend() { }

    /** The queue emulator that stubs/azurite/start.sh starts, and azurite's published dev key. */
    static final String ANALYTICS_QUEUE = "http://127.0.0.1:10001/mocdash";
    static final String ANALYTICS_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Starts the server once per JVM on an ephemeral 127.0.0.1 port (unless System property
     * basicapp.api is set), with a copy of stubs/server/data in target/backend-data as its data dir,
     * and sets basicapp.api, basicapp.media, basicapp.resources and the analytics queue settings.
     * Returns "http://127.0.0.1:P/".
     */
    public static String start() {
        synchronized (System.class) {
            String api = System.getProperty("basicapp.api");
            if (api == null) {
                File base = new File(System.getProperty("basedir", "."));
                File data = new File(base, "target/backend-data");
                copy(new File(base, "stubs/server/data").toPath(), data.toPath());
                String root = "http://127.0.0.1:" + BackendServer.start(0, data).port() + "/";
                System.setProperty("basicapp.media", root + "media/");
                System.setProperty("basicapp.resources", root + "res/");
                System.setProperty("basicapp.api", api = root + "th/");
                System.setProperty("basicapp.analytics.key", ANALYTICS_KEY);
                System.setProperty("basicapp.analytics.queue", ANALYTICS_QUEUE);
            }
            return api.substring(0, api.length() - "th/".length());
        }
    }

    /** Loads a seed file (format: see BackendServer's class comment); a relative path is taken from basedir. */
    public static void seed(File json) {
        File file = json.isAbsolute() ? json : new File(System.getProperty("basedir", "."), json.getPath());
        try {
            request("POST", start() + "admin/seed", null, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the main looper 20 ms on the app's clock and sleeps 20 ms in a loop until cond is true, so the app's
     * delayed messages come due as on a device; AssertionError after 10 s (of real time: java.time, as
     * Robolectric fakes System.nanoTime/currentTimeMillis in tests).
     */
    public static void await(Callable<Boolean> cond) {
        long end = Instant.now().toEpochMilli() + 10_000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Boolean.TRUE.equals(cond.call())) return;
                if (Instant.now().toEpochMilli() > end) throw new AssertionError("Condition not met within 10 s");
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** POSTs jsonBody to /th/service (header un = the body's "un", if any); throws on non-2xx. */
    public static JsonElement post(String service, String jsonBody) {
        JsonObject body = JsonParser.parseString(jsonBody).getAsJsonObject();
        String un = body.has("un") ? body.get("un").getAsString() : null;
        return request("POST", start() + "th/" + service, un, jsonBody);
    }

    /** GETs /th/serviceAndQuery with header un (if not null); throws on non-2xx. */
    public static JsonElement get(String serviceAndQuery, String un) {
        return request("GET", start() + "th/" + serviceAndQuery, un, null);
    }

    private static JsonElement request(String method, String url, String un, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("auth", "XXXYYYZZZ");
            if (un != null) c.setRequestProperty("un", un);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            if (code / 100 != 2) throw new IllegalStateException(method + " " + url + " -> HTTP " + code + " " + text);
            return JsonParser.parseString(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
