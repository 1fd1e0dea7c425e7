/*
 * Represents an issue item with an id taken from its model's counter, a name, a severity and one
 * or more viewpoints. It is linked to the entities it involves through Involves relations and to
 * other problems through RelatedProblems. The custom readObject accepts older stream layouts: it
 * builds the main viewpoint from separate snapshot bytes, a comment, or a raw pixel block. It then
 * normalizes the viewpoint list and reports the id to the model. The static helpers climb
 * RelatedProblems to a parent and collect the whole group of problems.
 */
package com.renlerex.sae.redox;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.RelatedProblems;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An issue with a name, a severity and viewpoints, related to the entities it involves.
 */
@ExtensionInterface
public class Issue extends Item implements IObject
{
    /**
     * A stream without this field reads as 0, which tells readObject that a pixel block follows
     * the serialized fields.
     */
    private short versionOnStream = 1;
    
    static final long serialVersionUID = -41557306222983605L;
    
    private int id;
	private String name = "";
    
    IssueSeverity severity;
    /** Main viewpoint, also kept in issueViewpoints */ 
    protected IssueViewpoint issueViewpoint = null;
    /** collection of issueViewpoints */
    protected ArrayList<IssueViewpoint> issueViewpoints = null;
    
    private Model model = null;

	/**
	 * Pixels are read in the default ARGB color model, row by row, with offset 0 and scan width
	 * equal to width. For example, width 4 and height 2 use the first 8 ints. The image is redrawn
	 * into a BufferedImage of the requested type.
	 */
	static BufferedImage createImageFromPixels(int width, int height, int imageType, int[] pixels) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		ColorModel colorModel = ColorModel.getRGBdefault();
		Image image = toolkit.createImage(new MemoryImageSource(width, height, colorModel, pixels,
				0, width));
		BufferedImage bufferedImage = new BufferedImage(width, height, imageType);
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.drawImage(image, new AffineTransform(), null);
		g2d.dispose();
		return bufferedImage;
	}

    public IssueSeverity getSeverity()
    {
        return this.severity;
    }
    
    public void setSeverity(IssueSeverity aSeverity)
    {
        this.severity = aSeverity;
    }
    
    protected int getId()
    {
        return this.id;
    }
    
	public String getName() {
    	return this.name;
    }
    
	public void setName(String name) {
        this.name = name;
    }
   
    
    @Override
    public String getDisplayName() {
        return this.getName();  
    }

	@Override
	public String toString()
	{
	        // For example, "Issue.7 (Crack)".
	        return this.getClass().getSimpleName() + "." + this.id + " (" + this.name + ")";
	}
    
    public com.renlerex.sae.redox.Model getModel()
    {
        return this.model;
    }
    
    public Issue(Model model, IssueSeverity severity)
    {
        this.model = model;
        // Each new issue draws the next id from its model, so the model must not be null.
        this.id = model.nextIssueId();
        this.severity = severity;
    }
    
    @Override
    public int compareTo(Object o)
    {
        // Orders by id against issues and categories (using the category's getId2), and sorts
        // after anything else. For example, id 3 against id 5 gives -2.
        if (o instanceof Category)
            return this.id - ((Category)o).getId2();
        if (o instanceof Issue)
            return this.id - ((Issue)o).getId();
        return 1;
    }
    
    @SuppressWarnings("rawtypes")
    public Set getInvolvedEntities()
    {
        return this.getRelated(Involves.class);
    }
    
    @Override
    protected void addRelationsToModel()
    {
        // Relations are registered in the store of the model given at construction.
        addRelationsTo(this.model.getRelationsStore());
    }
    
    /**
     * Removes the Involves relations from this issue to its entities.
     */
    public void removeAllInvolvedEntities()
    {
        unrelate(Involves.class, this.getInvolvedEntities());
    }
    
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Each fields.get names a default that is used when the stream lacks that field, as older
        // layouts do.
        java.io.ObjectInputStream.GetField fields = in.readFields();
        java.io.ObjectStreamClass osc = fields.getObjectStreamClass();
        id = fields.get("id", 0);
        severity = (IssueSeverity)fields.get("severity", IssueSeverity.NORMAL);
        model = (Model) fields.get("model", null);
        name = (String)fields.get("name", "");
        versionOnStream = fields.get("versionOnStream", (short)0);
        if (model != null) {
            // Reports each deserialized id to its model.
            model.registerIssueId(id);
        }
        // A stream that has a main-viewpoint field uses the current layout, and the older
        // snapshot, comment and pixel fields are then ignored.
        if (osc.getField("issueViewpoint") != null) {
            issueViewpoint = (IssueViewpoint)fields.get("issueViewpoint", null);
        }
        else {
            if (osc.getField("snapshotBytes") != null) {
                byte[] snapshotBytes = (byte[])fields.get("snapshotBytes", null);
                if (snapshotBytes != null) {
                    if (issueViewpoint == null) {
                        issueViewpoint = new IssueViewpoint();
                    }
                    issueViewpoint.setSnapshot(new Snapshot(snapshotBytes));
                }
            }
            if (osc.getField("userComment") != null) {
                String userComment = (String)fields.get("userComment", "");
                if (userComment != null) {
                    if (issueViewpoint == null) {
                        issueViewpoint = new IssueViewpoint();
                    }
                    issueViewpoint.setComment(userComment);
                }
            }
            //solution view as image is directly read. The new IssueViewpoints are
            //created from it in the next step
            if (versionOnStream == 0) 
            {
                // The pixel block (width, height, type and then the int array) must be read in
                // this order, or the stream falls out of step.
                int width = in.readInt();
                int height = in.readInt();
                int imageType = in.readInt();
                int[] pixels = (int[])in.readObject();
                
                if (pixels != null) {
                    BufferedImage image = createImageFromPixels(width, height, imageType, pixels);
                	
                	if (issueViewpoint == null) {
                        issueViewpoint = new IssueViewpoint();
                    }
                	issueViewpoint.setSnapshot(new Snapshot(image));
                }
            }
        }
        if(osc.getField("issueViewpoints") != null) 
        {
        	issueViewpoints = (ArrayList<IssueViewpoint>)fields.get("issueViewpoints", null);
        }
        // The list is guaranteed to contain the main viewpoint when it is missing or empty.
        if (issueViewpoint != null) {
            if(issueViewpoints==null) 
            {
            	issueViewpoints = new ArrayList<>(3);
            	issueViewpoints.add(this.issueViewpoint);
            }
            else if(issueViewpoints.isEmpty()) {
                issueViewpoints.add(this.issueViewpoint);
            }
            // Viewpoints without a snapshot are dropped while more than one remains. For example,
            // [A(no snapshot), B, C(no snapshot)] becomes [B]; if the main viewpoint was removed,
            // the first one left becomes main.
            if(issueViewpoints.size() > 1) {
                for (Iterator<IssueViewpoint> it = issueViewpoints.iterator(); it.hasNext();) {
                    IssueViewpoint viewpoint = it.next();
                    if (!viewpoint.hasSnapshot() && issueViewpoints.size() > 1) {
                        it.remove();
                    }
                }
                if (!issueViewpoints.isEmpty() && !issueViewpoints.contains(this.issueViewpoint)) {
                    this.issueViewpoint = issueViewpoints.get(0);
                }
            }
        }
        // Set to the current version because writeObject writes only the default fields, with no
        // pixel block.
        versionOnStream = 1;//current version
    }

    @Override
	public void delete()
    {
        // Viewpoint content is cleared only when no Problem presents this issue; the base delete
        // always runs.
        if (!Problem.isPresentedIn(this)) 
        {
            if(issueViewpoints != null) 
            {
                for (IssueViewpoint vp : issueViewpoints) {
                    vp.clear();
                }
                issueViewpoints.clear();
                issueViewpoints = null;
            }
            if (issueViewpoint != null) 
            {
                issueViewpoint.clear();
                issueViewpoint = null;
            }
        }
        super.delete();
    }
    
    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    public static ProblemStateInterface getParentIssue(ProblemStateInterface object)
    {
        if (object instanceof Item) {
          // The first element of the sorted related set counts as the parent; objects that are not
          // items, or have no such relation, yield null.
          SortedSet related = ((Item)object).getRelated(RelatedProblems.class, false);
          if (!related.isEmpty()) {
            return (ProblemStateInterface)related.first();
          }
        }

        return null;
    }

    public static boolean isParentIssue(ProblemStateInterface object)
    {
        // The object is cast to Item unconditionally, and the result is true when any
        // RelatedProblems relation exists.
        return !((Item)object).getRelated(RelatedProblems.class).isEmpty();
    }

    public static boolean hasParentIssue(ProblemStateInterface object)
    {
        return getParentIssue(object) != null;
    }

    public static Collection<ProblemStateInterface> getAllRelatedProblems(ProblemStateInterface object)
    {
        return getAllRelatedProblems(object, true);
    }

    public static Collection<ProblemStateInterface> getAllRelatedProblems(ProblemStateInterface object, boolean includeObject)
    {
        // Climbs to the topmost parent first, so includeObject adds that root rather than the
        // object passed in. For example, a child C of P yields P's related problems plus P.
        ProblemStateInterface parent = getParentIssue(object);
        if (parent != null) {
          return getAllRelatedProblems(parent, includeObject);
        }

        // The TreeSet orders by compareTo, so problems that compare equal, such as two with the
        // same id, are kept once.
        Collection <ProblemStateInterface> relatedProblems = new TreeSet<>();

        Iterator<?> iterator = ((Item)object).getRelated(RelatedProblems.class).iterator();
        while (iterator.hasNext()) {
          relatedProblems.add((ProblemStateInterface)((Item)iterator.next()));
        }

        if (includeObject) {
          relatedProblems.add(object);
        }

        return relatedProblems;
    }
}
