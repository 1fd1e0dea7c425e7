package com.renlerex.saf.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies the signature of a provider JAR.
 */
class ProviderSignatureVerifier
{

  private URL myJarUrl = null;

  private JarFile myJar = null;


  /**
   * @param jarUrl The URL of the .jar file.
   */
  ProviderSignatureVerifier(
    final URL jarUrl)
  {
    myJarUrl = jarUrl;
  }

  /**
   * Open the given JAR and return the JarFile object.
   * 
   * @param url the URL of the JAR to open
   * @return the JarFile object
   */
  private JarFile openJarFile(
    final URL url) throws MalformedURLException, PrivilegedActionException
  {
    myJarUrl = "jar".equalsIgnoreCase(url.getProtocol())
      ? url
      : new URL("jar:" + url.toString() + "!/");

    return (JarFile) AccessController.doPrivileged(new PrivilegedExceptionAction()
    {
      @Override
      public Object run()
        throws IOException
      {
        JarURLConnection jarcon = (JarURLConnection)myJarUrl.openConnection();
        jarcon.setUseCaches(false); // Never use a file's cached version
        return jarcon.getJarFile();
      }
    });
  }

  /**
   * Verifies a provider.
   * 
   * @param allowedCertificate The only allowed signing certificate of the provider.
   * @throws IOException If exception occurs while opening JAR file
   */
  public void verify(
    final X509Certificate allowedCertificate)
    throws IOException
  {
    if (allowedCertificate == null)
    {
      throw new SecurityException("Provider certificate is invalid");
    }
    try
    {
      if (myJar == null)
      {
        myJar = openJarFile(myJarUrl);
      }
    }
    catch (Exception e)
    {
      SecurityException se = new SecurityException();
      se.initCause(e);
      throw new IOException(se);
    }

    // create a list and fill it with all entries which are not directories
    List<JarEntry> entries = new ArrayList<JarEntry>();

    try
    {
      // Check to see if the Jar file is signed
      if (myJar.getManifest() == null)
      {
        throw new SecurityException("The provider is not signed");
      }

      // This is a simple read of each entry in the file, including %META-INF/ *.SF *.RSA files

      byte[] buffer = new byte[8192];
      Enumeration all = myJar.entries();
      JarEntry entry = null;
      while (all.hasMoreElements())
      {
        entry = (JarEntry) all.nextElement();
        // we don't care about directories
        if (entry.isDirectory())
          continue;
        entries.add(entry);

        // the entry has to be read fully before its certificates are available
        InputStream s = myJar.getInputStream(entry);
        try
        {
          while (s.read(buffer, 0, buffer.length) != -1)
          {
            // be happy
          }
        }
        finally
        {
          s.close();
        }
      }

      // go through all entries
      for (JarEntry je : entries)
      {
        // entries without certificates are only allowed in META-INF
        Certificate[] certs = je.getCertificates();
        if (certs == null || certs.length == 0)
        {
          if (je.getName().startsWith("META-INF"))
          {
            continue;
          }
          throw new SecurityException("The provider has unsigned class files.");
        }

        // go through all certs
        boolean verified = false;
        X509Certificate[] signerCerts;
        for (int i = 0; (signerCerts = getCertificateChain(certs, i)) != null; i += signerCerts.length)
        {
          if (signerCerts[0].equals(allowedCertificate))
          {
            verified = true;
            break;
          }
        }
        // if at least one cert not verified throw exception
        if (!verified)
        {
          throw new SecurityException("The provider is not signed by a trusted signer");
        }
      }
    }
    finally
    {
      myJar.close();
      myJar = null;
    }
  }

  /**
   * Returns an array of X.509 certificates for the cert chain found
   * starting at the designated index within the given
   * java.security.cert.Certificate array. Recall that this X509-based JAR
   * File Verification code assumes that for each signer, there's a chain of
   * X.509 certs, ordered such that each cert certifies the one before it in the chain,
   * pairwise, for the whole chain.
   * 
   * @param certs an array of Certificates, which is assumed to have all the certificates necessary to comprise 1 or
   *          more certificate chains.
   * @param startIndex an index of a certificate in the certs array where the method should start looking for the
   *          certificate chain.
   * @return an array of certificates comprising a cert chain. The signer's cert is first in the chain.
   * @note. The signer's certificate is first in a chain.
   */
  private static X509Certificate[] getCertificateChain(
    Certificate[] certs,
    int startIndex)
  {
    if (startIndex > certs.length - 1)
    {
      return null;
    }
    int i = startIndex;
    // Keep going until the next certificate is not the issuer of the current one
    int endIndex = i;
    while (endIndex < certs.length - 1)
    {
      if (((X509Certificate) certs[endIndex + 1]).getSubjectDN().equals(
        ((X509Certificate) certs[endIndex]).getIssuerDN()))
      {
        endIndex++;
      }
      else
      {
        break;
      }
    }
    // Convert into X509 certificates
    X509Certificate[] signerCerts = new X509Certificate[endIndex - startIndex + 1];
    for (int ii = 0; ii < signerCerts.length; ii++)
    {
      signerCerts[ii] = (X509Certificate) certs[i + ii];
    }
    return signerCerts;
  }

  @Override
  protected void finalize()
    throws IOException
  {
    if (myJar != null)
    {
      myJar.close();
    }
  }
}
