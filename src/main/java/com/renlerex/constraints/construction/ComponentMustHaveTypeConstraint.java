/*
 * Checks that building components in a model have a type, reporting components whose type is null
 * or blank. Each component class is switched on or off by its own boolean control parameter.
 * preCheck must run before check: it clears and refills noTypesAtAllClasses with every enabled
 * class whose model has components but no type entities at all, and raises one model-wide issue
 * for each. check then skips those classes and files the remaining untyped entities into problems
 * grouped by storey. getReportParameters builds a separate table counting components by class and
 * type, and readObject migrates older serialized state that used one component-class selector.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.SLightFixtureType;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;

/**
 * The same thirteen BooleanParameter flags are tested, in differing orders, by the constructor,
 * check, preCheck, getReportParameters, isEvaluationPossible, getIrrelevantComment and readObject.
 * Adding a component class therefore means editing each of those places.
 */
public class ComponentMustHaveTypeConstraint 
extends DefaultConstraint
{

	/**
	 * A fixed serial UID keeps streams written by earlier forms of this class readable, which the
	 * field-by-field migration in readObject depends on.
	 */
	static final long serialVersionUID = -3815594445097704854L;

	/**
	 * Each static LocalizedString is created with an "en" value here and gets a "fi" value in the
	 * static block below. The objects are shared by all instances, so every parameter built from
	 * them sees both languages.
	 */
	private static LocalizedString constraintName = new LocalizedString("en", "Construction Type Is Required");
	private static LocalizedString constraintDescription = new LocalizedString("en",
	"This rule checks that all components of a selected types have a construction type.");

	private static LocalizedString wallsName = new LocalizedString("en", "Walls");
	private static LocalizedString wallsDesc = new LocalizedString("en", "Walls must have construction type.");
	private static LocalizedString slabsName = new LocalizedString("en", "Slabs");
	private static LocalizedString slabsDesc = new LocalizedString("en", "Slabs must have construction type.");
	private static LocalizedString roofsName = new LocalizedString("en", "Roofs");
	private static LocalizedString roofsDesc = new LocalizedString("en", "Roofs must have construction type.");
	private static LocalizedString columnsName = new LocalizedString("en", "Columns");
	private static LocalizedString columnsDesc = new LocalizedString("en", "Columns must have construction type.");
	private static LocalizedString beamsName = new LocalizedString("en", "Beams");
	private static LocalizedString beamsDesc = new LocalizedString("en", "Beams must have construction type.");
	private static LocalizedString doorsName = new LocalizedString("en", "Doors");
	private static LocalizedString doorsDesc = new LocalizedString("en", "Doors must have type.");
	private static LocalizedString windowsName = new LocalizedString("en", "Windows");
	private static LocalizedString windowsDesc = new LocalizedString("en", "Windows must have type.");
	private static LocalizedString spacesName = new LocalizedString("en", "Spaces");
	private static LocalizedString spacesDesc = new LocalizedString("en", "Spaces  must have type.");
	private static LocalizedString objectsName = new LocalizedString("en", "Objects");
	private static LocalizedString objectsDesc = new LocalizedString("en", "Objects must have type.");
	private static LocalizedString furnituresName = new LocalizedString("en", "Furnitures");
	private static LocalizedString furnituresDesc = new LocalizedString("en", "Furnitures must have type.");
	private static LocalizedString stairsName = new LocalizedString("en", "Stairs");
	private static LocalizedString stairsDesc = new LocalizedString("en", "Stairs must have type.");
	private static LocalizedString lightFixtureName = new LocalizedString("en","Light Fixtures");
	private static LocalizedString lightFixtureDesc = new LocalizedString("en","Light Fixtures must have type.");
	private static LocalizedString railingName = new LocalizedString("en","Railings");
	private static LocalizedString railingDesc = new LocalizedString("en","Railings must have type.");
	

	/**
	 * The header names and tooltips are listed in the column order component, type, count, which
	 * matches the three-element rows built in getReportParameters.
	 */
	private static LocalizedString reportTableDisplayName = new LocalizedString("en", "Number of Components");
	private static LocalizedString reportTableDescription = new LocalizedString("en",
	"Number of components by construction types.");
	private static LocalizedString columnNameComponent = new LocalizedString("en", "Component");
	private static LocalizedString columnNameType = new LocalizedString("en", "Type");
	private static LocalizedString columnNameCount = new LocalizedString("en", "Count");
	private static LocalizedString columnTooltipComponent = new LocalizedString("en", "Component");
	private static LocalizedString columnTooltipType = new LocalizedString("en", "Construction type");
	private static LocalizedString columnTooltipCount = new LocalizedString("en",
	"Number of components of specified component and construction type.");

	private static LocalizedString irrelevantComment = new LocalizedString("en", "Checking has been turned off in rule parameters.");
	/**
	 * In these MessageFormat patterns, {0} is the localized component class name and {1} is the
	 * storey display name, as built in createProblemToEntity; the "at all" patterns receive only
	 * {0}.
	 */
	private static LocalizedString issueNoTypeAtAllName =
		new LocalizedString("en", "No Construction Types at All");
	/**
	 * The doubled apostrophe is MessageFormat's escape for a literal single quote; a lone quote
	 * would open a quoted section and the {0} placeholder after it would not be substituted.
	 */
	private static LocalizedString issueNoTypeAtAllDesc =
		new LocalizedString("en", "The model doesn''t have {0} types at all.");
	/**
	 * The problem-name patterns use only {1}, so problems for different classes on one storey
	 * carry the same name; the class shows up in the comment and the category name instead.
	 */
	private static LocalizedString issueNoTypeName =
		new LocalizedString("en", "No Types in {1}");
	private static LocalizedString issueNoTypeComment =
		new LocalizedString("en", "{0} components without type in {1}.");
	private static LocalizedString issueUndefinedTypeName =
		new LocalizedString("en", "Undefined types in {1}");
	private static LocalizedString issueUndefinedTypeComment =
		new LocalizedString("en", "{0} components whose type is undefined in {1}.");
	private static LocalizedString categoryNoTypeName =
		new LocalizedString("en", "{0} Components without Construction Type.");

	/**
	 * Eight flags default to on (walls through spaces) and five to off (objects, furnitures,
	 * stairs, light fixtures, railings); readObject recreates any missing flag with the same
	 * default.
	 */
	BooleanParameter cpWalls = new BooleanParameter("walls", wallsName, wallsDesc, Boolean.TRUE);
	BooleanParameter cpSlabs = new BooleanParameter("slabs", slabsName, slabsDesc, Boolean.TRUE);
	BooleanParameter cpRoofs = new BooleanParameter("roofs", roofsName, roofsDesc, Boolean.TRUE);
	BooleanParameter cpColumns = new BooleanParameter("columns", columnsName, columnsDesc, Boolean.TRUE);
	BooleanParameter cpBeams = new BooleanParameter("beams", beamsName, beamsDesc, Boolean.TRUE);
	BooleanParameter cpDoors = new BooleanParameter("doors", doorsName, doorsDesc, Boolean.TRUE);
	BooleanParameter cpWindows = new BooleanParameter("windows", windowsName, windowsDesc, Boolean.TRUE);
	BooleanParameter cpSpaces = new BooleanParameter("spaces", spacesName, spacesDesc, Boolean.TRUE);
	BooleanParameter cpObjects = new BooleanParameter("objects", objectsName, objectsDesc, Boolean.FALSE);
	BooleanParameter cpFurnitures = new BooleanParameter("furnitures", furnituresName, furnituresDesc, Boolean.FALSE);
	BooleanParameter cpStairs = new BooleanParameter("stairs", stairsName, stairsDesc, Boolean.FALSE);
	BooleanParameter cpLightFixtures = new BooleanParameter("lightFixtures",lightFixtureName,lightFixtureDesc,Boolean.FALSE); 
	BooleanParameter cpRailings = new BooleanParameter("railings",railingName,railingDesc,Boolean.FALSE);

	/**
	 * Transient and only assigned in createSettingsPanel, so it is null on a new instance and
	 * after deserialization until a settings panel has been created.
	 */
	private transient CancelParametersSupport cancelSupport = null;

	/**
	 * Transient and null until preCheck first runs; check dereferences it unconditionally, so
	 * preCheck must precede check. It holds the exact class objects passed to createNotAtAllIssue,
	 * such as SWall.class.
	 */
	private transient Vector noTypesAtAllClasses;

	/**
	 * Runs once at class initialization and adds the Finnish text to the shared static strings
	 * before any instance exists.
	 */
	static
	{
		constraintName.addValue("fi", "Pit\u00e4\u00e4 olla rakennetyyppi");
		constraintDescription.addValue("fi",
			"T\u00e4m\u00e4 s\u00e4\u00e4nt\u00f6 tarkastaa, ett\u00e4 komponenteilla on rakennetyyppi.");
		wallsName.addValue("fi", "Sein\u00e4");
		wallsDesc.addValue("fi", "Seinill\u00e4 pit\u00e4\u00e4 olla rakennetyyppi.");
		slabsName.addValue("fi", "Laatta");
		slabsDesc.addValue("fi", "Laatoilla pit\u00e4\u00e4 olla rakennetyyppi.");
		roofsName.addValue("fi", "Katto");
		roofsDesc.addValue("fi", "Katoilla pit\u00e4\u00e4 olla rakennetyyppi.");
		columnsName.addValue("fi", "Pilari");
		columnsDesc.addValue("fi", "Pilareilla pit\u00e4\u00e4 olla rakennetyyppi.");
		beamsName.addValue("fi", "Palkki");
		beamsDesc.addValue("fi", "Palkeilla pit\u00e4\u00e4 olla rakennetyyppi.");
		doorsName.addValue("fi", "Ovi");
		doorsDesc.addValue("fi", "Ovilla pit\u00e4\u00e4 olla rakennetyyppi.");
		windowsName.addValue("fi", "Ikkuna");
		windowsDesc.addValue("fi", "Ikkunoilla pit\u00e4\u00e4 olla rakennetyyppi.");
		spacesName.addValue("fi", "Tila");
		spacesDesc.addValue("fi", "Tiloilla pit\u00e4\u00e4 olla tyyppi");
		objectsName.addValue("fi", "Objekti");
		objectsDesc.addValue("fi", "Objekteilla pit\u00e4\u00e4 olla tyyppi.");
		furnituresName.addValue("fi", "Kaluste");
		furnituresDesc.addValue("fi", "Kalusteilla pit\u00e4\u00e4 olla rakennetyyppi.");
		stairsName.addValue("fi", "Porras");
		stairsDesc.addValue("fi", "Portailla pit\u00e4\u00e4 olla rakennetyyppi.");
		lightFixtureName.addValue("fi", "Valaisin");
		lightFixtureDesc.addValue("fi", "Valaisimilla pit\u00e4\u00e4 olla rakennetyyppi.");
		railingName.addValue("fi", "Kaide");
		railingDesc.addValue("fi", "Kaiteilla pit\u00e4\u00e4 olla rakennetyyppi.");
		reportTableDisplayName.addValue("fi", "Komponenttien lukum\u00e4\u00e4r\u00e4");
		reportTableDescription.addValue("fi", "Komponenttien lukum\u00e4\u00e4r\u00e4 rakennetyypett\u00e4in");
		columnNameComponent.addValue("fi", "Komponentti");
		columnNameType.addValue("fi", "Tyyppi");
		columnNameCount.addValue("fi", "Lukum\u00e4\u00e4r\u00e4");
		columnTooltipComponent.addValue("fi", "Komponenttityyppi");
		columnTooltipType.addValue("fi", "Rakennetyyppi");
		columnTooltipCount.addValue("fi",
			"M\u00e4\u00e4ritellyn komponentti- ja rakennetyypin omaavien komponenttien lukum\u00e4\u00e4r\u00e4.");
		irrelevantComment.addValue("fi",
			"Tarkastus on kytketty pois p\u00e4\u00e4lt\u00e4 s\u00e4\u00e4nn\u00f6n parametreist\u00e4.");
		issueNoTypeAtAllName.addValue("fi", "Ei lainkaan rakennetyyppej\u00e4");
		issueNoTypeAtAllDesc.addValue("fi", "Mallissa ei ole lainkaan rakennetyyppej\u00e4 {0}komponenteille.");
		issueNoTypeName.addValue("fi", "Ei rakennetyyppej\u00e4 kerroksessa {1}");
		issueNoTypeComment.addValue("fi", "{0}komponentteja ilman rakennetyyppi\u00e4 kerroksessa {1}");
		issueUndefinedTypeName.addValue("fi",
			"M\u00e4\u00e4rittelem\u00e4tt\u00f6mi\u00e4 rakennetyyppej\u00e4 kerroksessa {1}");
		issueUndefinedTypeComment.addValue("fi",
			"{0}komponentteja kerroksessa {1}, joilla on m\u00e4\u00e4rittelem\u00e4t\u00f6n rakennetyyppi.");
		categoryNoTypeName.addValue("fi", "{0}komponentteja ilman rakennetyyppi\u00e4");
	}

	/** Creates an instance of this constraint. */
	public ComponentMustHaveTypeConstraint()
	{
		// Registers all thirteen flags as control parameters; readObject repeats this registration
		// only for flags it has to create because the stream lacks them.
		addControlParameter(cpWalls);
		addControlParameter(cpSlabs);
		addControlParameter(cpRoofs);
		addControlParameter(cpColumns);
		addControlParameter(cpBeams);
		addControlParameter(cpDoors);
		addControlParameter(cpWindows);
		addControlParameter(cpSpaces);
		addControlParameter(cpObjects);
		addControlParameter(cpFurnitures);
		addControlParameter(cpStairs);
		addControlParameter(cpLightFixtures);
		addControlParameter(cpRailings);



		// check casts every entity it receives to SEntity and filters by component class itself,
		// so the entity class is the common SEntity rather than one component class.
		setEntityClass(SEntity.class);

		setName(constraintName);
		setExplanation(constraintDescription);
		setAuthor("Acme Software");

		// jbInit has an empty body; any exception from it would only be printed, and the
		// constraint would still be fully constructed with its parameters registered.
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String getVersion()
	{
		return "1.4";
	}

	public String getReleaseDate()
	{
		return "2005-11-14";
	}

	public String getAuthorTag()
	{
		return "SOL";
	}

	/** Returns an unique identifier for the constraint. */
	public String getConstraintUID()
	{
		return "5";
	}

	/**
	 * Reports one entity when its type is missing and its class is enabled. Entities of a class
	 * recorded by preCheck are skipped, because the model-wide issue already lists them. As a
	 * result, createProblemToEntity only ever receives a null type or a blank string.
	 */
	public void check(Entity entity)
	{
		// contains compares runtime class objects, so only entities whose class equals a recorded
		// class, such as exactly SWall.class, are skipped here.
		if (noTypesAtAllClasses.contains(entity.getClass()))
		{
			return;
		}
		// Only a null type or one that trims to empty goes further; for example "  " continues,
		// while "W-200" returns at once.
		String type = ((SEntity)entity).getType(false);
		if (type != null && !type.trim().equals("")) {
			return;
		}

		// A branch is taken only when both the instanceof test and its flag are true. With the
		// flag off, evaluation falls through to the later tests, and an entity that matches no
		// enabled branch produces no problem.
		if (entity instanceof SWall && cpWalls.getBooleanValue()) {
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SSlab && cpSlabs.getBooleanValue()) {
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SRoof && cpRoofs.getBooleanValue()) {
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SColumn && cpColumns.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SBeam && cpBeams.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SDoor && cpDoors.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SWindow && cpWindows.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SSpace && cpSpaces.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SObject && cpObjects.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SFurniture && cpFurnitures.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SStair && cpStairs.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SLightFixture && cpLightFixtures.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}
		else if (entity instanceof SRailing && cpRailings.getBooleanValue())
		{
			createProblemToEntity((SEntity)entity, type);
		}		
	}

	/**
	 * Files one entity under a problem keyed by class, storey and type text, then puts that
	 * problem into the category for its class. For example, with {0} = "Wall", {1} = "Level 2" and
	 * a null type, the name is "No Types in Level 2" and the comment is "Wall components without
	 * type in Level 2".
	 */
	private void createProblemToEntity(SEntity entity, String type)
	{
		// The storey object supplies the display name for {1} and the storey part of the problem
		// key.
		SEntity myStorey = ConstructionUtils.getStoreyObject(entity);
		Object[] args = new Object[]{
			SEntity.getLocalizedClassName(entity.getClass()),
				myStorey.getDisplayName()
		};

		// String concatenation turns a null type into the text "null", so null-type and blank-type
		// entities on one storey get different keys. All entities sharing class, storey and type
		// text produce the same key.
		String probKey = entity.getClass().toString()+"_"+myStorey.toString()+type;
		Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
		// The name and comment are first formatted from the no-type patterns and then replaced by
		// the undefined-type patterns when type is non-null, which at this point means a blank
		// string.
		String probName =  MessageFormat.format
		(issueNoTypeName.getValue(), args);
		if (type != null) {
			probName = MessageFormat.format
			(issueUndefinedTypeName.getValue(), args);
		}
		prob.setName(probName);
		prob.addEntity(entity);
		prob.setGeneratedComment(MessageFormat.format
			(issueNoTypeComment.getValue(), args));
		if (type != null) {
			prob.setGeneratedComment(MessageFormat.format
				(issueUndefinedTypeComment.getValue(), args));
		}



		// The category key is the class string alone, so problems from every storey for one class
		// go to one category; createNotAtAllIssue builds its category key the same way.
		String catKey = entity.getClass().toString();

		ProblemCategory probCat = getCategory(catKey);

		probCat.addIssue(prob);
		// The category name is reset on every call, but it depends only on {0}, so it is the same
		// text each time for a given class.
		probCat.setName(MessageFormat.format
		(categoryNoTypeName.getValue(), args));
	}

	/**
	 * Records the class first so that later check calls skip its entities, then builds one problem
	 * holding the building entity and every entity of that class. For example, 40 walls and no
	 * wall types give one issue with up to 41 entities instead of per-storey reports.
	 */
	private void createNotAtAllIssue(Class aClass) {
		noTypesAtAllClasses.add(aClass);
		Object[] args = new Object[]{SEntity.getLocalizedClassName(aClass)};

		String probKey = aClass.toString()+"_noTypesAtAll";
		Problem prob = createProblem(probKey, IssueSeverity.NORMAL);
		//-- special case for spaces --

		// for spaces, this is usually a true positive, but not always
		// so if the model has _any_ names for the spaces
		if (SSpace.class.isAssignableFrom(aClass)) {
			// The scan covers every SSpace in the target model and stops at the first space whose
			// name field is non-blank.
			Enumeration enu = getTargetModel().getEntities(SSpace.class);

			boolean status = false;
			while (enu.hasMoreElements()) {
				SSpace sp = (SSpace)enu.nextElement();
				String name = sp.name.getStringValue();
				if (name != null && !name.trim().equals("")) {
					status = true;
					break;
				}
			}
			//-- if the model seems to have space names there--
			//-- we lower the severity of the issue --
			if (status) { //this is the space case
				// Only the severity drops; the issue keeps the same name, comment and entities.
				prob.setSeverity(IssueSeverity.MINOR);
			}
		}
		//-- end special case for space --
		String probName = MessageFormat.format
			(issueNoTypeAtAllName.getValue(), args);
		prob.setName(probName);


		//-- build issue --
		SBuilding build = getTargetModel().find(SBuilding.class);
		// find can return null when the model has no building entity; the problem then lists only
		// the components.
		if (build != null) {
			prob.addEntity(build);
		}
		// All entities of the class are added whatever their storey, so this single problem spans
		// the whole model.
		Enumeration enu = getTargetModel().getEntities(aClass);
		while (enu.hasMoreElements()) {
			SEntity ent = (SEntity)enu.nextElement();
			prob.addEntity(ent);
		}
		prob.setGeneratedComment(MessageFormat.format
			(issueNoTypeAtAllDesc.getValue(), args));

		// add it to Problem Category
		String catKey = aClass.toString();
		// Shares the category key format of createProblemToEntity, so model-wide and per-storey
		// issues for one class use the same key.
		ProblemCategory probCat = getCategory(catKey);
		probCat.addIssue(prob);
		probCat.setName(MessageFormat.format
		(categoryNoTypeName.getValue(), args));

	}

	/**
	 * Tallies the entities of clazz by type text into TypeClassCollector entries, appending to and
	 * returning the same vector it was given. Each entity does a linear search for a collector
	 * with the identical class object and an equal type string. For example, walls typed "A", "A",
	 * "B" yield (SWall, "A", 2) and (SWall, "B", 1), and the same type text under two classes
	 * gives two separate entries.
	 */
	private Vector addComponentsToTable(Class clazz, Vector types) {
		Enumeration enu = getTargetModel().getEntities(clazz);
		while (enu.hasMoreElements()) {
			SEntity item = (SEntity)enu.nextElement();
			String type = item.getType(true);
			Enumeration typeEnum = types.elements();
			TypeClassCollector collect = null;
			while (typeEnum.hasMoreElements()) {
				TypeClassCollector test = (TypeClassCollector)typeEnum.nextElement();
				if (test.getComponentClass() == clazz && test.getType().equals(type)) {
					collect = test;
					collect.addOne();
					break;
				}
			}
			// No matching entry was found, so a new collector starts at a count of one for this
			// class and type pair.
			if (collect == null) { //no comp of the same type & class was found
				collect = new TypeClassCollector(clazz, type);
				collect.addOne();
				types.add(collect);
			}
		}
		return types;
	}

	/**
	 * Returns null, meaning no report table, when the constraint is not checked or the factory has
	 * no current model. Otherwise it counts components for each enabled class in the fixed order
	 * walls through railings. Each collector becomes a row of localized class, type text and
	 * Integer count, and the sorted rows are wrapped in a single TableParameter.
	 */
	public com.renlerex.sae.greenox.ConstraintParameter[] getReportParameters()
	{
		if (!isChecked()) {
			return null;
		}
		if (ProductModelFactory.getInstance().getModel() == null) {
			return null;
		}
		//collect components and types to a vector
		Vector typesAndEnts = new Vector();

		// Every call passes and reassigns the same vector, so counts for all enabled classes
		// accumulate in one list.
		if (cpWalls.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SWall.class, typesAndEnts);
		}
		if (cpSlabs.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SSlab.class, typesAndEnts);
		}
		if (cpRoofs.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SRoof.class, typesAndEnts);
		}
		if (cpColumns.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SColumn.class, typesAndEnts);
		}
		if (cpBeams.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SBeam.class, typesAndEnts);
		}
		if (cpDoors.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SDoor.class, typesAndEnts);
		}
		if (cpWindows.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SWindow.class, typesAndEnts);
		}
		if (cpSpaces.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SSpace.class, typesAndEnts);
		}
		if (cpObjects.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SObject.class, typesAndEnts);
		}
		if (cpFurnitures.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SFurniture.class, typesAndEnts);
		}
		if (cpStairs.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SStair.class, typesAndEnts);
		}
		if (cpLightFixtures.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SLightFixture.class, typesAndEnts);
		}
		if (cpRailings.getBooleanValue()) {
			typesAndEnts = addComponentsToTable(SRailing.class, typesAndEnts);
		}			

		//collect everything to a 2D-vector for table model creation
		Enumeration enu = typesAndEnts.elements();
		Vector rows = new Vector();
		while (enu.hasMoreElements()) {
			TypeClassCollector collect = (TypeClassCollector)enu.nextElement();
			String code = collect.getType();
			// The count is boxed as an Integer to match the Integer column class set on column
			// index 2 below.
			Integer count = new Integer(collect.getCount());
			Object[] row = new Object[3];
			row[0] = collect.getLocalizedClass();
			row[1] = code;
			row[2] = count;
			rows.add(row);
		}

		LocalizedString[] tableHeaderNames = new LocalizedString[]{
				columnNameComponent, columnNameType, columnNameCount
		};
		LocalizedString[] tableHeaderToolTips = new LocalizedString[]{
				columnTooltipComponent, columnTooltipType, columnTooltipCount
		};
		// Only this array copy is sorted with TypeCountComparator; the rows vector keeps insertion
		// order, and the table is filled from the sorted array.
		Object[] array = rows.toArray(new Object[rows.size()]);
		Arrays.sort(array, new TypeCountComparator());

		// construct 2D array
		Object[][] data = new Object[rows.size()][3];
		for (int i=0; i<array.length; i++)
		{
			Object[] rowValues = (Object[])array[i];

			for (int j=0; j<rowValues.length; j++)
			{
				data[i][j] = rowValues[j];
			}
		}
		// Create table model
		DefaultTableParameterModel tableModel = new DefaultTableParameterModel(tableHeaderNames, rows.size());
		//set col 3 to be sortable as number, not first digit (1 vs 100 & row vs. col)
		tableModel.setColumnClass(2, Integer.class);
		tableModel.setDataVector(data, tableHeaderNames);

		// Create the table parameter
		TableParameter tableParam = new TableParameter(" ", reportTableDisplayName, reportTableDescription,
			tableHeaderNames, tableHeaderToolTips, tableModel);

		// The cast relies on the TableParameter's setting panel being a
		// TableParameterSettingPanel. The renderer is registered for cells of class AreaFormat,
		// using the area format from the unit settings plugin.
		JTable table = ((TableParameterSettingPanel)tableParam.getSettingParameterPanel()).getTable();
		table.setDefaultRenderer(AreaFormat.class, new FormattedReportTableCellRenderer(UnitSettingPlugin.getInstance().getAreaFormat()));

		return new ConstraintParameter[]{tableParam};
	}

	/** Creates a settings panel to this specific constraint.
	 * @return specific JPanel.
	 */
	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		// A new CancelParametersSupport bound to this constraint is created with each new panel
		// and replaces any earlier one.
		cancelSupport = new CancelParametersSupport(this);
		return new ComponentMustHaveTypeSettingsPanel(this);
	}

	/** Cancels the values of the settings panel created by this class. */
	void cancelParameterValues()
	{
		// Requires createSettingsPanel to have run on this instance, because cancelSupport is null
		// before that and after deserialization.
		cancelSupport.cancel();
	}

	//UPDATE PROCESS-SUPPORT
	private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException
	{
		ObjectInputStream.GetField fields = ois.readFields();
		Class selectedClass = null;
		// The stream's class descriptor is consulted first, so componentType is read only from
		// streams that actually stored it.
		if (fields.getObjectStreamClass().getField("componentType") != null &&
				fields.getObjectStreamClass().getField("componentType") != null)
		{
			ComponentParameter componentType =
				(ComponentParameter)fields.get("componentType", null);
			if (componentType != null)
			{
				// The selector's chosen item is taken as the one component class to keep checking.
				// The selector is then unregistered and the entity class reset to SEntity, as the
				// constructor sets it.
				selectedClass = (Class)componentType.getEnumValue().getSelectedItem();
				removeControlParameter(componentType);
				setEntityClass(SEntity.class);
			}
		}

		// get returns the null default when the stream lacks the flag. The flag is then created
		// with the constructor's default and registered, so each flag ends up non-null either way.
		cpWalls = (BooleanParameter)fields.get("cpWalls", null);
		if (cpWalls == null)
		{
			cpWalls = new BooleanParameter("walls", wallsName, wallsDesc, Boolean.TRUE);
			addControlParameter(cpWalls);
		}
		cpSlabs = (BooleanParameter)fields.get("cpSlabs", null);
		if (cpSlabs == null)
		{
			cpSlabs = new BooleanParameter("slabs", slabsName, slabsDesc, Boolean.TRUE);
			addControlParameter(cpSlabs);
		}
		cpRoofs = (BooleanParameter)fields.get("cpRoofs", null);
		if (cpRoofs == null)
		{
			cpRoofs = new BooleanParameter("roofs", roofsName, roofsDesc, Boolean.TRUE);
			addControlParameter(cpRoofs);
		}
		cpColumns = (BooleanParameter)fields.get("cpColumns", null);
		if (cpColumns == null)
		{
			cpColumns = new BooleanParameter("columns", columnsName, columnsDesc, Boolean.TRUE);
			addControlParameter(cpColumns);
		}
		cpBeams = (BooleanParameter)fields.get("cpBeams", null);
		if (cpBeams == null)
		{
			cpBeams = new BooleanParameter("beams", beamsName, beamsDesc, Boolean.TRUE);
			addControlParameter(cpBeams);
		}
		cpDoors = (BooleanParameter)fields.get("cpDoors", null);
		if (cpDoors == null)
		{
			cpDoors = new BooleanParameter("doors", doorsName, doorsDesc, Boolean.TRUE);
			addControlParameter(cpDoors);
		}
		cpWindows = (BooleanParameter)fields.get("cpWindows", null);
		if (cpWindows == null)
		{
			cpWindows = new BooleanParameter("windows", windowsName, windowsDesc, Boolean.TRUE);
			addControlParameter(cpWindows);
		}
		cpSpaces = (BooleanParameter)fields.get("cpSpaces", null);
		if (cpSpaces == null)
		{
			cpSpaces = new BooleanParameter("spaces", spacesName, spacesDesc, Boolean.TRUE);
			addControlParameter(cpSpaces);
		}
		cpObjects = (BooleanParameter)fields.get("cpObjects", null);
		if (cpObjects == null)
		{
			cpObjects = new BooleanParameter("objects", objectsName, objectsDesc, Boolean.FALSE);
			addControlParameter(cpObjects);
		}
		cpFurnitures = (BooleanParameter)fields.get("cpFurnitures", null);
		if (cpFurnitures == null)
		{
			cpFurnitures = new BooleanParameter("furnitures", furnituresName, furnituresDesc, Boolean.FALSE);
			addControlParameter(cpFurnitures);
		}
		cpStairs = (BooleanParameter)fields.get("cpStairs", null);
		if (cpStairs == null)
		{
			cpStairs = new BooleanParameter("stairs", stairsName, stairsDesc, Boolean.FALSE);
			addControlParameter(cpStairs);
		}
		cpLightFixtures = (BooleanParameter)fields.get("cpLightFixtures", null);
		if (cpLightFixtures == null)
		{
			cpLightFixtures = new BooleanParameter("lightFixtures", lightFixtureName, lightFixtureDesc, Boolean.FALSE);
			addControlParameter(cpLightFixtures);
		}
		cpRailings = (BooleanParameter)fields.get("cpRailings", null);
		if (cpRailings == null)
		{
			cpRailings = new BooleanParameter("railings", railingName, railingDesc, Boolean.FALSE);
			addControlParameter(cpRailings);
		}
		// Migration turns on the selected class's flag and turns off the other seven of the first
		// eight. For example, a stored SDoor.class selection leaves only cpDoors on among them.
		// Objects, furnitures, stairs, light fixtures and railings keep the values read, or their
		// off defaults if they were created.
		if (selectedClass != null)
		{
			if (selectedClass == SWall.class)
			{
				cpWalls.setValue(Boolean.TRUE);
			}
			else
			{
				cpWalls.setValue(Boolean.FALSE);
			}
			if (selectedClass == SSlab.class)
			{
				cpSlabs.setValue(Boolean.TRUE);
			}
			else
			{
				cpSlabs.setValue(Boolean.FALSE);
			}
			if (selectedClass == SRoof.class)
			{
				cpRoofs.setValue(Boolean.TRUE);
			}
			else
			{
				cpRoofs.setValue(Boolean.FALSE);
			}
			if (selectedClass == SColumn.class)
			{
				cpColumns.setValue(Boolean.TRUE);
			}
			else
			{
				cpColumns.setValue(Boolean.FALSE);
			}
			if (selectedClass == SBeam.class)
			{
				cpBeams.setValue(Boolean.TRUE);
			}
			else
			{
				cpBeams.setValue(Boolean.FALSE);
			}
			if (selectedClass == SDoor.class)
			{
				cpDoors.setValue(Boolean.TRUE);
			}
			else
			{
				cpDoors.setValue(Boolean.FALSE);
			}
			if (selectedClass == SWindow.class)
			{
				cpWindows.setValue(Boolean.TRUE);
			}
			else
			{
				cpWindows.setValue(Boolean.FALSE);
			}
			if (selectedClass == SSpace.class)
			{
				cpSpaces.setValue(Boolean.TRUE);
			}
			else
			{
				cpSpaces.setValue(Boolean.FALSE);
			}
		}
	}

	/**
	 * For each enabled class whose model holds components but no entities of the matching type
	 * class, raises the model-wide issue. Clearing the vector at the start keeps classes recorded
	 * in an earlier run from suppressing check after types have been added.
	 */
	public void preCheck() {
		//this method is for inspecting cases where the model has _no_ types at all

		Model tm = getTargetModel();
		// create the vector that registers the no-types classes
		//(this is needed to stop the main check process for those types)
		if (noTypesAtAllClasses == null) {
			noTypesAtAllClasses = new Vector();
		} else {
			noTypesAtAllClasses.clear();
		}

		if (cpWalls.getBooleanValue()) {
			// A class with no components raises nothing here. A class with at least one type
			// entity is left to the per-entity check, even if many of its components are still
			// untyped.
			if (tm.getComponentCount(SWallType.class, true) == 0) {//none
				if (tm.getComponentCount(SWall.class, true) > 0) {//but some comps
					createNotAtAllIssue(SWall.class);
				}
			}
		}
		if (cpSlabs.getBooleanValue()) {
			if (tm.getComponentCount(SSlabType.class, true) == 0) {//none
				if (tm.getComponentCount(SSlab.class, true) > 0) {//but some comps
					createNotAtAllIssue(SSlab.class);
				}
			}
		}
		if (cpRoofs.getBooleanValue()) {
			if (tm.getComponentCount(SRoofType.class, true) == 0) {//none
				if (tm.getComponentCount(SRoof.class, true) > 0) {//but some comps
					createNotAtAllIssue(SRoof.class);
				}
			}
		}
		if (cpColumns.getBooleanValue()) {
			if (tm.getComponentCount(SColumnType.class, true) == 0) {//none
				if (tm.getComponentCount(SColumn.class, true) > 0) {//but some comps
					createNotAtAllIssue(SColumn.class);
				}
			}
		}
		if (cpBeams.getBooleanValue()) {
			if (tm.getComponentCount(SBeamType.class, true) == 0) {//none
				if (tm.getComponentCount(SBeam.class, true) > 0) {//but some comps
					createNotAtAllIssue(SBeam.class);
				}
			}
		}
		if (cpWindows.getBooleanValue()) {
			if (tm.getComponentCount(SWindowType.class, true) == 0) {//none
				if (tm.getComponentCount(SWindow.class, true) > 0) {//but some comps
					createNotAtAllIssue(SWindow.class);
				}
			}
		}
		if (cpDoors.getBooleanValue()) {
			if (tm.getComponentCount(SDoorType.class, true) == 0) {//none
				if (tm.getComponentCount(SDoor.class, true) > 0) {//but some comps
					createNotAtAllIssue(SDoor.class);
				}
			}
		}
		if (cpSpaces.getBooleanValue()) {
			if (tm.getComponentCount(SSpaceType.class, true) == 0) {//none
				if (tm.getComponentCount(SSpace.class, true) > 0) {//but some comps
					createNotAtAllIssue(SSpace.class);
				}
			}
		}
		if (cpStairs.getBooleanValue()) {
			if (tm.getComponentCount(SStairType.class, true) == 0) {//none
				if (tm.getComponentCount(SStair.class, true) > 0) {//but some comps
					createNotAtAllIssue(SStair.class);
				}
			}
		}
		if (cpFurnitures.getBooleanValue()) {
			if (tm.getComponentCount(SFurnitureType.class, true) == 0) {//none
				if (tm.getComponentCount(SFurniture.class, true) > 0) {//but some comps
					createNotAtAllIssue(SFurniture.class);
				}
			}
		}
		if (cpObjects.getBooleanValue()) {
			if (tm.getComponentCount(SObjectType.class, true) == 0) {//none
				if (tm.getComponentCount(SObject.class, true) > 0) {//but some comps
					createNotAtAllIssue(SObject.class);
				}
			}
		}

		if (cpLightFixtures.getBooleanValue()) {
			if (tm.getComponentCount(SLightFixtureType.class, true) == 0) {//none
				if (tm.getComponentCount(SLightFixture.class, true) > 0) {//but some comps
					createNotAtAllIssue(SLightFixture.class);
				}
			}
		}

		if (cpRailings.getBooleanValue()) {
			if (tm.getComponentCount(SRailingType.class, true) == 0) {//none
				if (tm.getComponentCount(SRailing.class, true) > 0) {//but some comps
					createNotAtAllIssue(SRailing.class);
				}
			}
		}
	}

	/**
	 * Determines if evaluating this constraint is relevant on the current target model.
	 *
	 * @return <code>true</code> if this constraint is relevant on the current target
	 *     model, <code>false</code> otherwise.
	 */
	public boolean isEvaluationPossible()
	{
		// Sums component counts over the enabled classes only, using the factory's current model.
		// For example, with only walls enabled, a model with 100 slabs and no walls gives 0 and
		// returns false.
		Model model = (Model)ProductModelFactory.getInstance().getModel();
		int number = 0;

		if (cpWalls.getBooleanValue())
		{
			number = number + model.getComponentCount(SWall.class, true);
		}
		if (cpSlabs.getBooleanValue())
		{
			number += model.getComponentCount(SSlab.class, true);
		}
		if (cpRoofs.getBooleanValue())
		{
			number += model.getComponentCount(SRoof.class, true);
		}
		if (cpColumns.getBooleanValue())
		{
			number += model.getComponentCount(SColumn.class, true);
		}
		if (cpBeams.getBooleanValue())
		{
			number += model.getComponentCount(SBeam.class, true);
		}
		if (cpDoors.getBooleanValue())
		{
			number += model.getComponentCount(SDoor.class, true);
		}
		if (cpWindows.getBooleanValue())
		{
			number += model.getComponentCount(SWindow.class, true);
		}
		if (cpSpaces.getBooleanValue())
		{
			number += model.getComponentCount(SSpace.class, true);
		}
		if (cpObjects.getBooleanValue())
		{
			number += model.getComponentCount(SObject.class, true);
		}
		if (cpFurnitures.getBooleanValue())
		{
			number += model.getComponentCount(SFurniture.class, true);
		}
		if (cpStairs.getBooleanValue())
		{
			number += model.getComponentCount(SStair.class, true);
		}
		if (cpLightFixtures.getBooleanValue())
		{
			number += model.getComponentCount(SLightFixture.class, true);
		}
		if (cpRailings.getBooleanValue())
		{
			number += model.getComponentCount(SRailing.class, true);
		}		

		// The sum is also zero when every flag is off, since nothing is added.
		if (number == 0)
		{
			return false;
		}

		if (cpWalls.getBooleanValue() || cpSlabs.getBooleanValue() || cpRoofs.getBooleanValue() ||
				cpBeams.getBooleanValue() || cpColumns.getBooleanValue() || cpWindows.getBooleanValue() ||
				cpDoors.getBooleanValue() || cpSpaces.getBooleanValue() || cpStairs.getBooleanValue() ||
				cpFurnitures.getBooleanValue() || cpObjects.getBooleanValue() ||
				cpLightFixtures.getBooleanValue() || cpRailings.getBooleanValue())
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With any flag on, passes the enabled classes, in this fixed order, to
	 * ConstraintUtils.getCommonIrrelevantComment. With all flags off, returns the localized
	 * message saying checking is turned off.
	 */
	public String getIrrelevantComment()
	{
		if  (cpWalls.getBooleanValue() || cpSlabs.getBooleanValue() ||
				cpRoofs.getBooleanValue() || cpBeams.getBooleanValue() || cpColumns.getBooleanValue() ||
				cpWindows.getBooleanValue() || cpDoors.getBooleanValue() || cpSpaces.getBooleanValue() ||
				cpStairs.getBooleanValue() || cpFurnitures.getBooleanValue() ||
				cpObjects.getBooleanValue() || cpLightFixtures.getBooleanValue() ||
				cpRailings.getBooleanValue()) {
			ArrayList classes = new ArrayList();
			if (cpWalls.getBooleanValue()) {
				classes.add(SWall.class);
			}
			if (cpSlabs.getBooleanValue()) {
				classes.add(SSlab.class);
			}
			if (cpRoofs.getBooleanValue()) {
				classes.add(SRoof.class);
			}
			if (cpBeams.getBooleanValue()) {
				classes.add(SBeam.class);
			}
			if (cpColumns.getBooleanValue()) {
				classes.add(SColumn.class);
			}
			if (cpWindows.getBooleanValue()) {
				classes.add(SWindow.class);
			}
			if (cpDoors.getBooleanValue()) {
				classes.add(SDoor.class);
			}
			if (cpSpaces.getBooleanValue()) {
				classes.add(SSpace.class);
			}
			if (cpObjects.getBooleanValue()) {
				classes.add(SObject.class);
			}
			if (cpStairs.getBooleanValue()) {
				classes.add(SStair.class);
			}
			if (cpFurnitures.getBooleanValue()) {
				classes.add(SFurniture.class);
			}
			if (cpLightFixtures.getBooleanValue()){
				classes.add(SLightFixture.class);
			}
			if (cpRailings.getBooleanValue()){
				classes.add(SRailing.class);
			}
			return ConstraintUtils.getCommonIrrelevantComment((Class[])classes.toArray(new Class[classes.size()]));
		}
		return irrelevantComment.getValue();
	}

	/**
	 * Empty body; its only caller is the constructor, which catches and prints anything it throws.
	 */
	public void jbInit() throws Exception
	{
	}
}
