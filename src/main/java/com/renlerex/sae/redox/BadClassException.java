/*
 * Checked exception whose message is the class name passed to it; it adds no fields of its own.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class BadClassException
extends Exception
{
    static final long serialVersionUID = 2080279868114446108L;

    public BadClassException(String className)
    {
        super(className);
    }
}
