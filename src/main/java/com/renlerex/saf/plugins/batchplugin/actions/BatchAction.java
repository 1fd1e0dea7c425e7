/*
 * Runs an autorun batch described by an XML file: runBatch parses the file with JDOM and turns the
 * root element into a BatchRun. Each child element becomes a BatchTarget, and each grandchild
 * becomes a BatchTask built by the TaskCreator that BatchPlugin looks up by the element's tag
 * name. The finished run is then started. A missing file, a parse error, or any exception or error
 * thrown while running ends the whole process with exit status -1. The inherited event and action
 * hooks do nothing, so the batch starts only through a direct call to runBatch.
 */
package com.renlerex.saf.plugins.batchplugin.actions;

import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.batchplugin.BatchPlugin;
import com.renlerex.saf.plugins.batchplugin.BatchRun;
import com.renlerex.saf.plugins.batchplugin.BatchTarget;
import com.renlerex.saf.plugins.batchplugin.TaskCreator;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class BatchAction extends AbstractPluginAction<BatchPlugin> {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(BatchAction.class);

    public BatchAction(BatchPlugin plugin) {
        super(plugin, "BatchAction.NAME", "BatchAction.SHORT_DESCRIPTION", null, 4);
    }

    @Override
    public void reactToPluginEvent(PluginStateChangedEvent event) {
        // not used
    }

    @Override
    public void performAction(ActionEvent e) {
        // not used
    }

    /**
     * Proceeds only when the bit with value 4 is set in Session.getModules(). For example, modules
     * 6 passes (6 & 4 = 4), while 3 fails (3 & 4 = 0) and goes to the dialog branch, which shows a
     * message only when the application allows modal popups.
     */
    public void runBatch(File batchRunFile) {
        logger.info("Autorun started with {} ", batchRunFile);
        if ((Session.getModules() & 4) == 4) {
            if (!batchRunFile.exists()) {
                logger.error("File does not exist: {}", batchRunFile );
                System.exit(-1);
            }
            BatchRun batch = null;
            try {
                SAXBuilder builder = new SAXBuilder();
                // External general and parameter entities are switched off, so the parser does not
                // pull external entity content into the batch document.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document batchRunDoc = builder.build(batchRunFile);
                Element batchRunElement = batchRunDoc.getRootElement();
                // createBatchRun returns null when the root has no non-empty default attribute;
                // batch then stays null and nothing runs, with no exit and no log.
                batch = createBatchRun(batchRunElement);
            } catch (JDOMException ex) {
                logger.error("Failed to create BatchRun", ex);
                System.exit(-1);
            } catch (IOException ex) {
                logger.error("Failed to create BatchRun", ex);
                System.exit(-1);
            }

            if (batch != null) {
                try {
                    batch.run();
                } catch (Exception ex) {
                    logger.error("Failed while running BatchRun", ex);
                    System.exit(-1);
                } catch (Error err) {
                    logger.error("Failed while running BatchRun", err);
                    System.exit(-1);
                }
            }
        } else {
            if (Application.getApplication().showModalPopupDialogs()) {
                ResourceBundle resources = getPlugin().getResources();
                JOptionPane.showMessageDialog(Application.getApplication().getFrame(), resources.getString("BatchPlugin.INVALID_LICENSE_MSG"), resources.getString("BatchPlugin.INVALID_LICENSE"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Builds a run only if the root element carries a non-empty default attribute, which is passed
     * to the BatchRun constructor. Every child element is offered to createBatchTarget and only
     * non-null targets are added, so children without a usable name are dropped silently.
     */
    private BatchRun createBatchRun(Element batchRunElement) {
        BatchRun batchRun = null;

        Attribute defaultTarget = batchRunElement.getAttribute("default");
        if (defaultTarget != null) {
            String defaultTargetName = defaultTarget.getValue();
            if (defaultTargetName != null && defaultTargetName.length() > 0) {
                batchRun = new BatchRun(defaultTargetName);
                List batches = batchRunElement.getChildren();

                for (Object aBatche : batches) {
                    BatchTarget batch = createBatchTarget(batchRun, (Element) aBatche);
                    if (batch != null) {
                        batchRun.addTarget(batch);
                    }
                }
            }
        }
        return batchRun;
    }

    /**
     * Returns null unless the element has a non-empty name attribute. Each child element becomes a
     * task through createBatchTask, and failed ones are counted and skipped: with five children of
     * which two are unknown, three tasks are added and the warning reports 2.
     */
    private BatchTarget createBatchTarget(BatchRun batchRun, Element batchTargetElement) {
        BatchTarget batchTarget = null;
        Attribute nameAttribute = batchTargetElement.getAttribute("name");
        if (nameAttribute != null) {
            String name = nameAttribute.getValue();
            if (name != null && name.length() > 0) {
                batchTarget = new BatchTarget(name);
                List tasks = batchTargetElement.getChildren();
                logger.info("Creating {} Autorun tasks.", tasks.size());

                int errorCount = 0;
                int taskCount = 0;

                for (Object task : tasks) {
                    BatchTask batchTask = createBatchTask(batchRun, (Element) task);
                    if (batchTask != null) {
                        batchTarget.addTask(batchTask);
                        taskCount++;
                    } else {
                        errorCount += 1;
                    }
                }
                if (errorCount == 0) {
                    logger.info("Autorun tasks created successfully.");
                } else {
                    logger.warn("There were errors while creating Autorun tasks. {} tasks could not be created.", errorCount);
                }
            }
        }
        return batchTarget;
    }

    /**
     * The element's tag name selects the TaskCreator registered in BatchPlugin. The result is null
     * for an unknown tag, which is logged here, or when the creator fails; the caller counts both
     * cases as errors.
     */
    private BatchTask createBatchTask(BatchRun batchRun, Element taskElement) {
        BatchTask batchTask = null;
        String taskType = taskElement.getName();
        TaskCreator creator = BatchPlugin.getInstance().getTaskCreator(taskType);
        if (creator != null) {
            // The task creation may return null if the creation fails
            batchTask = creator.createTask(batchRun, taskElement);
        } else {
            logger.error("Autorun task could no be created: {}\u00c2\u00a0not recognized.", taskType);
        }
        return batchTask;
    }
}
