/*
 * Checks the store's rules without the screens: text encrypted with a key opens only with that
 * key, the sign-in password's stored form is repeatable, the database file is sealed and restored
 * on disk, and an unreachable server gives a readable error. The last test sets the static
 * ContentManager.server and Utils.appMode.
 */
package com.teldatix.pm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatix.pm.utils.ContentManager;
import com.teldatix.pm.utils.EncryptionUtils;
import com.teldatix.pm.utils.FileEncryptor;
import com.teldatix.pm.utils.Utils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the record store rests on: encryption, the database at rest, and failed requests. */
class StoreRulesTest {

	@Test
	void recordTextOpensOnlyWithItsKey() throws Exception {
		String sealed = EncryptionUtils.encrypt("Pässword 1", "key one");
		assertNotEquals("Pässword 1", sealed);
		assertEquals("Pässword 1", EncryptionUtils.decrypt(sealed, "key one"));
		// A wrong key fails in the padding check of decryption rather than giving garbled text.
		assertThrows(BadPaddingException.class, () -> EncryptionUtils.decrypt(sealed, "key two"));
	}

	@Test
	void theStoredSignInPasswordIsTheSameEachTimeAndDependsOnTheKey() throws Exception {
		String stored = EncryptionUtils.encryptNonSSL("secret123", "pepper");
		// The same input and key give the same text each time, so a typed password can be compared
		// with the stored one.
		assertEquals(stored, EncryptionUtils.encryptNonSSL("secret123", "pepper"));
		assertNotEquals(stored, EncryptionUtils.encryptNonSSL("secret124", "pepper"));
		assertNotEquals(stored, EncryptionUtils.encryptNonSSL("secret123", "other"));
	}

	@Test
	void theDatabaseIsEncryptedAtRestAndRestored(@TempDir Path folder) throws Exception {
		Path database = folder.resolve("pw_mngr.db");
		Path sealed = folder.resolve("pw_mngr.db.enc");
		byte[] content = "SQLite format 3\0 the records".getBytes();
		Files.write(database, content);

		// encryptFile writes the sealed copy beside the file, its name plus .enc, and removes the
		// plain file, as the checks below show.
		FileEncryptor.encryptFile(database.toString());
		assertFalse(Files.exists(database));
		assertFalse(new String(Files.readAllBytes(sealed)).contains("the records"));

		FileEncryptor.decryptFile(database.toString());
		assertArrayEquals(content, Files.readAllBytes(database));
		assertFalse(Files.exists(sealed));

		// A run that ended without closing left only the plain file: it stays as it is.
		FileEncryptor.decryptFile(database.toString());
		assertArrayEquals(content, Files.readAllBytes(database));
	}

	@Test
	void aServerThatDoesNotAnswerIsReported() throws Exception {
		// The socket takes a free port and is closed at once, so the address points at a port with
		// nothing listening.
		try (ServerSocket free = new ServerSocket(0)) {
			ContentManager.server = "http://localhost:" + free.getLocalPort() + "/";
		}
		Utils.appMode = Utils.AppMode.SERVER;
		IllegalStateException failure = assertThrows(IllegalStateException.class, () -> {
			try {
				Gui.call("listRecords.php");
			} catch (java.util.concurrent.ExecutionException e) {
				throw e.getCause();
			}
		});
		assertTrue(failure.getMessage().contains("Could not reach the !Locker server"));
	}
}
