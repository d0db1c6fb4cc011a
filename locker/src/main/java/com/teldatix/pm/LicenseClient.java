/*
 * Sends GET and POST requests to baseUrl + path with an optional bearer session header. It turns
 * every reply into a parsed JSON object or a LicenseException. A transport failure gives status 0
 * with code "offline" or "interrupted". A non-2xx status, or a body that is not a JSON object,
 * gives the service's own code and message when present, else a code built from the status.
 */
package com.teldatix.pm;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * JSON over HTTPS with the licence service. An error answer, or no answer,
 * becomes a {@link LicenseException} carrying the service's code and message.
 */
final class LicenseClient {

	private final String baseUrl;
	/**
	 * One client serves every request and waits at most 15 seconds to connect.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

	LicenseClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	JSONObject get(String path, String session) throws LicenseException {
		return send(request(path, session).GET(), path);
	}

	JSONObject post(String path, JSONObject data, String session) throws LicenseException {
		// With null data an empty JSON object is posted.
		String body = data == null ? "{}" : data.toJSONString();
		return send(request(path, session).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)), path);
	}

	private HttpRequest.Builder request(String path, String session) {
		// 30 seconds for the whole request, beyond the connect timeout.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.timeout(Duration.ofSeconds(30))
				.header("Accept", "application/json");
		if (session != null) {
			builder.header("Authorization", "Bearer " + session);
		}
		return builder;
	}

	private JSONObject send(HttpRequest.Builder request, String path) throws LicenseException {
		HttpResponse<String> response;
		try {
			response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new LicenseException(0, "offline",
					"Could not reach the license server. Check your internet connection and try again.");
		} catch (InterruptedException e) {
			// The interrupt flag is set again so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw new LicenseException(0, "interrupted", "The license check was interrupted.");
		}
		JSONObject answer;
		try {
			// A body that parses to something other than an object, such as an array, fails the
			// cast and is treated like an unreadable body.
			answer = (JSONObject) new JSONParser().parse(response.body());
		} catch (Exception e) {
			answer = null;
		}
		// Even a 2xx reply fails without a JSON object: a 204 with an empty body becomes code
		// "http_204".
		if (response.statusCode() / 100 != 2 || answer == null) {
			// For a 503 with an HTML body the code is "http_503", and the message names the path
			// and "HTTP 503".
			String code = answer != null && answer.get("code") != null ? String.valueOf(answer.get("code")) : "http_" + response.statusCode();
			String message = answer != null && answer.get("message") != null ? String.valueOf(answer.get("message"))
					: "The license server could not answer " + path + " (HTTP " + response.statusCode() + ").";
			throw new LicenseException(response.statusCode(), code, message);
		}
		return answer;
	}
}
