package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class CloseModelTask extends BatchTask {
    private static final Logger logger = LoggerFactory.getLogger(CloseModelTask.class);

    /**
     * Closes the current model without asking to save it (a batch has no user to answer; its
     * savemodel task saves). Logs an error instead of failing when no model is open.
     */
    @Override
    public void run() {
        SModel model =  ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            ProductModelHandlingPlugin.getInstance().getCloseAction().closeModels(model);
            logger.info("Model closed.");
        } else {
            logger.error("No model to close.");
        }
    }
}
