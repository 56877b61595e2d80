/*
 * Base for the Robolectric tests: before each test it mounts external storage, clears
 * AppActivity's static database handle and starts the activity; afterwards it removes any exit
 * trap. Helpers call the app as its two clients do: cocos and cocosValue on the GL thread, page on
 * a separate bridge thread. await polls while advancing the main looper, so tests can wait for a
 * script Cocos received (read from the engine bridge's log tag) or for the URL the WebView last
 * loaded. LocalServer is a small HTTP server that upload tests point the app at.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts AppActivity as the launcher does, with external storage mounted, and calls the app as
 * Cocos (on the engine's GL thread) and the page (through the WebView's interfaces) do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    protected File storage;
    /**
     * Static and synchronized because the exit may come from any thread that called System.exit;
     * trapExit clears it.
     */
    protected static final List<Integer> exits = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startApp() {
        // Set before the activity starts, so code that checks storage state during startup sees it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // Each test is a new process: no database handle is left from the test before.
        ReflectionHelpers.setStaticField(AppActivity.class, "assertsdb", null);
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Copies the window's focused view into the shadow, which the keyboard test reads through
        // getCurrentFocus.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
    }

    @After
    public void releaseExit() {
        // Removing the trap here stops a trapped test from turning the next test's exits into
        // errors.
        System.setSecurityManager(null);
    }

    /** Runs code on the GL thread, as Cocos calls the app, and waits for it. */
    protected <T> T cocosValue(Callable<T> call) throws Exception {
        // Blocks up to 15 seconds for the GL thread; a longer wait throws TimeoutException, and an
        // exception inside the call is rethrown as the app's own exception.
        FutureTask<T> task = new FutureTask<>(call);
        activity.runOnGLThread(task);
        try {
            return task.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    protected void cocos(Runnable call) throws Exception {
        cocosValue(() -> {
            call.run();
            return null;
        });
    }

    /** Calls a method of an interface the WebView exposes to the page, on a bridge thread. */
    protected Object page(String name, String method, Object... args) throws Throwable {
        // Methods are matched by name and argument count only; argument types are not checked, and
        // the first declared match runs.
        Object target = shadowOf(AppActivity.webView).getJavascriptInterface(name);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                FutureTask<Object> task = new FutureTask<>(() -> m.invoke(target, args));
                // The call runs off both the test thread and the main thread, as page calls do.
                new Thread(task, "JavaBridge").start();
                try {
                    return task.get(15, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    // Reflection wraps what the method threw in InvocationTargetException;
                    // unwrapping it lets tests assert on the app's own throwable, such as Exited.
                    throw e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                }
            }
        }
        // Reached when no declared method has that name and argument count.
        throw new NoSuchMethodException(method);
    }

    /** Lets the main looper run, in step with the clock, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall time; each round advances the main looper's clock by
        // 10 ms, then sleeps 10 ms so other threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure lists every script Cocos has received so far, to show what arrived
                // instead.
                fail("timed out waiting for " + what + "; Cocos got " + cocosCalls());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What reached Cocos: the scripts the engine's bridge was given. */
    protected static List<String> cocosCalls() {
        List<String> calls = new ArrayList<>();
        // The engine bridge logs each script it is given under this tag, and that log is read back
        // as the record of calls into Cocos.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Returns the first logged script with the prefix; the log keeps growing through a test, so a
     * match seen once also satisfies later waits for the same prefix.
     */
    protected static String awaitCocos(String prefix) {
        String[] found = new String[1];
        await("Cocos " + prefix, () -> {
            for (String call : cocosCalls()) {
                if (call.startsWith(prefix)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static String pageUrl() {
        return shadowOf(AppActivity.webView).getLastLoadedUrl();
    }

    protected static void awaitPage(String url) {
        // Only the last loaded URL counts, so a URL replaced by a newer load before a poll sees it
        // ends in a timeout.
        await("page " + url, () -> url.equals(pageUrl()));
    }

    protected static File write(File file, byte[] data) throws IOException {
        // Creates parent folders first, so tests can write into new paths such as msc/.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** System.exit would end the test run: from here on it throws Exited, noted in exits. */
    protected static void trapExit() {
        // Clears earlier exits; the default handler stays quiet about Exited on other threads but
        // still prints any other uncaught throwable.
        exits.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof Exited)) {
                e.printStackTrace();
            }
        });
        // Every permission is allowed; only exit is recorded and turned into Exited, which unwinds
        // the calling thread instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new Exited();
            }
        });
    }

    /**
     * An Error, so app code that catches Exception does not swallow it.
     */
    protected static class Exited extends Error {
    }

    /** A web server on this machine: serves files by path, takes PUTs, and notes every request. */
    protected static class LocalServer implements AutoCloseable {
        /**
         * Bodies served to non-PUT requests, keyed by path.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * The last body PUT to each path; a retry overwrites it.
         */
        public final Map<String, byte[]> puts = new ConcurrentHashMap<>();
        /**
         * The exchange of the last PUT to each path, kept so tests can read its request headers.
         */
        public final Map<String, HttpExchange> exchanges = new ConcurrentHashMap<>();
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        /** How many more times each path answers 500 before it is served. */
        public final Map<String, Integer> failures = new ConcurrentHashMap<>();
        /**
         * The status every PUT gets; volatile because the test thread changes it while server
         * threads read it.
         */
        public volatile int putStatus = 200;
        private final HttpServer server;

        public LocalServer() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path);
                // The request body is read in full before answering, whatever the method.
                byte[] body = exchange.getRequestBody().readAllBytes();
                int status = 404;
                byte[] answer = new byte[0];
                if (exchange.getRequestMethod().equals("PUT")) {
                    puts.put(path, body);
                    exchanges.put(path, exchange);
                    // A PUT body is stored even when putStatus reports an error.
                    status = putStatus;
                } else if (failures.getOrDefault(path, 0) > 0) {
                    failures.put(path, failures.get(path) - 1);
                    status = 500;
                } else if (files.containsKey(path)) {
                    status = 200;
                    answer = files.get(path);
                }
                // -1 means no body, so an empty answer sends only headers.
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
