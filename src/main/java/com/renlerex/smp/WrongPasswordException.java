/*
 * Checked exception without a message or extra fields, declared by BackendIntegration.startup.
 */
package com.renlerex.smp;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class WrongPasswordException extends Exception
{
    private static final long serialVersionUID = 1L;
}
