package com.renlerex.geometry.profile;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * This factory class can be used to get a correct type profile. In the instance of parametric
 * profile, the correct parametric profile sub type corresponding the given parameters will be
 * returned.
 */

@ExtensionInterface
public final class ProfileFactory
{
    /**
     * Creates a parametric profile.<br>
     * The meaning of the values in <code>data</code> depends on the given parametric profile type.
     *
     * @return the created parametric profile.
     */
    public static ParametricProfile createProfile(String profileName, Matrix4d transform, ParametricProfileTypes profileType, Number[] data)
    {
        // The data length and null elements are not checked here. The array is handed on as given,
        // and its expected length depends on profileType.
        return new ParametricProfile(profileName, transform, profileType, data);
    }

    /**
     * Creates a new composite profile for the given <code>profiles</code>
     *
     * @param profileName Name of the profile
     * @param transform Transformation of the composite profile in relation to origo
     * @param profiles Sub profiles
     * @return a new composite profile
     */
    public static Profile createCompositeProfile(String profileName, Matrix4d transform, Profile[] profiles)
    {
        // The profiles array and its sub profiles are passed on unchanged. An empty or null array
        // is not rejected here.
        return new CompositeProfile(profileName, transform, profiles);
    }

    /**
     * Arbitrary profiles are defined by their outer curve and an optional list of inner curves.
     * If the curves can be converted to a parametric profile, that profile is returned instead.
     *
     * @param outerCurve Vertices of the outer curve
     * @param innerCurves Array of holes, each given as an array of 3d vectors
     * @return an object of either <code>ArbitraryProfile</code> or <code>ParametricProfile</code>,
     *         or null if <code>outerCurve</code> is empty.
     */
    public static Profile createArbitraryProfile(String profileName, Matrix4d transform, MVector3d[] outerCurve, MVector3d[][] innerCurves)
    {
        Profile profile = null;
        // An empty outer curve returns null without calling the converter. A null outerCurve array
        // throws on length.
        if (outerCurve.length > 0) {
            // Try to create a parametric profile first
            ParametricProfile profileByConverter = ArbitraryToParametricConverter.convert(profileName, transform, outerCurve, innerCurves);
            // A null result means the curves could not be converted to a parametric profile, so
            // they are kept as an arbitrary profile with the same name, transform and holes.
            if (profileByConverter != null) {
                profile = profileByConverter;
            } else {
                profile = new ArbitraryProfile(profileName, transform, outerCurve, innerCurves);
            }
        }
        // Null only when outerCurve is empty.
        return profile;
    }

    /**
     * Creates a new c-profile.<br>
     * The parameters given would follow the following format: <code><br>
     * <i>C-Profile
     *
     * <pre>
     * -----------------------------------
     * |  b  |  b1   |     |
     * | ----------- t ok   a
     * h0 ||                 k
     * | ||______k ok      |
     * | ||              | ok
     * -----------------------------------
     * |______________|
     * l
     * </pre>
     *
     * </i> </code><br>
     * where h is the height of profile. Parameter t corresponds to thickness, b to flange width
     * (of the top part) and b1 to flange width of the bottom part.
     *
     * @param transform
     * @param b The flange with of the top flange of the profile
     * @param b1 The flange with of the bottom flange of the profile
     * @param h The height of profile
     * @param h0 web top part
     * @param t thickness
     * @param k fillet radius
     */
    public static ParametricProfile createCProfile(String profileName,
                                                   Matrix4d transform,
                                                   Double b,
                                                   Double b1,
                                                   Double h,
                                                   Double h0,
                                                   Double t,
                                                   Double k)
    {
        // The order is b, b1, h, h0, t, k at positions 0 to 5. For a given type, a value's
        // position is its meaning, so this order must match what the cProfile type expects.
        Number[] data = { b, b1, h, h0, t, k };
        return createProfile(profileName, transform, ParametricProfileTypes.cProfile, data);
    }

    /**
     * Creates a new I-profile.<br>
     * The parameters given would follow the following format: <code><br>
     * <i>I Profile
     *
     * <pre>
     *                          -----
     *                             |                 |
     *                             |                t4
     *                             |                 |
     *    fillet radius --->   _______      -----
     *                            |     |                |
     *                            | web |                h3
     *                            | h1  |                |
     *                          _|_____|_     -----
     *                         |                  |
     *                         |                 t2
     *                         |                  |
     *                          -----             |
     *                         |                  h2
     *                         |                  |
     *                     b 		                |
     *                          -----            -----
     *                         |                  |
     *                         |                 t1
     *                         |                  |
     *                          -----            -----
     * </pre>
     *
     * </i> </code><br>
     *
     * @param transform
     * @param b flange width
     * @param h total height
     * @param t1 flange thickness
     * @param t2 flange thickness
     * @param t4 top flange thickness
     */
    public static ParametricProfile createIProfile(String profileName,
                                                   Matrix4d transform,
                                                   Double b,
                                                   Double h,
                                                   Double t1,
                                                   Double t2,
                                                   Double t4)
    {
        // Five values at positions 0 to 4: b, h, t1, t2, t4. There is no t3 slot, so t4 sits at
        // index 4.
        Number[] data = { b, h, t1, t2, t4 };
        return createProfile(profileName, transform, ParametricProfileTypes.iProfile, data);
    }

    /**
     * Creates a new asymmetric I-profile.<br>
     * The parameters given would follow the following format: <code><br>
     * <i>Asymmetric I Profile
     *
     * <pre>
     *   --- -----------------|          |     l3
     *    |                 | weldThickness   |
     *    |               _ |     _____|_ ---
     *    |         t2   | |    |      |      |
     *    |              | |    |      |      |
     *    |              |_|    |      |      |
     *    t4                    |      |      |
     *    |              _      |      _      |
     *    |         t1   |      |      |      |
     *    |              |      |______|_ ---
     *    |                 |          |     l1
     *   --- -----------------|          |
     *    |-------b2------|         |
     *    |-----------b1---------|
     * </pre>
     *
     * </i> </code><br>
     *
     * @param transform
     * @param b1 lower flange width <code>b1</code>
     * @param b2 upper flange width <code>b2</code>
     * @param b3 location of web from left <code>b3</code>
     * @param t1 upper radius <code>t1</code>
     * @param t2 lower radius <code>t2</code>
     * @param t4 offset of sides <code>t4</code>
     * @param weldThickness
     * @param l1 flange part <code>l1</code>
     * @param l3 web part <code>l3</code>
     */
    public static ParametricProfile createAsymmetricIProfile(String profileName,
                                                             Matrix4d transform,
                                                             Double b1,
                                                             Double b2,
                                                             Double b3,
                                                             Double t1,
                                                             Double t2,
                                                             Double t4,
                                                             Double weldThickness,
                                                             Double l1,
                                                             Double l3)
    {
        // Nine values. weldThickness sits at index 6, between t4 and l1, so l1 and l3 are at 7 and
        // 8.
        Number[] data = { b1, b2, b3, t1, t2, t4, weldThickness, l1, l3 };
        return createProfile(profileName, transform, ParametricProfileTypes.asymmetricIProfile, data);
    }

    /**
     * Creates a new Z-profile.<br>
     * The parameters given would follow the following format <code><br>
     * <i>Z-profile
     *
     * <pre>
     *             -------------
     *             |  t2 |
     *          |  |
     *     ---  |--/ |  |
     *      |       |  _k____/  |
     *      |       |  ___/     |
     *      h   ______/  / fillet radius
     *      | ---_k_|______t1__/
     *      |    b0
     *      |   ---------------- b1 --------------|
     *     ---
     *      |        |--------------- b2 -------------
     *     t0       |
     *     ---              ---------------- b3 ---------------|
     *
     * </pre>
     *
     * </i></code><br>
     *
     * @param transform
     * @param b0 flange width bottom
     * @param b1 open flange width
     * @param b2 web width
     * @param b3 web flange width
     * @param h height
     * @param k fillet radius
     */
    public static ParametricProfile createZProfile(String profileName,
                                                   Matrix4d transform,
                                                   Double b0,
                                                   Double b1,
                                                   Double b2,
                                                   Double b3,
                                                   Double h,
                                                   Double k)
    {
        // Six values: b0, b1, b2, b3 at 0 to 3, then h at 4 and k at 5.
        Number[] data = { b0, b1, b2, b3, h, k };
        return createProfile(profileName, transform, ParametricProfileTypes.zProfile, data);
    }

    /**
     * Creates a new T profile.<br>
     * The parameters given would follow the following format: <code><br>
     * <i>T profile skeleton
     *
     * <pre>
     *
     * |------------ b1 -----------|
     * |----------- b2 ---------|
     * |------b3-------|
     *					  hf	|-|t2	|--
     *									/	  \t4|  |
     *									\	  /		h|
     *			______________		 ____________	__
     *	|			   |		|			  |	 hw
     *	|			   |en offset|			<->				  |
     *	|------b5------|		|			t3|				| __
     *	|___________________|		  |___________|	__
     *
     *
     * </pre>
     *
     * </i></code><br>
     *
     *
     * @param transform
     * @param b1 width of upper left of the profile <code>b1</code>
     * @param b2 width of lower left of the profile <code>b2</code>
     * @param b3 width of location of left web side of the profile <code>b3</code>
     * @param b5 width of lower right of the profile <code>b5</code>
     * @param e possible negative offset between web and flange <code>e</code>
     * @param hf slightly below center of web <code>hf</code>
     * @param t2 upper radius of t <code>t2</code>
     * @param t3 lower radius <code>t3</code>
     * @param t4 upper flange side radius <code>t4</code>
     */
    public static ParametricProfile createTProfile(final String profileName,
                                                   final Matrix4d transform,
                                                   final Double b1,
                                                   final Double b2,
                                                   final Double b3,
                                                   final Double b5,
                                                   final Double e,
                                                   final Double hf,
                                                   final Double t2,
                                                   final Double t3,
                                                   final Double t4)
    {

        // create the data array
        final Number[] data = new Number[] { b1, b2, b3, b5, e, hf, t2, t3, t4 };
        // Nine values: b1, b2, b3, b5 at 0 to 3, e at 4, hf at 5, then t2, t3, t4 at 6 to 8.
        return createProfile(profileName, transform, ParametricProfileTypes.tProfile, data);
    }

    /**
     * Creates a new non-uniform T profile<br>
     * The parameters given would follow the following format: <code><br>
     * <i>T profile skeleton
     *
     * <pre>
     *
     * |------------ b1 -----------|
     * |----------- b2 ---------|
     * |------b3-------|
     *					  hf	|-|t2	|--
     *									/	  \t4|  |
     *									\	  /		h|
     *			______________		 ____________	__
     *	|			   |		|			  |	 hw
     *	|			   |en offset|			<->				  |
     *	|------b5------|		|    ---------    t3|  |
     *	|___________________|		  |___________|	__
     *	  |--b6---|
     *
     *
     * </pre>
     *
     * </i></code><br>
     *
     *
     * @param transform
     * @param b1 width of upper left of the profile <code>b1</code>
     * @param b2 width of lower left of the profile <code>b2</code>
     * @param b3 width of location of left web side of the profile <code>b3</code>
     * @param b5 width of lower right of the profile <code>b5</code>
     * @param b6 range of left side of the web <code>b6</code>
     * @param d web thick (none neg.) <code>d</code>
     * @param e possible negative offset between web and flange <code>e</code>
     * @param hf slightly below center of web (none neg. if d=0 and e=0) <code>hf</code>
     * @param t2 upper radius of t <code>t2</code>
     * @param t3 lower radius <code>t3</code>
     * @param t4 upper flange side radius <code>t4</code>
     *
     */
    public static ParametricProfile createNonUniformTProfile(String profileName,
                                                             Matrix4d transform,
                                                             Double b1,
                                                             Double b2,
                                                             Double b3,
                                                             Double b5,
                                                             Double b6,
                                                             Double d,
                                                             Double e,
                                                             Double hf,
                                                             Double t2,
                                                             Double t3,
                                                             Double t4)
    {
        // create the data array
        Number[] data = { b1, b2, b3, b5, b6, d, e, hf, t2, t3, t4 };

        // Eleven values. b6 and d sit between b5 and e, so e is at index 6 here but at index 4 in
        // createTProfile, and every later value shifts by two.
        return createProfile(profileName, transform, ParametricProfileTypes.nonUniformTProfile, data);
    }

    /**
     * Creates a new L profile.<br>
     * The parameters given would follow the following format: <code>
     *  <i>L profile skeleton
     *  <pre>
     *    hf1
     *     |------------ b1 -----------|
     *     |----------- b2 ---------|
     *     |------b3-------|
     *     hf	     |-|t2	|--
     *     |		   |	  \t4|  |
     *     |		   |	  /	 h|
     *     __________  | ____________ __
     *     |	    |	  |______t3____|	__
     *     |	    |--b4-|		     hw
     *     |	    |t1   |
     *     ______________|
     *     |-- b5----|
     *     |-------- b6 ----------------|
     *
     *  </pre>
     *
     *  </i>
     *  </code><br>
     *
     * @param transform
     * @param b1 width of upper left of the profile <code>b1</code>
     * @param b2 width of lower left of the profile <code>b2</code>
     * @param b3 width of location of left web side of the profile <code>b3</code>
     * @param b5 width of lower right of the profile <code>b5</code>
     * @param b6 location of web
     * @param e possible negative offset between web and flange <code>e</code>
     * @param t2 upper radius of t <code>t2</code>
     * @param t4 upper flange side radius <code>t4</code>
     */
    public static ParametricProfile createLProfile(String profileName,
                                                   Matrix4d transform,
                                                   Double b1,
                                                   Double b2,
                                                   Double b3,
                                                   Double b5,
                                                   Double b6,
                                                   Double e,
                                                   Double t2,
                                                   Double t4)
    {
        // create the data array
        Number[] data = { b1, b2, b3, b5, b6, e, t2, t4 };

        // Eight values. This starts like the T profile with b1, b2, b3, b5, then b6 at 4, e at 5,
        // t2 at 6 and t4 at 7. There is no hf or t3 slot.
        return createProfile(profileName, transform, ParametricProfileTypes.lProfile, data);
    }

    /**
     * Creates a new non-uniform L profile.<br>
     * The parameters given would follow the following format: <code>
     *  <i>L profile skeleton
     *  <pre>
     *     hf1
     *      |------------ b1 -----------|
     *      |----------- b2 ---------|
     *      |------b3-------|
     *      hf     |-|t2      |--
     *      |         \t4|  |
     *      |         /      h|
     *      __________  |_______t1____|__
     *      |        |    |_______t1____|       h2
     *      |        |______|       |__
     *      |        |--t1--|  h1
     *      |-------- b4----------|
     *  </pre>
     *
     *  </i>
     *  </code><br>
     *
     * @param transform
     * @param b1 width of upper left of the profile <code>b1</code>
     * @param b2 width of lower left of the profile <code>b2</code>
     * @param b3 width of location of left web side of the profile <code>b3</code>
     * @param b4 location of web <code>b4</code>
     * @param h1 location of the edge <code>h1</code>
     * @param h2 contact point of web and flange <code>h2</code>
     * @param t1 web and flange thickness <code>t1</code>
     * @param t2 upper radius of t <code>t2</code>
     * @param t4 upper flange side radius <code>t4</code>
     */
    public static ParametricProfile createNonUniformLProfile(final String profileName,
                                                             final Matrix4d transform,
                                                             final Double b1,
                                                             final Double b2,
                                                             final Double b3,
                                                             final Double b4,
                                                             final Double h1,
                                                             final Double h2,
                                                             final Double t1,
                                                             final Double t2,
                                                             final Double t4)
    {
        // create the data array
        final Number[] data = new Number[] { b1, b2, b3, b4, h1, h2, t1, t2, t4 };
        // Nine values: b1, b2, b3 at 0 to 2, b4 at 3, h1 at 4, h2 at 5, t1 at 6, t2 at 7 and t4 at
        // 8.
        return createProfile(profileName, transform, ParametricProfileTypes.nonUniformLProfile, data);
    }

    /**
     * Creates a new U profile.<br>
     * The parameters given would follow the following format: <code><br>
     * <i>U profile skeleton
     *
     * <pre>
     *          hf
     *     			_______________
     *     		|				  |
     *     		\				  /
     *     			T2			T3
     *
     *     |------------ b1 -----------|
     *     |----------- b2 ---------|
     *     |------b3------|
     *     ____  ______________T1_____________
     *     | 		| |			 |
     *     | cw       | |  b5   |
     *     |-    | |-->     |--
     *     |***____h____ |------b4----|_____|**|
     *
     * </pre>
     *
     * </i></code><br>
     *
     * @param transform
     * @param b1 width of flange at origo <code>b1</code>
     * @param b2 width of flange at f
     * @param b3 width of x-axis of flange <code>b3</code>
     * @param b4 location if the no-of web in x direction <code>b4</code>
     * @param b5 x-axis of web <code>b5</code>
     * @param cw thickness of web <code>cw</code>
     * @param h height <code>h</code>
     * @param hf height of flange <code>hf</code>
     */
    public static ParametricProfile createUProfile(String profileName,
                                                   Matrix4d transform,
                                                   Double b1,
                                                   Double b2,
                                                   Double b3,
                                                   Double b4,
                                                   Double b5,
                                                   Double cw,
                                                   Double h,
                                                   Double hf)
    {
        // create the data array
        Number[] data = { b1, b2, b3, b4, b5, cw, h, hf };

        // Eight values: b1 to b5 at 0 to 4, then cw at 5, h at 6 and hf at 7.
        return createProfile(profileName, transform, ParametricProfileTypes.uProfile, data);
    }

    /**
     * Creates a new rectangle profile
     *
     * @param transform
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     */
    public static ParametricProfile createRectangleProfile(String profileName,
                                                           Matrix4d transform,
                                                           Double width,
                                                           Double height)
    {
        // Width comes first and height second. Swapping the arguments swaps the two dimensions.
        Number[] data = { width, height };
        return createProfile(profileName, transform, ParametricProfileTypes.rectangleProfile, data);
    }

    /**
     * Creates a new hollow rectangle profile
     *
     * @param transform
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param axisOffsetX
     * @param axisOffsetY
     * @param wallThickness
     */
    public static ParametricProfile createRectangleHollowProfile(String profileName,
                                                                 Matrix4d transform,
                                                                 Double width,
                                                                 Double height,
                                                                 Double axisOffsetX,
                                                                 Double axisOffsetY,
                                                                 Double wallThickness)
    {
        // Five values: width, height, axisOffsetX, axisOffsetY, wallThickness, in that order.
        Number[] data = { width, height, axisOffsetX, axisOffsetY, wallThickness };
        return createProfile(profileName, transform, ParametricProfileTypes.rectangleHollowProfile, data);
    }

    /**
     * Creates a new trapezium profile.<br>
     * The parameters given would follow the following format <code>
     * <i>Trapezium Profile
     * <pre>
     *       |-----------b-----------|
     *       |-----b1-----|    ^
     *                           |
     *                          h
     *      |--------b2------|   v
     *</pre>
     *</i>
     * </code><br>
     * @param transform
     * @param b lower side
     * @param b1 top side vertex
     * @param b2 offset of left side
     * @param h height
     */
    public static ParametricProfile createTrapeziumProfile(String profileName,
                                                           Matrix4d transform,
                                                           Double b,
                                                           Double b1,
                                                           Double b2,
                                                           Double h)
    {
        // Four values: b, b1, b2, h.
        Number[] data = { b, b1, b2, h };
        return createProfile(profileName, transform, ParametricProfileTypes.trapeziumProfile, data);
    }

    /**
     * Creates a new circular profile. The parameters given would follow the following format: <code>
     * <i>Circle Profile
     * <pre>
     * |---------r---------|
     *</pre>
     *</i>
     * </code><br>
     * @param transform
     * @param r radius
     */
    public static ParametricProfile createCircleProfile(String profileName, Matrix4d transform, Double r)
    {
        // A single value, the radius.
        Number[] data = { r };
        return createProfile(profileName, transform, ParametricProfileTypes.circleProfile, data);
    }

    /**
     * Creates a new hollow circular profile. The parameters given would follow the following format: <code>
     * <i>Hollow Circle Profile
     * <pre>
     * |---------r---------|
     *       -----       ------
     *    _ |-----| _  _
     *    t    ^^^    t    } thickness
     *    _ |-----| _  _   
     *       -----       ------
     *</pre>
     *</i>
     * </code><br>
     * @param transform
     * @param r radius
     * @param t thickness of the wall
     */
    public static ParametricProfile createCircleHollowProfile(String profileName, Matrix4d transform, Double r, Double t)
    {
        // Radius first, then wall thickness.
        Number[] data = { r, t };
        return createProfile(profileName, transform, ParametricProfileTypes.circleHollowProfile, data);
    }

    /**
     * Creates a new ellipse profile.<br>
     * The parameters given would follow the following format <code>
     * <i>Ellipse Profile
     * <pre>
     * |-------rx-------|
     *           -      -
     *        _ 	      	  _
     *      -          	       -
     * ry |                   |
     *     |                   |
     *      -                 -
     *        _ 	      _
     *           -      -
     *</pre>
     *</i>
     * </code><br>
     * In case rx equals ry the result is a circle.
     *
     * @param transform
     * @param rx x radius
     * @param ry y radius
     */
    public static ParametricProfile createEllipseProfile(String profileName, Matrix4d transform, Double rx, Double ry)
    {
        // rx comes first and ry second. Equal values give a circle, as documented above.
        Number[] data = { rx, ry };
        return createProfile(profileName, transform, ParametricProfileTypes.ellipseProfile, data);
    }

    /**
     * Creates a new Rounded Rectangle profile.<br>
     * The parameters given would follow the following format <code>
     * <i>Rounded Rectangle Profile
     * <pre>
     *       ------------------------------
     * |-/   |-  __________________  -|   \-|      ^
     * | |   |  /                  \  |    |      |
     * r     / |                    | \      |      h
     * | | | |  |                    |  |    |      |
     * |-\   |_ \                  / _|    /-|     v
     *       ------------------------------
     * |---------------w----------------|
     *</pre>
     *</i>
     * </code><br>
     * @param transform
     * @param w width
     * @param h height h
     * @param r corner radius r
     */
    public static ParametricProfile createRoundedRectangleProfile(String profileName, Matrix4d transform, Double w, Double h, Double r)
    {
        // Three values: width, height, corner radius.
        Number[] data = { w, h, r };
        return createProfile(profileName, transform, ParametricProfileTypes.roundedRectangleProfile, data);
    }

    /**
     * Creates a new Crane Rail F profile.<br>
     * The parameters given would follow the following format <code>
     * <i>Crane Rail
     * <pre>
     *         H    t6  KR
     *         |------------|
     *         r5           |  }  h3
     *           \-        -/
     *             b2     t3     __
     *         t1    s    t2   __  } h2
     *        |---|      |---|
     *        \----c4----/ _        }  h1
     *        \------c5---/  } fh   
     *           |----c6----|       
     *       ________      ___________  }  t4
     *      |        |    |           | }  t5
     *      |  b1    |    |    b3     |__
     *</pre>
     *</i>
     * </code><br>
     * The order of the parameters is<br>
     * H h1 h2 h3 b1 b2 t1 t2 t3<br>
     * H = Height<br>
     * h = Machined Height<br>
     * b = Machined Width<br>
     * t = Thickness<br>
     *
     * @param transform
     */
    public static ParametricProfile createCraneRailFProfile(String profileName,
                                                            Matrix4d transform,
                                                            Double hh,
                                                            Double h1,
                                                            Double h2,
                                                            Double h3,
                                                            Double b1,
                                                            Double b2,
                                                            Double t1,
                                                            Double t2,
                                                            Double t3)
    {
        // hh carries H, the height, so the array follows the documented order H h1 h2 h3 b1 b2 t1
        // t2 t3.
        Number[] data = { hh, h1, h2, h3, b1, b2, t1, t2, t3 };
        return createProfile(profileName, transform, ParametricProfileTypes.craneRailFProfile, data);
    }

    /**
     * Creates a new Crane Rail A profile.<br>
     * The parameters given would follow the following format <code> <i> Crane Rail
     *
     * <pre>
     *         H   t6  KR
     *         |------------|
     *         r5           |  }  h3
     *           \-        -/
     *             b2     t3     __
     *         t1    s    t2   __  } h2
     *        |---|      |---|
     *        \----c4----/ _        }  h1
     *        \------c5---/  } fh
     *         |_b3_|
     *           |----c6----|
     *       ________      ___________  }  t4
     *      |        |    |           | }  t5
     *      |  b1    |    |    b4     |--
     * 
     * </pre>
     * 
     * </i> </code><br>
     * The order of the parameters is<br>
     * H h1 h2 h3 b1 b2 b3 b4 t1 t2 t3 t4<br>
     * H = Height<br>
     * h = Machined Height<br>
     * b = Machined Width<br>
     * t = Thickness<br>
     */
    public static ParametricProfile createCraneRailAProfile(String profileName,
                                                            Matrix4d transform,
                                                            Double hh,
                                                            Double h1,
                                                            Double h2,
                                                            Double h3,
                                                            Double b1,
                                                            Double b2,
                                                            Double b3,
                                                            Double b4,
                                                            Double t1,
                                                            Double t2,
                                                            Double t3,
                                                            Double t4)
    {
        // Twelve values. hh carries H, followed by h1 h2 h3 b1 b2 b3 b4 t1 t2 t3 t4 as documented.
        // b3 and b4 are extra compared with the F rail, so the t values start at index 8 instead
        // of 6.
        Number[] data = { hh, h1, h2, h3, b1, b2, b3, b4, t1, t2, t3, t4 };
        return createProfile(profileName, transform, ParametricProfileTypes.craneRailAProfile, data);
    }
}
