package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.vectorcalculus.Vec3;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for bounding rectangles, rectangle intersection and the shorter and longer edges of rectangles.
 */
public class RectangleUtils
{
    /**
     * On empty input min is set to +MAX and max to -MAX, an inverted box that any later point will
     * replace. The z of both outputs is always 0.
     */
    public static void getBoundingRectangle(Vec3[] p, Vec3 minVec, Vec3 maxVec)
    {
        if(p.length>0)
        {
            Vec3 v = p[0];
            minVec.set(v.x, v.y, 0.0);
            maxVec.set(minVec);
            
            for(int i=1; i<p.length; i++)
            {
                v = p[i];
                // The else-if is enough because min never exceeds max, so a value above max cannot
                // also be below min.
                if(v.x>maxVec.x)
                {
                    maxVec.x = v.x;
                }
                else if(v.x<minVec.x)
                {
                    minVec.x = v.x;
                }
                
                if(v.y>maxVec.y)
                {
                    maxVec.y = v.y;
                }
                else if(v.y<minVec.y)
                {
                    minVec.y = v.y;
                }
            }
        }
        else
        {
            minVec.set(Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
            maxVec.set(-Double.MAX_VALUE, -Double.MAX_VALUE, 0.0);
        }
    }
    
    /**
     * Checks the form of the polygon.
     * Function works only if the input polygon has four (or five, closed) vectors.
     * If true is returned, that means polygon is a rectangle.
     */
    public static boolean isSimpleRectangle(Vec3[] polygon)
    {
        boolean result = false;
        // Only the first four points are used. A fifth must repeat the first within 0.001.
        if(polygon.length==4 || (polygon.length==5 && polygon[0].epsilonEquals(polygon[4], 0.001)))
        {
            Rectangle2D.Double rec = new Rectangle2D.Double(polygon[0].x, polygon[0].y, 0, 0);
            rec.add(polygon[1].x, polygon[1].y);
            rec.add(polygon[2].x, polygon[2].y);
            rec.add(polygon[3].x, polygon[3].y);
            
            double polygnoArea = Polygon2dUtils.polygonArea(polygon);
            double recArea = rec.width*rec.height;
            // The polygon area must match its axis-aligned box area within an absolute 100,
            // whatever the scale.
            if(Math.abs(polygnoArea-recArea)<100.0)
            {
                result=true;
            }
        }
        return result;
    }
    
    /**
     * Returns the axis-aligned bounding rectangle of the polygon, enlarged by resize on every side.
     * If polygon has at most one point, the function returns just the original polygon.
     */
    public static Vec3[] enlargeRectangle(Vec3[] polygon, double resize)
    {
        // With at most one point, the same array instance is returned rather than a copy.
        Vec3[] result = polygon;
        if(polygon.length>1)
        {
            Rectangle2D.Double rec = new Rectangle2D.Double(polygon[0].x, polygon[0].y, 0.0, 0.0);
            for(int i=1; i<polygon.length; i++)
            {
                rec.add(polygon[i].x, polygon[i].y);
            }
            
            rec.x=rec.x-resize;
            rec.y=rec.y-resize;
            rec.width=rec.width+(resize+resize);
            rec.height=rec.height+(resize+resize);
            // Corners are returned in the order (minX,minY), (maxX,minY), (maxX,maxY),
            // (minX,maxY), with z set to 0.
            result = new Vec3[] { new Vec3(rec.x, rec.y, 0.0),
                                  new Vec3(rec.x+rec.width, rec.y, 0.0),
                                  new Vec3(rec.x+rec.width, rec.y+rec.height, 0.0),
                                  new Vec3(rec.x, rec.y+rec.height, 0.0) };
        }
        return result;
    }

    /**
     * Gets longer segment of the rectangle to the input vectors
     * @param p1
     * @param p2
     */
    public static void getLongerRectangleSegment(Vec3[] rectangle, Vec3 p1, Vec3 p2)
    {
        // Only edges 0-1 and 1-2 are compared. On equal lengths edge 1-2 is copied into p1/p2.
        if ( rectangle[0].distanceSquared(rectangle[1]) > rectangle[1].distanceSquared(rectangle[2]) )
        {
            p1.set(rectangle[0]);
            p2.set(rectangle[1]);
        }
        else
        {
            p1.set(rectangle[1]);
            p2.set(rectangle[2]);
        }
    }
    
    /**
     * Gets shorter segment of the rectangle to the input vectors
     * @param p1
     * @param p2
     */
    public static void getShorterRectangleSegment(Vec3[] rectangle, Vec3 p1, Vec3 p2)
    {
        if ( rectangle[0].distanceSquared(rectangle[1]) < rectangle[1].distanceSquared(rectangle[2]) )
        {
            p1.set(rectangle[0]);
            p2.set(rectangle[1]);
        }
        else
        {
            p1.set(rectangle[1]);
            p2.set(rectangle[2]);
        }
    }
    
    /**
     * Finds the largest axis-aligned rectangle with a given aspect ratio, positioned inside a provided area.
     * This is <b>really</b> slow, due to subdividing the bounding box of the area to 100 cells along its dominant axis.
     * @param area the area inside which to position the largest rectangle
     * @param relWidth the desired relative width of the resulting rectangle
     * @param relHeight the desired relative height of the resulting rectangle
     * @param hAlign rough horizontal alignment of the resulting rectangle's center relative to the area (left is 0, right is 1)
     * @param vAlign rough vertical alignment of the resulting rectangle's center relative to the area  (top is 0, bottom is 1)
     * @return the largest fitting rectangle in the area, or <code>null</code> if not available
     */
    public static Rectangle2D findLargestInscribedRectangle(Area area, double relWidth, double relHeight, double hAlign, double vAlign)
    {
        // The grid cells get the aspect ratio relWidth:relHeight, so a square of k by k cells is a
        // rectangle with the requested ratio.
        if ( area.isEmpty() || relWidth <= 0 || relHeight <= 0 )
            return null;

        Rectangle2D bb = area.getBounds2D();

        double cellWidth;
        double cellHeight;
        int cellXTotal;
        int cellYTotal;
        // The dominant axis gets 100 cells and the other axis gets as many whole cells as fit. For
        // example, a 200x50 box with ratio 2:1 gives 100 columns of width 2 and 50 rows of height
        // 1. A strip narrower than one cell may be left uncovered, and a zero count gives empty
        // arrays and a null result.
        if ( (bb.getWidth() / relWidth) > (bb.getHeight() / relHeight) )
        {
            cellXTotal = 100;
            cellWidth = bb.getWidth() / cellXTotal;
            cellHeight = (cellWidth / relWidth) * relHeight;
            cellYTotal = (int)(bb.getHeight() / cellHeight);
        }
        else
        {
            cellYTotal = 100;
            cellHeight = bb.getHeight() / cellYTotal;
            cellWidth = (cellHeight / relHeight) * relWidth;
            cellXTotal = (int)(bb.getWidth() / cellWidth);
        }

        boolean[][] in = new boolean[cellXTotal][cellYTotal];
        for ( int x = 0; x < cellXTotal; ++x )
            for ( int y = 0; y < cellYTotal; ++y )
                in[x][y] = area.contains(bb.getMinX() + x * cellWidth, bb.getMinY() + y * cellHeight, cellWidth, cellHeight);

        int max = 0;
        int resX = -1;
        int resY = -1;
        double resDist = Double.MAX_VALUE;
        double hC = Math.round(cellXTotal * hAlign);
        double vC = Math.round(cellYTotal * vAlign);

        // size[x][y] is the side, in cells, of the largest square ending at cell (x, y)
        int[][] size = new int[cellXTotal][cellYTotal];
        for ( int x = 0; x < cellXTotal; ++x )
        {
            for ( int y = 0; y < cellYTotal; ++y )
            {
                int s;
                if ( !in[x][y] )
                {
                    s = 0;
                }
                else if ( x == 0 || y == 0 )
                {
                    s = 1;
                }
                else
                {
                    // The squares ending at the left and lower neighbours overlap in all but the
                    // corner cell (x-s, y-s). If that cell is in, the square grows by one.
                    s = Math.min(size[x - 1][y], size[x][y - 1]);
                    if ( in[x - s][y - s] )
                        ++s;
                }
                size[x][y] = s;

                // Ties in size are decided by distance to the aligned target, rounded to whole
                // cells. Among equally near squares the first one scanned (lowest x, then y) wins.
                if ( s >= max )
                {
                    double dx = Math.abs(x - hAlign * s - hC);
                    double dy = Math.abs(y - vAlign * s - vC);
                    double distC = dx + dy;
                    distC = Math.round(distC);
                    if ( s > max || distC < resDist )
                    {
                        resX = x;
                        resY = y;
                        resDist = distC;
                        max = s;
                    }
                }
            }
        }

        if ( max > 0 )
        {
            // resX/resY mark the square's last cell, so the start is max-1 cells back. For
            // example, resX=10 and max=3 start at column 8.
            double x = bb.getMinX() + cellWidth * (resX - max + 1);
            double y = bb.getMinY() + cellHeight * (resY - max + 1);
            double w = max * cellWidth;
            double h = max * cellHeight;
            return new Rectangle2D.Double(x, y, w, h);
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks whether two rectangles, let's limit to use 2D coordinates only,
     * are intersecting.
     * 
     */
    public static boolean rectanglesIntersects(Vec3 min1, Vec3 max1, Vec3 min2, Vec3 max2)
    {
        // The comparisons are strict, so rectangles that only touch still count as intersecting.
        if(min1.x>max2.x) return false;
        if(min2.x>max1.x) return false;
        if(min1.y>max2.y) return false;
        if(min2.y>max1.y) return false;
        return true;
    }
    
    public static Vec3[] getLongerRectangleSegment(Vec3[] rectangle)
    {
        // On equal lengths edge 0-1 is chosen. The returned array holds the input vectors
        // themselves, not copies.
        if(rectangle[0].distanceSquared(rectangle[1])>=rectangle[1].distanceSquared(rectangle[2]))
        {
            return new Vec3[]{rectangle[0], rectangle[1]};
        }
        else 
        {
            return new Vec3[]{rectangle[1], rectangle[2]};
        }
    }
    
    public static double getLongerRectangleSegmentLength(Vec3[] rectangle)
    {
        Vec3[] longer = getLongerRectangleSegment(rectangle);
        return longer[0].distance(longer[1]);
    }
    
    public static Vec3[] getShorterRectangleSegment(Vec3[] rectangle)
    {
        // On equal lengths edge 1-2 is chosen. The returned vectors are the input instances.
        if(rectangle[0].distanceSquared(rectangle[1])<rectangle[1].distanceSquared(rectangle[2]))
        {
            return new Vec3[]{rectangle[0], rectangle[1]};
        }
        else 
        {
            return new Vec3[]{rectangle[1], rectangle[2]};
        }
    }
    
    public static double getShorterRectangleSegmentLength(Vec3[] rectangle)
    {
        Vec3[] shorter = getShorterRectangleSegment(rectangle);
        return shorter[0].distance(shorter[1]);
    }
    
    /**
     * Moves the corners in place along the edge directions. Each edge grows by twice the given
     * amount, so a 10x4 rectangle with shorter=1 and longer=2 becomes 14x6. The corners must be in
     * order around the rectangle.
     */
    public static void extendBoundingRectangle(Vec3[] rectangle, double shorter, double longer)
    {
        Vec3 dir1 = new Vec3();
        Vec3 dir2 = new Vec3();
        dir1.sub(rectangle[1], rectangle[0]);
        dir2.sub(rectangle[2], rectangle[1]);
        double dot1 = dir1.dot(dir1);
        double dot2 = dir2.dot(dir2);
        
        // Nothing changes if either edge has (near) zero length, since it could not be normalized.
        if(dot1>0.0001 && dot2>0.0001)
        {
            dir1.normalize();
            dir2.normalize();
            
            if(dot1>dot2)
            {
                dir1.scale(longer);
                dir2.scale(shorter);
            }
            else
            {
                dir2.scale(longer);
                dir1.scale(shorter);
            }
            
            rectangle[0].sub(dir1);
            rectangle[1].add(dir1);
            rectangle[2].add(dir1);
            rectangle[3].sub(dir1);
            
            rectangle[0].sub(dir2);
            rectangle[1].sub(dir2);
            rectangle[2].add(dir2);
            rectangle[3].add(dir2);
        }
    }
    
    public static Vec3[][] getShortSegmentsFromRectangle(Vec3[] rectangle)
    {
        Vec3[][] shortSegments = null;
        // Returns both opposite short edges. On equal lengths these are 0-1 and 2-3.
        if(rectangle[0].distanceSquared(rectangle[1])>rectangle[1].distanceSquared(rectangle[2]))
        {
            shortSegments = new Vec3[][]{ {rectangle[1], rectangle[2]}, {rectangle[3], rectangle[0]} };
        }
        else
        {
            shortSegments = new Vec3[][]{ {rectangle[0], rectangle[1]}, {rectangle[2], rectangle[3]} };
        }
        return shortSegments;
    }
    
    public static Vec3[][] getLongSegmentsFromRectangle(Vec3[] rectangle)
    {
        Vec3[][] longSegments = null;
        // Returns both opposite long edges. On equal lengths these are 0-1 and 2-3.
        if(rectangle[0].distanceSquared(rectangle[1])<rectangle[1].distanceSquared(rectangle[2]))
        {
            longSegments = new Vec3[][]{ {rectangle[1], rectangle[2]}, {rectangle[3], rectangle[0]} };
        }
        else
        {
            longSegments = new Vec3[][]{ {rectangle[0], rectangle[1]}, {rectangle[2], rectangle[3]} };
        }
        return longSegments;
    }
}
