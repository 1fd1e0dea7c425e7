package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Model;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A checked project: the product model with the rule sets that check it.
 */
@ExtensionInterface
public interface CheckingProjectInterface
{
    ConstraintModel[] getConstraintModels();

    void addConstraintModel(ConstraintModel model);

    void removeConstraintModel(ConstraintModel model);

    Model getProductModel();
}
