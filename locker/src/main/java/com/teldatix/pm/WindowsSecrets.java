/*
 * Protects or unprotects lists of strings with Windows DPAPI for the current user, piping them one
 * Base64 line each into a single PowerShell process. protectAll Base64-encodes the UTF-8 text
 * first, so any characters, line breaks included, survive the line-based pipe. unprotectAll
 * decodes the script's Base64 results back to text. dpapi checks the system, runs the script and
 * requires one output line for each input value.
 */
package com.teldatix.pm;

import com.teldatix.pm.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Windows DPAPI for the current user, through PowerShell: a protected value
 * can be read back only by the same Windows account. Elsewhere there is no
 * DPAPI, and both calls throw.
 */
final class WindowsSecrets {

	private WindowsSecrets() {
	}

	static List<String> protectAll(List<String> values) throws IOException {
		List<String> plain = new ArrayList<>();
		for (String value : values) {
			plain.add(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
		}
		return dpapi("Protect", plain);
	}

	static List<String> unprotectAll(List<String> values) throws IOException {
		List<String> plain = new ArrayList<>();
		for (String value : dpapi("Unprotect", values)) {
			plain.add(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
		}
		return plain;
	}

	/** Runs ProtectedData.Protect or Unprotect on each Base64 value, one a line. */
	private static List<String> dpapi(String operation, List<String> values) throws IOException {
		if (!Utils.isWindows()) {
			throw new UnsupportedOperationException("Windows DPAPI is not available on this system.");
		}
		String script = "Add-Type -AssemblyName System.Security; foreach ($line in $input) { "
				+ "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::" + operation
				+ "([Convert]::FromBase64String($line), $null, 'CurrentUser')) }";
		Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).start();
		// All values are Base64 by now, so ASCII is enough; closing the input ends the script's
		// $input loop.
		process.getOutputStream().write(String.join("\n", values).getBytes(StandardCharsets.US_ASCII));
		process.getOutputStream().close();
		// Standard output is read to its end before waitFor, then the exit code decides success.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		try {
			if (process.waitFor() != 0) {
				throw new IOException("DPAPI " + operation + " failed.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("DPAPI " + operation + " was interrupted.", e);
		}
		List<String> results = new ArrayList<>();
		// \R splits on both \r\n and \n, and blank lines are not counted as results.
		for (String line : output.split("\\R")) {
			if (!line.isBlank()) {
				results.add(line.trim());
			}
		}
		// Results are matched to inputs by position, so a short reply fails: three values and two
		// lines give "gave 2 of 3 values".
		if (results.size() != values.size()) {
			throw new IOException("DPAPI " + operation + " gave " + results.size() + " of " + values.size() + " values.");
		}
		return results;
	}
}
