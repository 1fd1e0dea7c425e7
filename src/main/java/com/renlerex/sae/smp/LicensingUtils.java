/*
 * Offline licensing helpers used by a Swing frame: main applies the system look and feel and opens
 * an OfflineLicenseFrame bound to a new instance. saveTicketToZip fetches an offline ticket from
 * the backend and writes it as the single entry of a zip. installLicense reads that zip back,
 * clears the license folder and activates the ticket. saveCredentials extracts a zip into the
 * licensing base folder. Each method builds its own new Licensing(true), so no licensing state is
 * held between calls.
 */
package com.renlerex.sae.smp;

import com.renlerex.sae.smp.ui.OfflineLicenseFrame;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.ZipUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper entry points for offline licensing tasks.
 *
 */
@ExtensionInterface
public class LicensingUtils {

	private static final Logger logger = LoggerFactory.getLogger(LicensingUtils.class);

	/**
	 * A look-and-feel failure is only printed, and the frame still opens with the default look and
	 * feel.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch(InstantiationException e) {
			e.printStackTrace();
		}
		catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		catch(UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		LicensingUtils utils = new LicensingUtils();
		final OfflineLicenseFrame frame = new OfflineLicenseFrame(utils);
		// Closing the frame ends the whole JVM, since this frame is the only window main creates.
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * SneakyThrows lets checked exceptions from the backend call and the file streams escape
	 * without a throws clause.
	 */
	@SneakyThrows
	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	public void saveTicketToZip(File savePath, int productId) {
		String ticket = new Licensing(true).getBackendIntegration().getOfflineLicenseTicket(productId);

		logger.info("Saving ticket to: {}", savePath.getAbsolutePath());

		final FileOutputStream fos = new FileOutputStream(savePath);
		final ZipOutputStream zos = new ZipOutputStream(fos);

		ZipEntry ze = new ZipEntry("ticket.key");
		zos.putNextEntry(ze);

		// The ticket is encoded with the platform default charset, and installLicense decodes with
		// the same default.
		zos.write(ticket.getBytes());
		zos.closeEntry();

		// Closing the zip stream writes the archive's central directory; without it the file
		// cannot be read back as a zip.
		zos.close();
		fos.close();

		logger.info("Ticket saved to: {}", savePath.getAbsolutePath());
	}

	/**
	 * Returns true only after extraction succeeds; an IOException is logged and gives false, while
	 * runtime exceptions propagate.
	 */
	public boolean saveCredentials(File zipFile) {
		try {
			File baseFolder = new Licensing(true).getBaseFolder();
			ZipUtils.extract(zipFile, baseFolder);

			logger.info("Credentials saved to: {}", baseFolder);

			return true;
		}
		catch(FileNotFoundException e) {
			logger.error("Saving of credentials failed", e);
		}
		catch(IOException e) {
			logger.error("Saving of credentials failed", e);
		}

		return false;
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	public InstallStatus installLicense(File zipFile) throws IOException {
		final FileInputStream fis = new FileInputStream(zipFile);
		final ZipInputStream zis = new ZipInputStream(fis);

		// No entry in the stream means the file holds nothing to read as a ticket, so it is
		// reported as WRONG_FORMAT.
		if(zis.getNextEntry() == null) {
			zis.close();

			return InstallStatus.WRONG_FORMAT;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// read returns -1 at the end of the current entry, so only the first entry is copied and
		// any later entries are ignored.
		while((len = zis.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}

		fis.close();
		zis.close();

		Licensing licensing = new Licensing(true);
		licensing.setKeepLogged(true);
		// The directories are ensured before the license folder is fetched; the folder is then
		// deleted and recreated empty, so activation starts without any earlier license files.
		licensing.ensureDirectories();

		File licenseFolder = licensing.getLicenseFolder();
		Utils.deleteRecursive(licenseFolder);
		licenseFolder.mkdirs();

		return licensing.activateOfflineLicense(new String(baos.toByteArray())) ? InstallStatus.SUCCESS : InstallStatus.FAILURE;
	}

	/**
	 * createTempFile reserves a unique file name; that file is deleted and a directory is made
	 * under the same name, and an IOException is thrown if either step fails.
	 */
	public static File createTempDirectory() throws IOException {
		final File temp;
		temp = File.createTempFile("temp", Long.toString(System.nanoTime()));

		if(!(temp.delete())) {
			throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
		}

		if(!(temp.mkdir())) {
			throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
		}

		return (temp);
	}

	/**
	 * Outcome of installLicense: WRONG_FORMAT for a zip without entries, otherwise SUCCESS or
	 * FAILURE from the activation result.
	 */
	public enum InstallStatus {
		SUCCESS, FAILURE, WRONG_FORMAT;
	}

	public boolean isCredentialsAvailable() {
		return new Licensing(true).isCredentialsAvailable();
	}

	public File getLicensingParentFolder() {
		return new Licensing(true).getBaseFolder();
	}
}
