/*
 * Mutable holder for four file locations, each null until its setter is called.
 * ApplicationIntegration reads the config file, which keeps the saved user name and free key. It
 * also reads the licence folder, which holds the offline licence file and is passed when the
 * machine id is read.
 */
package com.renlerex.smp;

import java.io.File;

/**
 * The files and folders that the old licensing backend keeps its configuration, certificate and
 * licenses in.
 */
public class ApplicationIntegrationParameters
{
    /**
     * May stay null; ApplicationIntegration then starts from an empty configuration with no file
     * behind it.
     */
    private File integrationConfigFile;
    private File userCertificateFile;
    private File hiddenFilesDirectory;
    /**
     * Also used by getSscBytes when it is given no location of its own.
     */
    private File licenseFileDirectory;


    public File getIntegrationConfigFile()
    {
        return integrationConfigFile;
    }


    public void setIntegrationConfigFile(File integrationConfigFile)
    {
        this.integrationConfigFile = integrationConfigFile;
    }


    public File getUserCertificateFile()
    {
        return userCertificateFile;
    }


    public void setUserCertificateFile(File userCertificateFile)
    {
        this.userCertificateFile = userCertificateFile;
    }


    public File getHiddenFilesDirectory()
    {
        return hiddenFilesDirectory;
    }


    public void setHiddenFilesDirectory(File hiddenFilesDirectory)
    {
        this.hiddenFilesDirectory = hiddenFilesDirectory;
    }


    public File getLicenseFileDirectory()
    {
        return licenseFileDirectory;
    }


    public void setLicenseFileDirectory(File licenseFileDirectory)
    {
        this.licenseFileDirectory = licenseFileDirectory;
    }
}
