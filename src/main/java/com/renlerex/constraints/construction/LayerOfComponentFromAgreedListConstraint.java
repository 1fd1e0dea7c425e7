/*
 * Checks that each component sits on a layer allowed for its class and construction type, using an
 * editable table whose rows pair a component class and an optional construction-type pattern with
 * allowed layer names. Each checked entity either gets a wrong-layer issue, a no-layer issue or
 * passes, and every entity with a layer is also tallied by class, layer and type. The rule's
 * lifecycle is ordered: preCheck creates the tally, check runs per entity, postCheck rewrites
 * issue comments with final counts, and getReportParameters turns the tally into a sorted report
 * table cached until the next preCheck. readObject migrates older serialized layouts of the table
 * into the current three-column form.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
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
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.CheckedClassesFilter;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Constraint that checks the layer of components against an agreed layer list
 */
@ExtensionInterface
public class LayerOfComponentFromAgreedListConstraint extends DefaultRule implements
    EntityFilterInterface,
    ParameterChangedListener {
	
	/**
	 * Fixed so that streams written by older layouts still deserialize into this class, which
	 * readObject relies on to migrate them.
	 */
	static final long serialVersionUID = 3007801621215091955L;
	
	/**
	 * Rows are component class, construction-type pattern and allowed layer names, addressed by
	 * the three column constants below.
	 */
	private TableParameter aggreedList = new TableParameter(this, "LayerList",
        new String[]{"componentType", "constructionType", "layer"});
	private BooleanParameter cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
	
	protected final static int COMPONENTTYPECOLUMN = 0;
	protected final static int CONSTRUCTIONTYPECOLUMN = 1;
	protected final static int LAYERCOLUMN = 2;
	/**
	 * Built from the component-type column of the table; it must be rebuilt before accept is used,
	 * because it is transient and starts null after deserialization.
	 */
	private transient CheckedClassesFilter filter = null;
	/**
	 * Per-run tally of NearbyComponent groups; it stays null until preCheck runs, so check must
	 * not be called before it.
	 */
	private transient Vector entries = null;
	/**
	 * Cached report table; it is cleared by preCheck, and getReportParameters rebuilds it only
	 * while it is null.
	 */
	private ConstraintParameter[] conPar = null;
	
	
	/**
	 * Column indexes of the generated report table, not of the agreed list.
	 */
	protected final static int REPLAYERCOLUMN = 0;
	protected final static int REPCLASSCOLUMN = 1;
	protected final static int REPTYPECOLUMN = 2;
	protected final static int REPCOUNTCOLUMN = 3;
	private transient GuardResolver resolver = null;
	
	// Constructor
    public LayerOfComponentFromAgreedListConstraint() {
        // Deserialization does not run this constructor, so readObject sets the same requirement
        // again.
        aggreedList.setDataSourceRequirement(DataSourceRequirements.ALLOWED_CONSTRUCTION_TYPES_AND_LAYERS);
    }
    
    protected Class <? extends Entity> getCheckedClass() {

        // Returns the base entity class; narrowing to the listed classes is done by accept through
        // the filter.
        return SEntity.class;
    }
   
    public void initEntityFilter() {
        // Rebuilds the filter from the current table, so rows edited since the last call take
        // effect.
        filter = new CheckedClassesFilter(aggreedList, COMPONENTTYPECOLUMN);
    }
    
    public EntityFilterInterface getEntityFilter() {
        return this;
    }
   
    /**
     * Accepts what the class filter accepts, except that space groups are rejected while the
     * checkSpaceGroups option is off.
     */
    public boolean accept(Entity o) {
        if (filter.accept(o)) {
            if ((o instanceof SSpace)
                && !cpCheckSpaceGroups.getBooleanValue()
                && ((SSpace) o).isSpaceGroup()) {
                return false;
            }
            return true;
        }
        return false;
    }
	
	protected void initUiComponents() {
	    
	    DefaultTableParameterModel tableModel = aggreedList.getTableModel();
	    
	    tableModel.setColumnClass(COMPONENTTYPECOLUMN, Class.class);
	    tableModel.setColumnClass(CONSTRUCTIONTYPECOLUMN, String.class);
	    tableModel.setColumnClass(LAYERCOLUMN, Layer.class);
	    
	    // One value per table column, handed to the panel helper together with the table
	    // parameter.
	    Object obClassMeta[] = {
	        SWall.class, "*", "*"
	    };

	    TableParameterSettingPanel tableEditor =
	        ConstraintUtils.setComponentTableParameterSettingsPanel(
	            aggreedList,
	            COMPONENTTYPECOLUMN,
	            obClassMeta,
	            false);
	    
	    JTable layerTable = tableEditor.getTable();
	    
	   
	    // response tool to layerlist changes
        if (resolver == null) resolver = new GuardResolver();
        
        // The checkbox panel gets the table model and component column so it can work with the
        // listed component classes.
        cpCheckSpaceGroups.setSettingParameterPanel(new SpaceGroupCheckSettingPanel(cpCheckSpaceGroups, tableModel, COMPONENTTYPECOLUMN));
	    
	    // add response tool to adding and editing
	    aggreedList.getSettingParameterPanel().addConstraintParameterChangedListener(resolver);
	    // enable the space group setting initially
	    resolver.parameterChanged(null);

	    layerTable.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(false));
	    layerTable.setDefaultEditor(String.class, ConstraintUtils.getConstructionTypeCellEditor(tableModel,COMPONENTTYPECOLUMN));
	    LayerListModel llm = new LayerListModel();
	    layerTable.setDefaultEditor(Layer.class, new ComboBoxPanelCellEditor(llm,llm,true));
	    layerTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
	    
	    // This rule listens to table edits so that parameterChanged can re-evaluate whether any
	    // row names the space class.
	    tableEditor.addConstraintParameterChangedListener(this); 
	    
	    // Sets the checkbox state from the current rows, after the resolver's unconditional
	    // enabling above.
	    updateSpaceGroupEnabled();
	    
	    initEntityFilter();

	}
		
	/**
	 * Enables the space-group panel on every change it is told about, whatever the change was.
	 */
	private class GuardResolver implements ParameterChangedListener { 
	    public void parameterChanged(ParameterChangedEvent event) {
	        
	        cpCheckSpaceGroups.getSettingParameterPanel().setEnabled(true);
	    }
	}
	
	/**
	 * Orders NearbyComponent entries by layer name, then localized class name, then type; for
	 * example layer "A" sorts before layer "B", and two "A" walls compare by type string. Any pair
	 * that is not two NearbyComponent objects compares as equal.
	 */
	class DimensionRequirementSettingPanel implements Comparator {
	    public int compare(Object o1, Object o2) {
	        int result = 0;
	        if (o1 instanceof NearbyComponent 
	                && o2 instanceof NearbyComponent) { 
	            NearbyComponent l1 = (NearbyComponent) o1;
	            NearbyComponent l2 = (NearbyComponent) o2;
	            String s1 = SEntity.getLocalizedClassName(l1.getComponentClass());
	            String s2 = SEntity.getLocalizedClassName(l2.getComponentClass());
	            String t1 = l1.getType();
	            String t2 = l2.getType();
	            String pr1 = l1.getLayer().name.getStringValue();
	            String pr2 = l2.getLayer().name.getStringValue();
	            if (pr1.equals(pr2)) {
	                if (s1.equals(s2)) {
	                    result = t1.compareTo(t2);
	                } else {
	                    result = s1.compareTo(s2);
	                }
	            } else {
	                result = pr1.compareTo(pr2);
	            }
	        }
	        return result;
	    }
	}
	 
	/**
	 * Special kind of List for IFC Layers
	 */
	private static class LayerListModel extends AbstractComboBoxPanelModel {

        private static final long serialVersionUID = 1L;

        @Override
        protected Class getInfoClass() {

            return Layer.class;
        }

        @Override
        protected Object getInfoValue(Object value) {

            Layer layer = (Layer) value;
            return layer.name.getStringValue();
        }
    }  
	
	/**
	 * Custom deserialization that reads fields by name, so missing or renamed fields from older
	 * layouts can be handled. Transient fields such as filter, entries and resolver are not
	 * restored here and stay null until the normal setup calls rebuild them.
	 */
	private void readObject(ObjectInputStream s) {
        Object obj;
       
        try {
            ObjectInputStream.GetField objFields = s.readFields(); 
            ObjectStreamClass streamClass = objFields.getObjectStreamClass();

            // Older streams stored the checked component class in a separate parameter; SWall is
            // used when that field is absent.
            Class componentType = SWall.class;
            if (streamClass.getField("componentType")!=null) {
                obj = objFields.get("componentType", null);
                ComponentParameter componentTypeC = (ComponentParameter) obj;
                componentType = (Class) componentTypeC.getEnumValue().getSelectedItem();
                // The obsolete parameter is unregistered so it no longer appears among the rule's
                // controls.
                removeControlParameter(componentTypeC);
            }
            
            
            obj = objFields.get("aggreedList", null);
            aggreedList = (TableParameter) obj;
            
            
            // create common table parameter with 3 columns
            if (aggreedList.getColumnNames().length < 2) {
                
                TableParameter oldAggreedList = (TableParameter) objFields.get("aggreedList", null);
                aggreedList = new TableParameter(this, "LayerList",
                        new String[]{"componentType", "constructionType", "layer"});
                
                DefaultTableParameterModel model = aggreedList.getTableModel();
                DefaultTableParameterModel oldModel = oldAggreedList.getTableModel();
                
                for (int i=0; i< oldModel.getRowCount();i++) {
                    Vector newRow = new Vector();
                    newRow.add(COMPONENTTYPECOLUMN, componentType);
                    newRow.add(CONSTRUCTIONTYPECOLUMN, "");
                    newRow.add(LAYERCOLUMN, oldModel.getValueAt(i, 0));
                    model.addRow(newRow);
                }
                
                removeControlParameter(oldAggreedList);
            }

            // Field initializers do not run during deserialization, so a stream without this field
            // would otherwise leave the option null.
            if (streamClass.getField("cpCheckSpaceGroups")==null)
                cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
            else
                cpCheckSpaceGroups = (BooleanParameter) objFields.get("cpCheckSpaceGroups", null);
            
            if (!getEntityClass().equals(SEntity.class)) {
                setEntityClass(SEntity.class);
            }
            // A table stored under the old name ID is copied into a new parameter with the current
            // ID, and the old one is unregistered.
            if ("constructionTypeList".equals(aggreedList.getNameID())) {
                TableParameter newAggreedList = new TableParameter(this, "LayerList",
                        new String[]{"componentType", "constructionType", "layer"});
                newAggreedList.setValue(aggreedList.getValue());  
                removeControlParameter(aggreedList);
                aggreedList = newAggreedList;
            }
            
            conPar = (ConstraintParameter[]) objFields.get("conPar", null);
            
            aggreedList.setDataSourceRequirement(DataSourceRequirements.ALLOWED_CONSTRUCTION_TYPES_AND_LAYERS);
            
        } catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged even though readObject declares no
            // exceptions.
            throw sneakyThrow(e);
        }
    }   

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public void parameterChanged(ParameterChangedEvent event) {
        ConstraintParameterSettingPanel sContent = (ConstraintParameterSettingPanel) event.getSource();
        // Only edits to the agreed list affect whether the space-group option makes sense.
        if (sContent.getParameter() == aggreedList) {
            updateSpaceGroupEnabled();
        }
    }
   
    /**
     * Enables the space-group option only if some row's component class is exactly SSpace; rows
     * with an empty class cell are skipped.
     */
    private void updateSpaceGroupEnabled() {
        
        DefaultTableParameterModel tableModel = aggreedList.getTableModel();
        
        boolean spaceFound = false;
        for (int i=0;i<tableModel.getRowCount();i++)
            if (tableModel.getValueAt(i, COMPONENTTYPECOLUMN)!=null) 
                if (tableModel.getValueAt(i, COMPONENTTYPECOLUMN).equals(SSpace.class)) {
                    spaceFound = true;
                    break;  
                }
        cpCheckSpaceGroups.getSettingParameterPanel().setEnabled(spaceFound);

    }
	 
		 
	/**
	 * Overriden methods from DefaultRule follow
	 */
	 

    /**
     * @return an array of ConstraintParameters that this Rule uses
     */
	public ConstraintParameter[] getControlParameters() {
		// A new array is returned on each call, holding the two user-editable parameters.
		return new ConstraintParameter[]{
			aggreedList,
			cpCheckSpaceGroups
			}; 
		
	}
	    
    /**
     * Checks if the evaluation is possible.
     * 
     * @return true if the model has layers and components of checked types
     */
    public boolean isEvaluationPossible() {
        Model model = getTargetModel();
        int componentCount = 0;
        // A model with no layers cannot be evaluated at all.
        if (model.getComponentCount(Layer.class, true)==0) return false;
        
        // The filter is rebuilt so the classes counted reflect the current table.
        initEntityFilter();
        
        if (filter.getClasses()!=null) {
            Iterator it = filter.getClasses().iterator();
            // The loop stops at the first class with any components, since one is enough to answer
            // true; null class entries are skipped.
            while (it.hasNext() && componentCount==0)  {
                Class clazz = (Class) it.next();
                if (clazz!=null) 
                componentCount += model.getComponentCount(clazz, true);
            }
        }
        
        return (componentCount > 0);
    }
    
	public String getIrrelevantComment() {
	    // The no-layers message takes priority; otherwise the common message lists the classes
	    // from the freshly built filter.
	    if (getTargetModel().getComponentCount(Layer.class, true)==0)
	        return getString("IRRELEVANT.noLayers");
        initEntityFilter();
        return ConstraintUtils.getCommonIrrelevantComment(
            filter.getClasses().toArray(new Class[filter.getClasses().size()]));
    }
    
	// define equality of an element to one in vector
	class NearbyComponent {
	    transient String type;
	    transient Class componentClass;
	    transient Layer layer;
	    transient HashSet entities;
	    
	    NearbyComponent(String type, SEntity entity, Layer layer) {
	        this.type = type;
	        this.componentClass = entity.getClass();
	        this.layer = layer;
	        this.entities = new HashSet();
	        entities.add(entity);
	    }
	    
	    public int getCount(){
	        return entities.size();
	    }
	    public Layer getLayer(){
	        return layer;
	    }
	    public Class getComponentClass(){
	        return componentClass;
	    }
	    public String getType(){
	        return type;
	    }
	    public void add(SEntity entity) {
	        entities.add(entity);
	    }
	    /**
	     * Class, layer and type must all be equal; a subclass of componentClass does not match.
	     */
	    public boolean matches(Class clazz, Layer l, String t) {
	        return (clazz.equals(componentClass)
	                && l.equals(layer)
	                && t.equals(type));
	    }
	}
	
    /**
     * This method is called once for each Entity
     * 
     * @param component component
     */  
    public void check(Entity component) {
    	
        // Components without a layer get a no-layer issue and are left out of the report tally.
        Layer layer = (Layer)IdentificationType.LAYER.getValue(component);
        if (layer==null) {
            reportNoLayers((SEntity)component);
        } else {
            checkWrongLayer(layer.name.getStringValue(), (SEntity)component); 
            addToNearbyComponents((SEntity)component, layer); 
        }
    }
    
    /**
     * A row applies when its class cell equals the entity's exact class and its construction-type
     * cell matches the entity's type. The component passes if any applying row's layer cell
     * includes the layer name. If no row applies, the component is not covered and nothing is
     * reported, so an issue appears only when at least one row applies and none allows the layer.
     */
    private void checkWrongLayer(String layerName, SEntity entity) {
        // the check whether layerName equals one of allowed names
        boolean appropriateLayerName = false;
        boolean notIgnored = false;
        DefaultTableParameterModel dm = aggreedList.getTableModel();
        for (int i=0;i<dm.getRowCount();i++) {
            // Rows without a component class cannot apply and are skipped.
            if (dm.getValueAt(i, COMPONENTTYPECOLUMN) == null) continue;
            if (dm.getValueAt(i, COMPONENTTYPECOLUMN).equals(entity.getClass())
                    && isTypeMatch(entity, (String) dm.getValueAt(i, CONSTRUCTIONTYPECOLUMN))) {
                notIgnored = true; // ignore check if entity is not ruled by any list
                String allowedLayerNames = (String) dm.getValueAt(i, LAYERCOLUMN);
                if (allowedLayerNames != null) {
                    if (ConstraintUtils.isValueIncluded(allowedLayerNames, layerName, false)) {
                        appropriateLayerName = true;
                        break;
                    }
                }
            }
        }
        if (appropriateLayerName) return; // component is OK
        if (!notIgnored) return; // component is not covered by the list
        
        // problem found - create issue 
        
        String type = entity.getType(true);
        
        // Message arguments are the layer name, the entity type and the localized class name, in
        // that order.
        Object obMeta[] = {
                layerName, type, SEntity.getLocalizedClassName(entity.getClass())
        };
        
        // Issues are grouped by class in the category, by class and type in the sub-category, and
        // by class, type and layer name in the problem key.
        ProblemCategory category = getCategory("WrongLayer"+entity.getClass().toString());
        category.setName(MessageFormat.format(getString("WrongLayerCat"), obMeta));
        ProblemCategory categorySub = getCategory("WrongLayer"+entity.getClass().toString()+" " + type);
        categorySub.setName(MessageFormat.format(getString("WrongLayerSubCat"), obMeta));
        category.addSubCategory(categorySub);
        
        Problem wrongLayer = createProblem(
                "WrongLayer"+entity.getClass().toString()+" " + type + "_ " + layerName,
                IssueSeverity.MAJOR);
        wrongLayer.setName(MessageFormat.format(getString("WrongLayerName"), obMeta));
        wrongLayer.addEntity(entity);
        wrongLayer.setGeneratedComment(MessageFormat.format(getString("WrongLayerDesc"), obMeta));
        categorySub.addIssue(wrongLayer);
    }
    
    /**
     * The second argument receives the construction-type cell of a row; a null or blank cell
     * matches every entity, otherwise the entity's type must be included in it.
     */
    private boolean isTypeMatch(SEntity entity, String layerName) {
        if (layerName==null) return true;
        if (layerName.trim().isEmpty()) return true;
        return ConstraintUtils.isValueIncluded(layerName, entity.getType(true), false);
    }
    
    /**
     * Linear scan of the tally: the first group matching class, layer and type takes the entity;
     * otherwise a new group is appended, so groups keep first-seen order until the report sorts
     * them.
     */
    private void addToNearbyComponents(SEntity entity, Layer layer) {
        boolean found = false;
        Enumeration e = entries.elements();
        String type = entity.getType(true);
       
        while (e.hasMoreElements()) {
            NearbyComponent com= (NearbyComponent) e.nextElement();
            if (com.matches(entity.getClass(), layer, type)) {
                com.add(entity);
                found = true;
                break;
            }
        }
        if (!found) {
            NearbyComponent com = new NearbyComponent(type, entity, layer);
            entries.add(com);
        }
    }
    
    /**
     * Same category and sub-category structure as wrong-layer issues, but one problem per class
     * and type, since there is no layer name to add.
     */
    private void reportNoLayers(SEntity entity) {
        
        String type = entity.getType(true);
            
            // The empty first argument takes the place of the missing layer name.
            Object obMeta[] = {
                    "", type, SEntity.getLocalizedClassName(entity.getClass())
            };
            
            ProblemCategory category = getCategory("NoLayers"+entity.getClass().toString());
            // Unlike the others, this name is formatted through getString's argument overload
            // instead of MessageFormat.
            category.setName(getString("NoLayersCat", obMeta));
            ProblemCategory categorySub = getCategory("NoLayers"+entity.getClass().toString()+" " + type);
            categorySub.setName(MessageFormat.format(getString("NoLayersSubCat"),obMeta));
            category.addSubCategory(categorySub);
            
            // Keyed by class and type, like the sub-category, so entities of different classes
            // with the same type get separate keys.
            Problem noLayers = createProblem("NoLayers"+entity.getClass().toString()+" " + type, IssueSeverity.NORMAL);
            noLayers.setName(MessageFormat.format(getString("NoLayersName"), obMeta));
            noLayers.addEntity(entity);
            noLayers.setGeneratedComment(MessageFormat.format(getString("NoLayersDesc"), obMeta));
            categorySub.addIssue(noLayers);
    }
    
   // creates new Vector to hold entities
    public void preCheck() {
    	// The tally is reused across runs; clearing it keeps counts from a previous run out of the
    	// next report.
    	if (entries == null) {
			entries = new Vector();
		} else {
			entries.clear();
		}
    	// Drops the cached report so getReportParameters builds it again from this run's tally.
    	conPar = null;
    }
    
    /**
     * This method is called after check is run
     */  
    public void postCheck() {
        
        
        // Regenerates each issue's comment after all entities have been checked, so the text can
        // include the final entity count. Values come from the first involved entity, and problems
        // with no entities are left unchanged.
        Iterator it = getCategories().iterator();
        
        while (it.hasNext()) {
            Category category = (Category) it.next();
            Iterator itp = category.getIssues().iterator();
            while (itp.hasNext()) {
                Problem p = (Problem) itp.next();
                int count = p.getAllInvolvedEntities().size();
                
                if (count>0) {
                    SEntity entity = (SEntity) p.getAllInvolvedEntities().toArray()[0];
                    String localizedClassName = entity.getLocalizedClassName();
                    String type = entity.getType(true);
                
                    // The key prefix set in reportNoLayers or checkWrongLayer selects which
                    // description pattern to use.
                    if (((String) p.getKey()).startsWith("NoLayers")) {
                        // Here the arguments are count, localized class name and type, unlike the
                        // order used when the issue was created.
                        Object obMeta[]  = {
                                Integer.toString(count), 
                                localizedClassName, 
                                type
                        };
                        
                        p.setGeneratedComment(MessageFormat.format(getString("NoLayersDesc"), obMeta));
                    } else {
                        // The layer is read again from the first entity, because the problem
                        // itself does not keep it.
                        String layer = 
                            ((Layer)IdentificationType.LAYER.getValue(entity)).name.getStringValue();
                        
                        Object obMeta[] = {
                          Integer.toString(count), 
                          localizedClassName, 
                          type,
                          layer
                        };
                        
                        p.setGeneratedComment(MessageFormat.format(getString("WrongLayerDesc"), obMeta)); 
                    }
                }
                
            }
        }
    }
    
    
    /**
     * Implementation of ConstraintReport 
     */  
    
    public ConstraintParameter[] getReportParameters() {
        // No report is produced before a check has run, when evaluation is not possible, or when
        // there is no target model.
        if (!isChecked()) {
			return null;
		}
        if (!isEvaluationPossible()) return null;
        if (getTargetModel() == null) {
			return null;
		}
        
        // The report is built once per run from the tally and reused on later calls until preCheck
        // clears it.
        if (conPar==null) {
        
        final int columnCount = 4;  
        
        NearbyComponent[] nearbyComponents = (NearbyComponent[])entries.toArray(new NearbyComponent[entries.size()]);
  
        // Sorting by layer, class and type makes rows of the same layer adjacent; for example,
        // tallies (B, wall, Ext, 3) and (A, wall, Int, 2) come out with the A row first.
        Arrays.sort(nearbyComponents, new DimensionRequirementSettingPanel());
        
        Vector elements = new Vector();
        for (int i = 0; i < nearbyComponents.length; i++) {
            Vector oneElement = new Vector(columnCount); 
            oneElement.ensureCapacity(columnCount);
            oneElement.add(REPLAYERCOLUMN, nearbyComponents[i].getLayer().name.getStringValue());
            oneElement.add(REPCLASSCOLUMN, 
                SEntity.getLocalizedClassName(nearbyComponents[i].getComponentClass()));
       
            oneElement.add(REPTYPECOLUMN, nearbyComponents[i].getType());
            oneElement.add(REPCOUNTCOLUMN, new Integer(nearbyComponents[i].getCount()));
            elements.add(oneElement);
        }
       
		TableParameter reportParameter = new TableParameter(this, "layerReport", new String[]{
						"Layer", "Component", "Type", "Count"});

        DefaultTableParameterModel dm = reportParameter.getTableModel();
        dm.setDataVector(elements);

        
        // Marking the count column as Integer lets the table treat it as numbers, not text.
        dm.setColumnClass(REPCOUNTCOLUMN, Integer.class);
        
        this.conPar = new ConstraintParameter[] {reportParameter};
        }
        return this.conPar;
    }
    
    /**
     * Attemps to fill the parameter list from a GreenoxDataSource.
     */
    public void convertDataSourceSolution(
        DataSourceSolution solution,
        TableParameter paramToFill) {

        // Get Greenox data source table.
        DefaultTableParameterModel solutionTableModel = solution.getTableModel();
        // Get parameter model.
        DefaultTableParameterModel dm = paramToFill.getTableModel();
        // First clear all the rows from model.
        dm.setRowCount(0);
        
        // Copies data-source rows into the table as class, construction type and layer name. Rows
        // with a blank type, a blank layer name or a type that cannot be resolved to a class are
        // skipped, and a null construction type becomes "", which matches every entity. For
        // example, a row with a known type, a null construction type and layer "A-WALL" becomes
        // [its class, "", "A-WALL"].
        for (int i = 0; i < solutionTableModel.getRowCount(); ++i) {
            // Get Strings from row.
            String ifcType = (String) solutionTableModel.getValueAt(i, 0);
            String constructionType = (String) solutionTableModel.getValueAt(i, 1);
            String layerName = (String) solutionTableModel.getValueAt(i, 2);

            if (ifcType == null || ifcType.trim().isEmpty()) {
            	continue; // Component type needs to be defined to allow filtering by type
            }
            
            if (layerName == null || layerName.trim().isEmpty()) {
            	continue; // Layer name needs to be defined. Constructiontype is optional.
            }
            
            // get class corresponding to string
            Class c = BuildingIndustryDomains.getClass(ifcType);
            if (c == null) {
            	continue; // Specified type not known, row cannot be handled
            }
            
            if (constructionType == null) {
            	constructionType = ""; // Construction type is optional
            }
            // set values in parameter
            Vector row = new Vector();
            row.add(0, c);
            row.add(1, constructionType);
            row.add(2, layerName);
            dm.addRow(row);
        }
    }
}
