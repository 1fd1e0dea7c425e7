/*
 * Holds this machine's licence state and the user's dialog choice as settable fields, with one
 * derived value: getSMVLogin folds the three licence flags into a single SMVLoginEnum. Subclasses
 * supply isKeyValid. ApplicationIntegration fills the fields in viewerStartup, shows the dialog,
 * then reads the user action and, for a free licence, the name and key.
 */
package com.renlerex.smp;

import java.net.URL;
import java.util.Date;

/**
 * What the licensing backend found for the viewer on this machine, and what the user chose in the
 * viewer's registration dialog. The backend that fills it checks the key (isKeyValid).
 */
public abstract class SMVLoginData implements SMVLoginDataInterface
{
    private URL registrationURL;
    /**
     * ApplicationIntegration sets this from whether a free key is stored, without asking the
     * service.
     */
    private boolean localSMVFreeLicenseFound;
    private boolean localExpiredSMVProLicenseFound;
    private boolean proLicenseExpiringSoon;
    private Date licenseExpirationDate;
    /**
     * Starts as null; setUserAction is the only way it changes.
     */
    private UserAction userAction;
    private String username;
    private String smvFreeLicenseKey;


    @Override
    public void setRegistrationURL(URL url)
    {
        registrationURL = url;
    }


    @Override
    public void setLocalSMVFreeLicenseFound(boolean localSMVFreeLicenseFound)
    {
        this.localSMVFreeLicenseFound = localSMVFreeLicenseFound;
    }


    @Override
    public void setLocalExpiredSMVProLicenseFound(boolean localExpiredSMVProLicenseFound)
    {
        this.localExpiredSMVProLicenseFound = localExpiredSMVProLicenseFound;
    }


    @Override
    public void setProLicenseExpiringSoon(boolean proLicenseExpiringSoon)
    {
        this.proLicenseExpiringSoon = proLicenseExpiringSoon;
    }


    @Override
    public void setLicenseExpirationDate(Date licenseExpirationDate)
    {
        this.licenseExpirationDate = licenseExpirationDate;
    }


    @Override
    public void setUserAction(UserAction userAction)
    {
        this.userAction = userAction;
    }


    @Override
    public void setUsername(String name)
    {
        username = name;
    }


    @Override
    public void setSmvFreeLicenseKey(String key)
    {
        smvFreeLicenseKey = key;
    }


    @Override
    public URL getRegistrationURL()
    {
        return registrationURL;
    }


    /**
     * An expired Pro licence comes first, then one expiring soon, then a free licence.
     */
    @Override
    public SMVLoginEnum getSMVLogin()
    {
        // Example: with both the expired and the expiring flag set, ProLicense is returned; the
        // free flag is looked at only when neither Pro flag is set.
        if (localExpiredSMVProLicenseFound)
        {
            return SMVLoginEnum.ProLicense;
        }
        if (proLicenseExpiringSoon)
        {
            return SMVLoginEnum.ProLicenseExpiring;
        }
        // NoLicense results only when all three flags are false.
        return localSMVFreeLicenseFound ? SMVLoginEnum.FreeLicence : SMVLoginEnum.NoLicense;
    }


    @Override
    public Date getLicenseExpirationDate()
    {
        return licenseExpirationDate;
    }


    @Override
    public UserAction getUserAction()
    {
        return userAction;
    }


    @Override
    public String getUsername()
    {
        return username;
    }


    @Override
    public String getSmvFreeLicenseKey()
    {
        return smvFreeLicenseKey;
    }


    @Override
    public boolean isLocalSMVFreeLicenseFound()
    {
        return localSMVFreeLicenseFound;
    }
}
