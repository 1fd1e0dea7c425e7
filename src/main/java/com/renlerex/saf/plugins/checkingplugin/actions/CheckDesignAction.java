package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.PluginTaskDialog;
import com.renlerex.saf.plugins.checkingplugin.CheckingExecutor;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin.State;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.ui.DescriptionPopupDialog;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is used to control the checking task. It enables the user to check and stop checking.
 * Subclasses decide whether the check is forced.
 */
@ExtensionInterface
public class CheckDesignAction extends AbstractPluginAction<CheckingPlugin>
{
    
    /**
     * Used by both the checking task and the background cancel thread.
     */
    private static final Logger logger = LoggerFactory.getLogger(CheckDesignAction.class);
    
    private static final long serialVersionUID = 1L;
    
    private final ImageIcon checkIcon;
    
    private final ImageIcon cancelIcon;
    
    /** Handles the "check anyway" choice of the plugin task dialog. */
    private final CheckDesignAnywayAction checkDesignAnywayAction = new CheckDesignAnywayAction();
    
    /**
     * Rule set files whose description popup the user has already confirmed.
     */
    private HashSet<File> dontShowDescriptionsRuleSets = new HashSet<File>();
    
    /**
     * Replaced on each start, so it always refers to the most recently submitted check.
     */
    private CheckingTask checkCallable;
    
    /**
     * Stays null until the first check is submitted; stopChecking treats null, cancelled or done
     * as nothing to cancel.
     */
    private Future<Object> checkFuture = null;
    
    /**
     * This method is called every time when {@link PluginStateChangedEvent} is fired.
     * It determines whether or not the action should be enabled in the current application state.
     * 
     * @param event plug-in state changed event
     * @return <code>true</code> if the action should be enabled,
     *         <code>false</code> otherwise
     */
    protected boolean getNewEnabledState(PluginStateChangedEvent event)
    {
        // The order of the branches matters: the CHECKING state wins over every event source, so
        // during a check no model or busy condition can re-enable another action.
        boolean newEnabledState;
        PlugInInterface srcPlugin = event.getPlugin();
        
        CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();
        State checkingPluginState = checkingPlugin.getState();
        if (checkingPluginState == State.CHECKING) {
            // only the action that started checking should be able to stop it
            CheckDesignAction checkingAction = checkingPlugin.getCheckingAction();
            // Each subclass instance is a separate action, so while one of them checks, the others
            // stay disabled.
            newEnabledState = checkingAction == this;
        }
        else if (srcPlugin instanceof CheckingPlugin) {
            // After an event from the checking plugin, loaded models and busy flags are not
            // re-evaluated; only CANCELING disables.
            newEnabledState = checkingPluginState != State.CANCELING;
        }
        else if (srcPlugin instanceof ModelHandlingPlugin && srcPlugin.isBusy()) {
            newEnabledState = false;
        }
        else {
            // Checking is allowed if there is at least one loaded model and a Rule Set
            ProductModelHandlingPlugin productModelPlugin = ProductModelHandlingPlugin.getInstance();
            // All four conditions must hold: a product model is loaded, at least one rule set is
            // open, and neither plugin is busy.
            newEnabledState = productModelPlugin.isModel()
                    && checkingPlugin.getModels().size() > 0
                    && !productModelPlugin.isBusy()
                    && !getPlugin().isBusy();
        }
        
        return newEnabledState;
    }
    
    /**
     * Indicates whether the action should be enabled based on the current state.
     * 
     * @param event whose type determines the new state of the action
     */
    @Override
    public final void reactToPluginEvent(PluginStateChangedEvent event)
    {
        setEnabled(getNewEnabledState(event));
    }
    
    /**
     * Creates a new CheckDesignAction with the checking plug-in for which it works.
     * 
     * @param plugin the plug-in with which this action is associated
     * @param trackingId a string to identify this action for key bindings or such
     */
    public CheckDesignAction(CheckingPlugin plugin, String trackingId)
    {
        // applyLook below reads icons and resources, so they must be loaded before it runs.
        super(plugin, trackingId, 1);
        ResourceBundle properties = plugin.getResources();
        checkIcon = Icons.getIcon(
                properties.getString("CheckDesignAction.SMALL_ICON"));
        cancelIcon = Icons.getIcon(
                properties.getString("CheckDesignAction.CANCEL_CHECK_ICON"));
        
        // Starts in the "check" look. The resources must contain trackingId + ".SHORT_DESCRIPTION"
        // and trackingId + ".Check.SHORT_NAME", or ResourceBundle throws MissingResourceException.
        applyLook(true);
    }
    
    /**
     * Check the design with the CheckingPlugin. If the CheckingPlugin is already checking, stop the
     * check.
     * 
     * @param event the fired action causing this method to be called
     */
    @Override
    public void performAction(ActionEvent event)
    {
        if (!isEnoughModules()) {
            return;
        }
        Perspective perspective = Application.getApplication().getPerspective();
        // Without pending plugin tasks, or while checking is in progress, toggle checking directly.
        // Otherwise show the pending tasks first.
        if (perspective.getPluginTasksCount(getPlugin(), false) == 0
                || CheckingPlugin.getInstance().getState() == State.CHECKING) {
            toggleChecking(event.getSource());
            return;
        }
        
        // The dialog lists these views, and the message reports both the task count and the view
        // count.
        Collection views = perspective.getPluginTasks(getPlugin(), true);
        int taskCount = perspective.getPluginTasksCount(getPlugin(), true);
        
        String description = CheckingPlugin.getInstance().getString(
                "CheckDesignAction.PluginTaskDialog.DESCRIPTION", taskCount, views.size());
        
        PluginTaskDialog dialog = new PluginTaskDialog(getWindowComponentFromEvent(event),
                description, views, checkDesignAnywayAction);
        Ui.centerInContainer(dialog, CheckingPlugin.getInstance().getCheckingView()
                .getViewPanel());
        dialog.setVisible(true);
    }
    
    /** Starts checking regardless of pending plugin tasks and hides the dialog. */
    private final class CheckDesignAnywayAction extends AbstractSafAction {
        
        private static final long serialVersionUID = 1L;
        
        private CheckDesignAnywayAction()
        {
            super("CheckDesignAnywayAction", CheckingPlugin.getInstance().getResources(),
                    1);
            setEnabled(true);
        }
        
        @Override
        public void performAction(ActionEvent event)
        {
            // Toggles first, then hides the window the event came from, which is the task dialog.
            toggleChecking(event.getSource());
            getWindowComponentFromEvent(event).setVisible(false);
        }
    }
    
    /**
     * Indicates whether the checking should be forced. Each relevant checking action must override
     * this method and return the correct indication.
     * 
     * @return <code>true</code> for forced checking, <code>false</code> otherwise
     */
    protected boolean isForceCheckingNeeded()
    {
        return false;
    }
    
    /**
     * Apply the relevant properties to the described instance.
     * 
     * @param checking
     *            Indicates whether to use checking properties. Otherwise applies the cancel
     *            properties.
     */
    private void applyLook(boolean checking)
    {
        ResourceBundle rb = getPlugin().getResources();
        if (checking) {
            // The "check" look uses keys prefixed with the tracking id, so each subclass gets its
            // own texts.
            putValue(SMALL_ICON, checkIcon);
            putValue(SHORT_DESCRIPTION,
                    rb.getString(getTrackingId() + ".SHORT_DESCRIPTION"));
            putValue("ShortName", rb.getString(getTrackingId() + ".Check"
                    + ".SHORT_NAME"));
        }
        else {
            // The "stop" look uses fixed CheckDesignAction keys shared by every subclass.
            putValue(SMALL_ICON, cancelIcon);
            putValue(SHORT_DESCRIPTION,
                    rb.getString("CheckDesignAction.CANCEL_CHECK_SHORT_DESCRIPTION"));
            putValue("ShortName", rb.getString("CheckDesignAction" + ".Stop.SHORT_NAME"));
        }
    }
    
    /**
     * Stops checking. Returns true immediately if not performed a Check action. Asks confirmation
     * if the parameter is true.
     * 
     * @param eventSource who has fired this event
     * @param askConfirmation whether to ask for confirmation before stopping checking
     * @return <code>true</code> if no check is running or there is nothing to cancel,
     *         <code>false</code> if the user declined or cancelling was started in the background
     */
    public boolean stopChecking(Object eventSource, boolean askConfirmation)
    {
        // Stays true when no check is running, so callers may go ahead at once.
        boolean stopChecking = true;
        final CheckingPlugin checking = CheckingPlugin.getInstance();
        if (checking.getState() == State.CHECKING) {
            String message = getPlugin().getResources().getString(
                    "CheckDesignAction.StopChecking");
            ApplicationFrame applicationFrame = Application.getApplication().getFrame();
            // showConfirmDialog returns 0 only for Yes; No, Cancel or closing the dialog all keep
            // the check running.
            if (askConfirmation
                    && JOptionPane.showConfirmDialog(applicationFrame, message) != JOptionPane.YES_OPTION) {
                return false;
            }
            else {
                // Nothing left to cancel
                if (checkFuture == null || checkFuture.isCancelled() || checkFuture.isDone()) {
                    // The state is left as it is here, because no task exists to bring it back to
                    // IDLE.
                    return true;
                }
            }
            
            Application.getApplication().getPerspective().getPerspectivePanel()
                    .switchToLayoutContainingView(checking.getCheckingView().getUniqueId(),
                            false);
            // Captured in a final local for the background task, since a later toggleChecking can
            // replace the field.
            final Future future = checkFuture;
            final String canceling = checking.getString("CheckDesignAction.CancelingChecking");
            Runnable task = new Runnable() {
                public void run()
                {
                    try {
                        logger.info("Canceling checking started");
                        // Set before cancelling, so toggleChecking ignores clicks and the
                        // enabled-state checks disable actions meanwhile.
                        synchronized (checking) {
                            if (checking.getState() != State.CHECKING) {
                                return;
                            }
                            checking.setState(State.CANCELING, CheckDesignAction.this);
                        }

                        // Passing true interrupts the checking thread if it is running.
                        future.cancel(true);
                            // The cancel thread blocks on the plugin's monitor until the checking
                            // task sets IDLE or it is interrupted; the progress entry stays shown
                            // until then.
                            synchronized (checking) {
                            while (checking.getState() == State.CANCELING) {
                                checking.wait();
                            }
                            }
                    } catch (InterruptedException ignored) {
                    } catch (CancellationException ignored) {
                    } catch (Throwable e) {
                        // The return still runs the finally block, so the progress ends and the
                        // action is re-enabled even on failure.
                        logger.error("Problem in cancelling", e);
                        return;
                    } finally {
                            Application.getApplication().getStatus().endProgress(canceling);
                            setEnabled(true);
                            logger.info("Canceling checking ended");
                    }
                }
            };

            // Started on the calling thread before the cancel thread exists, so the endProgress in
            // finally always has a matching start.
            Application.getApplication().getStatus().startProgress(canceling, 0);
            // The action stays disabled until the cancel thread finishes.
            setEnabled(false);
            new Thread(task).start();
            // Returns false because cancelling is still running in the background.
            stopChecking = false;
        }
        
        return stopChecking;
    }
    
    /**
     * Toggles checking <code>CheckingPlugin</code> and enables/disables corresponding actions.
     * 
     * @param eventSource who initiated the actions causing the checking check
     */
    private void toggleChecking(Object eventSource)
    {
        // Clicks during cancelling are ignored; this both starts and stops checking.
        if (CheckingPlugin.getInstance().getState() == State.CANCELING) {
            return;
        }
        
        if (CheckingPlugin.getInstance().getState() == State.CHECKING) {
            // No confirmation here, because pressing the button while checking already means
            // "stop".
            stopChecking(eventSource, false);
            
        }
        else {
            // Switches to the cancel look before submitting, so the button offers "stop" while the
            // task runs.
            applyLook(false);
            checkCallable = new CheckingTask(eventSource);
            checkFuture = CheckingExecutor.submit(checkCallable);
        }
    }

    /**
     * Shows descriptions of all rule sets before starting checking, for those ones that user
     * hasn't confirmed yet.
     * 
     * @return <code>false</code> if the user cancelled, <code>true</code> if checking starts
     */

    private boolean confirmDescriptions()
    {
        // Null makes the first popup centred; each later one is placed relative to the one before.
        Point prevPopupLocation = null;
        // Check all Rule Sets
        for (ConstraintModel ruleSet : getPlugin().getModels()) {
            File ruleSetFile = plugin.getFile(ruleSet);
            // Confirmed rule sets are remembered per action instance and per file, so they are
            // skipped on later checks.
            if (dontShowDescriptionsRuleSets.contains(ruleSetFile)) {
                continue;
            }
            // A null result (popup not shown) adds nothing to the set, so that rule set is looked
            // at again next time.
            DescriptionPopupDialog dialog = showDescriptionPopup(ruleSet, prevPopupLocation);
            if (dialog != null) {
                prevPopupLocation = dialog.getLocation();
                
                // Button 0 stops at this rule set; rule sets confirmed earlier in this loop stay
                // remembered.
                if (dialog.getButton() == OkCancelDialog.CANCEL) {
                    // Cancel button pressed, so postponing checking
                    return false;
                    
                }
                else {
                    dontShowDescriptionsRuleSets.add(ruleSetFile);
                }
            }
        }
        return true;
    }
    
    /**
     * Shows description popup window of the given ruleSet if it is set visible in rule properties.
     * 
     * @param ruleSet ruleSet to be checked
     * @param prevPopupLocation location of the previous popup window being currently shown
     * @return description popup window if shown or null if not
     */
    private static DescriptionPopupDialog showDescriptionPopup(
            ConstraintModel ruleSet,
            Point prevPopupLocation)
    {
        // Cascades popups, e.g. a previous popup at (100, 100) puts the next one at (120, 120).
        final int dx = 20;
        final int dy = 20;
        
        if (!Application.getApplication().showModalPopupDialogs() || !ruleSet.getShowDescription()) {
            return null;
        }
        
        DescriptionPopupDialog descriptionPopup = new DescriptionPopupDialog(ruleSet);
        if (prevPopupLocation == null) {
            Ui.centerInContainer(descriptionPopup, Application.getApplication().getFrame());
        }
        else {
            // translate changes the given Point in place.
            prevPopupLocation.translate(dx, dy);
            descriptionPopup.setLocation(prevPopupLocation);
        }
        descriptionPopup.setVisible(true);
        return descriptionPopup;
    }
    
    /**
     * Runs a single check on the checking executor.
     */
    private final class CheckingTask implements Callable<Object> {
        
        private final Object source;
        
        private CheckingTask(Object source)
        {
            this.source = source;
        }
        
        /**
         * Shows the rule set descriptions and, unless cancelled, performs a check. Afterwards
         * restores the checking properties of the action.
         * 
         * @return null
         */
        @Override
        public Object call()
        {
            CheckingPlugin checking = CheckingPlugin.getInstance();
            // Busy is set before the popups, so other actions are disabled while descriptions are
            // shown.
            checking.setBusy(true);
            if (confirmDescriptions()) {
                
                // Use the application class loader for the checking thread
                Thread.currentThread().setContextClassLoader(Application.getClassLoader());
                
                try {
                    // Evaluated before the start event, so the subclasses' selection-set side
                    // effects happen before CHECKING_STARTED is fired.
                    boolean forceCheckingNeeded = isForceCheckingNeeded();
                    checking.firePlugInStateChangedEvent(
                            new CheckingPluginStateChangedEvent(source, checking,
                                    CheckingPluginStateEventTypes.CHECKING_STARTED));
                    logger.info("Checking started");
                    // From here on, getNewEnabledState enables only this action, which then acts
                    // as "stop".
                    checking.setState(State.CHECKING, CheckDesignAction.this);
                    CheckingPlugin.getInstance().check(forceCheckingNeeded);
                    logger.info("Checking ended");
                } catch (Throwable e) {
                    // Errors are logged and not rethrown, so the Future completes normally.
                    logger.error("Error in checking ", e);
                } finally {
                    // State, end event and busy flag are restored even when the check throws; this
                    // runs only if the descriptions were confirmed.
                    synchronized (checking) {
                        checking.setState(State.IDLE, CheckDesignAction.this);
                        checking.notifyAll();
                    }
                    checking.firePlugInStateChangedEvent(new CheckingPluginStateChangedEvent(source,
                            checking, CheckingPluginStateEventTypes.CHECKING_ENDED));
                    checking.setBusy(false);
                }
            }
            else {
                checking.setBusy(false);
            }
            // The "check" look comes back whether the check ran, failed or was cancelled at the
            // description popups.
            applyLook(true);
            return null;
        }
    }
}
