/*
 * Keeps an ordered collection of slides attached to a model object through Refers relations, with
 * each slide's position held in its sorter key. createSlide, createEmptySlide and insertSlides
 * attach slides and assign keys, and reindexSlides renumbers keys after slides leave. getSlides is
 * the read path for most other members, and it also moves any slide still linked by
 * InvolvesWithState over to Refers, so even serialization and lookups can rewrite relations.
 * getAllTopicTypes gathers the topic-type and comment-status names used by a presentation's
 * slides, together with a fixed base list.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.InvolvesWithState;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Refers;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.Icon;

@ExtensionInterface
public class Presentation extends ProblemCategory
{
    private static final long serialVersionUID = 3256438110077399861L;

    /**
     * Loaded once when the class initializes and shared by every presentation.
     */
    private static final Icon presentationIcon = Icons.getIcon("/icons/presentation/presentation_16x16.png");

    private BCFProject project = null;
    /**
     * Starts as an empty string, but the setter accepts null, so readers should go through
     * getTrackingIdPrefix, which maps null back to "".
     */
    private String trackingIdPrefix = "";

    @Override
    public Icon getIcon()
    {
        return presentationIcon;
    }

    public Presentation(Model model)
    {
        super(model);
    }

    public Slide createSlide()
    {
        return createSlide(null);
    }

    public Slide createEmptySlide()
    {
        return createEmptySlide(true);
    }

    /**
     * Unlike createSlide, this never copies model state into the viewpoint; the flag is only
     * passed on to the Slide constructor.
     */
    public Slide createEmptySlide(boolean addNewIssueViewpoint)
    {
        Slide slide = new Slide(getModel(), addNewIssueViewpoint);

        // The new slide's sorter key is the size of this related-slide set, read before relate
        // attaches the slide.
        SortedSet related = getRelated(Refers.class, true /*inverse*/, Slide.class);
        relate(Refers.class, slide);
        slide.setSorterKey(new Integer(related.size()));

        return slide;
    }

    /**
     * With no problem state, the new slide's viewpoint, if it has one, is refreshed from the
     * current model; otherwise the slide is built from the given state. Either way it then gets
     * its Refers link and sorter key exactly as createEmptySlide does.
     */
    public Slide createSlide(ProblemStateInterface problemState)
    {
        Model model = getModel();
        Slide slide;

        if (problemState == null) {
            slide = new Slide(model);

            // Populate the new slide's viewpoint from the current model state
            IssueViewpoint viewpoint = slide.getIssueViewpoint();
            if (viewpoint != null) {
                viewpoint.update(model);
            }
        } else {
            slide = new Slide(model, problemState);
        }

        SortedSet related = getRelated(Refers.class, true /*inverse*/, Slide.class);
        relate(Refers.class, slide);
        slide.setSorterKey(new Integer(related.size()));

        return slide;
    }

    /**
     * First shifts every existing slide whose key is at or after index by the number of inserted
     * problems, then gives the inserted ones index, index+1, and so on. Example: keys 0,1,2 and
     * two problems inserted at 1 give old slides 0,3,4 and new ones 1,2.
     */
    public void insertSlides(Problem[] problems, int index)
    {
        Collection slides = getSlides();
        for (Iterator i = slides.iterator(); i.hasNext();) {
            Problem problem = (Problem) i.next();
            Integer oldIndex = (Integer) problem.getSorterKey();
            if (oldIndex.intValue() >= index) {
                Integer i1 = oldIndex.intValue() + problems.length;
                problem.setSorterKey(new Integer(i1.intValue()));
            }
        }

        // Collects every presentation a moved problem belonged to, including this one if it was
        // already here, so that each of them has its keys compacted after the move.
        Set<Presentation> otherPresentations = new HashSet<Presentation>();
        for (int i = 0; i < problems.length; i++) {
            Problem problem = problems[i];
            // Problem (slide) may be part of other presentations
            Collection<Presentation> c = problem.getRelated(Refers.class, false, Presentation.class);
            otherPresentations.addAll(c);
            for (Presentation otherPresentation : c) {
                if (otherPresentation != this) {
                    // Removing the link from other presentations leaves the moved slide in this
                    // presentation only.
                    otherPresentation.unrelate(Refers.class, problem);
                }
            }
            relate(Refers.class, problem);
            problem.setSorterKey(new Integer(index + i));
        }

        for (Presentation otherPresentation : otherPresentations) {
            otherPresentation.reindexSlides();
        }
    }

    /**
     * Sorts the current slides by sorter key and renumbers them from zero, closing gaps. For
     * example, keys 0,3,7 become 0,1,2 in the same order.
     */
    void reindexSlides()
    {
        Collection slides = getSlides();
        Slide[] slideArr = new Slide[slides.size()];
        slideArr = (Slide[]) slides.toArray(slideArr);
        Arrays.sort(slideArr, SlideSorter.INSTANCE);
        for (int i = 0; i < slideArr.length; i++) {
            slideArr[i].setSorterKey(new Integer(i));
        }
    }

    /**
     * Get Slides of a Presentation using the filter specified
     *
     * @param filter The slide filter that filters the slides
     *
     * @return Slides from the presentation
     */
    public Collection<Slide> getSlides(SlideFilterInterface filter)
    {
        // getSlides builds a new set on each call, so removing rejected slides here changes only
        // the returned collection, never the relations.
        Collection slides = getSlides();
        if (filter != null) {
            for (Iterator i = slides.iterator(); i.hasNext();) {
                Slide slide = (Slide) i.next();
                if (!filter.accept(slide)) {
                    i.remove();
                }
            }
        }
        return slides;
    }

    /**
     * Gets the slides in this presentation.
     * All slides are transferred to Refers relation if they are InvolvesWithState to the orginal model
     *
     * @return Slides of this Presentation
     */
    public Collection<Slide> getSlides()
    {
        // Slides still linked by InvolvesWithState are unlinked and relinked with Refers before
        // the Refers slides are read. The result is the union of both groups, and the HashSet
        // keeps each slide once.
        HashSet<Slide> result = new HashSet<Slide>();
        getRelated(InvolvesWithState.class, true, Slide.class, 1, result);
        if (!result.isEmpty()) {
            unrelate(InvolvesWithState.class, result, true);
            for (Slide slide : result) {
                relate(Refers.class, slide, true);
            }
        }
        getRelated(Refers.class, true, Slide.class, 1, result);
        return result;
    }

    /**
     * Linear scan comparing each slide's sorter key with index; returns null when no slide has
     * that key.
     */
    public Slide getSlide(int index)
    {
        Collection slides = getSlides();
        for (Iterator i = slides.iterator(); i.hasNext();) {
            Slide slide = (Slide) i.next();
            Integer ind = (Integer) slide.getSorterKey();
            if (ind.intValue() == index) {
                return slide;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public IssueSeverity getSeverity()
    {
        return IssueSeverity.NORMAL;
    }

    private enum BCFStatus
    {
        Error,
        Warning,
        Info,
        Unknown
    }

    public String getTrackingIdPrefix()
    {
        if (trackingIdPrefix == null) {
            return "";
        }
        return trackingIdPrefix;
    }

    public void setTrackingIdPrefix(String prefix)
    {
        this.trackingIdPrefix = prefix;
    }

    @Override
    public void delete()
    {
        // Each slide linked by Refers is deleted before the presentation itself.
        for (Iterator i = getRelated(Refers.class, true, Slide.class).iterator(); i.hasNext();) {
            Problem problem = (Problem) i.next();
            problem.delete();
        }
        super.delete();
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // The slide collection is written after the default fields, so anything reading this
        // stream has to read those fields first and the collection second.
        out.writeObject(getSlides());
    }

    public BCFProject getProject()
    {
        return project;
    }

    public void setProject(BCFProject project)
    {
        this.project = project;
    }

    /**
     * Orders slides by their sorter keys; reindexSlides uses it through the shared INSTANCE.
     */
    private static class SlideSorter implements Comparator
    {
        private static final SlideSorter INSTANCE = new SlideSorter();

        @Override
        public int compare(Object a, Object b)
        {
            return compareSlides((Slide) a, (Slide) b);
        }

        public int compareSlides(Slide a, Slide b)
        {
            return a.getSorterKey().compareTo(b.getSorterKey());
        }
    }

    public boolean isFromBCFServer()
    {
        return false;
    }

    private static final String[] bcfStatusNames = new String[BCFStatus.values().length];

    static {
        int i = 0;
        for (BCFStatus status : BCFStatus.values()) {
            bcfStatusNames[i++] = status.toString();
        }
    }

    /**
     * Starts from the four BCFStatus names. It adds each slide's non-empty topic type and each
     * non-empty comment status from every viewpoint, removes exact duplicates through the set, and
     * sorts the result ignoring case.
     */
    public static String[] getAllTopicTypes(Presentation presentation)
    {
        HashSet<String> names = new HashSet<String>(Arrays.asList(bcfStatusNames));
        if (presentation != null) {
            Collection<Slide> slides = presentation.getSlides();
            for (Slide slide : slides) {
                String topicType = slide.getCoordination().getTopicType();
                if (topicType != null && !topicType.isEmpty()) {
                    names.add(topicType);
                }
                for (Iterator i = slide.getIssueViewpoints().iterator(); i.hasNext();) {
                    IssueViewpoint viewpoint = (IssueViewpoint) i.next();
                    for (Comment comment : viewpoint.getComments()) {
                        String stat = comment.getStat();
                        if (stat != null && !stat.isEmpty()) {
                            names.add(stat);
                        }
                    }
                }
            }
        }
        String[] result = new String[names.size()];
        result = names.toArray(result);
        // For example, a slide with topic type "Clash" gives Clash, Error, Info, Unknown, Warning,
        // while a null presentation gives only Error, Info, Unknown, Warning.
        Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);

        return result;
    }

}
