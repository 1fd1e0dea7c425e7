package com.renlerex.machineutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Reads hardware data the way one operating system offers it.
 */
interface HardwareInfoProvider {

	/**
	 * @return the serial number of the machine, or an empty string if it cannot be read
	 * @throws UncheckedIOException if reading fails
	 */
	String getSerialNumber();

	/**
	 * Runs a system command and returns what it writes to standard output.
	 *
	 * @throws UncheckedIOException if the command cannot be run or does not end within 30 seconds
	 */
	static String runCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
				try (InputStream in = process.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroy();
				throw new IOException("Command did not end: " + String.join(" ", command));
			}
			try {
				return output.get();
			} catch (ExecutionException e) {
				throw new IOException(e.getCause());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedIOException(new IOException(e));
		}
	}
}
