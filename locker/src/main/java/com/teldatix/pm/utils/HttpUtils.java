package com.teldatix.pm.utils;

import java.awt.Component;
import java.awt.Cursor;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Sends a request to the record store: the local database in Local mode, the
 * !Locker server in Server mode. The work runs off the event thread, one
 * request after another, and the answer comes back on the event thread.
 */
public class HttpUtils {

	/** One worker keeps requests in order, e.g. a save before the reload after it. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
		// A daemon thread, so a queued or running request does not keep the JVM alive after the
		// windows close.
		Thread thread = new Thread(task, "locker-requests");
		thread.setDaemon(true);
		return thread;
	});

	/** Keeps the session cookie that the server sets at authenticate.php. */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.cookieHandler(new CookieManager())
			.connectTimeout(Duration.ofSeconds(15))
			.build();

	/**
	 * Calls {@code endpoint} with {@code body}. An answer with
	 * {@code "success": true} goes to {@code onSuccess}; anything else goes to
	 * {@code onError} as a message for the user. {@code parent} shows the
	 * wait cursor meanwhile.
	 */
	public static void call(String endpoint, JSONObject body, Component parent,
			Consumer<JSONObject> onSuccess, Consumer<String> onError) {
		// The cursor is saved before the wait cursor is set. It is restored on the event thread
		// once the request ends, whatever the outcome.
		Cursor cursor = parent == null ? null : parent.getCursor();
		if (parent != null) {
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		WORKER.execute(() -> {
			JSONObject answer = null;
			String failure;
			try {
				answer = Utils.appMode == Utils.AppMode.SERVER ? post(endpoint, body)
						: SQLiteUtils.performSqliteReq(endpoint, body);
				// Only Boolean.TRUE counts as success; for example, a string "true" is treated as
				// a failure. A null answer is what SQLiteUtils gives for an endpoint it does not
				// handle.
				failure = answer == null ? "This is not available in Local mode; it needs the !Locker server."
						: Boolean.TRUE.equals(answer.get("success")) ? null
						: answer.get("error") != null ? String.valueOf(answer.get("error"))
						: "The request could not be completed.";
			} catch (Exception e) {
				Utils.log.error(endpoint, e);
				// In Server mode the user gets a connection hint instead of the exception text; in
				// Local mode the exception message is shown.
				failure = Utils.appMode == Utils.AppMode.SERVER
						? "Could not reach the !Locker server. Check your connection and try again."
						: "The request could not be completed: " + e.getMessage();
			}
			// Copies to effectively final locals so the event-thread lambda can read them.
			JSONObject result = answer;
			String message = failure;
			// Both callbacks run on the event thread, after the cursor is back.
			SwingUtilities.invokeLater(() -> {
				if (parent != null) {
					parent.setCursor(cursor);
				}
				if (message == null) {
					onSuccess.accept(result);
				} else {
					onError.accept(message);
				}
			});
		});
	}

	/** Posts the body's entries as form fields and reads the JSON answer. */
	private static JSONObject post(String endpoint, JSONObject body) throws Exception {
		StringJoiner form = new StringJoiner("&");
		for (Object entry : body.entrySet()) {
			Map.Entry<?, ?> field = (Map.Entry<?, ?>) entry;
			// Every key and value goes through String.valueOf, so a null value is sent as the text
			// "null".
			form.add(URLEncoder.encode(String.valueOf(field.getKey()), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(String.valueOf(field.getValue()), StandardCharsets.UTF_8));
		}
		// Plain concatenation: the server prefix and the endpoint must join into a full URL.
		HttpRequest request = HttpRequest.newBuilder(URI.create(ContentManager.server + endpoint))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()))
				.build();
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		// The status code is not checked. Any body that parses to a JSON object is returned; an
		// array or non-JSON text fails.
		Object answer = new JSONParser().parse(response.body());
		if (!(answer instanceof JSONObject)) {
			throw new IllegalStateException("HTTP " + response.statusCode() + " from " + endpoint);
		}
		return (JSONObject) answer;
	}
}
