package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Container entity for values the user enters while checking; it is no building component.
 */
@ExtensionInterface
public class UserInput extends SEntity
{
    static final long serialVersionUID = 1994845817334524924L;
}
