/*
 * Decides whether edited text is acceptable: empty text or a decimal integer from 0 to 65535.
 */
package com.renlerex.smc.ui;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class InetSocketAddressFilter extends IntegerFilter
{
    @Override
    protected boolean isValid(String newText)
    {
        // Empty input is accepted before parsing, since parseInt would throw on it.
        if ("".equals(newText)) {
            return true;
        }

        // Accept only numbers within the port range.
        try {
            int number = Integer.parseInt(newText);
            return 0 <= number && number <= 65535;
        } catch (NumberFormatException E) {
            // Non-numeric text, or digits beyond int range such as "99999999999", ends up here.
            return false;
        }
    }
}
