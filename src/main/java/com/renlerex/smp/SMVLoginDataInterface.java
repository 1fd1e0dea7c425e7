/*
 * State exchanged with the SMV registration dialog: the registration URL, which local licenses
 * were found, expiry details, the chosen user action, and the entered name and free key.
 * SMVRegisterIntegrationPanel reads and writes it, and
 * IntegrationCallBackHandler.showSMVRegistrationDialog receives it.
 */
package com.renlerex.smp;

import com.renlerex.machineutils.UnsupportedOperatingSystemException;

import java.net.URL;
import java.util.Date;

public interface SMVLoginDataInterface
{
    public void setRegistrationURL(URL url);


    public void setLocalSMVFreeLicenseFound(boolean localSMVFreeLicenseFound);


    public void setLocalExpiredSMVProLicenseFound(boolean localExpiredSMVProLicenseFound);


    public void setProLicenseExpiringSoon(boolean ProLicenseExpiringSoon);


    public void setLicenseExpirationDate(Date licenseExpirationDate);


    public void setUserAction(UserAction userAction);


    public void setUsername(String name);


    public void setSmvFreeLicenseKey(String key);


    public URL getRegistrationURL();


    /**
     * Read-only here, because no setter in this interface changes which SMVLoginEnum state is
     * reported.
     */
    public SMVLoginEnum getSMVLogin();


    public Date getLicenseExpirationDate();


    public UserAction getUserAction();


    public String getUsername();


    public String getSmvFreeLicenseKey();


    public boolean isLocalSMVFreeLicenseFound();


    /**
     * The key is checked against this machine, which can fail on an unsupported system.
     */
    public boolean isKeyValid() throws UnsupportedOperatingSystemException;
}
