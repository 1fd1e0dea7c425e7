package com.renlerex.licensing.orion;

import com.renlerex.util.OSCheck;
import com.vs.ils.client.IlsFingerprint;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseFingerprint {

    private static final String LIB_64_BIT_APPENDIX = "64";

    private static final String LIBRARY_NAME = "ilsjfingerprint";

    private static final String WINDOWS_LIB_DIRECTORY = "\\lib\\ext\\";

    private static final String WINDOWS_LIB_DIRECTORY_DEV = "\\target\\natives\\";

    private static final String WINDOWS_EXTENSION = ".dll";

    private static final String MACOS_PREFIX = "lib";

    private static final String MACOS_LIB_DIRECTORY = "/lib/ext/";

    private static final String MACOS_LIB_DIRECTORY_DEV = "/target/natives/";

    private static final String MACOS_EXTENSION = ".jnilib";

    static final Logger LOG = LoggerFactory.getLogger(LicenseFingerprint.class);

    /**
     * Sets the path to the native library that is used to validate the machine fingerprints.
     * The path to the native library is set using the libraryAbsolutePath-property of the IlsFingerprint-class.
     * The path to the library differs between machines (64-bit or not and the type of operating system)
     * and is determined separately for each machine.
     * The library is looked up in the lib/ext directory under the current working directory, falling back to
     * the target/natives directory used in development.
     */
    private static void setNativePath() {
        String currentDir = System.getProperty("user.dir");
        String libDirectory = "";
        String extension = "";
        String osBitStr = "";

        // On 32-bit systems the suffix stays empty, so the name is ilsjfingerprint.dll.
        if (OSCheck.is64bit()) {
            osBitStr = LIB_64_BIT_APPENDIX;
        }

        OSCheck.OSType osType = OSCheck.getOperatingSystemType();
        switch (osType) {
            case Windows:
                // in distribution the native lib is in path: {program_folder}\lib\ext\ilsjfingerprint64.dll
                if (new File(currentDir + WINDOWS_LIB_DIRECTORY).isDirectory()) {
                    // The distribution directory wins when both it and the development directory
                    // exist.
                    libDirectory = WINDOWS_LIB_DIRECTORY;
                } else if (new File(currentDir + WINDOWS_LIB_DIRECTORY_DEV).isDirectory()) {
                    libDirectory = WINDOWS_LIB_DIRECTORY_DEV;
                }

                extension = WINDOWS_EXTENSION;
                break;
            case MacOS:
                // in distribution the native lib is in path: {program_folder}/lib/ext/libilsjfingerprint64.jnilib
                File dir = new File(currentDir + MACOS_LIB_DIRECTORY);
                File devDir = new File(currentDir + MACOS_LIB_DIRECTORY_DEV);
                try {
                    dir.getCanonicalPath();
                    devDir.getCanonicalPath();
                } catch (IOException e) {
                    LOG.error(e.getMessage());
                }
                if (dir.isDirectory()) {
                    // The "lib" prefix is part of the file name on macOS only, giving
                    // libilsjfingerprint64.jnilib. If neither directory exists, the prefix is
                    // dropped too.
                    libDirectory = MACOS_LIB_DIRECTORY + MACOS_PREFIX;
                } else if (devDir.isDirectory()) {
                    libDirectory = MACOS_LIB_DIRECTORY_DEV + MACOS_PREFIX;
                }
                extension = MACOS_EXTENSION;
                break;
            default:
                break;
        }

        // Example for a 64-bit Windows distribution: currentDir + "\lib\ext\" + "ilsjfingerprint"
        // + "64" + ".dll". If neither directory exists, libDirectory stays empty and the file name
        // is appended straight to currentDir with no separator. On other systems the extension
        // also stays empty.
        String absPath = currentDir + libDirectory + LIBRARY_NAME + osBitStr + extension;
        LOG.debug("Loading fingerprint native from {}", absPath);
        IlsFingerprint.setLibraryAbsolutePath(absPath);
    }

    /**
     * Generates a fingerprint of the current host.
     *
     * A first fingerprint is made with all options off. If that succeeds, the fingerprint is made again
     * with all options on, and that result is returned.
     */
    protected static IlsFingerprint.FingerprintInfo generateFingerprint(String password, String product) {
        // The path is set again on every call so the native call always sees the current working
        // directory's library.
        setNativePath();

        // Use the fingerprint only if we are able to fetch any info from host.
        IlsFingerprint.FingerprintInfo finfo = IlsFingerprint.jmakeMachineFingerprintEx(password, product, false, false, false, false);
        // Any non-negative status, including 0, triggers the second call. A negative status
        // returns the first, all-options-off result unchanged.
        if (finfo.status >= 0) {
            // At least some bits for the fingerprint are readable from the host
            finfo = IlsFingerprint.jmakeMachineFingerprintEx(password, product, true, true, true, true);
        }
        return finfo;
    }

    protected enum FingerprintCheckResult {Complete, Partial, Failure}

    protected static FingerprintCheckResult checkFingerprint(String fingerprint, String password, String product) {
        setNativePath();

        // The check expects the fingerprint to carry a target prefix.
        fingerprint = "anyhost:" + fingerprint;
        int iResult = IlsFingerprint.jcheckMachineFingerprintEx(password, fingerprint, product, 0);

        // Zero means a complete match, negative values a partial match, and positive values a
        // mismatch.
        if (iResult == 0) {
            return FingerprintCheckResult.Complete;
        } else if (iResult < 0) {
            LOG.info("Partial fingerprint match. Status = " + iResult);
            return FingerprintCheckResult.Partial;
        } else {
            LOG.info("Fingerprint does not match. Status = " + iResult);
            return FingerprintCheckResult.Failure;
        }
    }
}
