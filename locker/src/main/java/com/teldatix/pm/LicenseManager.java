package com.teldatix.pm;

import com.teldatix.pm.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.simple.JSONObject;

/**
 * Holds the license state for the running app and is the one place that talks
 * to the licensing service. Background verification runs on a daemon thread.
 */
final class LicenseManager {

    /**
     * Created eagerly with the class, so get() needs no locking; init() must still run once before
     * any service call, since client is null until then.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    /** Re-check with the service this often while the app stays open. */
    private static final int REFRESH_MINUTES = 30;

    /** Slack for the backwards-clock check. */
    private static final long CLOCK_SLACK_SECONDS = 600L;

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile LicenseClient client;
    private volatile String session;
    private volatile Entitlement entitlement;
    private volatile long clockFloor;
    private Timer ticker;
    private volatile long lastRefresh;

    private LicenseManager() {
    }

    static LicenseManager get() {
        return INSTANCE;
    }

    /** Loads any saved session and license and starts the periodic re-check. */
    void init() {
        client = new LicenseClient(AppInfo.licenseApi());
        LicenseStore.Saved saved = LicenseStore.load();
        session = saved.session();
        clockFloor = saved.clockFloor();
        if (saved.token() != null) {
            try {
                entitlement = Entitlement.verify(saved.token(), DeviceIdentity.id());
            } catch (LicenseException ignored) {
                // Treat a token that does not verify as no license.
                entitlement = null;
            }
        }
        // A second init() reloads the saved state but does not start a second timer.
        if (ticker == null) {
            // The Swing Timer fires on the EDT, so the body must stay short. The network call is
            // handed to refreshInBackground, which starts its own thread.
            ticker = new Timer(60_000, e -> {
                // Every minute: update the clock-setback check, and re-check the
                // entitlement with the service every REFRESH_MINUTES.
                fireChanged();
                if (session != null
                        && System.currentTimeMillis() - lastRefresh > REFRESH_MINUTES * 60_000L) {
                    refreshInBackground();
                }
            });
            ticker.start();
        }
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    boolean isSignedIn() {
        return session != null;
    }

    Entitlement entitlement() {
        return entitlement;
    }

    /** True when the saved license lets the app open right now. */
    boolean allowsUse() {
        Entitlement e = entitlement;
        return e != null && !clockTurnedBack() && e.allowsUse(Instant.now());
    }

    /** The device clock is well behind the latest verified issue time. */
    boolean clockTurnedBack() {
        // clockFloor only ever grows, so moving the clock back below the newest verified issue
        // time, less ten minutes of slack, blocks use. A floor of 0 from a fresh install never
        // trips this.
        return Instant.now().getEpochSecond() < clockFloor - CLOCK_SLACK_SECONDS;
    }

    /** True when the saved license is missing, the clock was turned back, or the
     *  license has expired. Decided from the local clock alone. */
    boolean needsOnlineCheck() {
        Entitlement e = entitlement;
        // Only when this is true does the app have to wait for the service. A license that is
        // present, unexpired and not clock-suspect can open offline.
        return e == null || clockTurnedBack() || !Instant.now().isBefore(e.expires);
    }

    // ----- service calls (blocking; call from a background thread) ------------

    /** The catalog, for the buyer's country when it is known. */
    JSONObject catalog() throws LicenseException {
        String country = country();
        return client.get("/v1/catalog" + (country != null ? "?country=" + country : ""), null);
    }

    /**
     * The storefront country — read from the Windows region setting, with the
     * locale as a fallback. Null if neither gives a two-letter upper-case code.
     */
    static String country() {
        String country = LicenseManager.country;
        if (country == null) {
            String detected = windowsCountry();
            if (detected == null) {
                detected = Locale.getDefault().getCountry();
            }
            // Computed once; an unusable value is cached as "".
            LicenseManager.country = country = detected.matches("[A-Z]{2}")
                    ? detected : "";
        }
        return country.isEmpty() ? null : country;
    }

    private static volatile String country;

    /**
     * The Windows region setting, not the locale. Null off Windows or on any failure.
     */
    private static String windowsCountry() {
        String root = System.getenv("SystemRoot");
        // Uses the full System32 path when SystemRoot is set, so the search path is not used to
        // find reg.exe.
        String reg = root != null ? root + "\\System32\\reg.exe" : "reg.exe";
        try {
            Process process = new ProcessBuilder(
                    reg, "query", "HKCU\\Control Panel\\International\\Geo", "/v", "Name")
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            // The output is read to the end before waiting, so reg.exe cannot block on a full
            // pipe. The wait is capped at five seconds and its result is not checked.
            process.waitFor(5L, TimeUnit.SECONDS);
            // The "\n" appended to the output lets the trailing \s match when the value ends the
            // output.
            Matcher m = Pattern.compile("\\bName\\s+REG_SZ\\s+([A-Za-z]{2})\\s")
                    .matcher(output + "\n");
            return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first sign-in step: ask the service to email the code. */
    void startSignIn(String email) throws LicenseException {
        client.post("/v1/auth/start", json("email", email.trim()), null);
    }

    /** Completes sign-in with the emailed code and stores the session. */
    void finishSignIn(String email, String code) throws LicenseException {
        JSONObject data = json("email", email.trim());
        data.put("code", code.trim());
        data.put("device_id", DeviceIdentity.id());
        data.put("device_name", DeviceIdentity.name());
        data.put("device_platform", "computer");

        JSONObject result = client.post("/v1/auth/verify", data, null);
        // The session is set before accept() verifies the token. If verification throws, the new
        // session stays in memory but is not persisted.
        session = (String) result.get("session_token");
        accept(result);
    }

    /** Step one of sign-in with a license key: ask the service to email a code. */
    void startKeyActivation(String email, String licenseKey) throws LicenseException {
        JSONObject data = json("email", email.trim());
        data.put("license_key", licenseKey.trim());
        data.put("device_name", DeviceIdentity.name());
        client.post("/v1/auth/key/start", data, null);
    }

    /** Step two of sign-in with a license key: verify the emailed code and
     *  activate this computer in one step, as finishSignIn does. */
    void activateWithKey(String email, String licenseKey, String code, boolean transfer)
            throws LicenseException {
        JSONObject data = json("email", email.trim());
        data.put("license_key", licenseKey.trim());
        data.put("code", code.trim());
        data.put("device_id", DeviceIdentity.id());
        data.put("device_name", DeviceIdentity.name());
        data.put("device_platform", "computer");
        data.put("transfer", transfer);

        JSONObject result = client.post("/v1/auth/key", data, null);
        session = (String) result.get("session_token");
        accept(result);
    }

    /** Re-verifies the saved session and refreshes the license. */
    void refresh() throws LicenseException {
        String current = requireSession();
        try {
            accept(client.get("/v1/entitlement", current));
        } catch (LicenseException e) {
            // Only a signed-out answer drops the local license. Network and other errors keep the
            // saved entitlement so the app keeps working offline.
            if (e.isSignedOut()) {
                clearLocal();
            }
            throw e;
        }
    }

    /** Re-verifies in the background, keeping the saved license if it cannot. */
    void refreshInBackground() {
        if (session == null) {
            return;
        }
        // Stamped before the worker starts so the next timer ticks do not start more refreshes
        // while this one is in flight, even if it then fails.
        lastRefresh = System.currentTimeMillis();
        Thread worker = new Thread(() -> {
            try {
                refresh();
            } catch (LicenseException e) {
                Utils.log.info("License check: " + e.getMessage());
            }
        }, "license-refresh");
        worker.setDaemon(true);
        worker.start();
    }

    void startTrial() throws LicenseException {
        accept(client.post("/v1/trial/start", null, requireSession()));
    }

    /** The hosted checkout address for the given plan. */
    String checkoutUrl(String planId) throws LicenseException {
        JSONObject data = new JSONObject();
        if (planId != null) {
            data.put("plan_id", planId);
        }
        String url = (String) client.post("/v1/checkout", data, requireSession()).get("url");
        String country = country();
        return url != null && country != null
                ? url + (url.contains("?") ? "&" : "?") + "country=" + country
                : url;
    }

    void activate(String licenseKey, boolean transfer) throws LicenseException {
        JSONObject data = new JSONObject();
        // A blank key is left out of the request rather than sent as an empty string.
        if (licenseKey != null && !licenseKey.isBlank()) {
            data.put("license_key", licenseKey.trim());
        }
        data.put("transfer", transfer);
        accept(client.post("/v1/license/activate", data, requireSession()));
    }

    /** The customer billing portal address for the signed-in owner. */
    String portalUrl() throws LicenseException {
        return (String) client.post("/v1/portal", null, requireSession()).get("url");
    }

    /** Resumes renewal of a subscription, sending explicit consent. */
    void resumeRenewal() throws LicenseException {
        JSONObject data = new JSONObject();
        data.put("consent", true);
        accept(client.post("/v1/subscription/resume", data, requireSession()));
    }

    void release() throws LicenseException {
        // Local state is cleared only after the service confirms the release. A failed call leaves
        // this computer licensed.
        client.post("/v1/license/release", null, requireSession());
        clearLocal();
    }

    /** Signing out forgets this computer's session locally. */
    void signOut() {
        String current = session;
        // Cleared first so the UI shows signed out at once. The saved token is copied into current
        // because clearLocal nulls the field.
        clearLocal();
        if (current != null) {
            // Best-effort revoke so the session stops working server-side too.
            Thread worker = new Thread(() -> {
                try {
                    client.post("/v1/auth/logout", null, current);
                } catch (LicenseException ignored) {
                    // The local sign-out already happened.
                }
            }, "license-logout");
            worker.setDaemon(true);
            worker.start();
        }
    }

    // ----- internals ----------------------------------------------------------

    private String requireSession() throws LicenseException {
        String current = session;
        if (current == null) {
            throw new LicenseException(401, "not_signed_in", "Please sign in first.");
        }
        return current;
    }

    private void accept(JSONObject result) throws LicenseException {
        // Throws before any field changes when the token fails to verify against this device, so a
        // bad response never replaces the current license.
        Entitlement verified = Entitlement.verify((String) result.get("token"),
                DeviceIdentity.id());
        entitlement = verified;
        // Max keeps the floor monotonic even if the service returns an older issue time.
        clockFloor = Math.max(clockFloor, verified.issued.getEpochSecond());
        lastRefresh = System.currentTimeMillis();
        // Save errors are only logged. The in-memory state stays valid for this run but may be
        // lost on restart.
        persist();
        fireChanged();
    }

    private void clearLocal() {
        session = null;
        entitlement = null;
        persist();
        fireChanged();
    }

    private void persist() {
        try {
            LicenseStore.save(new LicenseStore.Saved(session,
                    entitlement == null ? null : entitlement.token, clockFloor));
        } catch (Exception e) {
            Utils.log.warn("Could not save the license information: " + e.getMessage());
        }
    }

    private void fireChanged() {
        // Posted to the EDT so that listeners can safely update any UI component.
        SwingUtilities.invokeLater(() -> listeners.forEach(Runnable::run));
    }

    private static JSONObject json(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return data;
    }
}
