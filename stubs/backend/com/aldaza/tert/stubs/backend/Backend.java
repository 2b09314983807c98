/*
 * Stand-in for the app's backend (https://api.gradebook.example/v1/): accounts and sign-in, the
 * PIN, forgot password, feedback, the user's profile, grading system and saved results, kept in
 * memory per account. An HTTPS server on 127.0.0.1:443 for the tests and the start runner; its
 * key is the one in the JVM's trust store (javax.net.ssl.trustStore).
 */
package com.aldaza.tert.stubs.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server and its data. Robolectric may load this class once per sandbox, so the server and
 * the data (JDK maps and lists only) live in System.getProperties(), the same for every copy.
 */
public final class Backend {

    private static final String STATE_KEY = Backend.class.getName() + ".state";
    private static final String SERVER_KEY = Backend.class.getName() + ".server";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PIN = Pattern.compile("\\d{4}");
    /** The result kinds, as the paths name them. */
    private static final List<String> KINDS = List.of("gpa", "cgpa", "quick-cgpa");

    private Backend() {
    }

    /** An answer: its status and JSON body; thrown for errors. */
    private static final class Reply extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        Reply(int status, Map<String, Object> body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    //region Server

    /** Starts the server on 127.0.0.1:443 once per JVM; later calls do nothing. */
    public static void start() {
        synchronized (state()) {
            if (System.getProperties().get(SERVER_KEY) != null) {
                return;
            }
            // Started from a daemon thread, so the server's threads are daemons too and do not
            // keep the JVM alive.
            Object[] outcome = new Object[1];
            Thread starter = new Thread(() -> {
                try {
                    outcome[0] = createServer();
                } catch (Exception e) {
                    outcome[0] = e;
                }
            }, "backend-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while starting the backend", e);
            }
            if (outcome[0] instanceof BindException) {
                System.err.println("Backend stand-in: 127.0.0.1:443 is taken; using what runs there");
                System.getProperties().put(SERVER_KEY, "elsewhere");
            } else if (outcome[0] instanceof Exception) {
                throw new IllegalStateException("Could not start the backend stand-in",
                        (Exception) outcome[0]);
            } else {
                System.getProperties().put(SERVER_KEY, outcome[0]);
            }
        }
    }

    private static HttpsServer createServer() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore names no key store");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(
                System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, Object> body = readBody(exchange);
            synchronized (state()) {
                reply = route(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body);
            }
        } catch (Reply error) {
            reply = error;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail(500, "Server error: " + e);
        }
        try {
            byte[] bytes = MAPPER.writeValueAsBytes(reply.body);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        Object body;
        try {
            body = MAPPER.readValue(bytes, Object.class);
        } catch (IOException e) {
            throw fail(400, "The body is not JSON");
        }
        if (!(body instanceof Map)) {
            throw fail(400, "The body must be a JSON object");
        }
        return (Map<String, Object>) body;
    }

    private static Reply route(String method, String path, Headers headers, Map<String, Object> body) {
        switch (path) {
            case "auth/register":
                expect(method, "POST");
                return register(body);
            case "auth/login":
                expect(method, "POST");
                return login(body);
            case "auth/register/complete":
                expect(method, "POST");
                return completeProfile(signedIn(headers), headers, body);
            case "calculator/pin":
                if (method.equals("PUT")) {
                    return setPin(signedIn(headers), body.get("pin"), "PIN set");
                }
                expect(method, "POST");
                return checkPin(signedIn(headers), body);
            case "calculator/reset-pin":
                expect(method, "POST");
                return resetPin(signedIn(headers), body);
            case "password/forgot":
                expect(method, "POST");
                return forgotPassword(body);
            case "feedback":
                expect(method, "POST");
                return feedback(signedIn(headers), body);
            case "account/active-user":
                expect(method, "GET");
                return reply(200, "message", "Active user", "user", user(unlocked(headers)));
            case "calculator/grading-system":
                return gradingSystem(method, unlocked(headers), body);
            default:
                if (path.startsWith("calculator/results/")) {
                    return results(method, path.substring("calculator/results/".length()),
                            unlocked(headers), body);
                }
                throw fail(404, "Not found: /v1/" + path);
        }
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw fail(405, method + " is not allowed here");
        }
    }

    //endregion

    //region Accounts, sign-in and PIN

    private static Reply register(Map<String, Object> body) {
        String email = text(body, "email");
        String password = text(body, "password");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (email.isEmpty()) {
            fieldError(errors, "email", "required", "Email is required");
        } else if (!EMAIL.matcher(email).matches()) {
            fieldError(errors, "email", "bad_format", "Email is not valid");
        } else if (accounts().containsKey(key(email))) {
            fieldError(errors, "email", "unique", "An account with this email already exists");
        }
        if (password.isEmpty()) {
            fieldError(errors, "password", "required", "Password is required");
        } else if (password.length() < 8) {
            fieldError(errors, "password", "bad_format", "Password must be at least 8 characters");
        } else if (!password.equals(text(body, "confirm_password"))) {
            fieldError(errors, "password", "incorrect_confirmation", "Passwords do not match");
        }
        if (!errors.isEmpty()) {
            throw reply(400, "message", errors.get("message"), "errors", errors);
        }
        Map<String, Object> account = newAccount(email, password);
        return reply(201, "message", "Account created", "token", newToken(account), "user", user(account));
    }

    /** Adds a field's message to errors; the first one also becomes the general message. */
    @SuppressWarnings("unchecked")
    private static void fieldError(Map<String, Object> errors, String field, String rule, String message) {
        ((Map<String, Object>) errors.computeIfAbsent(field, f -> new LinkedHashMap<>())).put(rule, message);
        errors.putIfAbsent("message", message);
    }

    private static Reply login(Map<String, Object> body) {
        Map<String, Object> account = accounts().get(key(text(body, "email")));
        if (account == null || !account.get("password").equals(text(body, "password"))) {
            throw fail(401, "Incorrect email or password");
        }
        return reply(200, "message", "Signed in", "token", newToken(account), "user", user(account));
    }

    private static Reply completeProfile(Map<String, Object> account, Headers headers,
                                         Map<String, Object> body) {
        String message = null;
        String username = text(body, "username");
        String[][] fields = {{"first_name", "First name"}, {"last_name", "Last name"}, {"username", "Username"}};
        for (String[] field : fields) {
            if (message == null && text(body, field[0]).isEmpty()) {
                message = field[1] + " is required";
            }
        }
        for (Map<String, Object> other : accounts().values()) {
            if (message == null && other != account && username.equalsIgnoreCase((String) other.get("username"))) {
                message = "This username is taken";
            }
        }
        if (message != null) {
            throw reply(400, "message", message, "errors", map("message", message));
        }
        account.put("first_name", text(body, "first_name"));
        account.put("last_name", text(body, "last_name"));
        account.put("username", username);
        String token = headers.getFirst("Authorization").substring("Bearer ".length());
        return reply(200, "message", "Profile saved", "token", token, "user", user(account));
    }

    /** The account's JSON as the app reads it (TertUser). */
    private static Map<String, Object> user(Map<String, Object> account) {
        return map("email", account.get("email"), "username", account.get("username"),
                "first_name", account.get("first_name"), "last_name", account.get("last_name"),
                "has_pin", account.get("pin") != null);
    }

    /** Sets the PIN; earlier PIN tokens stop working and a new one is answered. */
    @SuppressWarnings("unchecked")
    private static Reply setPin(Map<String, Object> account, Object pin, String message) {
        if (!(pin instanceof String) || !PIN.matcher((String) pin).matches()) {
            throw reply(400, "message", "The PIN must be 4 digits", "valid_pin", false);
        }
        account.put("pin", pin);
        ((Set<String>) account.get("pin_tokens")).clear();
        return reply(200, "message", message, "valid_pin", true, "pin", newPinToken(account));
    }

    private static Reply checkPin(Map<String, Object> account, Map<String, Object> body) {
        if (account.get("pin") == null || !account.get("pin").equals(body.get("pin"))) {
            return reply(200, "message", "Invalid PIN", "valid_pin", false);
        }
        return reply(200, "message", "PIN accepted", "valid_pin", true, "pin", newPinToken(account));
    }

    private static Reply resetPin(Map<String, Object> account, Map<String, Object> body) {
        if (!account.get("password").equals(text(body, "password"))) {
            throw fail(400, "Incorrect password");
        }
        if (!text(body, "pin").equals(text(body, "confirm_pin"))) {
            throw fail(400, "The PINs do not match");
        }
        return setPin(account, body.get("pin"), "PIN reset");
    }

    private static Reply forgotPassword(Map<String, Object> body) {
        String email = text(body, "email");
        if (!accounts().containsKey(key(email))) {
            throw fail(404, "No account uses this email");
        }
        // Nothing is mailed.
        return reply(200, "message", "Password reset instructions were sent to " + email);
    }

    @SuppressWarnings("unchecked")
    private static Reply feedback(Map<String, Object> account, Map<String, Object> body) {
        if (text(body, "title").isEmpty() || text(body, "description").isEmpty()) {
            throw fail(400, "Title and description are required");
        }
        ((List<Object>) account.get("feedback")).add(body);
        return reply(201, "message", "Thank you for your feedback");
    }

    /** The account of the `authorization: Bearer <token>` header; a 401 otherwise. */
    private static Map<String, Object> signedIn(Headers headers) {
        String email = tokens().get(bearer(headers.getFirst("Authorization")));
        Map<String, Object> account = email == null ? null : accounts().get(email);
        if (account == null) {
            throw fail(401, "Sign in again");
        }
        return account;
    }

    /** signedIn, and the `pin: Bearer <PIN token>` header must hold a current PIN token (403). */
    private static Map<String, Object> unlocked(Headers headers) {
        Map<String, Object> account = signedIn(headers);
        if (!((Set<?>) account.get("pin_tokens")).contains(bearer(headers.getFirst("pin")))) {
            throw fail(403, "Enter your PIN again");
        }
        return account;
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : "";
    }

    //endregion

    //region Grading system and results

    private static Reply gradingSystem(String method, Map<String, Object> account, Map<String, Object> body) {
        if (method.equals("GET")) {
            Object system = account.get("grading_system");
            return reply(200, "message", system == null ? "No grading system saved" : "Grading system",
                    "grading_system", system);
        }
        expect(method, "PUT");
        if (!(body.get("system") instanceof List)) {
            throw fail(400, "system must be a list of grades");
        }
        // The backend stamps the time it stored it.
        Map<String, Object> system = map("system", body.get("system"),
                "last_updated", Instant.now().toEpochMilli());
        account.put("grading_system", system);
        return reply(200, "message", "Grading system saved", "system", system);
    }

    private static Reply results(String method, String path, Map<String, Object> account,
                                 Map<String, Object> body) {
        String[] parts = path.split("/");
        if (parts.length == 1 && method.equals("GET") && parts[0].endsWith("s")
                && KINDS.contains(parts[0].substring(0, parts[0].length() - 1))) {
            Map<String, Map<String, Object>> stored = storedResults(account, parts[0].substring(0, parts[0].length() - 1));
            return reply(200, "message", "Results: " + stored.size(), "results", new ArrayList<>(stored.values()));
        }
        if (!KINDS.contains(parts[0]) || parts.length > 2) {
            throw fail(404, "Not found: /v1/calculator/results/" + path);
        }
        Map<String, Map<String, Object>> stored = storedResults(account, parts[0]);
        if (parts.length == 1) {
            expect(method, "POST");
            Map<String, Object> result = new LinkedHashMap<>(body);
            // The backend owns the id; it is put last so it wins over an id field the body had.
            result.remove("_id");
            result.put("_id", newId());
            stored.put((String) result.get("_id"), result);
            return reply(201, "message", "Result saved", parts[0].equals("gpa") ? "gpa" : "cgpa", result);
        }
        expect(method, "DELETE");
        if (parts[1].equals("multiple")) {
            if (!(body.get("ids") instanceof List)) {
                throw fail(400, "ids must be a list");
            }
            int deleted = 0;
            for (Object id : (List<?>) body.get("ids")) {
                deleted += stored.remove(String.valueOf(id)) == null ? 0 : 1;
            }
            return reply(200, "message", "Deleted " + deleted + " results");
        }
        if (stored.remove(parts[1]) == null) {
            throw reply(404, "message", "No such result", "status", "not_found");
        }
        return reply(200, "message", "Result deleted", "status", "deleted");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> storedResults(Map<String, Object> account, String kind) {
        if (!KINDS.contains(kind)) {
            throw new IllegalArgumentException("No result kind " + kind + "; one of " + KINDS);
        }
        return ((Map<String, Map<String, Map<String, Object>>>) account.get("results"))
                .computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    //endregion

    //region Data

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent(STATE_KEY, k -> {
            Map<String, Object> state = new HashMap<>();
            state.put("accounts", new LinkedHashMap<String, Map<String, Object>>());
            state.put("tokens", new HashMap<String, String>());
            return state;
        });
    }

    /** Accounts by lower-cased email. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> accounts() {
        return (Map<String, Map<String, Object>>) state().get("accounts");
    }

    /** Sign-in tokens to the lower-cased email of their account. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> tokens() {
        return (Map<String, String>) state().get("tokens");
    }

    private static Map<String, Object> newAccount(String email, String password) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("email", email);
        account.put("password", password);
        account.put("first_name", null);
        account.put("last_name", null);
        account.put("username", null);
        account.put("pin", null);
        account.put("pin_tokens", new HashSet<String>());
        account.put("grading_system", null);
        account.put("results", new LinkedHashMap<String, Map<String, Map<String, Object>>>());
        account.put("feedback", new ArrayList<Object>());
        accounts().put(key(email), account);
        return account;
    }

    private static String newToken(Map<String, Object> account) {
        String token = newId() + newId();
        tokens().put(token, key((String) account.get("email")));
        return token;
    }

    @SuppressWarnings("unchecked")
    private static String newPinToken(Map<String, Object> account) {
        String token = newId() + newId();
        ((Set<String>) account.get("pin_tokens")).add(token);
        return token;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    private static String text(Map<String, Object> body, String name) {
        Object value = body.get(name);
        return value == null ? "" : value.toString().trim();
    }

    /** A JSON object of the given names and values, in order. */
    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private static Reply reply(int status, Object... namesAndValues) {
        return new Reply(status, map(namesAndValues));
    }

    private static Reply fail(int status, String message) {
        return reply(status, "message", message);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return (T) copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(v -> copy.add(copy(v)));
            return (T) copy;
        }
        return value;
    }

    private static Map<String, Object> existing(String email) {
        Map<String, Object> account = accounts().get(key(email));
        if (account == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        return account;
    }

    //endregion

    //region For tests: state seen and seeded the same from every class loader

    /** Forgets every account, token, result, grading system and feedback. */
    public static void reset() {
        synchronized (state()) {
            accounts().clear();
            tokens().clear();
        }
    }

    /** Adds an account; null names leave the profile unfinished, a null PIN leaves it unset. */
    public static void addAccount(String email, String password, String firstName, String lastName,
                                  String username, String pin) {
        synchronized (state()) {
            Map<String, Object> account = newAccount(email, password);
            account.put("first_name", firstName);
            account.put("last_name", lastName);
            account.put("username", username);
            account.put("pin", pin);
        }
    }

    /** A new sign-in token of the account, as auth/login would answer. */
    public static String signIn(String email) {
        synchronized (state()) {
            return newToken(existing(email));
        }
    }

    /** A new PIN token of the account, as a right PIN check would answer. */
    public static String unlock(String email) {
        synchronized (state()) {
            return newPinToken(existing(email));
        }
    }

    /** Ends the account's sign-in tokens: its calls then get 401. */
    public static void expireTokens(String email) {
        synchronized (state()) {
            tokens().values().removeIf(key(email)::equals);
        }
    }

    /** Ends the account's PIN tokens: its data calls then get 403 until a new PIN check. */
    public static void expirePinTokens(String email) {
        synchronized (state()) {
            ((Set<?>) existing(email).get("pin_tokens")).clear();
        }
    }

    /** The account's email, password, first_name, last_name, username and pin (null if unset). */
    public static Map<String, Object> account(String email) {
        synchronized (state()) {
            Map<String, Object> account = existing(email);
            return map("email", account.get("email"), "password", account.get("password"),
                    "first_name", account.get("first_name"), "last_name", account.get("last_name"),
                    "username", account.get("username"), "pin", account.get("pin"));
        }
    }

    /** Copies of the account's stored results of a kind ("gpa", "cgpa", "quick-cgpa"), each with its "_id". */
    public static List<Map<String, Object>> results(String email, String kind) {
        synchronized (state()) {
            return copy(new ArrayList<>(storedResults(existing(email), kind).values()));
        }
    }

    /** Stores a result of a kind as if posted from another install; answers its new "_id". */
    @SuppressWarnings("unchecked")
    public static String addResult(String email, String kind, Map<String, ?> result) {
        synchronized (state()) {
            Map<String, Object> stored = (Map<String, Object>) copy(result);
            stored.remove("_id");
            stored.put("_id", newId());
            storedResults(existing(email), kind).put((String) stored.get("_id"), stored);
            return (String) stored.get("_id");
        }
    }

    /** A copy of the account's grading system ({"system": [...], "last_updated": ms}), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> gradingSystem(String email) {
        synchronized (state()) {
            return copy((Map<String, Object>) existing(email).get("grading_system"));
        }
    }

    /** Stores a grading system ({"grade", "score"} maps) with the given last-updated time. */
    public static void setGradingSystem(String email, List<? extends Map<String, ?>> system, long lastUpdated) {
        synchronized (state()) {
            existing(email).put("grading_system",
                    map("system", copy(system), "last_updated", lastUpdated));
        }
    }

    /** Copies of the feedback the account sent, each {"title", "description", "category"}. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> feedback(String email) {
        synchronized (state()) {
            return copy((List<Map<String, Object>>) existing(email).get("feedback"));
        }
    }

    //endregion
}
