package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

/**
 * Viewing point required by {@link Issue}.
 */
@ExtensionInterface
public class IssueViewpoint implements Serializable
{
    /**
     * Fixed so that saved viewpoints stay readable. The custom readObject and writeObject depend
     * on old streams matching this class.
     */
    private static final long serialVersionUID = 3256438110094111797L;

    /** Animation key frame for VisualizationPlugin. */
    private AnimationKeyFrame animationKeyFrame = null;
    
    /** Visualization data for VisualizationPlugin. */
    private Visualization visualization = null;
    
    /** Plain-text form of the comments, only set during serialization. */
    private String comment = null;

    /** XML form of the comments, only set during serialization. */
    private String xmlComments = null;

    /** The viewpoint comments. */
    private transient CommentSupport comments = null;

    /** Snapshot of view to be saved. */
    private Snapshot snapshot = null;

    /** Indicates whether the viewpoint is used in presentation. */
    private boolean isUsedInPresentation = true;

    /** Location of the viewpoint. */
    private String location = null;
    
    /** ID */
    private UUID guid = UUID.randomUUID();
    
    /** Manual index determining the viewpoint order in presentation. */
    private transient Integer index = 0;
    
    /** Constant used for creating a visualization task. */
    private static final ShowViewpointTask showTask = new ShowViewpointTask();
    
    public IssueViewpoint()
    {
    }
    
    public IssueViewpoint(IssueViewpoint viewpoint)
    {
        set(viewpoint);
    }
    
    public void set(IssueViewpoint viewpoint)
    {
        copyFrom(viewpoint, false);
    }
    
    public IssueViewpoint(IssueViewpoint viewpoint, boolean merging)
    {
        copyFrom(viewpoint, merging);
    }
    
    void copyFrom(IssueViewpoint viewpoint, boolean merging)
    {
        // Without merging, or when there are no comments yet, the comments are replaced by a copy.
        // Otherwise the other viewpoint's comments are merged into the existing ones.
        if (!merging || comments == null) {
            comments = new CommentSupport(viewpoint.getComments(), merging);
        } else {
            getComments().merge(viewpoint.getComments());
        }
        this.snapshot = viewpoint.getSnapshot();
        this.animationKeyFrame = viewpoint.getAnimationKeyFrame();
        
        isUsedInPresentation = viewpoint.isUsedInPresentation;
        
        // The source's visualization is copied, so each viewpoint owns and may delete its own
        // instance.
        replaceVisualization(viewpoint.getVisualization(), true);
        location = viewpoint.location;

        // When merging, the ID is taken over from the other viewpoint
        if (merging) {
            this.guid = viewpoint.guid;
        }
    }

    /**
     * Sets the viewpoint comments.
     *
     * @param comments The comments to set
     */
    public void setComments(CommentSupport comments) 
    {
        this.comments = comments;
    }
    
    /**
     * Returns the viewpoint comments.
     *
     * @return the comments
     */
    public CommentSupport getComments() 
    {
        // Comments are created lazily, so this never returns null.
        if (comments == null) {
            comments = new CommentSupport();
        }
        return comments;
    }

    /**
     * Reads this object from the given input stream.
     * 
     * @param in The input stream for reading this object
     * @throws IOException Thrown to indicate that I/O failure occurred
     * @throws ClassNotFoundException Thrown to indicate that there is no corresponding class
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // default for streams that do not contain this field
        isUsedInPresentation = true;

        in.defaultReadObject();

        // The XML form wins over the plain text when both are present.
        if (xmlComments != null) {
            this.comments = new CommentSupport(xmlComments);
        } else if (this.comment != null) {
            // plain comment string not null, we will import the content
            this.comments = new CommentSupport(this.comment);
        }
        xmlComments = null;
        comment = null;

        // sets an ID if still null
        if (guid == null) {
            // Streams without an ID get a fresh random one.
            guid = UUID.randomUUID();
        }
    }
    /**
     * Writes this object into the given output stream.
     * 
     * @param out The output stream for writing this object
     * @throws IOException Thrown to indicate that I/O failure occurred
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // the comments are written both as plain text and as XML
        if (this.comments != null && !this.comments.isEmpty()) {
            this.comment = this.comments.toString();
            this.xmlComments = this.comments.convertToXML();
        }

        out.defaultWriteObject();
        // Cleared right after writing, so only the transient comments hold the data in memory.
        this.comment = null;
        this.xmlComments = null;
    }

    /**
     * Returns the animation key frame.
     * 
     * @return The animation key frame
     */
    public AnimationKeyFrame getAnimationKeyFrame() 
    {
        return animationKeyFrame;
    }
    
    /**
     * Sets the viewpoint animation keyframe from Java3dPlugin.
     *
     * @param animationKeyFrame The {@link AnimationKeyFrame} frame of the Java3dPlugin.
     */
    public void setAnimationKeyFrame(AnimationKeyFrame animationKeyFrame) 
    {
        this.animationKeyFrame = animationKeyFrame;
    }
    
    /**
     * Returns the viewpoint snapshot.
     *
     * @return The snapshot of the viewpoint
     */
    public Snapshot getSnapshot()
    {
        return snapshot;
    }
    
    /**
     * Sets the snapshot of the viewpoint.
     *
     * @param snapshot The snapshot to set
     */
    public void setSnapshot(Snapshot snapshot)
    {
        this.snapshot = snapshot;
    }
    
    /**
     * Returns {@code true} if this viewpoint is used in presentation.
     *
     * @return The boolean value indicating whether this viewpoint is used in presentation
     */
    boolean isUsedInPresentation()
    {
        return isUsedInPresentation;
    }
    
    /**
     * Sets whether this viewpoint is used in presentation. Default is {@code true}.
     *
     * @param isUsedInPresentation The boolean value indicating whether this viewpoint 
     * is used in presentation
     */
    void setUsedInPresentation(boolean isUsedInPresentation)
    {
        this.isUsedInPresentation = isUsedInPresentation;
    }
    
    /**
     * Returns the actual visualization object of this viewpoint.
     *
     * @return The {@link Visualization} object of this viewpoint
     */
    public Visualization getVisualization()
    {
        // A visualization deleted elsewhere reads as absent.
        return hasVisualization() ? visualization : null;
    }
    
    /**
     * Sets the actual visualization object of this viewpoint.
     *
     * @param visualization The visualization to set
     */
    public void setVisualization(Visualization visualization)
    {
        replaceVisualization(visualization, true);
    }
    
    /**
     * Replaces the actual visualization object of this viewpoint.
     *
     * @param visualization The visualization to set
     * @param copy Indicates whether a new visualization object will be created
     */
    private void replaceVisualization(Visualization visualization, boolean copy)
    {
        // Only set the visualization to this viewpoint if it's not deleted 
        // This object will also be allowed to be null
        if ( this.visualization != null && this.visualization != visualization )
        {
            // The old visualization is owned by this viewpoint and is deleted when replaced by a
            // different one.
            this.visualization.delete();
        }            
        if (visualization != null && !visualization.isDeleted()) {
            // With copy false, the given instance itself is taken over.
            this.visualization = (copy) ? new Visualization(visualization) : visualization;
        } else {
            this.visualization = null;
        }
    }
    
    /**
     * Returns the location of this viewpoint.
     *
     * @return The location of this viewpoint.
     */
    public String getLocation()
    {
        return location;
    }
    
    /**
     * Sets the location of this viewpoint.
     *
     * @param location The location of this viewpoint.
     */
    public void setLocation(final String location)
    {
        this.location = location;
    }
    
    /**
     * Clears the viewing point.
     */
    public void clear()
    {
        comments = null;
        snapshot = null;
        animationKeyFrame = null;
        // Clearing also takes the viewpoint out of the presentation, while new viewpoints start
        // included.
        isUsedInPresentation = false;
        replaceVisualization((Visualization) null, false);
    }
    
    /**
     * Updates this viewpoint information from the current ui.
     * 
     * @param model The model of the Issue that shall be updated
     */
    public void update(Model model)
    {
        update(model, true);
    }

    /**
     * Updates this viewpoint information from the current ui.
     * 
     * @param model The model of the Issue that shall be updated
     * @param captureOnlyViewport Passed on to the snapshot capture
     */
    public void update(Model model, boolean captureOnlyViewport)
    {
        Canvas canvas = Java3dPlugin.getInstance().getCanvas();
        if (canvas != null) {
            // The snapshot and key frame are only refreshed when a canvas exists.
            BufferedImage capture = Snapshot.capture(canvas.getComponent(), captureOnlyViewport);
            setSnapshot(new Snapshot(capture));
            
            AnimationKeyFrame animationKeyFrame = 
                Java3dPlugin.getInstance().getCamera().getAnimationKeyFrame(1000L, false);
            setAnimationKeyFrame(animationKeyFrame); // Use Java3dPlugin API to get animation key frame.
            
            if (capture != null) {
                // Flushing releases cached image resources; the image's pixel data remains
                // available.
                capture.flush();
            }
        }
        // The visualization is refreshed even without a canvas, and the newly created one is taken
        // over without copying.
        Visualization actualVisualization = VisualizationPlugin.getInstance().createVisualization(model);
        replaceVisualization(actualVisualization, false);
    }
    
    /**
     * Shows the viewpoint in the UI.
     */
    public void show()
    {
        Camera camera = Java3dPlugin.getInstance().getCamera();
        if (camera != null) {
            AnimationKeyFrame viewKeyFrame = getAnimationKeyFrame();
            if (viewKeyFrame != null) {
                camera.animate(viewKeyFrame);
            }
            
            // showTask is shared by all viewpoints. The lock keeps concurrent show calls from
            // interleaving the assignment and the submission.
            synchronized (showTask) {
                showTask.viewpoint = this;
                VisualizationPlugin.getInstance().getVisualizer().visualize(showTask);
            }
        }
    }
    
    /**
     * Checks whether comments are defined.
     *
     * @return {@code true} if comments are defined; {@code false} otherwise
     */
    public boolean hasComments()
    {
        return (comments != null && !comments.isEmpty());
    }
    
    /**
     * Checks whether snapshot is defined.
     *
     * @return {@code true} if snapshot is defined; {@code false} otherwise
     */
    public boolean hasSnapshot()
    {
        return (snapshot != null);
    }
    
    /**
     * Checks whether visualization is defined.
     *
     * @return {@code true} if visualization is defined; {@code false} otherwise
     */
    public boolean hasVisualization()
    {
        return (visualization != null && !visualization.isDeleted());
    }
    
    /**
     * Checks whether frame is defined.
     *
     * @return {@code true} if frame is defined; {@code false} otherwise
     */
    public boolean hasAnimationKeyFrame()
    {
        return (animationKeyFrame != null);
    }

    /**
     * Erase all the comments on this viewpoint.
     */
    public void clearComments()
    {
        if (comments != null) {
            comments.clear();
            comments = null;
        }
    }

    /**
     * Adds a comment to this viewpoint.
     *
     * @param comment The comment to add
     */
    public void setComment(String comment)
    {
        if (this.comments == null) {
            this.comments = new CommentSupport();
        }
        this.comments.add(new Comment(comment));
    }
    
    /**
     * Returns the viewpoint ID as a string.
     *
     * @return The ID of the viewpoint
     */
    public  String getGuid()
    {
        if (this.guid == null) {
            guid = UUID.randomUUID();
        }
        return guid.toString();
    }
    
    /**
     * Sets the ID of the viewpoint from a string.
     *
     * @param id The ID of the viewpoint
     */
    public void setGuid(String id)
    {
        // Null clears the ID. getGuid and readObject then generate a new random one.
        if (id != null) {
            try {
                this.guid = UUID.fromString(id);
            } catch (Exception bad) {
                // An unparsable ID is only printed and leaves the previous ID in place.
                bad.printStackTrace();
            }
        } else {
            this.guid = null;
        }
    }
    
    /**
     * Returns the issue viewpoint of the given {@link ProblemStateInterface}, or the one
     * of its parent issue if it has one.
     *
     * @param problemState The problem state of concern
     * @return The issue viewpoint
     */
    public static IssueViewpoint getIssueViewpoint(ProblemStateInterface problemState)
    {
        final ProblemStateInterface parentIssue = Issue.getParentIssue(problemState);
        // A parent issue's viewpoint takes precedence over the state's own.
        return (parentIssue != null ? parentIssue.getIssueViewpoint() : problemState.getIssueViewpoint());
    }
    
    /**
     * Merges a copy of the given viewpoint with this one. The new data overrides the old one.
     *
     * @param viewpoint The viewpoint to be merged with this one
     */
    public void merge(IssueViewpoint viewpoint)
    {
        copyFrom(viewpoint, true);
    }
    
    /**
     * Returns the manual index determining the viewpoint order in presentation.
     *
     * @return The index of the viewpoint.
     */
    public Integer getIndex()
    {
        return index;
    }
    
    /**
     * Sets the manual index determining the viewpoint order in presentation.
     *
     * @param index The index of the viewpoint.
     */
    public void setIndex(Integer index)
    {
        this.index = index;
    }
    
    /**
     * Used for showing viewpoint in UI.
     */
    private static class ShowViewpointTask extends VisualizationTask
    {
        /** The viewpoint to show. */
        private IssueViewpoint viewpoint = null;
         
        /**
         * Visualize the viewpoint.
         *
         * @param visualizer The visualization object to use.
         */
        @Override
        public void visualize(VisualizationInterface visualizer) 
        {
            if (viewpoint != null) { 
                final Visualization visualization = viewpoint.getVisualization();
                if (visualization != null) {
                    visualizer.visualize(visualization);
                }
            }
            // Reset after use so the shared task does not keep the last viewpoint reachable.
            viewpoint = null;
        }
    }

    /**
     * Comparator used for comparing viewpoints.
     */
    public static final Comparator<IssueViewpoint> VIEWPOINT_COMPATOR =
        new Comparator<IssueViewpoint>() {

            @Override
            public int compare(final IssueViewpoint viewpoint1, final IssueViewpoint viewpoint2) {
                final Integer index1 = viewpoint1.getIndex();
                final Integer index2 = viewpoint2.getIndex();

                int result = 0;
                // Index order applies only when both indexes are set. For example, indexes 2 and 5
                // give -3, so the first sorts first.
                if (index1 != null && index2 != null) {
                    result = index1 - index2;
                }
                if (result == 0) {
                    // getComments creates empty comment holders as a side effect of comparing.
                    final Comment comment1 = viewpoint1.getComments().getOldestComment();
                    final Comment comment2 = viewpoint2.getComments().getOldestComment();
                    // A viewpoint without comments counts as time 0, so it sorts before commented
                    // ones on a tie.
                    long time1 = 0, time2 = 0;
                    if (comment1 != null) {
                        time1 = comment1.getTime();
                    }
                    if (comment2 != null) {
                        time2 = comment2.getTime();
                    }
                    if (time1 > time2) {
                        result = 1;
                    } else if (time1 == time2) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                }
                return result;
            }
    };
}
