/*
 * Stand-in for the machine-fingerprint part of the licence client library (com.vs.ils), which no
 * registry serves. The real class calls a native library that reads the machine's hardware; this
 * stand-in has no native library, so it reads nothing: making a fingerprint reports failure
 * (negative status, no fingerprint) and every fingerprint check reports a mismatch. Offline
 * licences therefore never pass the machine check.
 */
package com.vs.ils.client;

/**
 * Makes and checks machine fingerprints.
 */
public final class IlsFingerprint
{
    /** Status of a fingerprint that could not be made: no machine information was readable. */
    public static final int STATUS_NO_MACHINE_INFO = -1;

    /** Result of a check whose fingerprint does not match this machine. */
    public static final int CHECK_MISMATCH = 1;

    private static String libraryAbsolutePath;

    private IlsFingerprint()
    {
    }

    /**
     * A fingerprint and the status of making it; a negative status means it could not be made.
     */
    public static final class FingerprintInfo
    {
        public int status;
        public String fingerprint;

        FingerprintInfo(int status, String fingerprint)
        {
            this.status = status;
            this.fingerprint = fingerprint;
        }
    }

    public static void setLibraryAbsolutePath(String path)
    {
        libraryAbsolutePath = path;
    }

    /**
     * The native library is not available, so no hardware can be read whatever options are on.
     */
    public static FingerprintInfo jmakeMachineFingerprintEx(String password, String product, boolean useNetwork,
        boolean useDisk, boolean useCpu, boolean useSystem)
    {
        return new FingerprintInfo(STATUS_NO_MACHINE_INFO, null);
    }

    /**
     * @return 0 for a complete match, negative for a partial one, positive for a mismatch; without
     *     the native library nothing can match
     */
    public static int jcheckMachineFingerprintEx(String password, String fingerprint, String product, int flags)
    {
        return CHECK_MISMATCH;
    }
}
