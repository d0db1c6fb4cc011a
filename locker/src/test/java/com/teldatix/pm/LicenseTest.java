/*
 * Tests the licence page and the licence classes against a local licence service that refuses
 * every request. The service is started once, before all the tests, and stopped after them. Its
 * address goes to the program through the locker.license.api system property. The window test
 * walks every licence action and expects each one to end in the refusal, with the vault left
 * read-only. The other two tests call LicenseClient and Entitlement directly and check the error
 * code each failure carries.
 */
package com.teldatix.pm;

import static com.teldatix.pm.Gui.button;
import static com.teldatix.pm.Gui.edt;
import static com.teldatix.pm.Gui.run;
import static com.teldatix.pm.Gui.texts;
import static com.teldatix.pm.Gui.type;
import static com.teldatix.pm.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatix.pm.stubs.LicenseServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence page against the licence service stand-in, which refuses everything, and the rules below it. */
class LicenseTest {

	/**
	 * The exact text the client gives for a refusal: act waits for it on the page, and the client
	 * test compares the exception message with it.
	 */
	private static final String REFUSED = "The license service refused this request.";
	private static LicenseServer service;

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 lets the system choose a free port, so the service cannot clash with anything
		// else listening on this computer.
		service = LicenseServer.start(0);
		System.setProperty("locker.license.api", service.url());
	}

	@AfterAll
	static void stopService() {
		service.stop();
	}

	/** Clicks a button on the licence page; the page says it is at work, then shows the answer. */
	private static void act(Home home, String button, String working) throws Exception {
		// The working text is checked in the same event-thread task as the click, so any answer
		// posted back to the event thread can only run after the check.
		run(() -> {
			button(home, button).doClick();
			assertTrue(texts(home).contains(working), working);
		});
		waitFor("the answer", () -> texts(home).contains(REFUSED));
	}

	@Test
	void everyLicenceActionShowsTheServiceRefusalAndTheVaultStaysReadOnly() throws Exception {
		Home home = Gui.newUser("lic");
		run(() -> button(home, "Close").doClick());
		run(() -> button(home, "Try Pro free").doClick());
		run(() -> type(home, "you@company.com", "lic@example.com"));
		// Every step goes through act, so each licence action, from the e-mail code to the licence
		// key, must show its working text and then the refusal.
		act(home, "Send sign-in code", "Sending a sign-in code");

		run(() -> button(home, "I already have a code").doClick());
		run(() -> type(home, "6-digit code", "123456"));
		act(home, "Sign in", "Signing in");

		run(() -> button(home, "Use another e-mail").doClick());
		run(() -> button(home, "Activate with a license key").doClick());
		run(() -> type(home, "LK-XXXXX-XXXXX-XXXXX-XXXXX", "LK-AAAAA-BBBBB-CCCCC-DDDDD"));
		act(home, "Continue", "Sending a confirmation code");

		// With every request refused, no licence allows use, and the page says the vault is
		// read-only.
		assertFalse(LicenseManager.get().allowsUse());
		assertTrue(edt(() -> texts(home)).contains("Read-only"));
	}

	@Test
	void theClientTurnsARefusalOrNoAnswerIntoALicenseException() throws Exception {
		LicenseException refused = assertThrows(LicenseException.class,
				() -> new LicenseClient(service.url()).post("/v1/auth/start", new JSONObject(), null));
		// A refusal carries the code service_refused and the shared message, and it is not flagged
		// as signed out.
		assertEquals("service_refused", refused.getCode());
		assertEquals(REFUSED, refused.getMessage());
		assertFalse(refused.isSignedOut());

		// Binding to port 0 and closing the socket yields a port that nothing listens on, so the
		// request cannot connect and fails with the code offline.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		LicenseException offline = assertThrows(LicenseException.class,
				() -> new LicenseClient("http://localhost:" + port).get("/v1/entitlement", "session"));
		assertEquals("offline", offline.getCode());
	}

	@Test
	void onlyATokenSignedByTheVendorIsAccepted() throws Exception {
		// A string that is not in token form is refused as invalid_token.
		assertEquals("invalid_token", assertThrows(LicenseException.class,
				() -> Entitlement.verify("not a token", DeviceIdentity.id())).getCode());

		// The claims name this device, the kind pro and an expiry one day (86,400 seconds) ahead,
		// so only the signature separates this token from one that would be accepted.
		JSONObject claims = new JSONObject();
		claims.put("device_id", DeviceIdentity.id());
		claims.put("kind", "pro");
		claims.put("expires", Instant.now().getEpochSecond() + 86_400);
		byte[] payload = claims.toJSONString().getBytes(StandardCharsets.UTF_8);
		// A fresh Ed25519 key pair, so the signature is well formed but made with a key other than
		// the vendor's.
		KeyPair notTheVendor = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(notTheVendor.getPrivate());
		signer.update(payload);
		// Token form: URL-safe Base64 of the payload, a dot, then URL-safe Base64 of the
		// signature.
		String token = Base64.getUrlEncoder().encodeToString(payload) + "."
				+ Base64.getUrlEncoder().encodeToString(signer.sign());
		assertEquals("invalid_signature", assertThrows(LicenseException.class,
				() -> Entitlement.verify(token, DeviceIdentity.id())).getCode());
	}
}
