package com.teldatix.pm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Keeps the license data between runs in a small file under %LOCALAPPDATA%. */
final class LicenseStore {

    private LicenseStore() {
    }

    /** The vendor and product folder under %LOCALAPPDATA%, or under the home folder. */
    static File folder() {
        String local = System.getenv("LOCALAPPDATA");
        // Falls back to the home folder when LOCALAPPDATA is unset, as it can be off Windows.
        return new File(new File(local != null ? local : System.getProperty("user.home"),
                "Brightfield Soft"), "Locker");
    }

    private static File file() {
        return new File(folder(), "license.json");
    }

    /** The saved session token and signed entitlement, if any. */
    static Saved load() {
        File file = file();
        if (!file.isFile()) {
            return new Saved(null, null, 0);
        }
        try {
            JSONObject data = (JSONObject) new JSONParser()
                    .parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // Only a non-empty string is unsealed. save() writes "" for no session, and that empty
            // value is treated as signed out.
            String sealed = data.get("session") instanceof String s ? s : null;
            String session = null;
            if (sealed != null && !sealed.isEmpty()) {
                // Encrypted at rest under the Windows user account.
                session = WindowsSecrets.unprotectAll(List.of(sealed)).get(0);
            }
            Object token = data.get("token");
            Object floor = data.get("clock");
            return new Saved(
                    session,
                    token instanceof String s ? s : null,
                    floor instanceof Number n ? n.longValue() : 0);
        } catch (Exception e) {
            // A damaged file simply means "no saved license".
            return new Saved(null, null, 0);
        }
    }

    /** Writes the current state (replacing the previous file). */
    static void save(Saved data) throws IOException {
        JSONObject root = new JSONObject();
        root.put("session", data.session() == null ? ""
                : WindowsSecrets.protectAll(List.of(data.session())).get(0));
        root.put("token", data.token());
        root.put("clock", data.clockFloor());
        File file = file();
        // The result of mkdirs is ignored. If the folder cannot be created, the write below throws
        // IOException.
        file.getParentFile().mkdirs();
        // Written to a temporary file and then atomically renamed over the old one, so a crash
        // mid-write leaves the previous complete file. On file systems without atomic move, this
        // move throws.
        File temp = new File(file.getParentFile(), "license.json.tmp");
        Files.writeString(temp.toPath(), root.toJSONString(), StandardCharsets.UTF_8);
        Files.move(temp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** @param session    bearer token, or null when not signed in
     *  @param token      the signed entitlement, or null
     *  @param clockFloor the latest "issued" time ever verified, for the
     *                    backwards-clock check */
    record Saved(String session, String token, long clockFloor) {
    }
}
