/*
 * Forwards checking, visualization, settings-panel and resource calls to an attached RuleLogic
 * subclass or RuleInterface implementation, trying ruleLogic first. Only the implementation class
 * name and the inherited state are serialized. Both implementation references are transient, so
 * loadRuleLogic rebuilds them after deserialization and on clone. For a RuleInterface,
 * attachRuleInterface passes it the context and runs RuleParameterSynchronizer, which drops
 * control parameters the interface no longer declares and gets or creates one for each parameter
 * it declares. For RuleInterface rules, isEvaluationPossible must run before getIrrelevantComment,
 * because only it fills the cached comment.
 */
package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.rule.PreCheckResult;
import com.renlerex.smc.api.rule.RuleInterface;
import com.renlerex.smc.services.checking.ui.RuleParameterUIBuilder;
import com.renlerex.smc.services.filter.SMCFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ResourceBundle;

/**
 * The Rule object represents the constraints that are used for checking the model.
 * Rule is used for input parameters and also for the output results.
 */
@ExtensionInterface
public final class RuleSerializedState extends DefaultRule implements Cloneable {

    private static final long serialVersionUID = 6648424907639879431L;

    /**
     * Persisted name of the RuleLogic or RuleInterface class. loadRuleLogic reloads the class by
     * this name, so renaming or moving that class leaves a restored rule with no implementation
     * attached.
     */
    private String ruleLogicClassName;

    private transient RuleLogic ruleLogic = null;
    private transient RuleInterface ruleInterface = null;
    /**
     * Being transient, a deserialized instance holds null here, not the empty string, until
     * isEvaluationPossible assigns it.
     */
    private transient String irrelevantComment = "";

    /**
     * Constructor that sets the rule logic of this rule.
     *
     * @param ruleLogic RuleLogic of this rule
     */
    public RuleSerializedState(RuleLogic ruleLogic) {
        // Anonymous and local classes usually cannot be instantiated by loadRuleLogic. In that
        // case it restores nothing after a clone or deserialization.
        this.ruleLogicClassName = ruleLogic.getClass().getName();
        this.ruleLogic = ruleLogic;
        // Must come before initialize: initialize creates parameters through the create methods,
        // which pass the logic's rule field, and that field is null until it is set here.
        this.ruleLogic.setRule(this);
        this.ruleLogic.initialize();
    }

    /**
     * Constructor that sets the rule logic of this rule.
     *
     * @param ruleInterface RuleInterface of this rule
     */
    public RuleSerializedState(RuleInterface ruleInterface) {
        // Attaching also synchronizes the interface's declared parameters into this state's
        // control parameters.
        attachRuleInterface(ruleInterface);
        this.ruleLogicClassName = ruleInterface.getClass().getName();
    }

    /**
     * @return rule logic of this rule
     */
    public RuleLogic getRuleLogic() {
        return this.ruleLogic;
    }

    /**
     * Default constructor with no rule logic.
     */
    public RuleSerializedState() {
    }

    /**
     * Does deep copy of this instance and its rule logic.
     *
     * @return a deep copy of this instance
     */
    @Override
    public Object clone() {
        // super.clone is shallow. The copy therefore builds its own implementation with
        // loadRuleLogic, and only then receives this instance's control parameters, after the
        // copy's own initialize or parameter sync has run.
        RuleSerializedState copy = (RuleSerializedState) super.clone();
        copy.ruleLogicClassName = this.ruleLogicClassName;
        copy.loadRuleLogic();
        copy.setControlParameters(this.getControlParameters(), true);
        return copy;
    }

    @Override
    protected Class<?> getCheckedClass() {
        // Rules without a RuleLogic, including RuleInterface rules, use Entity.class, so the
        // checked class is not narrowed.
        return ruleLogic != null ? ruleLogic.getCheckedClass()
            : Entity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter() {
        if (this.ruleLogic != null) {
            return this.ruleLogic.getEntityFilter();
        }
        // A RuleInterface filter reaches the engine only if it is an SMCFilter; any other
        // EntityFilter type gives null.
        if (this.ruleInterface != null) {
            EntityFilter filter = this.ruleInterface.getFilter();
            if (filter instanceof SMCFilter) {
                return ((SMCFilter) filter).getEntityFilter();
            }
        }
        return null;
    }

    @Override
    public void preCheck() {
        // Only RuleLogic gets a preCheck call here; RuleInterface.preCheck is invoked from
        // isEvaluationPossible instead.
        if (this.ruleLogic != null) {
            this.ruleLogic.preCheck();
        }
    }

    @Override
    public void check(Entity context) {
        if (this.ruleLogic != null) {
            this.ruleLogic.check(context);
        } else if (this.ruleInterface != null) {
            this.ruleInterface.check(context);
        }
    }

    @Override
    public void postCheck() {
        if (this.ruleLogic != null) {
            this.ruleLogic.postCheck();
        } else if (this.ruleInterface != null) {
            this.ruleInterface.postCheck();
        }
    }

    @Override
    public void preVisualize(VisualizerInterface visualizer) {
        super.preVisualize(visualizer);
        if (this.ruleLogic != null) {
            this.ruleLogic.preVisualize(visualizer);
        }
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        super.visualize(problem, visualizer);
        if (this.ruleLogic != null) {
            this.ruleLogic.visualize(problem, visualizer);
        }
    }

    @Override
    public void postVisualize(VisualizerInterface visualizer) {
        super.postVisualize(visualizer);
        if (this.ruleLogic != null) {
            this.ruleLogic.postVisualize(visualizer);
        }
    }

    @Override
    public boolean isEvaluationPossible() {
        if (this.ruleLogic != null) {
            // getIrrelevantComment calls the logic's isEvaluationPossible again, so a RuleLogic
            // implementation is evaluated once for each of the two calls.
            return this.ruleLogic.isEvaluationPossible().isPossible();
        } else if (this.ruleInterface != null) {
            PreCheckResult result = this.ruleInterface.preCheck();
            // Cached because getIrrelevantComment does not rerun the interface's preCheck.
            irrelevantComment = result.getIrrelevantComment();
            return !result.isIrrelevant();
        } else {
            // Reached only when neither implementation is attached, so this yields false.
            return this.ruleInterface != null;
        }
    }

    @Override
    public String getIrrelevantComment() {
        if (this.ruleLogic != null) {
            return this.ruleLogic.isEvaluationPossible().getIrrelevantComment();
        } else if (this.ruleInterface != null) {
            return irrelevantComment;
        } else {
            return "";
        }
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        if (this.ruleLogic != null) {
            return this.ruleLogic.getSettingsPanel();
        } else if (this.ruleInterface != null){
            return new RuleParameterUIBuilder(this.ruleInterface.getParametersUIDefinition(), this).build();
        } else {
            return null;
        }
    }

    @Override
    protected ConstraintParameter[] getReportParameters() {
        // Rules without a RuleLogic contribute no report parameters.
        return this.ruleLogic != null ? this.ruleLogic.getReportParameters() : new TableParameter[] {};
    }

    @Override
    public void convertDataSourceSolution(DataSourceSolution dataSourceSolution,
                                          TableParameter tableParameter) {
        if (this.ruleLogic != null) {
            this.ruleLogic.convertDataSourceSolution(dataSourceSolution, tableParameter);
        }
    }

    @Override
    public ResourceBundle getResourceBundle() {
        ResourceBundle result = null;
        if (this.ruleLogic != null) {
            result = getResourceBundle(this.ruleLogic.getClass());
        } else if (this.ruleInterface != null){
            result = this.ruleInterface.getResourceBundle();
        }
        return result;
    }

    /**
     * The method loads and instantiates rule logic based on the selected implementation class name.
     */
    private void loadRuleLogic() {
        if (this.ruleLogicClassName != null) {
            try {
                final Class ruleLogicToLoad = Application.getClassLoader().loadClass(this.ruleLogicClassName);
                // RuleLogic is tested first, so a class that is both a RuleLogic and a
                // RuleInterface is attached as a RuleLogic.
                if (RuleLogic.class.isAssignableFrom(ruleLogicToLoad)) {
                    // newInstance needs an accessible no-argument constructor; without one, the
                    // catch below leaves the rule without an implementation.
                    this.ruleLogic = (RuleLogic) ruleLogicToLoad.newInstance();
                    this.ruleLogic.setRule(this);
                    this.ruleLogic.initialize();
                } else if (RuleInterface.class.isAssignableFrom(ruleLogicToLoad)) {
                    attachRuleInterface((RuleInterface) ruleLogicToLoad.newInstance());
                }
            } catch (Throwable t) {
                // Every failure is printed and swallowed. If initialize throws, ruleLogic stays
                // assigned but partly initialized; otherwise no implementation is attached.
                t.printStackTrace();
            }
        }
    }

    private void attachRuleInterface(RuleInterface ruleInterface) {
        this.ruleInterface = ruleInterface;
        // The context is passed before syncing, so the interface has it when it supplies its
        // parameters.
        this.ruleInterface.setContext(this.getContext());
        final RuleParameterSynchronizer sync = new RuleParameterSynchronizer(this);
        // An existing parameter whose class differs from the required one is removed and
        // recreated, which discards its stored values.
        sync.syncParameters(this.ruleInterface.getRuleParameters());
    }

    /**
     * This is for deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // defaultReadObject restores the class name and the inherited control parameters first. A
        // RuleInterface sync then keeps restored parameters whose id and class still match.
        loadRuleLogic();
    }

}
