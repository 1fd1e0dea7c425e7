/*
 * Runs the checking plugin's check only when a product model is open and at least one ruleset is
 * loaded.
 */
package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class CheckTask extends BatchTask {
    private static final Logger logger = LoggerFactory.getLogger(CheckTask.class);

    @Override
    public void run() {
        if (ProductModelHandlingPlugin.getInstance().isModel() && CheckingPlugin.getInstance().getModels().size() > 0) {
            logger.info("Checking model.");
            CheckingPlugin.getInstance().check();
        } else {
            // The two conditions are tested separately, so when both are missing both errors are
            // logged.
            if (!ProductModelHandlingPlugin.getInstance().isModel()) {
                logger.error("CheckTask failed. No model open.");
            }

            if (CheckingPlugin.getInstance().getModels().size() == 0) {
                logger.error("CheckTask failed. No ruleset open.");
            }
        }
    }
}
