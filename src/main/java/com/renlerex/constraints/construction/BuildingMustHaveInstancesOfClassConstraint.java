/*
 * Checks each SBuilding in the model against a table of required entity classes, where each row
 * names a class, whether its instances need a type, and an optional expected value in the chosen
 * classification. preCheck must run before check, because it fills classesWithoutTypes, which the
 * type checks read and postCheck clears again. check either goes straight to checkAllRowsMatch,
 * which reports every failing row, or first tries checkModelsHaveRequiredClasses, which ends
 * quietly as soon as one row is satisfied. getComponentsWithProblems, getScore and
 * getReportParameters work from the recorded problems and the target model. readObject converts
 * older serialized parameter layouts into the table form.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.DisciplineFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Rule whose checked components are buildings; it also listens for changes of the classification
 * parameter so that the table's classification column editor stays in step with it.
 */
@ExtensionInterface
public final class BuildingMustHaveInstancesOfClassConstraint
    extends DefaultRule
    implements ParameterChangedListener
{
	/**
	 * readObject reads every field by name through GetField, so streams written earlier stay
	 * readable only while this value is unchanged.
	 */
	private static final long serialVersionUID = -297897541383509223L;
	/**
	 * Multi-select discipline choice; it feeds the discipline filter, preCheckDomains, the scope
	 * of AT_LEAST_ONE_IN_DISCIPLINE and the report counts.
	 */
	EnumerationParameter
        cpDomain = new EnumerationParameter(
            this,
            "cpDomain",
            ConstraintUtils.getDisciplines(true),
            true);

	/**
	 * Optional classification whose name selects the Classification that column 2 values of the
	 * table are matched against.
	 */
	ClassificationParameter cpClassification = new ClassificationParameter(this, "cpClassification", true);
	/**
	 * Column 0 holds a Class, column 1 a Boolean "types required" flag (null counts as false),
	 * column 2 an expected classification String; rows naming Entity are checked as SEntity.
	 */
	TableParameter cpRequiredClasses =
		new TableParameter(
				this,
				"requiredClasses",
				new String[] { "componentType", "constructionTypeRequired", "classification" });

	/**
	 * When true, checkAllRowsMatch also reports instances that the classification filter accepts
	 * but that have no classification value.
	 */
	BooleanParameter cpCheckUnclassified = new BooleanParameter(this, "cpCheckUnclassified");
	/**
	 * Holds a RequiredScope constant; AT_LEAST_ONE_IN_DISCIPLINE widens a building's check to
	 * every model of the selected disciplines.
	 */
	EnumerationParameter cpRequiredInScope =
		new EnumerationParameter(this, "cpRequiredInScope", RequiredScope.values());
	/**
	 * Chooses checkAllRowsMatch directly when true, otherwise checkModelsHaveRequiredClasses.
	 */
	BooleanParameter cpAllRowsMustMatch = new BooleanParameter(this, "cpAllRowsMustMatch");

	/**
	 * Required classes with no instance carrying a non-null type in the target model; built in
	 * preCheck, set to null in postCheck, so it is only valid between the two.
	 */
	private transient HashSet<Class<?>> classesWithoutTypes;
	/**
	 * Built from cpDomain in initEntityFilter and null before that call; also used to find
	 * buildings in getComponentsWithProblems.
	 */
	private transient DisciplineFilter disciplineFilter;

	/**
	 * check casts every component it receives to SBuilding, so this must stay SBuilding.class.
	 */
	protected Class<? extends Entity> getCheckedClass() {
		return SBuilding.class;
	}

	@Override
    public EntityFilterInterface getEntityFilter() {
		return disciplineFilter;
	}

	@Override
    public void initEntityFilter() {
		// Rebuilt on each call, so a change to cpDomain only takes effect after the next
		// initEntityFilter.
		disciplineFilter = new DisciplineFilter(cpDomain);
	}

	/**
	 * Adds every instance of each table class, from every sub-model passing the discipline filter,
	 * to the components found by the base class, so that problems attached to walls, doors and the
	 * like can be shown; nothing at all is collected when the discipline pre-check fails.
	 */
	@Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> foundComponents) {
		if (preCheckDomains(ConstraintUtils.getSelectedDisciplines(cpDomain), false)) {
			super.collectComponentsFromModelWithFilter(foundComponents);
			DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();

			// The current model is the root; its SModel entities that pass the filter are the
			// discipline models searched below.
			SModel targetModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
			Enumeration<SModel> models = targetModel.getEntities(SModel.class, getEntityFilter());

			while (models.hasMoreElements()) {
				SModel model = models.nextElement();

				// get the unique classes to check
				HashSet<Class<?>> classesToCheck = new HashSet<>();
				// Collecting into a set means a class listed in several rows is searched only once
				// per model.
				for (int i = 0; i < tableModel.getRowCount(); i++) {
					classesToCheck.add((Class<?>) tableModel.getValueAt(i, 0));
				}

				for (Class<?> clazz : classesToCheck) {
					for (Enumeration<?> clazzInstances = model.getEntities(clazz); clazzInstances
							.hasMoreElements();) {
						Entity clazzInstance = (Entity) clazzInstances.nextElement();
						// Instances whose class FilteringPlugin does not support are left out of
						// the found components.
						if (FilteringPlugin.isSupportedClass(clazzInstance.getClass())) {
							foundComponents.add(clazzInstance);
						}
					}
				}
			}
		}
	}

    /**
     * Selects the entities to highlight for the given decision state and severity: it gathers
     * entities named in matching problems, maps model-level problems to the buildings of those
     * models, re-collects violations in each affected model, and finally keeps only entities that
     * also appear in the gathered set.
     */
    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState decState, IssueSeverity severity)
    {
        Collection<Entity> problematicComponents = new HashSet<>();

        // The raw double cast converts the problem collection's element type without copying it.
        Collection<Problem> problems = (Collection<Problem>) (Collection) getProblems();
        BuildingIndustryDomains[] targetDisciplines =
            ConstraintUtils.getSelectedDisciplines(cpDomain);

		HashSet<Entity> allProblematicEntities = new HashSet<>();

		if (preCheckDomains(targetDisciplines, false)) {
			HashSet<SBuilding> allBuildings = new HashSet<>();
            HashSet<SModel> allModels = new HashSet<>();

            // Start by collecting all entities with problems
            for (Problem problem : problems)
            {
				// check severity
				if ((severity != null) && (severity != problem.getSeverity()))
                {
                    // A non-null severity keeps only problems of exactly that severity; null keeps
                    // every severity.
                    continue;
                }

				Collection<? extends Entity> involvedProblematicEntities;
				// With no decision state given, every involved entity except those in INFORMATION
				// state is taken.
				if (decState != null) {
					involvedProblematicEntities =
						problem.getEntitiesWithState(decState);
                }
                else
                {
					involvedProblematicEntities =
						problem.getEntitiesWithoutState(DecisionState.INFORMATION);
                }
				allProblematicEntities.addAll(involvedProblematicEntities);

				for (Object entity : involvedProblematicEntities) {
                    // A problem attached to a whole model, such as a missing-components problem,
                    // is shown through that model's buildings; because allBuildings accumulates
                    // across iterations, buildings found earlier for other entities are added here
                    // as well.
                    if (entity instanceof SModel)
                    {
                        SModel sModel = (SModel) entity;
                        allModels.add(sModel);
                        sModel.findAll(
                            SBuilding.class,
                            disciplineFilter,
                            true,
                            allBuildings);
                        // Buildings go into both sets here, so the final retainAll keeps them.
                        problematicComponents.addAll(allBuildings);
						allProblematicEntities.addAll(allBuildings);
                    }
                    else if (entity instanceof SEntity)
                    {
                        // For an ordinary entity its own model is remembered and that model's
                        // buildings are gathered, but they are only marked problematic if a
                        // model-level problem also names the model or they were involved
                        // themselves.
                        SModel sModel = ((SEntity) entity).getModel();
                        allModels.add(sModel);
                        sModel.findAll(
                            SBuilding.class,
                            disciplineFilter,
                            true,
                            allBuildings);
                        problematicComponents.add((Entity) entity);
                    }
                }
            }

            // Now loop through all models with problems to make sure all
            // problems are found.
            for (SModel sModel : allModels)
            {
				// Re-runs the per-row violation scan on each affected model so that untyped or
				// misclassified instances are in the result even when a problem only named the
				// building or the model.
				DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
				int rowCount = tableModel.getRowCount();
				for (int i = 0; i < rowCount; i++) {
					Class<?> clazz = (Class<?>) tableModel.getValueAt(i, 0);
					if (clazz != null) {
						// Same Entity-to-SEntity substitution as in the check methods, so a
						// catch-all row scans every SEntity.
						if (clazz == Entity.class) {
							clazz = SEntity.class;
						}
						Boolean oB = (Boolean) tableModel.getValueAt(i, 1);
						// A missing value in the types-required column counts as false.
						boolean requireTypes = oB != null ? oB.booleanValue() : false;
						String classification = (String) tableModel.getValueAt(i, 2);
						collectViolations(clazz, sModel, requireTypes, classification, problematicComponents);
					}
				}
            }

            // Every building found is added before filtering, and retainAll then drops those not
            // named by any selected problem.
            problematicComponents.addAll(allBuildings);
            // The intersection keeps only entities involved in problems; for example, an untyped
            // wall found by collectViolations is dropped when no selected problem names it.
            problematicComponents.retainAll(allProblematicEntities);
        }

		return problematicComponents;
	}

	/**
	 * Adds to problematicEntities every SEntity instance of clazz whose type is null or blank,
	 * and, when an expected class is given, either all instances of clazz or none, depending on
	 * whether any instance matches it.
	 */
	private void collectViolations(Class<?> clazz, SModel model, boolean requireTypes, String expectedClass,
			Collection<Entity> problematicEntities) {
		Classification classification = null;
		// The classification is looked up only for a non-blank expected class; otherwise
		// classification stays null and only the type test below applies.
		if (expectedClass != null && expectedClass.trim().length() > 0) {
			String className = cpClassification.getClassificationName();
			classification = ClassificationPlugin.getInstance().getClassification(className);
		}

		// Once one instance matches, later instances are no longer buffered, and the buffer is
		// discarded at the end.
		boolean acceptableClassificationFound = false;
		HashSet<Entity> instances = new HashSet<>();
		// Example with expected class "y": instance A is rejected by the filter and instance B has
		// value "x", so both are buffered and both are added after the loop.
		for (Enumeration<?> e = model.getEntities(clazz); e.hasMoreElements();) {
			Entity entity = (Entity) e.nextElement();
			if (entity instanceof SEntity) {
				SEntity sEntity = (SEntity) entity;
				String type = sEntity.getType(false);
				// A blank type is treated like a missing one.
				if (type == null || type.trim().length() == 0) {
					problematicEntities.add(sEntity);
				}
			}
			// The classification test runs for every instance until the first match, independent
			// of the type test above.
			if (classification != null && !acceptableClassificationFound) {
				if (classification.getFilter().accept(entity)) {
					String value = classification.getClassification(entity);
					acceptableClassificationFound = Operators.MATCHES.accept(value, expectedClass);
				}
				if (!acceptableClassificationFound) {
					instances.add(entity);
				}
			}
		}

		// Instances are added only when the whole scan found no match, so a single matching
		// instance clears every instance of the class.
		if (!acceptableClassificationFound) {
			problematicEntities.addAll(instances);
		}

	}

    /**
     * Custom deserialization that assigns every parameter field from the stream or replaces it
     * with a default, and converts streams older than version 1 to the table layout.
     */
    private void readObject(ObjectInputStream s)
    {
        try
        {
            ObjectInputStream.GetField fields = s.readFields();
            // Streams without versionInStream read as 0 and take the conversion branch.
            versionInStream = fields.get("versionInStream", 0);
            String[] tableColumnNames =
                new String[] { "componentType", "constructionTypeRequired", "classification" };

            // Version 0 streams stored one component-type enumeration plus one boolean flag per
            // class; each flag that is set becomes a table row with types required.
            if (versionInStream < 1)
            {
				// Convert old type parameters to TableParameter
				ArrayList<Class<?>> typesToCheck = new ArrayList<>();
				// Each old field is read only after the stream's class description shows it
				// exists, since asking GetField for a field the stream does not have raises an
				// exception.
				if (fields.getObjectStreamClass().getField("componentType") != null) {
					EnumerationParameter componentTypeParam =
                        (EnumerationParameter) fields.get("componentType", null);
					if (componentTypeParam != null)
                    {
                        Class<?> value =
                            (Class<?>) componentTypeParam.getEnumValue().getSelectedItem();
                        typesToCheck.add(value);
                        // The old parameter is passed to removeControlParameter once its selected
                        // class has been taken over.
                        removeControlParameter(componentTypeParam);
                    }
                }

				// nrComponent and exactMatch carry no value into the new layout; they are only
				// passed to removeControlParameter.
				if (fields.getObjectStreamClass().getField("nrComponent") != null) {
					IntegerParameter nrWallsParam =
                        (IntegerParameter) fields.get("nrComponent", null);
					if (nrWallsParam != null)
                    {
                        removeControlParameter(nrWallsParam);
                    }
                }

				if (fields.getObjectStreamClass().getField("exactMatch") != null) {
					BooleanParameter exactMatchParam =
                        (BooleanParameter) fields.get("exactMatch", null);
					if (exactMatchParam != null)
                    {
                        removeControlParameter(exactMatchParam);
                    }
                }

				// Every flag parameter below follows the same pattern: a set flag adds its class,
				// and the parameter is removed either way; for example cpWalls and cpDoors both
				// set give rows SWall then SDoor.
				if (fields.getObjectStreamClass().getField("cpWalls") != null) {
					BooleanParameter cpWalls = (BooleanParameter) fields.get("cpWalls", null);
					if (cpWalls != null)
                    {
                        if (cpWalls.getBooleanValue())
                        {
                            typesToCheck.add(SWall.class);
                        }
                        removeControlParameter(cpWalls);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpSlabs") != null) {
					BooleanParameter cpSlabs = (BooleanParameter) fields.get("cpSlabs", null);
					if (cpSlabs != null)
                    {
                        if (cpSlabs.getBooleanValue())
                        {
                            typesToCheck.add(SSlab.class);
                        }
                        removeControlParameter(cpSlabs);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpRoofs") != null) {
					BooleanParameter cpRoofs = (BooleanParameter) fields.get("cpRoofs", null);
					if (cpRoofs != null)
                    {
                        if (cpRoofs.getBooleanValue())
                        {
                            typesToCheck.add(SRoof.class);
                        }
                        removeControlParameter(cpRoofs);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpColumns") != null) {
					BooleanParameter cpColumns = (BooleanParameter) fields.get("cpColumns", null);
					if (cpColumns != null)
                    {
                        if (cpColumns.getBooleanValue())
                        {
                            typesToCheck.add(SColumn.class);
                        }
                        removeControlParameter(cpColumns);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpBeams") != null) {
					BooleanParameter cpBeams = (BooleanParameter) fields.get("cpBeams", null);
					if (cpBeams != null)
                    {
                        if (cpBeams.getBooleanValue())
                        {
                            typesToCheck.add(SBeam.class);
                        }
                        removeControlParameter(cpBeams);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpDoors") != null) {
					BooleanParameter cpDoors = (BooleanParameter) fields.get("cpDoors", null);
					if (cpDoors != null)
                    {
                        if (cpDoors.getBooleanValue())
                        {
                            typesToCheck.add(SDoor.class);
                        }
                        removeControlParameter(cpDoors);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpWindows") != null) {
					BooleanParameter cpWindows = (BooleanParameter) fields.get("cpWindows", null);
					if (cpWindows != null)
                    {
                        if (cpWindows.getBooleanValue())
                        {
                            typesToCheck.add(SWindow.class);
                        }
                        removeControlParameter(cpWindows);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpSpaces") != null) {
					BooleanParameter cpSpaces = (BooleanParameter) fields.get("cpSpaces", null);
					if (cpSpaces != null)
                    {
                        if (cpSpaces.getBooleanValue())
                        {
                            typesToCheck.add(SSpace.class);
                        }
                        removeControlParameter(cpSpaces);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpObjects") != null) {
					BooleanParameter cpObjects = (BooleanParameter) fields.get("cpObjects", null);
					if (cpObjects != null)
                    {
                        if (cpObjects.getBooleanValue())
                        {
                            typesToCheck.add(SObject.class);
                        }
                        removeControlParameter(cpObjects);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpFurnitures") != null) {
					BooleanParameter cpFurnitures =
                        (BooleanParameter) fields.get("cpFurnitures", null);
					if (cpFurnitures != null)
                    {
                        if (cpFurnitures.getBooleanValue())
                        {
                            typesToCheck.add(SFurniture.class);
                        }
                        removeControlParameter(cpFurnitures);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpStairs") != null) {
					BooleanParameter cpStairs = (BooleanParameter) fields.get("cpStairs", null);
					if (cpStairs != null)
                    {
                        if (cpStairs.getBooleanValue())
                        {
                            typesToCheck.add(SStair.class);
                        }
                        removeControlParameter(cpStairs);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpLightFixtures") != null) {
					BooleanParameter cpLightFixtures =
                        (BooleanParameter) fields.get("cpLightFixtures", null);
					if (cpLightFixtures != null)
                    {
                        if (cpLightFixtures.getBooleanValue())
                        {
                            typesToCheck.add(SLightFixture.class);
                        }
                        removeControlParameter(cpLightFixtures);
                    }
                }

				if (fields.getObjectStreamClass().getField("cpRailings") != null) {
					BooleanParameter cpRailings = (BooleanParameter) fields.get("cpRailings", null);
					if (cpRailings != null)
                    {
                        if (cpRailings.getBooleanValue())
                        {
                            typesToCheck.add(SRailing.class);
                        }
                        removeControlParameter(cpRailings);
                    }
                }

				// A fresh table is created with the current three column names; the old stream has
				// no table to keep.
				cpRequiredClasses = new TableParameter(this, "requiredClasses", tableColumnNames);
				DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
				for (Class<?> clazz : typesToCheck) {
					// Each converted row has only a class and TRUE for types required, leaving the
					// classification cell empty, which the checks treat as no expected class.
					tableModel.addRow(new Object[] { clazz, Boolean.TRUE });
				}
				// Marks the converted state as the current version.
				versionInStream = 1;
			} else if (fields.getObjectStreamClass().getField("cpRequiredClasses") != null) {
				// Fix missing column in TableParameter
				cpRequiredClasses = (TableParameter) fields.get("cpRequiredClasses", null);
				// Tables stored with fewer columns than the current names get widened, then their
				// data is moved into a new TableParameter built with all three column names.
				if (cpRequiredClasses.getTableModel().getColumnCount() < tableColumnNames.length) {
					DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
					tableModel.setColumnCount(tableColumnNames.length);
					removeControlParameter(cpRequiredClasses);
					cpRequiredClasses =
                        new TableParameter(this, "requiredClasses", tableColumnNames);
					// The old data vector, already widened to three columns, becomes the content
					// of the replacement table.
					cpRequiredClasses.getTableModel().setDataVector(tableModel.getDataVector());
				}
			}

			// A missing domain parameter gets the default discipline list; a stored one is
			// switched to multi-select.
			cpDomain = (EnumerationParameter) fields.get("cpDomain", null);
			if (cpDomain == null) {
				cpDomain = new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true), true);
			} else {
				cpDomain.setMultiselectEnabled(true);
			}
			// Runs for both the stored and the new parameter.
			ConstraintUtils.updateDisciplineParameter(cpDomain, true);

			// Older streams may hold the classification as an EnumerationParameter; its selected
			// String is carried into a new ClassificationParameter, and a blank selection leaves
			// it unset.
			Object oldOrNewClassificationParam = fields.get("cpClassification", null);
			if (oldOrNewClassificationParam == null) {
				cpClassification = new ClassificationParameter(this, "cpClassification", true);
			} else if (oldOrNewClassificationParam instanceof EnumerationParameter) {
				cpClassification = new ClassificationParameter(this, "cpClassification", true);
				Object value =
					((EnumerationParameter) oldOrNewClassificationParam).getEnumValue()
							.getSelectedItem();
				// Only a String selection with non-blank text is copied.
				if (value instanceof String) {
					String stringValue = value.toString();
					if (!"".equals(stringValue.trim())) {
						cpClassification.setValue(value);
					}
				}
			} else if (oldOrNewClassificationParam instanceof ClassificationParameter) {
				cpClassification = (ClassificationParameter) oldOrNewClassificationParam;
				cpClassification.setOptional(true);
			}

			// Fields absent from older streams are created with their defaults, as the next two
			// blocks also do.
			cpCheckUnclassified = (BooleanParameter) fields.get("cpCheckUnclassified", null);
			if (cpCheckUnclassified == null) {
				cpCheckUnclassified = new BooleanParameter(this, "cpCheckUnclassified");
			}

			cpRequiredInScope = (EnumerationParameter) fields.get("cpRequiredInScope", null);
			if (cpRequiredInScope == null) {
				cpRequiredInScope = new EnumerationParameter(this, "cpRequiredInScope", RequiredScope.values());
			}

			cpAllRowsMustMatch = (BooleanParameter) fields.get("cpAllRowsMustMatch", null);
			if (cpAllRowsMustMatch == null) {
				cpAllRowsMustMatch = new BooleanParameter(this, "cpAllRowsMustMatch");
			}
		} catch (Throwable ex) {
			// sneakyThrow lets checked exceptions from reading the stream leave this method
			// without a throws clause.
			throw sneakyThrow(ex);
		}
    }

	/**
	 * Sets up the settings table: column types, class cell editor and renderer, and a
	 * classification editor that is replaced whenever the classification parameter changes.
	 */
	protected void initUiComponents() {
		cpDomain.setRenderer(Ui.getDomainTableCellRenderer());

		Object[] defaults = new Object[] { SWall.class, Boolean.FALSE };
		TableParameterSettingPanel panel =
			(TableParameterSettingPanel) ConstraintUtils.setComponentTableParameterSettingsPanel(
					cpRequiredClasses, 0, defaults, false, true);
		JTable table = panel.getTable();

		DefaultTableParameterModel model = (DefaultTableParameterModel) table.getModel();
		// These column classes choose which default editors and renderers the JTable uses per
		// column.
		model.setColumnClass(0, Class.class);
		model.setColumnClass(1, Boolean.class);
		model.setColumnClass(2, Classification.class);

		table.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(true));
		table.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
		updateClassificationEditor();

		// Registers this rule so that parameterChanged refreshes the classification column editor.
		cpClassification.getSettingParameterPanel().addConstraintParameterChangedListener(this);
	}

	/**
	 * Any change of the classification parameter installs that parameter's current cell editor for
	 * the Classification column.
	 */
	public void parameterChanged(ParameterChangedEvent arg0) {
		updateClassificationEditor();
	}

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new BuildingMustHaveInstancesOfClassConstraintSettingsPanel(this);
    }

	private void updateClassificationEditor() {
		cpRequiredClasses.getTable().setDefaultEditor(Classification.class,
			cpClassification.getClassificationTableCellEditor());
	}

    @Override
    public boolean isEvaluationPossible()
    {
		// An empty requirement table makes evaluation impossible before the disciplines are even
		// looked at.
		if (ConstraintUtils.isEmpty(cpRequiredClasses)) {
			return false;
		}
		return preCheckDomains(ConstraintUtils.getSelectedDisciplines(cpDomain), false);
	}

	public String getIrrelevantComment() {
		BuildingIndustryDomains[] selectedDisciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
		// The discipline reason is given first; only when disciplines pass is the comment derived
		// from the table.
		if (!preCheckDomains(selectedDisciplines, false)) {
			return ConstraintUtils.getCommonIrrelevantComment(selectedDisciplines);
		} else {
			return ConstraintUtils.getCommonIrrelevantComment(cpRequiredClasses);
		}
	}

	@Override
	public void preCheck() {
		// A chosen classification name that is not registered yields a missing-classification
		// problem; with nothing chosen, the problem is created only when isNotRequiredValue is
		// false.
		if (cpClassification.getClassification() != null) {
			String className = cpClassification.getClassificationName();
			if (className != null && className.trim().length() > 0) {
				if (ClassificationPlugin.getInstance().getClassification(className.trim()) == null) {
					// missing classification
					ProblemFactory.createMissingClassificationProblem(this, cpClassification);
				}
			}
		} else if (!cpClassification.isNotRequiredValue()) {
			ProblemFactory.createMissingClassificationProblem(this, cpClassification);
		}

		Model model = getTargetModel();
		// Recreated on every run, so results of an earlier check do not carry over.
		classesWithoutTypes = new HashSet<>();
		HashSet<Class<?>> requiredClasses = getRequiredClasses();

		for (Class<?> clazz : requiredClasses) {
			boolean hasTypes = false;
			for (Enumeration<?> e = model.getEntities(clazz); e.hasMoreElements();) {
				SEntity sEntity = (SEntity) e.nextElement();
				String type = sEntity.getType(false);
				// Only a null type counts as missing here; a class whose instances all have blank
				// types is not recorded, so each instance is later reported as an undefined type
				// instead.
				if (type != null) {
					hasTypes = true;
					break;
				}
			}

			if (!hasTypes) {
				classesWithoutTypes.add(clazz);
			}
		}
	}

    public void check(Entity component)
    {
        SBuilding building = (SBuilding) component;
        // Both paths receive the same list of models, built from the building's own model and the
        // scope setting.
        if (cpAllRowsMustMatch.getBooleanValue())
        {
			checkAllRowsMatch(building, getModelsInScope(component));
		} else {
			checkModelsHaveRequiredClasses(building, getModelsInScope(component));
		}
	}

	@Override
	public void postCheck() {
		classesWithoutTypes = null;
	}

    private
        ArrayList<SModel>
        getModelsInScope(Entity component)
    {
        ArrayList<SModel> modelsInScope = new ArrayList<>();
        SModel model = (SModel) component.getModel();
        Object requiredInScope = cpRequiredInScope.getEnumValue().getSelectedItem();
		// For AT_LEAST_ONE_IN_DISCIPLINE every SModel of the whole model whose domain is selected
		// is in scope; ANY matches every domain, and the break adds each model only once.
		if (RequiredScope.AT_LEAST_ONE_IN_DISCIPLINE.equals(requiredInScope)) {
			SModel[] allModels = model.getModel().findAll(SModel.class);
			BuildingIndustryDomains[] checkedDisciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
			for (SModel m : allModels) {
                for (BuildingIndustryDomains domain : checkedDisciplines) {
                    if (BuildingIndustryDomains.ANY == domain ||
                        domain.equals(m.getDomain()))
                    {
						modelsInScope.add(m);
						break;
					}
				}
			}
		} else {
			// Any other setting, ALL_MODELS included, uses just the model that contains the
			// building.
			modelsInScope.add(model);
		}
		return modelsInScope;
	}

    /**
     * Ends the building's check without a problem as soon as, in some model, a row's class has
     * countable instances and neither helper flags them; models with no such row are passed to
     * checkAllRowsMatch for full reporting.
     */
    private
        void
        checkModelsHaveRequiredClasses(SBuilding building, ArrayList<SModel> modelsInScope)
    {
        String className = cpClassification.getClassificationName();
        Classification classification = ClassificationPlugin.getInstance().getClassification(className);
		// Here it is ALL_MODELS that lets a satisfied model be dropped while the scan continues
		// with the next model.
		boolean allowMultipleModels = RequiredScope.ALL_MODELS.equals(
			cpRequiredInScope.getEnumValue().getSelectedItem());
		ArrayList<SModel> remainingModelsToCheck = new ArrayList<>(modelsInScope);

        DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
        for (SModel model : modelsInScope)
        {
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				Class<?> clazz = (Class<?>) tableModel.getValueAt(i, 0);
				if (clazz != null) {
					if (clazz == Entity.class) {
						clazz = SEntity.class;
					}
					Collection<SEntity> clazzInstances = getCountableEntities(model, clazz);

					Boolean oB = (Boolean) tableModel.getValueAt(i, 1);
					boolean requireTypes = oB != null ? oB.booleanValue() : false;

					String expectedClass = (String) tableModel.getValueAt(i, 2);

					boolean classesOK = false;
					// Despite its name, classesOK becomes true when a helper finds a defect:
					// untyped instances, or no instance matching the expected class.
					if (requireTypes) {
						classesOK =
							hasUntypedEntities(clazz, building, clazzInstances, false);
					}

					// matchesClassification also returns true for a blank expected class, so with
					// a classification set such a row never counts as satisfied here.
					if (classification != null && !classesOK) {
						classesOK |=
							matchesClassification(classification, expectedClass, clazzInstances,
									clazz, building, false);
					}

					// Example without a classification: rows SWall and SDoor, both with types not
					// required; a model with walls is satisfied at the first row, while a model
					// with neither class reaches checkAllRowsMatch, which reports both rows
					// missing.
					if (!clazzInstances.isEmpty() && !classesOK) {
						// With ALL_MODELS the satisfied model is removed from the report list and
						// the next model is tried; otherwise the building passes immediately.
						if (allowMultipleModels) {
							remainingModelsToCheck.remove(model);
							break;
						}
						return;
					}
				}
			}
		}

		// Only models in which no row was satisfied are reported on.
		if (!remainingModelsToCheck.isEmpty()) {
			checkAllRowsMatch(building, remainingModelsToCheck);
		}
	}

	private void checkAllRowsMatch(SBuilding building, ArrayList<SModel> modelsInScope) {
		String className = cpClassification.getClassificationName();
		Classification classification =
			ClassificationPlugin.getInstance().getClassification(className);

		DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
        int rowCount = tableModel.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Class<?> clazz = (Class<?>) tableModel.getValueAt(i, 0);
			if (clazz != null) {
				if (clazz == Entity.class) {
                    clazz = SEntity.class;
                }
                // Instances are pooled across all models in scope, so a class present in any one
                // of them fills the row.
                Collection<SEntity> clazzInstances = new HashSet<>();
                for (SModel model : modelsInScope)
                {
                    clazzInstances.addAll(getCountableEntities(model, clazz));
                }

				// A row with no countable instance anywhere in scope becomes a missing-components
				// problem on the models; the other checks apply only to rows with instances.
				if (clazzInstances.isEmpty()) {
					createNoComponentsProblem(clazz, modelsInScope);
				} else {
					Boolean oB = (Boolean) tableModel.getValueAt(i, 1);
					boolean requireTypes = oB != null ? oB.booleanValue() : false;

					String expectedClass = (String) tableModel.getValueAt(i, 2);

					if (requireTypes) {
						hasUntypedEntities(clazz, building, clazzInstances, true);
					}

					if (classification != null) {
						matchesClassification(classification, expectedClass, clazzInstances, clazz,
								building, true);
						// The unclassified report needs a classification as well as the flag.
						if (cpCheckUnclassified.getBooleanValue()) {
							reportUnclassified(classification, clazzInstances, clazz);
						}
					}
				}
			}
		}
	}

    /**
     * Returns the instances of clazz in one model that count towards a requirement.
     */
    private Collection<SEntity> getCountableEntities(SModel model, Class<?> clazz) {
        Collection<SEntity> clazzInstances = new HashSet<>();
		for (Enumeration<?> e = model.getEntities(clazz); e.hasMoreElements();) {
			SEntity sEntity = (SEntity) e.nextElement();
			// only elements and spaces count, openings do not
			if (((sEntity instanceof SElement) || (sEntity instanceof SSpace)) && !(sEntity instanceof SOpening)) {
				clazzInstances.add(sEntity);
			}
        }
        return clazzInstances;
    }

	/**
	 * Returns true when no instance of the class has a classification value matching expectedClass
	 * under Operators.MATCHES, and records a problem on the building in that case when
	 * reportProblem is set; a null or blank expectedClass reports nothing but still returns true.
	 */
	private boolean matchesClassification(Classification classification, String expectedClass,
			Collection<SEntity> clazzInstances, Class<?> clazz, SBuilding building, boolean reportProblem) {

		boolean foundOne = false;

		if (expectedClass != null && expectedClass.trim().length() > 0) {
			EntityFilterInterface filter = classification.getFilter();
			// The loop ends at the first instance whose value matches.
			for (Iterator<SEntity> i = clazzInstances.iterator(); i.hasNext() && !foundOne;) {
				SEntity sEntity = i.next();
				if (filter.accept(sEntity)) {
					String value = classification.getClassification(sEntity);
					foundOne = Operators.MATCHES.accept(value, expectedClass);
				}
			}

			// The problem is attached to the building, not to the instances.
			if (!foundOne && reportProblem) {
				// report problem
				createNoClassificationProblem(clazz, building, classification, expectedClass);
			}
		}

		// The inverted result makes true mean "requirement not met", the same sense as
		// hasUntypedEntities.
		return !foundOne;
	}

	/**
	 * Collects instances that the classification's filter accepts but that have no value in it,
	 * and reports them together as one problem.
	 */
	private void reportUnclassified(Classification classification,
			Collection<SEntity> clazzInstances, Class<?> clazz) {
		EntityFilterInterface filter = classification.getFilter();
		HashSet<SEntity> problemEntities = new HashSet<>();
		for (SEntity sEntity : clazzInstances) {
			// Instances the filter rejects are outside the classification and are never reported
			// as unclassified.
			if (filter.accept(sEntity) && classification.getClassification(sEntity) == null) {
				problemEntities.add(sEntity);
			}
		}
		if (!problemEntities.isEmpty()) {
			createUnclassifiedProblem(clazz, classification, problemEntities);
		}
	}

	/**
	 * Returns true when the class has untyped instances; with reportProblem set it also records a
	 * problem for each of them, or a single class-wide problem when preCheck found no typed
	 * instance at all.
	 */
	private boolean hasUntypedEntities(Class<?> clazz, SBuilding building,
			Collection<SEntity> clazzInstances, boolean reportProblem) {
		// Missing types
		if (classesWithoutTypes.contains(clazz)) {
			if (reportProblem) {
				createNoTypesAtAllProblem(clazz, building);
			}
			return true;
		}

		boolean foundOne = false;
		for (SEntity sEntity : clazzInstances) {
			String type = sEntity.getType(false);
			if (type == null || type.trim().length() == 0) {
				foundOne = true;
				// Without reporting, the first untyped instance settles the answer.
				if (!reportProblem) {
					break;
				}
				// A null type and a blank type lead to different problems in checkEntityType.
				checkEntityType(sEntity, type);
			}
		}

		return foundOne;
	}

	/**
	 * Builds one problem listing every unclassified instance of a class; rows for Entity or
	 * SEntity use resource keys with "Any" appended.
	 */
	private void createUnclassifiedProblem(Class<?> clazz, Classification classification,
			HashSet<SEntity> problemEntities) {
		String localizedName = SEntity.getLocalizedClassName(clazz);
		String key = "Unclassified";
		ProblemCategory cat = getCategory(key);
		cat.setName(getString(key + ".CategoryName"));
		// The category name is read before "Any" is appended, so both variants share one category
		// name.
		if (clazz == Entity.class || clazz == SEntity.class) {
			key += "Any";
		}
		Object[] parameters = new Object[] { localizedName };
		// The problem id combines the resource key, the classification and the localized class
		// name.
		Problem problem = createProblem(key + "." + classification + "." + localizedName, IssueSeverity.NORMAL);
		problem.setName(getString(key + ".ProblemName", parameters));
		problem.setGeneratedComment(getString(key + ".ProblemComment", parameters));
		problem.addInvolvedEntities(problemEntities);
		cat.addIssue(problem);
	}

	/**
	 * Records on the building that no instance of the class has the expected classification value;
	 * the category is keyed by classification name.
	 */
	private void createNoClassificationProblem(Class<?> clazz, SBuilding building,
			Classification classification, String expectedClass) {
		String catName = "NoClassification" + classification.getName();
		ProblemCategory cat = getCategory(catName);
		cat.setName(getString("NoClassification.Cat", new Object[] { classification.getLocalizedName() }));
		Problem problem = createProblem("NoClassification" + building.getId() + expectedClass, IssueSeverity.NORMAL);
		// A row for SEntity, including rows that named Entity, leaves the class part of the
		// message empty.
		String localizedName = clazz != SEntity.class ? "'"
				+ SEntity.getLocalizedClassName(clazz) + "' " : "";
		Object[] parameters = new Object[] { building.getDisplayName(), localizedName,
				classification.getLocalizedName(), expectedClass };
		problem.setName(MessageFormat.format(getString("NoClassification.Name"), parameters));
		problem.setGeneratedComment(MessageFormat.format(getString("NoClassification.Desc"), parameters));
		problem.addEntity(building);
		cat.addIssue(problem);
	}

	/**
	 * Reports that no countable instance of a class exists in the given models, all of which are
	 * attached to the problem.
	 */
	private void createNoComponentsProblem(Class<?> clazz, ArrayList<SModel> involvedModels) {
		Object requiredInScope = cpRequiredInScope.getEnumValue().getSelectedItem();
		String catName = "NoComponents";
		// Under AT_LEAST_ONE_IN_DISCIPLINE the "InDisc" category and resource keys are used.
		boolean allowMultipleModels = RequiredScope.AT_LEAST_ONE_IN_DISCIPLINE.equals(requiredInScope);
		if (allowMultipleModels) {
			catName += "InDisc";
		}
		ProblemCategory cat = getCategory(catName);
		cat.setName(getString(catName + "Cat"));
		BuildingIndustryDomains[] selectedDisciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);

		String name = catName;
		if (allowMultipleModels) {
			// Example: one selected discipline gives the name "NoComponentsInDisc" followed by
			// that discipline's text and the class text; with several disciplines "MANY" replaces
			// the discipline.
			name += (selectedDisciplines.length > 1 ? "MANY" : selectedDisciplines[0].toString()) + clazz;
		} else {
			// Otherwise the first model in the list supplies the id in the name and the display
			// name in the message, so the list must not be empty.
			name += String.valueOf(involvedModels.get(0).getId()) + clazz;
		}

		Problem problem = createProblem(name, IssueSeverity.NORMAL);

		Object[] parameters;
		if (allowMultipleModels) {
			parameters = new Object[] { SEntity.getLocalizedClassName(clazz) };
		} else {
			parameters = new Object[] { SEntity.getLocalizedClassName(clazz), involvedModels.get(0).getDisplayName() };
		}

		problem.setName(MessageFormat.format(getString(catName + "Name"), parameters));
		problem.setGeneratedComment(MessageFormat.format(getString(catName + "Desc"), parameters));
		// Every model in the list is attached, so each of their buildings can be found through
		// getComponentsWithProblems.
		for (SModel sModel : involvedModels) {
			problem.addEntity(sModel);
		}
		cat.addIssue(problem);
	}

	private void checkEntityType(SEntity entity, String type) {
		// A null type means no type at all; a blank one means a type without content.
		if (type == null) {
			createNoTypesProblem(entity);
		} else {
			createUndefinedTypesProblem(entity);
		}
	}

	/**
	 * The problem id is built from the category name and the entity's runtime class.
	 */
	private void createNoTypesProblem(SEntity entity) {
		String catName = "noTypes";
		ProblemCategory cat = getCategory(catName);
		cat.setName(getString(catName + "Cat"));

		Problem problem = createProblem(catName + entity.getClass().toString(), IssueSeverity.NORMAL);
		Object[] parameters = new Object[] { SEntity.getLocalizedClassName(entity.getClass()) };

		problem.setName(MessageFormat.format(getString(catName + "Name"), parameters));
		problem.setGeneratedComment(MessageFormat.format(getString(catName + "Desc"), parameters));
		problem.addEntity(entity);
		cat.addIssue(problem);
	}

	/**
	 * Shares the category key "noTypes" with the other type problems but sets its category name
	 * and message from the undefinedTypes resource keys.
	 */
	private void createUndefinedTypesProblem(SEntity entity) {
		String catName = "noTypes";
		ProblemCategory cat = getCategory(catName);
		cat.setName(getString("undefinedTypesCat"));
		Problem problem = createProblem("undefinedTypes" + entity.getClass().toString(),
				IssueSeverity.NORMAL);
		Object[] parameters = new Object[] { SEntity.getLocalizedClassName(entity.getClass()) };
		problem.setName(MessageFormat.format(getString("undefinedTypesName"), parameters));
		problem.setGeneratedComment(
				MessageFormat.format(getString("undefinedTypesDesc"), parameters));
		problem.addEntity(entity);
		cat.addIssue(problem);
	}

	/**
	 * Attaches every instance of the class in the target model, not only those of the building,
	 * and the building itself.
	 */
	private void createNoTypesAtAllProblem(Class<?> clazz, SBuilding building) {
		String catName = "noTypes";
		ProblemCategory cat = getCategory(catName);
		cat.setName(getString("noTypesAtAllCat"));
		Problem problem = createProblem(catName + "AtAll" + clazz.toString(), IssueSeverity.NORMAL);
		Object[] parameters = new Object[] { SEntity.getLocalizedClassName(clazz) };
		problem.setName(MessageFormat.format(getString("noTypesAtAllName"), parameters));
		problem.setGeneratedComment(MessageFormat.format(getString("noTypesAtAllDesc"), parameters));
		Model model = getTargetModel();
		for (Enumeration<?> e = model.getEntities(clazz); e.hasMoreElements();) {
			SEntity sEntity = (SEntity) e.nextElement();
			problem.addEntity(sEntity);
		}
		problem.addEntity(building);
		cat.addIssue(problem);
	}

	/**
	 * Distinct classes from column 0, skipping empty cells and Entity; preCheck and
	 * getReportParameters use it.
	 */
	private HashSet<Class<?>> getRequiredClasses() {
		HashSet<Class<?>> requiredClasses = new HashSet<>();
        DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			Class<?> clazz = (Class<?>) tableModel.getValueAt(i, 0);
			if (clazz != null && clazz != Entity.class) {
				requiredClasses.add(clazz);
			}
		}
		return requiredClasses;
	}

	public ConstraintParameter[] getReportParameters() {
		// A report is produced only after the rule has been checked and while a model is loaded;
		// otherwise null.
		if (isChecked() && ProductModelFactory.getInstance().getModel() != null) {
			// count the components per class and type
			HashMap<TypeCount, TypeCount> countMap = new HashMap<>();
			HashSet<Class<?>> requiredClasses = getRequiredClasses();
			for (Class<?> clazz : requiredClasses) {
				countComponents(clazz, countMap);
			}

			Collection<TypeCount> values = countMap.values();
			if (values.isEmpty()) {
				return null;
			} else {
				ArrayList<TypeCount> sortedList = new ArrayList<>(values);
				// TypeCount orders rows by localized class name, then by type ignoring case.
				Collections.sort(sortedList);
				Vector<Vector<Object>> data = new Vector<>(sortedList.size());
				for (TypeCount typeCount : sortedList) {
					Vector<Object> row = new Vector<>(3);
					row.add(0, typeCount.getLocalizedName());
					row.add(1, typeCount.type);
					row.add(2, new Integer(typeCount.count));
					data.add(row);
				}
				TableParameter tableParameter = new TableParameter(this, "componentReport",
						new String[] { "Class", "Type", "Count" });
				// The report table is passed to removeControlParameter, which sets it apart from
				// the rule's settings.
				removeControlParameter(tableParameter);
				DefaultTableParameterModel tableModel = tableParameter.getTableModel();
				tableModel.setDataVector(data);
				tableModel.setColumnClass(2, Integer.class);
				return new ConstraintParameter[] { tableParameter };
			}
		}
		return null;
	}

	/**
	 * Adds one to the count of (class, type) for each entity of exactly this class whose model's
	 * domain is selected.
	 */
	private void countComponents(Class<?> clazz, HashMap<TypeCount, TypeCount> countMap) {
		Model model = getTargetModel();
		for (Enumeration<?> e = model.getEntities(clazz); e.hasMoreElements();) {
			SEntity sEntity = (SEntity) e.nextElement();
			// Instances of subclasses are skipped, so each row counts only its exact class.
			if (!sEntity.getClass().equals(clazz)) {
				continue;
			}
			SModel sModel = sEntity.getModel();
			BuildingIndustryDomains[] selectedDisciplines =
                ConstraintUtils.getSelectedDisciplines(cpDomain);
            for (BuildingIndustryDomains domain : selectedDisciplines)
            {
                // ANY accepts every model; the break keeps an entity from being counted twice when
                // its domain is selected and ANY is too.
                if (domain == BuildingIndustryDomains.ANY ||
                    domain == sModel.getDomain())
                {
					String type = sEntity.getType(true);
					// A new TypeCount starts at 1, so it stands for the first entity of its key;
					// for example three walls of type "A" and one of type "B" give counts 3 and 1.
					TypeCount count = new TypeCount(clazz, type);
					TypeCount oldCount = countMap.get(count);
					// The map maps each key to itself, so get returns the stored instance whose
					// count is raised.
					if (oldCount != null) {
						oldCount.count++;
					} else {
						countMap.put(count, count);
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts at 1.0 and subtracts per row: 0.2 when the class has no component, otherwise 0.02
	 * when any problem entity is of the class plus 0.1 times the share of such entities; example:
	 * 10 walls, 5 in problems gives 1 - 0.02 - 0.05 = 0.93.
	 */
	public double getScore() {
		Collection<?> categories = getCategories();
		// With no problem categories at all the score is full.
		if (categories.size() == 0) {
			return 1;
		}

        Iterator<?> it = categories.iterator();
        HashSet<Problem> allProblems = new HashSet<>();
        HashSet<Entity> allProblematicEntities = new HashSet<>();
		while (it.hasNext()) {
			Category category = (Category) it.next();
            allProblems.addAll((Set<Problem>) (Set) category.getIssues());

            for (Problem problem : (Set<Problem>) (Set) category.getIssues())
            {
                // A set of entities means one counted once even when several problems involve it.
                allProblematicEntities.addAll(problem.getAllInvolvedEntities());
            }
        }

		DefaultTableParameterModel tableModel = cpRequiredClasses.getTableModel();
		double sumScores = 1.0;
		double classMissingWeight = 0.1;
		double classMissingPenalty = 0.2;
		double constructionTypeWeight = 0.02;

        int rowCount = tableModel.getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
			Class<?> clazz = (Class<?>) tableModel.getValueAt(i, 0);
			// The count is a double, so the share below is a fractional division, not an integer
			// one.
			double totalCountForClass = getTargetModel().getComponentCount(clazz, true);
			if (totalCountForClass == 0) {
				sumScores -= classMissingPenalty;
				continue;
			}

			int countOfFaultyEntities = 0;
			for (Entity entity : allProblematicEntities) {
				// Subclass instances count as faulty for a row naming their superclass.
				if (clazz.isAssignableFrom(entity.getClass())) {
					countOfFaultyEntities++;
				}
			}

			if (countOfFaultyEntities > 0) {
				sumScores -= constructionTypeWeight;
			}
			sumScores -= classMissingWeight * (countOfFaultyEntities / totalCountForClass);
		}

		// With many missing classes the sum could go negative; it is held at 0.
		if (sumScores < 0) {
			sumScores = 0;
		}

		return sumScores;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the throwable is rethrown unchanged and the
		// compiler does not require it to be declared; the RuntimeException return type only lets
		// callers write "throw sneakyThrow(ex)", since the method never returns normally.
		throw (T) thrown;
	}

	/**
	 * Map key and counter in one object: equality and hash use only class and type, so count can
	 * change while the instance is stored in a HashMap.
	 */
	private static class TypeCount implements Comparable<Object> {
		private final Class<?> clazz;
		private final String type;
		/**
		 * Mutable and outside equals and hashCode, which keeps the map lookup stable as it grows.
		 */
		private int count;
		private String localizedName = null;

		private TypeCount(Class<?> clazz, String type) {
			count = 1;
			this.clazz = clazz;
			this.type = type;
		}

		/**
		 * Null class or type is equal only to null in the other instance.
		 */
		@Override
		public boolean equals(Object obj) {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (!(obj instanceof TypeCount))
            {
                return false;
            }
            TypeCount other = (TypeCount) obj;
			if (clazz == null) {
                if (other.clazz != null)
                {
                    return false;
                }
            }
            else if (!clazz.equals(other.clazz))
            {
                return false;
            }
            if (type == null)
            {
                if (other.type != null)
                {
                    return false;
                }
            }
            else if (!type.equals(other.type))
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
			// Uses the same two fields as equals, as HashMap requires.
			return Objects.hash(clazz, type);
        }

		/**
		 * The localized name is computed once on first use and cached.
		 */
		private String getLocalizedName() {
			if (localizedName == null) {
				localizedName = SEntity.getLocalizedClassName(clazz);
			}
			return localizedName;
		}

		/**
		 * Sorts by localized class name, falling back to the type compared ignoring case.
		 */
		public int compareKey(final TypeCount tc) {
			int compare = getLocalizedName().compareTo(tc.getLocalizedName());
			if (compare == 0) {
				compare = type.compareToIgnoreCase(tc.type);
			}
			return compare;
		}

		@Override
		public int compareTo(Object tc) {
			return compareKey((TypeCount) tc);
        }
    }

    /**
     * Scope choices for cpRequiredInScope; the code compares the selected item against these
     * constants with equals.
     */
    private static enum RequiredScope {
		ALL_MODELS,
		AT_LEAST_ONE_IN_DISCIPLINE;

		/**
		 * Display text is read from the rule's resource bundle under "RequiredScope." plus the
		 * constant name, so each constant needs such an entry.
		 */
		@Override
		public String toString() {
			String name = name();
			return Constraint.getResourceBundle(BuildingMustHaveInstancesOfClassConstraint.class).getString(
					"RequiredScope." + name);
		}

	}
	/**
	 * The layout version of the serialized state; readObject raises streams without it, read as 0,
	 * to 1 after converting them.
	 */
	public int versionInStream = 1;
}
