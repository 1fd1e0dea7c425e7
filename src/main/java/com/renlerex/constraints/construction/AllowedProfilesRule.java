/*
 * Checks columns, beams, members and piles whose geometry is an extrusion against user-edited
 * tables of allowed dimensions, with one table per parametric profile type. check() reads the
 * extrusion's profile. A parametric profile is matched to its table by type and then compared
 * either row by row or column by column, as cpAllCombinations selects, using cpTolerance as the
 * allowed deviation. Arbitrary profiles and non-extrusion geometry each go into their own problem
 * category. The entity filter is transient and built lazily, so initEntityFilter must run before
 * getEntityFilter returns anything but null.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.profile.ArbitraryProfile;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.ParametricProfileTypes;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.sae.renlerex.construction.structure.SPile;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.CheckedClassesFilter;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

@ExtensionInterface
public class AllowedProfilesRule
    extends DefaultRule
{
    private static final long serialVersionUID = 4283710273384012906L;
    /**
     * Largest absolute difference between a profile parameter and a table cell that still counts
     * as equal, used by both matching modes.
     */
    private final LengthMeasureParameter cpTolerance = new LengthMeasureParameter(this, "cpTolerance");
    /**
     * Not final so that readObject can supply it when the stored settings lack it.
     */
    private BooleanParameter cpAllCombinations = new BooleanParameter(this, "cpAllCombinations");
    /**
     * A new instance holds one table per entry of ParametricProfileTypes.ALL_TYPES, in that order;
     * after readObject the stored tables come first and the added types follow.
     */
    private ParametricProfileParameter[] cpProfiles;
    /**
     * Transient, so it is null after construction or deserialization until initEntityFilter
     * creates it.
     */
    private transient CheckedClassesFilter checkedClassesFilter = null;

    public AllowedProfilesRule()
    {
        cpProfiles = new ParametricProfileParameter[ParametricProfileTypes.ALL_TYPES.length];
        for (int i = 0; i < ParametricProfileTypes.ALL_TYPES.length; i++) {
            ParametricProfileTypes type = ParametricProfileTypes.ALL_TYPES[i];
            cpProfiles[i] = new ParametricProfileParameter(this, type);
        }
    }

    /**
     * Runs default deserialization, then upgrades settings that were stored when fewer profile
     * types or no cpAllCombinations existed.
     */
    private void readObject(ObjectInputStream in)
    {
        try {
            in.defaultReadObject();

            // Adds parameters for profile types that are missing from the serialized settings.
            int numProfiles = ParametricProfileTypes.ALL_TYPES.length;
            // Only a shorter array is upgraded. For example, 5 stored tables with 7 known types
            // copies the 5 tables and appends new tables for the 2 types the set does not yet
            // hold.
            if (cpProfiles.length < numProfiles) {
                Set<ParametricProfileTypes> profileTypeSet = new HashSet<>();
                ParametricProfileParameter[] updatedCpProfiles =
                    new ParametricProfileParameter[numProfiles];
                int n = 0;
                for (int i = 0; i < cpProfiles.length; i++) {
                    updatedCpProfiles[n++] = cpProfiles[i];
                    profileTypeSet.add(cpProfiles[i].type);
                }
                for (int i = 0; i < ParametricProfileTypes.ALL_TYPES.length; i++) {
                    ParametricProfileTypes type = ParametricProfileTypes.ALL_TYPES[i];
                    if (!profileTypeSet.contains(type)) {
                        profileTypeSet.add(type);
                        updatedCpProfiles[n++] = new ParametricProfileParameter(this, type);
                    }
                }
                cpProfiles = updatedCpProfiles;
            }

            // Serialized settings may lack this parameter.
            if (cpAllCombinations == null) {
                cpAllCombinations = new BooleanParameter(this, "cpAllCombinations");
            }
        } catch (RuntimeException rex) {
            throw rex;
        } catch (Throwable thr) {
            throw rethrowUnchecked(thr);
        }
    }

    @Override
    public ConstraintParameter[] getControlParameters()
    {
        // Index 0 is the tolerance, index 1 the mode flag, and the profile tables follow, so 7
        // tables give 9 parameters.
        ConstraintParameter[] result = new ConstraintParameter[2 + cpProfiles.length];
        result[0] = cpTolerance;
        result[1] = cpAllCombinations;
        for (int i = 0; i < cpProfiles.length; i++) {
            result[i + 2] = cpProfiles[i];
        }
        return result;
    }

    protected void initUiComponents()
    {
        for (int i = 0; i < cpProfiles.length; i++) {
            DefaultTableParameterModel model = cpProfiles[i].getTableModel();
            // Each column's value class is chosen from its parameter name key: keys containing
            // "Slope" hold plain doubles, and all others hold lengths shown through LengthFormat;
            // names must have at least as many entries as the model has columns.
            int maxCount = model.getColumnCount();
            String[] names = cpProfiles[i].type.getParameterNameKeys();

            for (int j = 0; j < maxCount; j++) {
                if (names[j].indexOf("Slope") == -1) {
                    model.setColumnClass(j, LengthFormat.class);
                } else {
                    model.setColumnClass(j, Double.class);
                }
            }
        }
        initEntityFilter();
    }

    @Override
    public String getString(final String key)
    {
        // Keys of the profile table parameters are localized through the profile resources.
        final String profilePrefix = "APR.";
        final int matchIndex = key.indexOf(profilePrefix);
        if (matchIndex >= 0) {
            int profileStart = matchIndex + profilePrefix.length();
            int profileEnd = key.indexOf(".COLUMN_NAME");
            String suffix = "";
            if (profileEnd == -1) {
                profileEnd = key.indexOf(".COLUMN_TOOLTIP");
            }
            if (profileEnd == -1) {
                profileEnd = key.indexOf(".DESCRIPTION");
                if (profileEnd >= 0) {
                    suffix = ".NAME";
                }
            }
            if (profileEnd == -1) {
                profileEnd = key.length();
            }

            String profileKey = key.substring(profileStart, profileEnd) + suffix;
            return Profile.getResources().getString(profileKey);
        }

        return super.getString(key);
    }

    /**
     * Builds the filter first, so the comment lists the same four element classes that are
     * checked.
     */
    public String getIrrelevantComment()
    {
        initEntityFilter();
        Set itemClasses = checkedClassesFilter.getClasses();
        return ConstraintUtils.getCommonIrrelevantComment((Class[]) itemClasses.toArray(new Class[itemClasses
            .size()]));
    }

    protected Class<? extends Entity> getCheckedClass()
    {
        return SElement.class;
    }

    @Override
    public void initEntityFilter()
    {
        if (checkedClassesFilter == null) {
            checkedClassesFilter = new CheckedClassesFilter(new Class[] { SColumn.class,
                SBeam.class, SMember.class, SPile.class });
        }
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return checkedClassesFilter;
    }

    /**
     * The cast assumes the entity is an SElement. A missing extrusion gives a WRONG_GEOMETRY
     * problem; a parametric profile whose type has no table is not reported, and profiles that are
     * neither parametric nor arbitrary are ignored.
     */
    public void check(Entity entity)
    {
        SElement element = (SElement) entity;
        Extrusion geometry = (Extrusion) GeomUtils.getGeometry(element, Extrusion.class);

        if (geometry == null) {
            reportWrongGeometry(element);
        } else {
            Profile profile = geometry.profile.getProfile();
            if (profile instanceof ParametricProfile) {
                ParametricProfile pprof = (ParametricProfile) profile;
                ParametricProfileParameter param = findProfileParameter(pprof);
                if (param != null) {
                    reportNonMatchingProfile(element, pprof, param);
                }
            } else if (profile instanceof ArbitraryProfile) {
                ArbitraryProfile arbitraryProfile = (ArbitraryProfile) profile;
                reportArbitraryProfile(element, arbitraryProfile);
            }
        }
    }

    /**
     * @param profile is not null
     * @return null if no table has matching profile type.
     */
    private ParametricProfileParameter findProfileParameter(ParametricProfile profile)
    {
        // Types are compared by identity and the loop stops at the first table of the profile's
        // type.
        ParametricProfileParameter result = null;
        for (int i = 0; i < cpProfiles.length && result == null; i++) {
            if (cpProfiles[i].type == profile.getParametricProfileType()) {
                result = cpProfiles[i];
            }
        }
        return result;
    }

    /**
     * Tests each column on its own. A column passes if all its non-null cells are zero, which
     * means unrestricted, or if any non-zero cell is within tolerance of the profile's value for
     * that column. Values from different rows may therefore combine. With tolerance 1, a column
     * {100, 200} and a profile value of 199.5, the column passes through 200.
     */
    private boolean
        allCombinationsMatch(SElement element, ParametricProfile pprof,
                             ParametricProfileParameter profileParam)
    {
        TableModel model = profileParam.getTableModel();
        int nrRows = model.getRowCount();
        int nrCols = model.getColumnCount();

        // An empty table allows every size of this profile type.
        if (nrRows == 0) {
            return true;
        }

        boolean result = true;
        for (int col = 0; col < nrCols && result; col++) {
            boolean allZeros = true;
            boolean match = false;
            for (int row = 0; row < nrRows && (result && !match); row++) {
                final Object objValue = model.getValueAt(row, col);
                if (objValue != null) {
                    double value = ((Number) objValue).doubleValue();
                    if (value != 0) {
                        allZeros = false;
                        final Number num = pprof.getParameterValue(col);
                        // Profile param value is null if the value cannot be parsed from the geometry.
                        if (num != null
                            && Math.abs(num.doubleValue() - value) <= cpTolerance.getDoubleValue()) {
                            // some value is matching
                            match = true;
                        }
                    }
                }
            }
            // The first failing column sets result to false, which also ends the outer loop.
            result = allZeros || match;
        }

        return result;
    }

    /**
     * A row passes when every non-zero cell is within tolerance of the matching profile value;
     * zero or null cells act as wildcards, and a profile value that cannot be read fails any
     * non-zero cell. With tolerance 0.5, the row (100, 0, 8) accepts the profile (100.3, 57, 8).
     */
    private boolean anyRowMatches(SElement element,
                                  ParametricProfile pprof,
                                  ParametricProfileParameter profileParam)
    {
        TableModel model = profileParam.getTableModel();
        int nrRows = model.getRowCount();
        int nrCols = model.getColumnCount();
        // An empty table starts as a match, so the loop is skipped and true is returned.
        boolean result = (nrRows == 0);
        for (int row = 0; row < nrRows && !result; row++) {
            boolean match = true;
            for (int col = 0; col < nrCols && match; col++) {
                final Object objValue = model.getValueAt(row, col);
                if (objValue != null) {
                    double value = ((Number) objValue).doubleValue();
                    if (value != 0) {
                        final Number num = pprof.getParameterValue(col);
                        // Profile param value is null if the value cannot be parsed from the geometry.
                        if (num != null) {
                            if (Math.abs(num.doubleValue() - value) > cpTolerance.getDoubleValue()) {
                                // some value is not matching
                                match = false;
                            }
                        } else {
                            match = false;
                        }
                    }
                }
            }
            result = result || match;
        }
        return result;
    }

    private void reportNonMatchingProfile(SElement element,
                                          ParametricProfile pprof,
                                          ParametricProfileParameter pprofParam)
    {
        int matchCount = 0;
        final boolean match;
        // cpAllCombinations picks per-column matching; otherwise at least one whole row must
        // match.
        if (cpAllCombinations.getBooleanValue()) {
            match = allCombinationsMatch(element, pprof, pprofParam);
        } else {
            match = anyRowMatches(element, pprof, pprofParam);
        }

        if (!match) {
            StringBuilder profileDescription = new StringBuilder();
            ParametricProfileTypes type = pprof.getParametricProfileType();
            String[] parameterNames = type.getLocalizedParameterNames();
            String[] parameterValues = pprof.getFormattedParameterValues();
            // Builds one "name: value" line per parameter, using "-" for values that could not be
            // formatted; parameterNames must be at least as long as parameterValues.
            for (int i = 0; i < parameterValues.length; i++) {
                profileDescription.append(parameterNames[i]).append(": ");
                profileDescription.append(parameterValues[i] != null ? parameterValues[i] : "-");
                profileDescription.append("\n");
            }

            // The key passed to createProblem joins the element class and the full dimension text,
            // so it differs for each class and size combination.
            Problem problem =
                createProblem("NON_MATCHING_PROFILE" + element.getClass() + profileDescription,
                              IssueSeverity.NORMAL);

            String elemName = SEntity.getLocalizedClassName(element.getClass());
            String info = elemName + ", " + type;

            // The profile name is added in parentheses only when it is non-empty.
            if (pprof.getName() != null && pprof.getName().length() > 0) {
                info += " (" + pprof.getName() + ")";
            }
            problem.setName(info);
            problem.addEntity(element);

            // The comment receives the dimension text and the name of the table that was checked.
            String comment =
                getString("NonMatchingProfile.COMMENT",
                          new Object[] { profileDescription, pprofParam.getName() });
            problem.setGeneratedComment(comment);

            ProblemCategory category = getCategory("NON_MATCHING_PROFILE");
            category.setName(getString("NonMatchingProfile.CATEGORY.NAME"));
            category.addIssue(problem);
        }
    }

    /**
     * Arbitrary profiles are reported at MINOR severity, keyed by element class and the text from
     * getType(true).
     */
    private void reportArbitraryProfile(SElement element, ArbitraryProfile apr)
    {
        Problem problem =
            createProblem("ARBITRARY_PROFILE" + element.getClass() + element.getType(true),
                          IssueSeverity.MINOR);
        String elemName = SEntity.getLocalizedClassName(element.getClass());
        String info = elemName + " (" + element.getType(true) + ")";

        problem.setName(info);
        problem.addEntity(element);

        String comment = getString("WrongProfileType.COMMENT");
        problem.setGeneratedComment(comment);
        ProblemCategory category = getCategory("ARBITRARY_PROFILE");
        category.setName(getString("WrongProfileType.CATEGORY.NAME"));
        category.addIssue(problem);
    }

    private void reportWrongGeometry(SElement element)
    {
        // Mapped geometry is unwrapped so that the message and key name the class of the source
        // geometry rather than the mapping; element.getGeometry() is expected to be non-null here.
        GEntity geometry = element.getGeometry();
        if (geometry instanceof MappedGeometry) {
            MappedGeometry mappedGeometry = (MappedGeometry) geometry;
            geometry = mappedGeometry.getSource();
        }

        Problem problem =
            createProblem("WRONG_GEOMETRY" + geometry.getClass(), IssueSeverity.NORMAL);
        Object[] params = { SEntity.getLocalizedClassName(geometry.getClass()) };
        String comment = getString("WrongGeometryType.NAME", params);
        problem.setName(comment);

        comment = getString("WrongGeometryType.COMMENT", params);
        problem.setGeneratedComment(comment);

        problem.addEntity(element);
        ProblemCategory category = getCategory("WRONG_GEOMETRY");
        category.setName(getString("WrongGeometryType.CATEGORY.NAME"));
        category.addIssue(problem);
    }

    /**
     * A TableParameter listing the allowed dimensions of a certain profile type.
     */
    private static class ParametricProfileParameter
        extends TableParameter
    {
        /**
         * Used by findProfileParameter to pick the table for a profile and by readObject to tell
         * which types already have tables.
         */
        private final ParametricProfileTypes type;

        private ParametricProfileParameter(AllowedProfilesRule rule,
                                           ParametricProfileTypes type)
        {
            // The "APR." prefix is what getString recognizes to route this table's labels to the
            // profile resources; the columns come from the type's parameter name keys.
            super(rule, "APR." + type.getKey(), type.getParameterNameKeys());
            this.type = type;
        }

        private static final long serialVersionUID = 7139728995836321328L;
    }

    /**
     * The cast to the inferred unchecked type T lets any Throwable leave without a throws
     * declaration. The method never returns normally, and its return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }
}
