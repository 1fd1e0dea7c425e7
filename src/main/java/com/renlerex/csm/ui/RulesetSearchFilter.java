/*
 * Holds the criteria of one rule and ruleset search and runs it. collectResults reads the rulesets
 * (ConstraintModel) and rules (Constraint) from the trees of up to three views. It keeps those
 * that pass a text stage and accept, and wraps each view's non-empty results in a
 * RulesetResultGroup. The text pattern and the useText switch are fixed in the constructor. accept
 * applies the discipline, classification and component sets to rules, while rulesets pass it only
 * when a text search is on. Each matching method treats an empty set as no restriction.
 */
package com.renlerex.csm.ui;

import com.lowagie.text.html.HtmlEncoder;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETEditingView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETLibraryView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JTable;

/**
 * Filters rules and rulesets based on search criteria
 */
class RulesetSearchFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /**
     * An empty set means no restriction for that criterion, and the matching method then returns
     * true at once. The sets are stored as passed, not copied.
     */
    private final HashSet<Object> acceptedDisciplines;
    private final HashSet<Object> acceptedComponents;
    private final HashSet<Object> acceptedClassifications;

    /**
     * The lowercased, trimmed search term wrapped in asterisks; it is built once and used as the
     * pattern for every field match.
     */
    private final String text;
    /**
     * True only when the raw text is non-empty and at least one field flag is set.
     */
    private final boolean useText;

    /**
     * Choose which views collectResults searches: the library view, the sites view and the editing
     * (workspace) view.
     */
    private final boolean isLibraries;
    private final boolean isRulesets;
    private final boolean isWorkspace;

    /**
     * Choose which fields a text search looks in; they have no effect when useText is false.
     */
    private final boolean isRulesetName;
    private final boolean isRulesetDescription;
    private final boolean isRuleName;
    private final boolean isRuleDescription;
    private final boolean isSupportTag;
    private final boolean isParameterName;
    private final boolean isParameterDescription;

    /**
     * Constructor
     *
     * @param disciplines disciplines to filter by
     * @param itemTypes component classes to filter by
     * @param classifications classifications to filter by
     * @param text text to filter by
     * @param isLibraries whether libraries are searched
     * @param isRulesets whether rulesets are searched
     * @param isWorkspace whether workspace is searched
     * @param isRulesetName whether ruleset name is searched
     * @param isRulesetDescription whether ruleset description is searched
     * @param isRuleName whether rule name is used in search
     * @param isRuleDescription whether rule description is used in search
     * @param isSupportTag whether support tag is used in search
     * @param isParameterName whether rule parameter names are searched
     * @param isParameterDescription whether rule parameter descriptions are searched
     */
    RulesetSearchFilter(
        HashSet<Object> disciplines,
        HashSet<Object> itemTypes,
        HashSet<Object> classifications,
        String text,
        boolean isLibraries,
        boolean isRulesets,
        boolean isWorkspace,
        boolean isRulesetName,
        boolean isRulesetDescription,
        boolean isRuleName,
        boolean isRuleDescription,
        boolean isSupportTag,
        boolean isParameterName,
        boolean isParameterDescription )
    {

        acceptedDisciplines = disciplines;
        acceptedComponents = itemTypes;
        acceptedClassifications = classifications;

        // The length is checked before trimming, so text made only of spaces, with a field flag
        // set, still turns text search on, and the pattern becomes "**". text must not be null.
        useText =
            ( text.length() > 0 ) &&
                ( isRulesetName ||
                    isRulesetDescription ||
                    isRuleName ||
                    isRuleDescription ||
                    isSupportTag ||
                    isParameterName ||
                    isParameterDescription );

        // Example: " Pump " becomes "*pump*".
        this.text = "*" + text.toLowerCase().trim() + "*";

        this.isLibraries = isLibraries;
        this.isRulesets = isRulesets;
        this.isWorkspace = isWorkspace;
        this.isRulesetName = isRulesetName;
        this.isRulesetDescription = isRulesetDescription;
        this.isRuleName = isRuleName;
        this.isRuleDescription = isRuleDescription;
        this.isSupportTag = isSupportTag;
        this.isParameterName = isParameterName;
        this.isParameterDescription = isParameterDescription;
    }

    /**
     * Get results groups from selected combination of libraries, rulesets and workspace
     *
     * @return array of results groups
     */
    public ArrayList<RulesetResultGroup> collectResults()
    {
        ArrayList<RulesetResultGroup> resultsGroup = new ArrayList<>();
        // These two buffers are reused for all three views and cleared before each later fill. The
        // filtered lists given to each group are new lists, so clearing the buffers does not
        // change groups already built.
        ArrayList<Constraint> constraintResults = new ArrayList<>();
        ArrayList<ConstraintModel> modelResults = new ArrayList<>();

        // Groups are added in the order library, sites, workspace. A view whose filtered rules and
        // rulesets are both empty adds no group, so the result has zero to three entries.
        if ( isLibraries )
        {
            CSETLibraryView viewPanel = CSETLibraryView.getInstance();
            CSETHandlingTree tree = CSETLibraryView.getInstance().getTree();

            // Fills both buffers with the rulesets and rules held by that view's tree.
            tree.getRulesetAndRules( modelResults, constraintResults );
            ArrayList<Constraint> filteredConstraints = filterConstraints( constraintResults );
            ArrayList<ConstraintModel> filteredModels = filterModels( modelResults );

            if ( !filteredConstraints.isEmpty() || !filteredModels.isEmpty() )
            {
                // Each group also receives the search pattern.
                resultsGroup.add( new RulesetResultGroup(
                    viewPanel,
                    filteredConstraints,
                    filteredModels,
                    text ) );
            }
        }
        if ( isRulesets )
        {
            CSETSitesView viewPanel = CSETSitesView.getInstance();
            CSETHandlingTree tree = CSETSitesView.getInstance().getTree();

            modelResults.clear();
            constraintResults.clear();
            tree.getRulesetAndRules( modelResults, constraintResults );
            ArrayList<Constraint> filteredConstraints = filterConstraints( constraintResults );
            ArrayList<ConstraintModel> filteredModels = filterModels( modelResults );

            if ( !filteredConstraints.isEmpty() || !filteredModels.isEmpty() )
            {
                resultsGroup.add( new RulesetResultGroup(
                    viewPanel,
                    filteredConstraints,
                    filteredModels,
                    text ) );
            }
        }
        if ( isWorkspace )
        {
            CSETEditingView viewPanel = CSETEditingView.getInstance();
            CSETHandlingTree tree = CSETEditingView.getInstance().getTree();

            modelResults.clear();
            constraintResults.clear();
            tree.getRulesetAndRules( modelResults, constraintResults );
            ArrayList<Constraint> filteredConstraints = filterConstraints( constraintResults );
            ArrayList<ConstraintModel> filteredModels = filterModels( modelResults );

            if ( !filteredConstraints.isEmpty() || !filteredModels.isEmpty() )
            {
                resultsGroup.add( new RulesetResultGroup(
                    viewPanel,
                    filteredConstraints,
                    filteredModels,
                    text ) );
            }
        }

        return resultsGroup;
    }

    /**
     * Filter ruleset results based on the criteria from the dialog
     *
     * @param models original list of constraint model (rulesets)
     * @return results that match the criteria
     */
    private ArrayList<ConstraintModel> filterModels( ArrayList<ConstraintModel> models )
    {
        ArrayList<ConstraintModel> models4Results =
            new ArrayList<>();

        // Null or empty input gives a new empty list.
        if ( models == null || models.isEmpty() )
        {
            return models4Results;
        }

        for ( ConstraintModel model : models )
        {

            // Without a text search every ruleset passes this stage. Each later check runs only
            // while nothing has matched yet, so the first matching field decides.
            boolean test = !useText;

            // Strips HTML tags that start with a lowercase letter, single-line HTML comments and
            // newlines. Example: "<p>Max <b>size</b></p>\n" becomes "Max size".
            String explanation =
                model.getDescription().replaceAll(
                    "</?[a-z][a-z0-9]*[^<>]*>|<!--.*?-->|\\n",
                    "" ); // Remove html tags and comments

            if ( !test &&
                isRulesetName )
            {
                test |=
                    Operators.MATCHES.accept(
                        model.getDesciptiveName(),
                        text );
            }
            if ( !test &&
                isRulesetDescription )
            {
                // HTML encoded text is used if the description contains character references
                test |=
                    Operators.MATCHES.accept(
                        explanation,
                        explanation.contains( "&#" ) ? HtmlEncoder.encode( text ) : text );
            }

            // accept returns useText for a ruleset, so rulesets are kept only when a text search
            // is on and an enabled field matched. With text search off, this method returns an
            // empty list.
            if ( test && accept( model ) )
            {
                models4Results.add( model );
            }
        }

        return models4Results;
    }

    private ArrayList<Constraint> filterConstraints( ArrayList<Constraint> constraints )
    {
        ArrayList<Constraint> constraints4Results =
            new ArrayList<>();

        if ( constraints == null || constraints.isEmpty() )
        {
            return constraints4Results;
        }

        for ( Constraint constraint : constraints )
        {
            // Uses the same first-match scheme as filterModels. The rule name and support tag are
            // lowercased before matching; the other fields are matched as they are.
            boolean test = !useText;

            if ( !test && isRuleName )
            {
                test |= Operators.MATCHES.accept( constraint.getName().toLowerCase(), text );
            }

            // The explanation is stripped only when rule descriptions are searched; otherwise it
            // stays empty and is not used.
            String explanation = isRuleDescription ?
                constraint.getExplanation().replaceAll(
                    "</?[a-z][a-z0-9]*[^<>]*>|<!--.*?-->|\\n", "" ) : ""; // Remove html tags and
                                                                          // comments
            if ( !test && isRuleDescription )
            {
                // HTML encoded text is used if the explanation contains character references
                test |=
                    Operators.MATCHES.accept(
                        explanation,
                        explanation.contains( "&#" ) ? HtmlEncoder.encode( text ) : text );
            }

            if ( !test && isSupportTag )
            {
                test |= Operators.MATCHES.accept( constraint.getSupportTag().toLowerCase().trim(), text );

            }

            // Each control parameter's name and stripped description are tried in turn. After a
            // match, the remaining parameters are still visited but no longer tested.
            Iterator<ConstraintParameter> it = Arrays.asList(constraint.getControlParameters()).iterator();
            ConstraintParameter cp = null;

            while ( it.hasNext() )
            {
                cp = it.next();
                if ( !test && isParameterName )
                {
                    test |= Operators.MATCHES.accept( cp.getName(), text );
                }

                if ( !test && isParameterDescription )
                {
                    test |=
                        Operators.MATCHES.accept(
                            cp.getDescription().replaceAll( "</?[a-z][a-z0-9]*[^<>]*>|<!--.*?-->|\\n", "" ),
                            text );
                }
            }

            // A rule that passed the text stage, or any rule when text search is off, must also
            // pass the discipline, classification and component checks in accept.
            if ( test && accept( constraint ) )
            {
                constraints4Results.add( constraint );
            }
        }
        return constraints4Results;
    }

    /**
     * Check if constraint matches discipline selection
     *
     * @param constraint constraint to check
     * @return true if constraint matches selected disciplines
     */
    @SuppressWarnings("unchecked")
    private boolean matchesDisciplines( Constraint constraint )
    {
        // Returns true at the first control parameter that references an accepted discipline. It
        // looks at the selected items of enumeration parameters, every cell of table parameters,
        // and the target values of filter entries whose identification reference has type DOMAIN.
        if ( !acceptedDisciplines.isEmpty() )
        {
            for ( ConstraintParameter param : constraint.getControlParameters() )
            {
                if ( param instanceof EnumerationParameter )
                {
                    Iterator<?> i = ( (EnumerationParameter)param ).getSelectedItems().iterator();
                    Object o = null;
                    while ( i.hasNext() )
                    {
                        o = i.next();
                        if ( acceptedDisciplines.contains( o ) )
                        {
                            return true;
                        }
                    }
                }
                else if ( param instanceof TableParameter )
                {
                    JTable table = ( (TableParameter)param ).getTable();
                    int cols = table.getColumnCount();
                    int rows = table.getRowCount();

                    for ( int col = 0; col < cols; col++ )
                    {
                        for ( int row = 0; row < rows; row++ )
                        {
                            Object o = table.getValueAt( row, col );
                            // The table is scanned column by column, and null cells are skipped.
                            if ( o != null && acceptedDisciplines.contains( o ) )
                            {
                                return true;
                            }
                        }
                    }
                }
                else if ( param instanceof FilterParameter )
                {
                    FilterParameter filterParam = (FilterParameter)param;
                    ArrayList<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();

                    filterParam.getFilters( filters );
                    for ( ClassAndPropertyFilter filter : filters )
                    {
                        PropertyReference ref = filter.getPropertyReference();
                        if ( ( ref instanceof IdentificationPropertyReference ) &&
                            ( ( (IdentificationPropertyReference)ref ).getType() == IdentificationType.DOMAIN ) )
                        {
                            Object property = filter.getTargetValue();

                            // A target value may be one object or a collection; for a collection,
                            // any element in the set is enough.
                            if ( property instanceof Collection<?> )
                            {
                                Iterator<Object> i =
                                    ( (Collection<Object>)property ).iterator();
                                while ( i.hasNext() )
                                {
                                    property = i.next();
                                    if ( acceptedDisciplines.contains( property ) )
                                    {
                                        return true;
                                    }
                                }
                            }
                            else
                            {
                                if ( acceptedDisciplines.contains( property ) )
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // With no discipline chosen, every rule passes this check.
            return true;
        }

        return false;
    }

    /**
     * Check if constraint matches classification selection
     *
     * @param constraint constraint to check
     * @return true if contraint matches classification
     */
    @SuppressWarnings("unchecked")
    private boolean matchesClassifications( Constraint constraint )
    {
        // A classification parameter counts only when isNotRequiredValue returns false and its
        // classification name is in the accepted set.
        if ( !acceptedClassifications.isEmpty() )
        {
            for ( ConstraintParameter param : constraint.getControlParameters() )
            {
                if ( param instanceof ClassificationParameter )
                {
                    ClassificationParameter classParam = (ClassificationParameter)param;
                    if ( !classParam.isNotRequiredValue() &&
                        acceptedClassifications.contains( classParam.getClassificationName() ) )
                    {
                        return true;
                    }
                }
                else if ( param instanceof FilterParameter )
                {
                    FilterParameter filterParam = (FilterParameter)param;
                    ArrayList<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
                    filterParam.getFilters( filters );
                    for ( ClassAndPropertyFilter filter : filters )
                    {
                        PropertyReference ref = filter.getPropertyReference();
                        // For filter parameters, only classification property references count,
                        // and the reference's string form is what is compared with the accepted
                        // names.
                        String classificationName = ref != null ? ref.toString() : null;

                        if ( ( ref != null ) &&
                            ( ref instanceof ClassificationPropertyReference ) &&
                            acceptedClassifications.contains( classificationName ) )
                        {
                            return true;
                        }
                    }
                }
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Check if constraint matches components(classess) selection
     *
     * @param constraint constraint to check
     * @return true if constraint matches selected classes
     */
    @SuppressWarnings("unchecked")
    private boolean matchesComponents( Constraint constraint )
    {

        // Only Class values count here: table cells whose runtime class is Class, or the class a
        // filter entry targets.
        if ( !acceptedComponents.isEmpty() )
        {
            for ( ConstraintParameter param : constraint.getControlParameters() )
            {
                if ( param instanceof TableParameter )
                {
                    JTable table = ( (TableParameter)param ).getTable();
                    int cols = table.getColumnCount();
                    int rows = table.getRowCount();

                    for ( int col = 0; col < cols; col++ )
                    {
                        for ( int row = 0; row < rows; row++ )
                        {
                            Object o = table.getValueAt( row, col );
                            if ( o != null &&
                                o.getClass() == Class.class &&
                                acceptedComponents.contains( o ) )
                            {
                                return true;
                            }
                        }
                    }
                }
                else if ( param instanceof FilterParameter )
                {
                    FilterParameter filterParam = (FilterParameter)param;
                    ArrayList<ClassAndPropertyFilter> filters = new ArrayList<ClassAndPropertyFilter>();
                    filterParam.getFilters( filters );
                    for ( ClassAndPropertyFilter filter : filters )
                    {
                        Class<?> clazz = filter.getClazz();
                        if ( ( clazz != null ) &&
                            ( clazz.getClass() == Class.class ) &&
                            acceptedComponents.contains( clazz ) )
                        {
                            return true;
                        }
                    }
                }
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Accepts the rule or ruleset if it matches the given filter criteria
     *
     * @param entity rule or ruleset to be tested for a match
     * @return true if the rule or ruleset matches the criteria
     *
     */
    @Override
    public boolean accept( Entity entity )
    {
        if ( entity instanceof ConstraintModel )
        {
            return useText; // Text search is on, disciplines ignored for rulesets
        }
        else if ( entity instanceof Constraint )
        {
            Constraint constraint = (Constraint)entity;
            // Example: with disciplines {A} and the other two sets empty, a rule passes only if
            // one of its control parameters references A, since each empty set passes every rule.
            return matchesDisciplines( constraint ) &&
                matchesClassifications( constraint ) &&
                matchesComponents( constraint );
        }
        // Any other kind of entity is rejected.
        return false;
    }
}
