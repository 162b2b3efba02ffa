package com.garvirex.snapsave.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's remote API server: a small HTTP server on the loopback address that
 * answers the app's POST requests (see ServerState for what each path does). It checks each
 * request's timestamp and req_token (RequestToken) and answers 401 to a bad one.
 *
 * Command line: {@code ApiServer [port]} (default 8080) prints its URL, then reads lines from
 * standard input that play the carrier's part: {@code mobile USERNAME PHONE} (the account's
 * phone number is verified as PHONE, for contact lookup), and {@code quit}. Tests use
 * {@link #start(int)} instead.
 */
public final class ApiServer {

    private static final Set<String> STATIC_SECRET_PATHS = Set.of("/bq/login", "/bq/register", "/ph/registeru",
            "/ph/password_reset", "/cl/android_cameras");

    private interface Route {
        ServerState.Reply handle(FormParams params, ServerState.Account account);
    }

    private final ServerState mState = new ServerState();
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final CountDownLatch mStopped = new CountDownLatch(1);
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private boolean mLogRequests;

    private ApiServer() {
        mRoutes.put("/bq/register", mState::register);
        mRoutes.put("/ph/registeru", mState::registerUsername);
        mRoutes.put("/bq/login", mState::login);
        mRoutes.put("/bq/updates", mState::updates);
        mRoutes.put("/ph/logout", mState::logout);
        mRoutes.put("/ph/device", mState::device);
        mRoutes.put("/ph/settings", mState::settings);
        mRoutes.put("/ph/friend", mState::friend);
        mRoutes.put("/bq/bests", mState::bests);
        mRoutes.put("/ph/find_friends", mState::findFriends);
        mRoutes.put("/ph/upload", mState::upload);
        mRoutes.put("/ph/send", mState::send);
        mRoutes.put("/ph/retry", mState::retry);
        mRoutes.put("/ph/blob", mState::blob);
        mRoutes.put("/bq/update_snaps", mState::updateSnaps);
        mRoutes.put("/ph/clear", mState::clear);
        mRoutes.put("/bq/post_story", mState::postStory);
        mRoutes.put("/bq/double_post", mState::doublePost);
        mRoutes.put("/bq/stories", mState::stories);
        mRoutes.put("/bq/update_stories", mState::updateStories);
        mRoutes.put("/bq/delete_story", mState::deleteStory);
        mRoutes.put("/bq/story_blob", mState::storyBlob);
    }

    /** Starts a server with empty state on the loopback address; port 0 picks a free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mServer.createContext("/", server::serve);
        server.mExecutor = Executors.newCachedThreadPool();
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        return server;
    }

    /** For example http://127.0.0.1:8080 (no trailing slash): the value for snapsave.server. */
    public String baseUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        mStopped.countDown();
    }

    /** Carrier part: the account's phone number is verified as this number (for contact lookup). */
    public boolean setMobile(String username, String phone) {
        synchronized (mState) {
            return mState.setMobile(username, phone);
        }
    }

    /** Push part: the device token the account last gave (/ph/device), or null. */
    public String deviceToken(String username) {
        synchronized (mState) {
            ServerState.Account account = mState.byUsername(username);
            return account == null ? null : account.deviceToken;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ServerState.Reply reply;
        try {
            reply = dispatch(exchange, path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = ServerState.Reply.error(500, "Server error: " + e);
        }
        byte[] body = reply.json() != null ? mGson.toJson(reply.json()).getBytes(StandardCharsets.UTF_8) : reply.body();
        if (reply.type() != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
        }
        if (mLogRequests) {
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + reply.status());
        }
        exchange.sendResponseHeaders(reply.status(), body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private ServerState.Reply dispatch(HttpExchange exchange, String path) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return ServerState.Reply.error(405, "Only POST is served.");
        }
        Route route = mRoutes.get(path);
        if (route == null) {
            return ServerState.Reply.error(404, "No such path: " + path);
        }
        FormParams params = FormParams.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        synchronized (mState) {
            ServerState.Account account = null;
            String secret = RequestToken.STATIC_SECRET;
            if (!STATIC_SECRET_PATHS.contains(path)) {
                String username = params.get("username");
                account = mState.byUsername(username == null ? null : username.trim().toLowerCase());
                secret = account == null ? null : account.authToken;
            }
            if (!RequestToken.check(secret, params.get("timestamp"), params.get("req_token"))) {
                return ServerState.Reply.error(401, "Bad request token.");
            }
            return route.handle(params, account);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.mLogRequests = true;
        System.out.println("ApiServer listening on " + server.baseUrl());
        System.out.println("stdin: 'mobile USERNAME PHONE' (a verified phone), 'quit'");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("quit")) {
                server.stop();
                return;
            } else if (words[0].equals("mobile") && words.length == 3) {
                System.out.println(server.setMobile(words[1], words[2]) ? "ok" : "no such user");
            } else if (!words[0].isEmpty()) {
                System.out.println("?");
            }
        }
        server.mStopped.await();
    }
}
