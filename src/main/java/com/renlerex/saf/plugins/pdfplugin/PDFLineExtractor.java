/*
 * PDFBox calls the path callbacks while processPage runs, and they build up the shared
 * GeneralPath. Stroking operators flatten that path into point pairs in lines, and fill-only or
 * end-path operators discard it. extractLines clears both fields, runs the page and returns the
 * internal list.
 */
package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the stroked line segments of a PDF page in the page's default user space (points).
 * Curves are flattened into segments no farther than the flatness from the curve.
 */
@ExtensionInterface
public final class PDFLineExtractor
    extends PDFGraphicsStreamEngine
{
    private static final Logger logger = LoggerFactory.getLogger(PDFLineExtractor.class);

    /**
     * The largest distance, in user-space units, between a curve and the segments that replace it;
     * a smaller value gives more segments. It is read by addPathSegments, so set it before calling
     * extractLines.
     */
    private float flatness = 1.0f;
    private final GeneralPath path = new GeneralPath();
    private final List<Point2D.Float> lines = new ArrayList<>();

    public PDFLineExtractor(PDPage page)
    {
        super(page);
    }

    public void setFlatness(float flatness)
    {
        this.flatness = flatness;
    }

    /**
     * @return the end points of the segments, two consecutive points a segment; empty when the
     *         page cannot be read
     */
    public List<Point2D.Float> extractLines()
    {
        // Both fields are reset so that a repeated call neither adds to the previous result nor
        // starts with a path left over from it.
        lines.clear();
        path.reset();
        try {
            processPage(getPage());
        }
        catch (IOException e) {
            logger.warn("Cannot read the lines of the PDF page", e);
            // Segments found before the failure are dropped, so the caller gets an empty list
            // rather than a partial one.
            lines.clear();
        }
        // This is the internal list, which the next call clears; callers that keep the result must
        // copy it.
        return lines;
    }

    private void addPathSegments()
    {
        float[] coords = new float[6];
        Point2D.Float start = null;
        Point2D.Float last = null;
        // The flattening iterator yields only SEG_MOVETO, SEG_LINETO and SEG_CLOSE, so coords[0]
        // and coords[1] hold the point for the first two types.
        for (PathIterator it = path.getPathIterator(null, flatness); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            Point2D.Float point = new Point2D.Float(coords[0], coords[1]);
            if (type == PathIterator.SEG_MOVETO) {
                // A move starts a new subpath and adds no segment.
                start = point;
            }
            else if (type == PathIterator.SEG_LINETO && last != null) {
                // The last != null guard skips a line that has no preceding point.
                addSegment(last, point);
            }
            else if (type == PathIterator.SEG_CLOSE && last != null && start != null) {
                addSegment(last, start);
                // SEG_CLOSE carries no coordinates, so the current point becomes the subpath
                // start. For example, a rectangle from appendRectangle yields 4 segments, 8
                // points, with the fourth edge coming from the close.
                point = start;
            }
            // Consecutive segments share Point2D instances, so one object can appear in lines
            // twice (end of one segment, start of the next).
            last = point;
        }
        // Painting ends the path, so the next operator starts a new one.
        path.reset();
    }

    private void addSegment(Point2D.Float p1, Point2D.Float p2)
    {
        // Zero-length segments are dropped; for example, moveTo(10,10) followed by lineTo(10,10)
        // adds nothing.
        if (!p1.equals(p2)) {
            lines.add(p1);
            lines.add(p2);
        }
    }

    @Override
    public void moveTo(float x, float y)
    {
        path.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y)
    {
        path.lineTo(x, y);
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
    {
        path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public Point2D getCurrentPoint()
    {
        return path.getCurrentPoint();
    }

    @Override
    public void closePath()
    {
        path.closePath();
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3)
    {
        path.moveTo((float) p0.getX(), (float) p0.getY());
        path.lineTo((float) p1.getX(), (float) p1.getY());
        path.lineTo((float) p2.getX(), (float) p2.getY());
        path.lineTo((float) p3.getX(), (float) p3.getY());
        path.closePath();
    }

    @Override
    public void strokePath()
    {
        addPathSegments();
    }

    @Override
    public void fillAndStrokePath(int windingRule)
    {
        // Only the stroked outline counts; the fill part adds nothing.
        addPathSegments();
    }

    @Override
    public void fillPath(int windingRule)
    {
        // Fills are areas, not lines.
        path.reset();
    }

    @Override
    public void endPath()
    {
        // The path ends without painting, for example after a clip, so it yields no lines.
        path.reset();
    }

    @Override
    public void clip(int windingRule)
    {
        // The clipping path stays for the next painting operator.
    }

    /**
     * Images and shadings contribute no line segments.
     */
    @Override
    public void drawImage(PDImage pdImage)
    {
    }

    @Override
    public void shadingFill(COSName shadingName)
    {
    }
}
