/*
 * Holds the current session's user name and license type as a single instance. Both values are
 * computed once, during class initialization, from Session state, so the session must be ready
 * before the class is first used, and later session changes are not reflected.
 */
package com.renlerex.sae.smp;

import com.renlerex.sae.redox.Session;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Simple holder for user information.
 * Use the static getInstance() method to obtain the object.
 *
 */
@ExtensionInterface
public class UserInfo implements Serializable
{
    public static enum LicenseType
    {
        SU,
        SMC_TRIAL,
        SMC,
        SMV_FREE,
        SMV_PRO;

        /**
         * True exactly for SMV_FREE and SMV_PRO.
         */
        public boolean isSMV()
        {
            return equals(SMV_FREE) || equals(SMV_PRO);
        }
    }

    private static final long serialVersionUID = 9131852930499046079L;
    private final String userName;
    private final LicenseType type;

    private static transient UserInfo instance = new UserInfo();

    public static UserInfo getInstance()
    {
        return instance;
    }

    private UserInfo()
    {
        userName = Session.getUserName(false);

        int modules = Session.getModules();
        if (!Session.isViewer())
        {
            // For a non-viewer session, a modules value with bit 0x10 set gives SU before any
            // trial check; for example 0x13 & 0x10 is 16, which gives SU, while 0x03 gives 0 and
            // falls through to the trial check.
            if ((modules & 0x10) == 16)
            {
                type = LicenseType.SU;
            }
            else
            {
                // The trial result from licensing for SMC picks SMC_TRIAL over SMC.
                type = Session.getLicensing().applyTrial(RenlerexProduct.SMC).isTrial() ? LicenseType.SMC_TRIAL : LicenseType.SMC;
            }
        }
        else
        {
            if (Session.isViewerPro())
            {
                type = LicenseType.SMV_PRO;
            }
            else
            {
                type = LicenseType.SMV_FREE;
            }
        }
    }

    public LicenseType getType()
    {
        return type;
    }

    public String getUserName()
    {
        return userName;
    }
}
