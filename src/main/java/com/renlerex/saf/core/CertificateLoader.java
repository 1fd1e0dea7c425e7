package com.renlerex.saf.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the certificate that extension jars must be signed with, and verifies jars against it.
 * The certificate is read from "provider.cer" in the installation folder, or else from the class
 * path resource com/renlerex/saf/core/res/provider.cer. Without a certificate no jar is verified.
 */
final class CertificateLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(CertificateLoader.class);

    private static final String CERTIFICATE_NAME = "provider.cer";

    private static X509Certificate certificate = null;

    private static boolean loaded = false;

    private CertificateLoader()
    {
    }

    /**
     * Returns the trusted provider certificate, or null when none is installed.
     */
    static synchronized X509Certificate getCertificate()
    {
        if (!loaded)
        {
            loaded = true;
            File file = new File(Application.getInstallationFolder(), CERTIFICATE_NAME);
            try (InputStream in = file.isFile() ? new FileInputStream(file)
                : CertificateLoader.class.getResourceAsStream("res/" + CERTIFICATE_NAME))
            {
                if (in != null)
                {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(in);
                }
            }
            catch (IOException | CertificateException e)
            {
                LOG.error("The provider certificate cannot be read", e);
            }
        }
        return certificate;
    }

    /**
     * Checks that every class of the jar at the URL is signed with the provider certificate.
     *
     * @param jarUrl the jar
     * @return true when the jar is verified
     */
    static boolean verifyUrl(URL jarUrl)
    {
        try
        {
            new ProviderSignatureVerifier(jarUrl).verify(getCertificate());
            return true;
        }
        catch (IOException | SecurityException e)
        {
            LOG.warn("Jar {} is not verified: {}", jarUrl, e.getMessage());
            return false;
        }
    }
}
