/*
 * Gives wall enclosure types a display name derived from their code: getDisplayName passes the
 * stored code string to getCodeDisplayName, which returns the Res string keyed by that code when
 * it matches one of the two codes listed in ALL_CODES.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SWallEnclosureType extends SType
{
    /**
     * The Serializable class version number.
     */
    static final long serialVersionUID = 3458035214436250943L;

    public static final String EXTERNAL_CODE = "EXTERNAL";
    public static final String FIREWALL_CODE = "FIREWALL";

    public static final String[] ALL_CODES = { EXTERNAL_CODE, FIREWALL_CODE };

    @SuppressWarnings("hiding")
    @Override
    public String getDisplayName()
    {
        return getCodeDisplayName(code.getStringValue());
    }

    public static String getCodeDisplayName(String code)
    {
        // Null and unrecognised codes both keep this key, so a code such as "PARTITION" yields the
        // UNDEFINED resource string instead of failing.
        String resName = "UNDEFINED";

        if (code != null) {
            if (EXTERNAL_CODE.equals(code)) {
                resName = EXTERNAL_CODE;
            } else if (FIREWALL_CODE.equals(code)) {
                resName = FIREWALL_CODE;
            }
        }

        return Res.getString(resName);
    }
}
