package com.renlerex.os.integration;

import com.renlerex.os.api.AuthApi;
import com.renlerex.os.integration.resources.LocalizableProperty;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

@ExtensionInterface
public class CertIntegration {
    private static final Logger log = LoggerFactory.getLogger(CertIntegration.class);

    AuthApi authApi = new AuthApi();

    static {
        System.setProperty("org.bouncycastle.ec.disable_mqv", "true");
    }
    static Optional<X509Certificate> cachedCertificate = Optional.empty();
    static File certificateFile = null;

    public CertIntegration(BackendEnvironment environment) {
        authApi.getApiClient().setBasePath(BasePathResolver.getBasePath(environment));
    }

    public static X509Certificate getX509Certificate(BackendEnvironment environment) {
        if (!cachedCertificate.isPresent()) {
            try {
                Optional<X509Certificate> storedCertificate = loadStoredCertificate();
                if (storedCertificate.isPresent()) {
                    cachedCertificate = storedCertificate;
                }
            } catch (Exception e) {
                log.error("An error occurred while retrieving the certificate", e);
            }
        }

        if (!cachedCertificate.isPresent()) {
            CertIntegration certIntegration = new CertIntegration(environment);
            cachedCertificate = Optional.of(certIntegration.getCertificate());
        }
        return cachedCertificate.get();
    }

    /**
     * Parses a X509 certificate from a Base64 string.
     *
     * @param base64Certificate the X509 certificate, encoded in Base64
     * @return decoded X509 certificate
     */
    X509Certificate parseCertificate(String base64Certificate) throws IntegrationException {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byte[] bytes = Base64.getDecoder().decode(base64Certificate);
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));

        } catch (CertificateException e) {
            throw new IntegrationException(LocalizableProperty.of("CertIntegration.CouldNotParseCertificate"), e);
        }
    }

    /**
     * Downloads and parses a certificate from the server.
     *
     * @return X509 certificate downloaded from server
     */
    X509Certificate downloadCertificate() {
        String base64Certificate = authApi.fetchCertificate();
        if (authApi.getApiClient().getStatusCode() == HttpStatus.OK) {
            return parseCertificate(base64Certificate);
        } else {
            throw new IntegrationException(LocalizableProperty.of("CertIntegration.CouldNotRetrieveCertificate"));
        }
    }

    /**
     * Returns the certificate of the auth server.
     * If a certificate is cached, use it.
     * Otherwise, download the certificate from the auth server and verify that it is a valid certificate.
     * When a certificate is downloaded, it is cached.
     *
     * @return X509 certificate downloaded from server.
     */
    public X509Certificate getCertificate() {
        if (!cachedCertificate.isPresent()) {
            X509Certificate cert = downloadCertificate();
            validateCertificate(cert);
            cachedCertificate = Optional.of(cert);
        }

        return cachedCertificate.get();
    }

    /**
     * Verifies that a given certificate is valid
     *
     * @param certificate X509 certificate to be verified.
     */
    void validateCertificate(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            verifyDomain(certificate);
            verifyChain(certificate);
        } catch (GeneralSecurityException e) {
            throw new IntegrationException(LocalizableProperty.of("CertIntegration.CouldNotValidateCertificate"), e);
        }
    }

    /**
     * Verifies that a common name in the certificate belongs to the expected domain.
     * @param certificate X509 certificate to be verified.
     */
    void verifyDomain(X509Certificate certificate) {
        String subject = certificate.getSubjectX500Principal().getName();
        X500Name x500name = new X500Name(subject);
        RDN[] rdNs = x500name.getRDNs(BCStyle.CN);
        Stream.of(rdNs).flatMap(rdn -> Stream.of(rdn.getTypesAndValues()))
                .map(i -> i.getValue().toString())
                .filter(s -> s.endsWith(".vendor.example"))
                .findAny()
                .orElseThrow(() -> new IntegrationException(LocalizableProperty.of("CertIntegration.InvalidCertificateDomain")));
    }

    /**
     * Verifies that a certificate chain is valid according to the PKIX validation
     *
     * @param certificate X509 certificate to be verified.
     */
    void verifyChain(X509Certificate certificate) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertPathValidatorException, CertificateException {
        List<X509Certificate> certificateChain = buildChain(certificate);

        // Build a certificate path from the certificate chain and a PKIX validator
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        CertPath certPath = certificateFactory.generateCertPath(certificateChain);
        CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");

        // Create the parameters for the PKIX validation
        PKIXParameters params = new PKIXParameters(getTrustAnchors());
        params.setRevocationEnabled(false);

        // Validate the certificate path with the given trusted CAs
        certPathValidator.validate(certPath, params);
    }

    /**
     * Creates a certificate chain
     *
     * @param certificate X509 certificate to be verified.
     */
    List<X509Certificate> buildChain(X509Certificate certificate) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        var privateCertificate = certificate;
        var certificateChain = new ArrayList<X509Certificate>();
        while (privateCertificate != null) {
            certificateChain.add(privateCertificate);
            try {
                X509Certificate nextCertificate = fetchIssuerCertificate(privateCertificate);
                // Make sure that the public key in the next certificate can verify the previous one
                privateCertificate.verify(nextCertificate.getPublicKey());

                privateCertificate = nextCertificate;
            } catch (IOException e) {
                // If we cannot download the next certificate, the chain ends here
                break;
            } catch (GeneralSecurityException e) {
                throw e;
            }
        }

        return certificateChain;
    }

    /**
     * Downloads the certificate of the Certificate authority
     *
     * @param certificate X509 certificate to be verified.
     */
    X509Certificate fetchIssuerCertificate(X509Certificate certificate) throws IOException, CertificateException {
        URL url = findIssuerUrl(certificate);
        try (InputStream is = url.openStream()) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(is);
        }
    }

    /**
     * Extracts the URL of the next certificate from a X509 certificate.
     * The extension is called Authority Information Access.
     *
     * @param certificate a X509 certificate
     * @return URL to the next certificate
     */
    @SneakyThrows
    URL findIssuerUrl(X509Certificate certificate) {
        // Find the extension
        byte[] netscapeCertExtension = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (netscapeCertExtension != null) {
            // Parse the extension
            ASN1Sequence ds = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(netscapeCertExtension);
            Enumeration<?> certObjects = ds.getObjects();

            while (certObjects.hasMoreElements()) {
                ASN1Sequence obj = (ASN1Sequence) certObjects.nextElement();
                ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(obj.getObjectAt(0));

                DERTaggedObject location = (DERTaggedObject) obj.getObjectAt(1);

                if (location.getTagNo() == 6) {
                    DEROctetString os = (DEROctetString) ((DERTaggedObject) location).getObject();

                    // Only care about the issuer certificate stored in AIA
                    if (oid.getId().equals(X509ObjectIdentifiers.id_ad_caIssuers.toString())) {
                        return new URL(new String(os.getOctets(), StandardCharsets.UTF_8));
                    }

                }
            }
        }
        throw new IOException("Could not retrieve AIA URL from certificate");
    }

    /**
     * Retrieves the list of trust managers required for trusting the network.
     * @return List of trust managers
     */
    List<TrustManager> getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Passing null to init makes the factory fetch the default Java CA certificate store.
        trustManagerFactory.init((KeyStore) null);
        return Arrays.asList(trustManagerFactory.getTrustManagers());
    }

    /**
     * Retrieves the set of trust anchors required for existing in a valid certificate chain.
     * @return Set of trust anchor certificates
     */
    Set<TrustAnchor> getTrustAnchors() throws KeyStoreException, NoSuchAlgorithmException {
        List<TrustManager> trustManagers = getTrustManagers();
        // All accepted issuers of all trust managers become trust anchors.
        return trustManagers.stream()
                .flatMap(trustManager -> Arrays.asList(((X509TrustManager) trustManager).getAcceptedIssuers()).stream())
                .map(cert -> new TrustAnchor(cert, null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    static boolean storeCertificate() {
        File storingFile = getStorageFile();
        try (
                    OutputStream fileStream = new FileOutputStream(storingFile);
                    ObjectOutputStream outputStream = new ObjectOutputStream(fileStream)) {
            outputStream.writeObject(cachedCertificate.get());
            outputStream.flush();
            return true;
        } catch (IOException e) {
            deleteStoredCertificate();
            log.error("An error occurred while trying to store the certificate.", e);
        }
        return false;
    }

    @SneakyThrows
    static Optional<X509Certificate> loadStoredCertificate() {
        Optional<X509Certificate> storedCertificate = Optional.empty();
        File storingFile = getStorageFile();
        if (storingFile.exists()) {
            try (InputStream fileStream = new FileInputStream(storingFile);
                    ObjectInputStream objectInputStream = new ObjectInputStream(fileStream);) {
                Object certObject = objectInputStream.readObject();
                if (certObject instanceof X509Certificate) {
                    storedCertificate = Optional.ofNullable((X509Certificate) certObject);
                } else {
                    log.error("The stored certificate is in the incorrect format: {}", storingFile.getAbsolutePath());
                }
            }
        }
    return storedCertificate;
    }

    static File getStorageFile() {
        if (certificateFile == null) {
            certificateFile = new File(OsApiIntegration.getCallBackHandler().getLicensingParentFolder(),
                    "certificate.integration");
        }
        return certificateFile;
    }

    static void deleteStoredCertificate() {
        File storingFile = getStorageFile();
        if (storingFile.exists()) {
            storingFile.delete();
        }
    }
}
