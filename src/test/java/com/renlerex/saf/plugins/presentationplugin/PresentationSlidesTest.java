package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;

import org.junit.After;
import org.junit.Test;

/**
 * Presentations and slides in a presentations model (job F, new presentation and edit slides).
 * Nothing here reads the signed-in user, so the licence session is never started.
 */
public class PresentationSlidesTest {

    @After
    public void noCurrentModel() {
        ProductModelFactory.getInstance().setModel(null);
    }

    /**
     * The current building model gets one presentations model on first use. Slides made in a
     * presentation are numbered in order; moving one into another presentation
     * takes it out of the first, whose remaining slides are renumbered without a gap; removing a
     * presentation deletes its slides.
     */
    @Test
    public void slidesAreNumberedMovedAndDeletedWithTheirPresentation() {
        SModel current = ProductModelFactory.getInstance().createModel();
        ProductModelFactory.getInstance().setModel(current);
        PresentationsModel model = PresentationUtils.getPresentationsModel();
        assertSame(model, PresentationUtils.getPresentationsModel());
        assertSame(model, current.find(PresentationsModel.class));
        Presentation review = model.createPresentation("Review", "R-");
        Slide a = review.createEmptySlide();
        Slide b = review.createEmptySlide();
        Slide c = review.createEmptySlide();
        assertEquals(3, review.getSlides().size());
        assertSame(b, review.getSlide(1));
        assertSame(review, b.getPresentation());

        Presentation fixes = model.createPresentation("Fixes", "F-");
        Slide d = fixes.createEmptySlide();
        fixes.insertSlides(new Problem[] {b}, 0);

        assertEquals(2, model.getPresentations().length);
        assertSame(fixes, b.getPresentation());
        assertSame(b, fixes.getSlide(0));
        assertSame(d, fixes.getSlide(1));
        assertEquals(2, review.getSlides().size());
        assertSame(a, review.getSlide(0));
        assertSame(c, review.getSlide(1));
        assertNull(review.getSlide(2));

        model.removePresentation(fixes);
        assertEquals(1, model.getPresentations().length);
        assertTrue(b.isDeleted());
        assertTrue(d.isDeleted());
        assertFalse(a.isDeleted());
    }

    /**
     * Adding a slide at an index moves the later slides up; removing one moves them back and
     * deletes it (the slide panel's add and remove).
     */
    @Test
    public void slideAddedAndRemovedAtAnIndexShiftsTheOthers() {
        PresentationsModel model = new PresentationsModel();
        Presentation review = model.createPresentation("Review", "");
        Slide a = review.createEmptySlide();
        Slide b = review.createEmptySlide();
        Slide added = new Slide(model);

        assertEquals(1, PresentationUtils.addSlide(review, added, 1));
        assertSame(a, review.getSlide(0));
        assertSame(added, review.getSlide(1));
        assertSame(b, review.getSlide(2));

        assertEquals(0, PresentationUtils.removeSlide(review, a));
        assertTrue(a.isDeleted());
        assertEquals(2, review.getSlides().size());
        assertSame(added, review.getSlide(0));
        assertSame(b, review.getSlide(1));
    }
}
