/*
 * Builds the mutable geometry objects of the 2D, 3D and linear algebra packages by handing the
 * arguments to the matching Impl constructor or helper. The class has no fields, so calls share no
 * state and may come in any order. Copy overloads read what they need from the source object, such
 * as bounds, origin and direction, coordinates or vertices, before constructing. Rectangle
 * factories first strip duplicate vertices and then check the shape, and the 3D triangle factory
 * checks the point count. Every vector factory, including the read-only Vector2d and Vector3d
 * ones, returns an MVector2dImpl or MVector3dImpl instance.
 */
package com.renlerex.geometry.impl.factory;

import com.renlerex.geometry.factory.GeometryFactory;
import com.renlerex.geometry.impl.linearalgebra.MMatrix4dImpl;
import com.renlerex.geometry.impl.linearalgebra.MVector2dImpl;
import com.renlerex.geometry.impl.linearalgebra.MVector3dImpl;
import com.renlerex.geometry.impl.primitive2d.AreaUtils;
import com.renlerex.geometry.impl.primitive2d.MAABB2dImpl;
import com.renlerex.geometry.impl.primitive2d.MAreaImpl;
import com.renlerex.geometry.impl.primitive2d.MLine2dImpl;
import com.renlerex.geometry.impl.primitive2d.MPolygon2dImpl;
import com.renlerex.geometry.impl.primitive2d.MRectangle2dImpl;
import com.renlerex.geometry.impl.primitive2d.MSegment2dImpl;
import com.renlerex.geometry.impl.primitive2d.MTriangle2dImpl;
import com.renlerex.geometry.impl.primitive2d.Ray2dImpl;
import com.renlerex.geometry.impl.primitive2d.RectangleUtils2d;
import com.renlerex.geometry.impl.primitive3d.MAABB3dImpl;
import com.renlerex.geometry.impl.primitive3d.MLine3dImpl;
import com.renlerex.geometry.impl.primitive3d.MPlaneImpl;
import com.renlerex.geometry.impl.primitive3d.MPolygon3dImpl;
import com.renlerex.geometry.impl.primitive3d.MRectangle3dImpl;
import com.renlerex.geometry.impl.primitive3d.MSegment3dImpl;
import com.renlerex.geometry.impl.primitive3d.MTriangle3dImpl;
import com.renlerex.geometry.impl.primitive3d.Ray3dImpl;
import com.renlerex.geometry.impl.primitive3d.RectangleUtils3d;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.AABB2d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.MAABB2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.MLine2d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.MRay2d;
import com.renlerex.geometry.primitive2d.MRectangle2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.MTriangle2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Ray2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MLine3d;
import com.renlerex.geometry.primitive3d.MPlane;
import com.renlerex.geometry.primitive3d.MPolygon3d;
import com.renlerex.geometry.primitive3d.MRay3d;
import com.renlerex.geometry.primitive3d.MRectangle3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.geometry.primitive3d.Triangle3d;

import java.awt.Shape;
import java.util.Collection;
import java.util.List;

/**
 * The factory for all mutable geometry objects.
 */
public class GeometryFactoryImpl implements GeometryFactory
{
    /**
     * The new box is built from the source's lower and upper bound, so it takes the source's
     * extent and nothing else.
     */
    @Override
    public MAABB2d createMAABB2d( AABB2d aAABB2d )
    {
        return new MAABB2dImpl( aAABB2d.getLowerBound(), aAABB2d.getUpperBound() );
    }

    @Override
    public MAABB2d createMAABB2d( Vector2d aLowerBound, Vector2d aUpperBound )
    {
        return new MAABB2dImpl( aLowerBound, aUpperBound );
    }

    /**
     * The points go straight to the MAABB2dImpl constructor, so that constructor alone decides how
     * the bounds are derived and what happens for an empty collection.
     */
    @Override
    public MAABB2d createMAABB2d( Collection<Vector2d> aPoints )
    {
        return new MAABB2dImpl( aPoints );
    }

    @Override
    public MLine2d createMLine2d( Vector2d aStartPoint, Vector2d aEndPoint )
    {
        return new MLine2dImpl( aStartPoint, aEndPoint );
    }

    @Override
    public MPolygon2d createMPolygon2d( List<? extends Vector2d> aVertices )
    {
        return new MPolygon2dImpl( aVertices );
    }

    /**
     * Unlike createMPolygon3d(Polygon3d), which passes only the vertices, this overload hands the
     * whole polygon to the constructor.
     */
    @Override
    public MPolygon2d createMPolygon2d( Polygon2d aPolygon )
    {
        return new MPolygon2dImpl( aPolygon );
    }

    /**
     * The point count is not checked here, unlike createMTriangle3d; any checking is left to
     * MTriangle2dImpl.
     */
    @Override
    public MTriangle2d createMTriangle2d( List<? extends Vector2d> aPoints )
    {
        return new MTriangle2dImpl( aPoints );
    }

    @Override
    public MRectangle2d createMRectangle2d( List<? extends Vector2d> aVertices )
    {
        // Duplicates are removed before the rectangle test, so a list that repeats a vertex can
        // still pass, and the cleaned list, not the caller's list, is stored in the rectangle.
        List<? extends Vector2d> cleanedVertices = RectangleUtils2d.removeDuplicates( aVertices );
        if ( RectangleUtils2d.isRectangle( cleanedVertices ) )
        {
            return new MRectangle2dImpl( cleanedVertices );
        }
        else
        {
            // The message shows the caller's original list, duplicates included, so it may differ
            // from the list that was actually tested.
            throw new IllegalArgumentException( "The given points do not form a rectangle: " + aVertices );
        }
    }

    @Override
    public MSegment2d createMSegment2d( Vector2d aStartPoint, Vector2d aEndPoint )
    {
        return new MSegment2dImpl( aStartPoint, aEndPoint );
    }

    @Override
    public MRay2d createMRay2d( Ray2d aRay )
    {
        // The copy is built from the source's origin and direction, so the result has the same
        // start point and heading.
        return new Ray2dImpl( aRay.getOrigin(), aRay.getDirection() );
    }

    @Override
    public MRay2d createMRay2d( Vector2d aOrigin, Vector2d aDirection )
    {
        return new Ray2dImpl( aOrigin, aDirection );
    }

    @Override
    public MArea createMArea()
    {
        return new MAreaImpl();
    }

    @Override
    public MArea createMArea( List<? extends Vector2d> aPoints )
    {
        return new MAreaImpl( aPoints );
    }

    @Override
    public MArea createMArea( Area aArea )
    {
        return new MAreaImpl( aArea );
    }

    @Override
    public MArea createMArea( Collection<? extends Area> aAreas )
    {
        // Several areas become one: AreaUtils.areaUnion does the work and its result is returned
        // as is.
        return AreaUtils.areaUnion( aAreas );
    }

    @Override
    public MArea createMArea( Polygon2d aPolygon, double aWidth )
    {
        // Only the polygon's vertex list and the width reach AreaUtils.polygonToArea, so other
        // properties of the polygon play no part.
        return AreaUtils.polygonToArea( aPolygon.getVertices(), aWidth );
    }

    @Override
    public MArea createMArea( Shape aShape )
    {
        return new MAreaImpl( aShape );
    }

    @Override
    public MPlane createMPlane( Vector3d aAnchorPoint, Vector3d aNormal )
    {
        return new MPlaneImpl( aAnchorPoint, aNormal );
    }

    @Override
    public MPlane createMPlane( Triangle3d aTriangle )
    {
        return new MPlaneImpl( aTriangle );
    }

    @Override
    public MRectangle3d createMRectangle3d( List<? extends Vector3d> aVertices )
    {
        // This works like createMRectangle2d: duplicates are stripped by RectangleUtils3d, the
        // cleaned list is tested, and only that list is stored.
        List<? extends Vector3d> cleanedVertices = RectangleUtils3d.removeDuplicates( aVertices );
        if ( RectangleUtils3d.isRectangle( cleanedVertices ) )
        {
            return new MRectangle3dImpl( cleanedVertices );
        }
        else
        {
            // The error text lists the original vertices, not the cleaned ones.
            throw new IllegalArgumentException( "The given points do not form a rectangle: " + aVertices );
        }
    }

    @Override
    public MRay3d createMRay3d( Ray3d aRay )
    {
        return new Ray3dImpl( aRay.getOrigin(), aRay.getDirection() );
    }

    @Override
    public MRay3d createMRay3d( Vector3d aOrigin, Vector3d aDirection )
    {
        return new Ray3dImpl( aOrigin, aDirection );
    }

    @Override
    public MTriangle3d createMTriangle3d( List<? extends Vector3d> aPoints )
    {
        // A list of any size other than three, for example four points, is rejected here before
        // MTriangle3dImpl is constructed.
        if ( aPoints.size() != 3 )
        {
            throw new IllegalArgumentException( "Triangle must have exactly three points" );
        }
        return new MTriangle3dImpl( aPoints );
    }

    @Override
    public MLine3d createMLine3d( Vector3d aStartPoint, Vector3d aEndPoint )
    {
        return new MLine3dImpl( aStartPoint, aEndPoint );
    }

    @Override
    public MAABB3d createMAABB3d( AABB3d aAABB3d )
    {
        // The box is rebuilt from the source's bounds instead of passing the source object itself.
        return new MAABB3dImpl( aAABB3d.getLowerBound(), aAABB3d.getUpperBound() );
    }

    @Override
    public MAABB3d createMAABB3d( Collection<Vector3d> aPoints )
    {
        return new MAABB3dImpl( aPoints );
    }

    @Override
    public MAABB3d createMAABB3d( Vector3d aLowerBound, Vector3d aUpperBound )
    {
        return new MAABB3dImpl( aLowerBound, aUpperBound );
    }

    @Override
    public MPolygon3d createMPolygon3d( Polygon3d aPolygon )
    {
        // Only the vertex list is passed on, so the new polygon is built the same way as in the
        // list overload below.
        return new MPolygon3dImpl( aPolygon.getVertices() );
    }

    @Override
    public MPolygon3d createMPolygon3d( List<? extends Vector3d> aVertices )
    {
        return new MPolygon3dImpl( aVertices );
    }

    @Override
    public MSegment3d createMSegment3d( Vector3d aStartPoint, Vector3d aEndPoint )
    {
        return new MSegment3dImpl( aStartPoint, aEndPoint );
    }

    @Override
    public MMatrix4d createMMatrix4d()
    {
        return new MMatrix4dImpl();
    }

    @Override
    public MMatrix4d createMMatrix4d( Matrix4d aMatrix )
    {
        return new MMatrix4dImpl( aMatrix );
    }

    /**
     * The array must hold 12 or 16 values in row-major order; see MMatrix4dImpl.setByDoubleArray,
     * which throws for any other length.
     */
    @Override
    public MMatrix4d createMMatrix4d( double[] aArray )
    {
        return new MMatrix4dImpl( aArray );
    }

    @Override
    public MVector2d createMVector2d()
    {
        // The no-argument overload gives the vector (0, 0).
        return new MVector2dImpl( 0, 0 );
    }

    @Override
    public MVector2d createMVector2d( double aX, double aY )
    {
        return new MVector2dImpl( aX, aY );
    }

    @Override
    public MVector2d createMVector2d( Vector2d aVector )
    {
        return new MVector2dImpl( aVector.getX(), aVector.getY() );
    }

    /**
     * The declared return type is read-only, but the object is the same mutable MVector2dImpl that
     * createMVector2d returns.
     */
    @Override
    public Vector2d createVector2d( double aX, double aY )
    {
        return new MVector2dImpl( aX, aY );
    }

    @Override
    public Vector2d createVector2d( Vector2d aVector )
    {
        return new MVector2dImpl( aVector.getX(), aVector.getY() );
    }

    @Override
    public MVector3d createMVector3d()
    {
        // Unlike createMVector2d(), no coordinates are passed, so the start value comes from the
        // MVector3dImpl default constructor.
        return new MVector3dImpl();
    }

    @Override
    public MVector3d createMVector3d( double aValue )
    {
        return new MVector3dImpl( aValue );
    }

    @Override
    public MVector3d createMVector3d( Vector3d aVector3d )
    {
        return new MVector3dImpl( aVector3d.getX(), aVector3d.getY(), aVector3d.getZ() );
    }

    @Override
    public MVector3d createMVector3d( double aX, double aY, double aZ )
    {
        return new MVector3dImpl( aX, aY, aZ );
    }

    @Override
    public Vector3d createVector3d( Vector3d aVector )
    {
        // The read-only factories also hand out a mutable MVector3dImpl, built from the three
        // coordinates of the source.
        return new MVector3dImpl( aVector.getX(), aVector.getY(), aVector.getZ() );
    }

    @Override
    public Vector3d createVector3d( double aX, double aY, double aZ )
    {
        return new MVector3dImpl( aX, aY, aZ );
    }
}
