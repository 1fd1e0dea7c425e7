/*
 * Swing panel that holds no login state of its own: every getter and setter forwards to the
 * SMVLoginDataInterface it wraps, which setSMVLoginData can swap later. It converts the URL to
 * text and turns an unsupported-system failure of the key check into a false result.
 */
package com.renlerex.smp;

import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.invoke.MethodHandles;
import java.util.Date;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class SMVRegisterIntegrationPanel extends JPanel
{
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final long serialVersionUID = 1L;
    /**
     * Package-private and not final, so calls always go to whichever data object was set last. If
     * that object is null, each forwarding method throws NullPointerException.
     */
    SMVLoginDataInterface data;


    public SMVRegisterIntegrationPanel(SMVLoginDataInterface data)
    {
        super();
        this.data = data;
    }


    public void setSMVLoginData(SMVLoginDataInterface data)
    {
        this.data = data;
    }


    public String getRegistrationURL()
    {
        // A null registration URL throws NullPointerException on toString.
        return data.getRegistrationURL().toString();
    }


    public void setSmvFreeLicenseKey(String smvFreeLicenseKey)
    {
        data.setSmvFreeLicenseKey(smvFreeLicenseKey);
    }


    public void setUserName(String username)
    {
        data.setUsername(username);
    }


    /**
     * An unsupported system counts as an invalid key instead of propagating.
     */
    public boolean isKeyValid()
    {
        try {
            return data.isKeyValid();
        } catch (UnsupportedOperatingSystemException e) {
            logger.error("Unsupported operating system.");
            return false;
        }
    }


    public void setUserAction(UserAction action)
    {
        data.setUserAction(action);
    }


    public boolean isSMVFreeLicense()
    {
        return data.isLocalSMVFreeLicenseFound();
    }


    public Date getExpirationDate()
    {
        return data.getLicenseExpirationDate();
    }
}
