package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.Problem;

import org.junit.Test;

public class PresentationSlidesTest {

    /**
     * Slides made in a presentation are numbered in order; moving one into another presentation
     * takes it out of the first, whose remaining slides are renumbered without a gap.
     */
    @Test
    public void slidesAreNumberedAndMoveBetweenPresentations() {
        PresentationsModel model = new PresentationsModel();
        Presentation review = model.createPresentation("Review", "R-");
        Slide a = review.createEmptySlide();
        Slide b = review.createEmptySlide();
        Slide c = review.createEmptySlide();
        assertEquals(1, model.getPresentations().length);
        assertEquals(3, review.getSlides().size());
        assertSame(b, review.getSlide(1));
        assertSame(review, b.getPresentation());

        Presentation fixes = model.createPresentation("Fixes", "F-");
        fixes.createEmptySlide();
        fixes.insertSlides(new Problem[] {b}, 0);

        assertSame(b, fixes.getSlide(0));
        assertEquals(2, fixes.getSlides().size());
        assertSame(fixes, b.getPresentation());
        assertEquals(2, review.getSlides().size());
        assertSame(a, review.getSlide(0));
        assertSame(c, review.getSlide(1));

        a.getCoordination().setStage("design");
        c.getCoordination().setStage("Build");
        assertArrayEquals(new String[] {"Build", "design"}, model.getStages());
        assertTrue(model.getPresentations().length == 2);
    }
}
