package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listens to the checking of the rules of a {@link ConstraintModel}.
 */
@ExtensionInterface
public interface ConstraintCheckedListener extends EventListener
{
    void constraintChecked(ConstraintCheckedEvent event);
}
