// Stand-in for the !Locker PHP server that the program uses in Server mode (and for the mail
// service behind its forgotten-password page). It keeps accounts, sessions and records in memory
// and answers like the program's Local-mode store, SQLiteUtils.
package com.teldatix.pm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A small in-memory !Locker server. The client POSTs form fields to {@code <base>/<endpoint>.php}
 * and reads a JSON object with {@code "success"} and, on failure, {@code "error"}. Ids and values
 * are sent as JSON strings, as the client expects. A {@code PHPSESSID} cookie, set by
 * {@code authenticate.php}, tells which user is signed in.
 */
public final class LockerServer {

    private static final String SESSION_COOKIE = "PHPSESSID";
    private static final String SESSION_ENDED = "Your session has ended. Sign in again.";
    /** Like SQLite's CURRENT_TIMESTAMP: UTC, to the second. */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Characters of generated passwords; look-alikes such as 0/O and 1/l are left out. */
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Record> records = new LinkedHashMap<>();
    /** Session token to the id of its signed-in user. */
    private final Map<String, Long> sessions = new HashMap<>();
    private long nextUserId = 1;
    private long nextRecordId = 1;
    private long nextItemId = 1;

    private final HttpServer server;

    private LockerServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the loopback address; port 0 picks any free port. */
    public static LockerServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LockerServer locker = new LockerServer(http);
        http.createContext("/", locker::handle);
        http.start();
        return locker;
    }

    /** The base address, ending in "/", e.g. {@code http://localhost:8090/}. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        LockerServer locker = start(port);
        System.out.println("!Locker server stand-in listening on " + locker.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.startsWith("/") ? path.substring(1) : path;
            if (!endpoint.endsWith(".php")) {
                send(exchange, 404, failure("Unknown endpoint: " + path));
                return;
            }
            endpoint = endpoint.substring(0, endpoint.length() - ".php".length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, failure("Use POST."));
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestBody());
            JSONObject answer;
            synchronized (this) {
                answer = dispatch(endpoint, form, exchange);
            }
            if (answer == null) {
                send(exchange, 404, failure("Unknown endpoint: " + path));
            } else {
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, failure("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    /** Runs one endpoint; null if there is no such endpoint. */
    private JSONObject dispatch(String endpoint, Map<String, String> form, HttpExchange exchange) {
        switch (endpoint) {
            case "authenticate":
                return authenticate(form, exchange);
            case "registerUser":
                return registerUser(form);
            case "forgotPassword":
                return forgotPassword(form);
            case "updateUser":
            case "updatePassword":
            case "logout":
            case "listRecords":
            case "insertRecord":
            case "updateRecords":
            case "deleteRecord":
                break;
            default:
                return null;
        }
        String token = sessionToken(exchange);
        Long userId = token == null ? null : sessions.get(token);
        if (userId == null) {
            return failure(SESSION_ENDED);
        }
        try {
            switch (endpoint) {
                case "updateUser":
                    return updateUser(form, userId);
                case "updatePassword":
                    return updatePassword(form, userId);
                case "logout":
                    sessions.remove(token);
                    exchange.getResponseHeaders().add("Set-Cookie",
                        SESSION_COOKIE + "=deleted; Path=/; Max-Age=0; HttpOnly");
                    return success();
                case "listRecords":
                    return listRecords(userId);
                case "insertRecord":
                    return insertRecord(form, userId);
                case "updateRecords":
                    return updateRecords(form, userId);
                default:
                    return deleteRecord(form, userId);
            }
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
    }

    /** Reads a UTF-8 x-www-form-urlencoded body; a repeated field keeps its last value. */
    private static Map<String, String> parseForm(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The session token from the request's Cookie headers, or null. */
    private static String sessionToken(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- accounts

    @SuppressWarnings("unchecked")
    private JSONObject authenticate(Map<String, String> form, HttpExchange exchange) {
        User user = findByUsername(form.get("username"));
        String password = form.get("password");
        if (user == null || password == null || !user.passwordMatches(password)) {
            return failure("Invalid username or password");
        }
        // A fresh token on every sign-in; the one the client came with, if any, is dropped.
        String old = sessionToken(exchange);
        if (old != null) {
            sessions.remove(old);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, user.id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");

        JSONObject answer = success();
        JSONObject json = new JSONObject();
        // SQLite gives the status column (a BOOLEAN) as "1"; every account here is active.
        json.put("status", "1");
        json.put("user_id", String.valueOf(user.id));
        json.put("username", user.username);
        json.put("name", user.name);
        json.put("email", user.email);
        answer.put("user", json);
        return answer;
    }

    private JSONObject registerUser(Map<String, String> form) {
        String name = form.get("name");
        String username = form.get("username");
        String password = form.get("password");
        if (name == null || username == null || password == null) {
            return failure("Name, username and password are required.");
        }
        if (findByUsername(username) != null) {
            return failure("Username already exists");
        }
        User user = new User(nextUserId++, name, username, form.get("email"));
        user.setPassword(password, random);
        users.put(user.id, user);
        return success();
    }

    /** Updates the name and e-mail address; like SQLiteUtils, the username is not changed. */
    private JSONObject updateUser(Map<String, String> form, long userId) {
        User user = ownAccount(form, userId);
        String name = form.get("name");
        if (name == null) {
            return failure("Name is required.");
        }
        user.name = name;
        user.email = form.get("email");
        return success();
    }

    private JSONObject updatePassword(Map<String, String> form, long userId) {
        User user = ownAccount(form, userId);
        String password = form.get("password");
        if (password == null) {
            return failure("Password is required.");
        }
        user.setPassword(password, random);
        return success();
    }

    /**
     * Gives every account with this e-mail address a new random password and writes to the
     * console the e-mail the mail service would send.
     */
    private JSONObject forgotPassword(Map<String, String> form) {
        String email = form.get("email") == null ? "" : form.get("email").trim();
        List<User> matches = new ArrayList<>();
        for (User user : users.values()) {
            if (!email.isEmpty() && user.email != null && user.email.trim().equalsIgnoreCase(email)) {
                matches.add(user);
            }
        }
        if (matches.isEmpty()) {
            return failure("No account uses that e-mail address.");
        }
        for (User user : matches) {
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
            }
            user.setPassword(password.toString(), random);
            System.out.println("---- e-mail ----\n"
                + "To: " + user.email + "\n"
                + "Subject: Your new !Locker password\n\n"
                + "Hello " + user.name + ",\n\n"
                + "Your !Locker password has been reset.\n"
                + "Username: " + user.username + "\n"
                + "New password: " + password + "\n\n"
                + "Sign in with it, then change it under Change password.\n"
                + "----------------");
        }
        return success();
    }

    private User findByUsername(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** The signed-in user's account, which the form's "id" must name. */
    private User ownAccount(Map<String, String> form, long userId) {
        if (parseId(form.get("id")) != userId) {
            throw new IllegalArgumentException("You can only change your own account.");
        }
        return users.get(userId);
    }

    // ---------------------------------------------------------------- records

    /** The user's records, newest first, each with its items in the order they were saved. */
    @SuppressWarnings("unchecked")
    private JSONObject listRecords(long userId) {
        List<Record> own = new ArrayList<>();
        for (Record record : records.values()) {
            if (record.ownerId == userId) {
                own.add(0, record);
            }
        }
        JSONArray list = new JSONArray();
        for (Record record : own) {
            JSONObject json = new JSONObject();
            json.put("id", String.valueOf(record.id));
            json.put("title", record.title);
            json.put("created_by", String.valueOf(record.ownerId));
            json.put("created_dt", record.createdDt);
            json.put("modified_dt", record.modifiedDt);
            JSONArray items = new JSONArray();
            for (Item item : record.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("id", String.valueOf(item.id));
                itemJson.put("property", item.property);
                itemJson.put("value", item.value);
                items.add(itemJson);
            }
            json.put("items", items);
            list.add(json);
        }
        JSONObject answer = success();
        answer.put("records", list);
        return answer;
    }

    /**
     * Saves one record: id "0" (or no id) creates it, any other id must be one of the user's
     * records and has its title and items replaced. The record belongs to the signed-in user
     * whatever "created_by" says.
     */
    private JSONObject insertRecord(Map<String, String> form, long userId) {
        long id = form.containsKey("id") ? parseId(form.get("id")) : 0;
        String title = form.get("title");
        if (title == null) {
            return failure("Title is required.");
        }
        Record existing = id == 0 ? null : ownRecord(id, userId);
        List<Item> items = parseItems(form.get("items"));
        Record record;
        if (existing == null) {
            record = new Record(nextRecordId++, userId, now());
            records.put(record.id, record);
        } else {
            record = existing;
            record.modifiedDt = now();
        }
        record.title = title;
        record.items = items;
        return savedAnswer(record.id);
    }

    /**
     * Replaces the title and items of several of the user's records. All are checked before any
     * is changed, so a bad record leaves the others as they were.
     */
    private JSONObject updateRecords(Map<String, String> form, long userId) {
        JSONArray list = parseArray(form.get("records"), "records");
        List<Record> targets = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<List<Item>> itemLists = new ArrayList<>();
        for (Object entry : list) {
            if (!(entry instanceof JSONObject)) {
                return failure("Each record must be a JSON object.");
            }
            JSONObject json = (JSONObject) entry;
            Record record = ownRecord(parseId(string(json, "id")), userId);
            String title = string(json, "title");
            if (title == null) {
                return failure("Title is required.");
            }
            targets.add(record);
            titles.add(title);
            itemLists.add(parseItems(string(json, "items")));
        }
        String modified = now();
        for (int i = 0; i < targets.size(); i++) {
            Record record = targets.get(i);
            record.title = titles.get(i);
            record.items = itemLists.get(i);
            record.modifiedDt = modified;
        }
        return savedAnswer(targets.isEmpty() ? 0 : targets.get(targets.size() - 1).id);
    }

    private JSONObject deleteRecord(Map<String, String> form, long userId) {
        Record record = ownRecord(parseId(form.get("id")), userId);
        records.remove(record.id);
        return success();
    }

    /** One of the user's records; another user's id is refused as if it did not exist. */
    private Record ownRecord(long id, long userId) {
        Record record = records.get(id);
        if (record == null || record.ownerId != userId) {
            throw new IllegalArgumentException("Record " + id + " was not found.");
        }
        return record;
    }

    /** Parses a JSON string of [{property, value}] into new items with fresh ids. */
    private List<Item> parseItems(String text) {
        List<Item> items = new ArrayList<>();
        for (Object entry : parseArray(text, "items")) {
            if (!(entry instanceof JSONObject)) {
                throw new IllegalArgumentException("Each item must be a JSON object.");
            }
            JSONObject json = (JSONObject) entry;
            items.add(new Item(nextItemId++, string(json, "property"), string(json, "value")));
        }
        return items;
    }

    /** The answer to a save: {@code pm_record} holds the id of the (last) record saved. */
    @SuppressWarnings("unchecked")
    private static JSONObject savedAnswer(long id) {
        JSONObject record = new JSONObject();
        record.put("id", String.valueOf(id));
        JSONObject answer = success();
        answer.put("pm_record", record);
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONArray parseArray(String text, String field) {
        if (text == null) {
            throw new IllegalArgumentException("The " + field + " field is missing.");
        }
        try {
            Object parsed = new JSONParser().parse(text);
            if (parsed instanceof JSONArray) {
                return (JSONArray) parsed;
            }
        } catch (ParseException e) {
            // Falls through to the error below.
        }
        throw new IllegalArgumentException("The " + field + " field is not a JSON array.");
    }

    /** A string member of a JSON object; null if absent, an error if it is not a string. */
    private static String string(JSONObject json, String key) {
        Object value = json.get(key);
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException("\"" + key + "\" must be a JSON string.");
        }
        return (String) value;
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid id: " + text);
        }
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject success() {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject failure(String error) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("error", error);
        return answer;
    }

    /** An account; the password is kept only as a salted SHA-256. */
    private static final class User {
        final long id;
        final String username;
        String name;
        String email;
        byte[] salt;
        byte[] hash;

        User(long id, String name, String username, String email) {
            this.id = id;
            this.name = name;
            this.username = username;
            this.email = email;
        }

        void setPassword(String password, SecureRandom random) {
            salt = new byte[16];
            random.nextBytes(salt);
            hash = digest(salt, password);
        }

        boolean passwordMatches(String password) {
            return MessageDigest.isEqual(hash, digest(salt, password));
        }

        private static byte[] digest(byte[] salt, String password) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(salt);
                return sha.digest(password.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Record {
        final long id;
        final long ownerId;
        final String createdDt;
        String modifiedDt;
        String title;
        List<Item> items = new ArrayList<>();

        Record(long id, long ownerId, String createdDt) {
            this.id = id;
            this.ownerId = ownerId;
            this.createdDt = createdDt;
        }
    }

    private static final class Item {
        final long id;
        final String property;
        final String value;

        Item(long id, String property, String value) {
            this.id = id;
            this.property = property;
            this.value = value;
        }
    }
}
