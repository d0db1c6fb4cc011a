package com.teldatix.pm.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * Keeps the local database encrypted at rest: {@code path} is encrypted into
 * {@code path.enc} when the app closes, and restored from it at the next start.
 */
public class FileEncryptor {

	/** The local database is shared by the accounts on this computer, so it has the app's own key. */
	private static final String FILE_KEY = "!Locker local database";

	/**
	 * Replaces any existing path.enc. The plain file must exist, or reading it throws before
	 * anything is written.
	 */
	public static void encryptFile(String path) throws IOException, GeneralSecurityException {
		File plain = new File(path);
		// The plain file goes only once the encrypted one is written.
		Files.write(new File(path + ".enc").toPath(), EncryptionUtils.encrypt(Files.readAllBytes(plain.toPath()), FILE_KEY));
		Files.delete(plain.toPath());
	}

	/** Restores {@code path} from {@code path.enc}; without {@code path.enc} the file is left alone. */
	public static void decryptFile(String path) throws IOException, GeneralSecurityException {
		File sealed = new File(path + ".enc");
		if (!sealed.isFile()) {
			return;
		}
		// Decryption finishes before the write. A wrong key or a damaged file throws here and
		// leaves both files as they were. An existing plain file is overwritten.
		Files.write(new File(path).toPath(), EncryptionUtils.decrypt(Files.readAllBytes(sealed.toPath()), FILE_KEY));
		// path.enc goes only after the plain file is written, so a stop in between leaves both
		// copies.
		Files.delete(sealed.toPath());
	}
}
