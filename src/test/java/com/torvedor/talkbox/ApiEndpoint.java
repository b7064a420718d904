package com.torvedor.talkbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.ApiConfig;
import unnamed.Preferences;
import unnamed.Session;

/** A local HTTP endpoint answering the API's operations with what a test puts in answers; it keeps the requests. */
public class ApiEndpoint extends ExternalResource {
    final Map<String, String> answers = new HashMap<String, String>();
    final List<String> requests = new ArrayList<String>();
    HttpServer server;

    @Override
    protected void before() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/api/", exchange -> {
            String op = exchange.getRequestURI().getPath().substring("/app/api/".length());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            synchronized (requests) {
                requests.add(op + "?" + body);
            }
            byte[] answer = answers.getOrDefault(op, "{\"success\":false}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        ApiConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/api/";
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Links account 42 (token "tok") and syncs its friends from the server: contacts, unless a test set them. */
    Session linkAccount(String contacts) {
        answers.putIfAbsent("getFriends", "{\"success\":true,\"contacts\":" + contacts + "}");
        answers.putIfAbsent("getFriendRequests", "{\"success\":true,\"requests\":[]}");
        Context app = RuntimeEnvironment.getApplication();
        Preferences.setLinkState(Preferences.LinkState.LINKED);
        Preferences.setUserId(42);
        Preferences.setLoginName("me");
        app.getSharedPreferences("Account42", Context.MODE_PRIVATE).edit().putString("token", "tok")
            .putString("loginName", "me").commit();
        idle();
        Session session = ((TalkBoxApplication) app).selectAccount(42);
        assertNotNull("no session", session);
        assertTrue(session.getContactManager().sync());
        return session;
    }

    /** The first request of the operation, as "op?body", or "". */
    String sent(String op) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(op + "?")) return request;
            }
        }
        return "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
