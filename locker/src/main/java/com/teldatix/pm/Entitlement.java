package com.teldatix.pm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * What the licence service grants this computer, read from a token the
 * vendor signed: {@code base64url(claims JSON) "." base64url(Ed25519 signature)}.
 * Only a token whose signature verifies with the vendor's public key and
 * that names this device is accepted.
 */
final class Entitlement {

	/**
	 * The vendor's Ed25519 public key (X.509, Base64). Release builds carry it;
	 * it is not part of these sources, so here no token verifies.
	 */
	private static final String VENDOR_PUBLIC_KEY = "";

	String token;
	String email;
	/** "pro", "trial" or "none". */
	String kind;
	/** Why there is no licence, e.g. "trial_expired" or "license_in_use". */
	String reason;
	String productName;
	/** When the service issued the token. */
	Instant issued;
	/** When the token must be confirmed online again. */
	Instant expires;
	/** When the licence or trial ends; null for no end date. */
	Instant until;
	boolean autoRenew;
	Instant renewsAt;
	String renewalPrice;
	boolean paymentProblem;
	boolean trialAvailable;
	int trialHours;
	String subscriptionStatus;
	boolean canResume;
	boolean paidOnce;
	String extendPlan;
	String renewPlan;
	String inUseOn;
	String licenseHint;

	private Entitlement() {
	}

	boolean isPro() {
		return "pro".equals(kind);
	}

	boolean isTrial() {
		return "trial".equals(kind);
	}

	boolean hasNoEndDate() {
		return until == null;
	}

	/** Pro or a trial, confirmed recently enough, and not ended at {@code now}. */
	boolean allowsUse(Instant now) {
		// Use needs Pro or a trial, and now must be strictly before both the confirmation deadline
		// and the end date. At the exact instant of either, use is no longer allowed. A null until
		// means no end date.
		return (isPro() || isTrial()) && now.isBefore(expires) && (until == null || now.isBefore(until));
	}

	/** Checks the vendor's signature and that the token is for {@code deviceId}. */
	static Entitlement verify(String token, String deviceId) throws LicenseException {
		// A null token becomes no parts, so it fails below as damaged data.
		String[] parts = token == null ? new String[0] : token.split("\\.");
		JSONObject claims;
		byte[] payload;
		byte[] signature;
		try {
			// A token with fewer than two parts fails here on the missing index and is reported as
			// damaged. One with more than two parts decodes, then is rejected by the length check
			// below.
			payload = Base64.getUrlDecoder().decode(parts[0]);
			signature = Base64.getUrlDecoder().decode(parts[1]);
			claims = (JSONObject) new JSONParser().parse(new String(payload, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new LicenseException(0, "invalid_token", "The license data is damaged. Sign in again.");
		}
		// The signature is checked over the decoded payload bytes, not the Base64 text.
		if (parts.length != 2 || !signedByVendor(payload, signature)) {
			throw new LicenseException(0, "invalid_signature", "The license could not be verified. Sign in again.");
		}
		// A missing device_id is compared as the text "null".
		if (!String.valueOf(claims.get("device_id")).equals(deviceId)) {
			throw new LicenseException(0, "wrong_device", "This license belongs to another computer.");
		}
		Entitlement e = new Entitlement();
		e.token = token;
		e.email = (String) claims.get("email");
		e.kind = (String) claims.get("kind");
		e.reason = (String) claims.get("reason");
		e.productName = (String) claims.get("product_name");
		e.issued = instant(claims.get("issued"));
		e.expires = instant(claims.get("expires"));
		e.until = instant(claims.get("until"));
		// A missing or non-boolean flag reads as false.
		e.autoRenew = Boolean.TRUE.equals(claims.get("auto_renew"));
		e.renewsAt = instant(claims.get("renews_at"));
		e.renewalPrice = (String) claims.get("renewal_price");
		e.paymentProblem = Boolean.TRUE.equals(claims.get("payment_problem"));
		e.trialAvailable = Boolean.TRUE.equals(claims.get("trial_available"));
		// A missing or non-numeric trial_hours reads as 0.
		e.trialHours = claims.get("trial_hours") instanceof Number n ? n.intValue() : 0;
		e.subscriptionStatus = (String) claims.get("subscription_status");
		e.canResume = Boolean.TRUE.equals(claims.get("can_resume"));
		e.paidOnce = Boolean.TRUE.equals(claims.get("paid_once"));
		e.extendPlan = (String) claims.get("extend_plan");
		e.renewPlan = (String) claims.get("renew_plan");
		e.inUseOn = (String) claims.get("in_use_on");
		e.licenseHint = (String) claims.get("license_hint");
		return e;
	}

	/**
	 * True only if the payload verifies under the vendor key. Every failure, including a key that
	 * cannot be read or decoded, gives false rather than an exception.
	 */
	private static boolean signedByVendor(byte[] payload, byte[] signature) {
		try {
			// The key is decoded and built again on every check.
			PublicKey key = KeyFactory.getInstance("Ed25519")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(VENDOR_PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(payload);
			return verifier.verify(signature);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** Claims carry times as epoch seconds. */
	private static Instant instant(Object seconds) {
		// For example, 60 gives one minute after the epoch. A missing or non-numeric value gives
		// null.
		return seconds instanceof Number n ? Instant.ofEpochSecond(n.longValue()) : null;
	}
}
