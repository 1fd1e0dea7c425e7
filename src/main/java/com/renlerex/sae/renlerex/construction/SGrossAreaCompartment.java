/*
 * Compartment subclass that adds nothing but its own serialVersionUID.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SGrossAreaCompartment extends SCompartment
{
    static final long serialVersionUID = -9047903610903099205L;
}
