/*
 * Builds Java 3D Appearance objects for filled triangles, wireframe lines, points and hidden
 * geometry. Every method is static. They share one piece of state: the depth-buffer size set
 * through setDepth, plus three polygon offsets read from config.ini when the class is first
 * loaded. Only the three-argument line appearance reads that state, and only when depth
 * compensation is asked for. It turns the depth size into a polygon offset, so setDepth must be
 * called before such line appearances are created if the offset is to fit the real buffer.
 */
package daltazo.visualizations.appearance;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

/** Object that creates Appearances. */
public abstract class StandardAppearance {
    /**
     * Bits in the depth buffer. It stays 0 until setDepth is called, and 0 yields a computed line
     * offset of 0.
     */
    private static int depthSize;
    /**
     * Polygon offsets for 16, 24 and 32-bit depth buffers. Other sizes use a linear blend of the
     * two nearest of these.
     */
    private static float offsetAt16;
    private static float offsetAt24;
    private static float offsetAt32;

    static{ updateDepthOffsetFromConfig(); }
    /**
     * Reads the three offsets from the first three lines of config.ini, one float per line, in 16,
     * 24, 32 order. Any failure (missing file, fewer than three lines so readLine returns null, or
     * text that is not a number) sets all three defaults, which also overwrites any value parsed
     * before the failure. Appearances built earlier keep the offset they were given.
     */
    public static void updateDepthOffsetFromConfig(){
        try(BufferedReader br = new BufferedReader(new FileReader("config.ini"))){
            offsetAt16 = Float.parseFloat(br.readLine());
            offsetAt24 = Float.parseFloat(br.readLine());
            offsetAt32 = Float.parseFloat(br.readLine());
        }catch(Exception e){
            offsetAt16 = -5f;
            offsetAt24 = -150f;
            offsetAt32 = -1536f;
        }
    }

    /**  Sets the depth size that the appearances should rely upon. */
    public static void setDepth(int depthSize){
        StandardAppearance.depthSize = depthSize;
    }

    /**
     * White lines, no depth offset, and ignoreVertexColors passed as true.
     */
    public static Appearance getLineAppearance() {
        return getLineAppearance(new Color3f(1.f, 1.f, 1.f), false, true);
    }
    /**
     * A null color is replaced by white here. The three-argument overload reads the color's fields
     * directly.
     */
    public static Appearance getLineAppearance(Color3f initialWireframeColor) {
        if( initialWireframeColor==null ) initialWireframeColor = new Color3f(1.f,1.f,1.f);
        return getLineAppearance(initialWireframeColor, false, true);
    }
    public static Appearance getLineAppearance(Color3f initialWireframeColor, boolean compensateDepth, boolean ignoreVertexColors) {
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(0.5f, LineAttributes.PATTERN_SOLID, true);
        ColoringAttributes ca = new ColoringAttributes(initialWireframeColor.x, initialWireframeColor.y, initialWireframeColor.z, ColoringAttributes.SHADE_GOURAUD);
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0);

        if( compensateDepth ){
            // Exact sizes 16, 24 and 32 use the stored offsets. Smaller sizes scale offsetAt16
            // toward 0, and sizes in between blend linearly. With the defaults, depth 20 gives
            // 0.5*-5 + 0.5*-150 = -77.5, and depth 8 gives -5*8/16 = -2.5. Sizes above 32 fall
            // into the last branch and extrapolate: depth 40 gives -1*-150 + 2*-1536 = -2922.
            float currOffset = 0f;
            if( depthSize==32 )
                currOffset = offsetAt32;
            else if( depthSize==24 )
                currOffset = offsetAt24;
            else if( depthSize==16 )
                currOffset = offsetAt16;
            else if( depthSize<16 ){
                currOffset = offsetAt16*depthSize/16f;
            }else if( depthSize<24 ){
                float offset1 = (24f-depthSize)/8f;
                float offset2 = (depthSize-16f)/8f;
                currOffset = offsetAt16 *offset1 + offsetAt24*offset2;
            }else{
                float offset1 = (32f-depthSize)/8f;
                float offset2 = (depthSize-24f)/8f;
                currOffset = offsetAt24 *offset1 + offsetAt32*offset2;
            }
            // Only a constant offset is used; a factor of 0 drops the slope-dependent part. A
            // negative offset moves the lines toward the viewer, so they win the depth test
            // against filled triangles drawn from the same geometry.
            pa.setPolygonOffset(currOffset);
            pa.setPolygonOffsetFactor(0f);
        }

        // Turns on depth test and depth write, uses an alpha test that always passes, and keeps
        // the shape visible. Only the vertex-color flag depends on the caller.
        RenderingAttributes ra = new RenderingAttributes(true, true, 0.f, RenderingAttributes.ALWAYS, true, !ignoreVertexColors, false, RenderingAttributes.ROP_COPY);

        app.setLineAttributes(la);
        app.setColoringAttributes(ca);
        app.setPolygonAttributes(pa);
        app.setRenderingAttributes(ra);

        return app;
    }

    /** Creates an appearance that can change point size. */
    public static Appearance getChangeablePointAppearance(float pointSize) {
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(0.5f, LineAttributes.PATTERN_SOLID, true);
        ColoringAttributes ca = new ColoringAttributes(1.f, 1.f, 1.f, ColoringAttributes.SHADE_FLAT);
        PointAttributes pointAttr = new PointAttributes(pointSize, true);
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_POINT, PolygonAttributes.CULL_NONE, 0);

        app.setLineAttributes(la);
        app.setColoringAttributes(ca);
        app.setPointAttributes(pointAttr);
        app.setPolygonAttributes(pa);

        // Lets the PointAttributes be replaced after the appearance is live or compiled, which
        // Java 3D otherwise refuses. This is the only difference from getPointAppearance.
        app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);

        return app;
    }
    
    /** Constant point size. */
    public static Appearance getPointAppearance(float pointSize) {
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(0.5f, LineAttributes.PATTERN_SOLID, true);
        ColoringAttributes ca = new ColoringAttributes(1.f, 1.f, 1.f, ColoringAttributes.SHADE_FLAT);
        PointAttributes pointAttr = new PointAttributes(pointSize, true);
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_POINT, PolygonAttributes.CULL_NONE, 0);

        app.setLineAttributes(la);
        app.setColoringAttributes(ca);
        app.setPointAttributes(pointAttr);
        app.setPolygonAttributes(pa);

        return app;
    }

    /** Creates an Appearance to use for a solid body. */
    public static Appearance getFilledTriangleAppearance() {
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(0.5f, LineAttributes.PATTERN_SOLID, true);
        ColoringAttributes ca = new ColoringAttributes(1.f, 1.f, 1.f, ColoringAttributes.SHADE_GOURAUD);
        PointAttributes pointAttr = new PointAttributes(1.f, true);
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0);

        app.setLineAttributes(la);
        app.setColoringAttributes(ca);
        app.setPointAttributes(pointAttr);
        app.setPolygonAttributes(pa);

        return app;
    }
    /** Creates an Appearance to use for a solid, optional transparent body. */
    public static Appearance getFilledTriangleAppearance(boolean ignoreVertexColors, Color3f currentSolidColor, boolean useTransparency, float transparencyLevel) {
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(0.5f, LineAttributes.PATTERN_SOLID, true);
        ColoringAttributes ca = new ColoringAttributes(currentSolidColor.x, currentSolidColor.y, currentSolidColor.z, ColoringAttributes.SHADE_GOURAUD);
        PointAttributes pointAttr = new PointAttributes(1.f, true);
        PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0);

        // Uses the same rendering setup as the line appearance, with the vertex-color flag again
        // taken from the caller.
        RenderingAttributes ra = new RenderingAttributes(true, true, 0.f, RenderingAttributes.ALWAYS, true, !ignoreVertexColors, false, RenderingAttributes.ROP_COPY);

        // Built every time but attached only when useTransparency is true. In Java 3D a level of 0
        // is opaque and 1 is fully transparent.
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, transparencyLevel);

        app.setLineAttributes(la);
        app.setColoringAttributes(ca);
        app.setPointAttributes(pointAttr);
        app.setPolygonAttributes(pa);
        app.setRenderingAttributes(ra);
        if( useTransparency )
            app.setTransparencyAttributes(ta);

        return app;
    }

    /** Useful to create an hidden geometry. */
    public static Appearance getInvisibleAppearance(){
        Appearance app = new Appearance();
        // The NEVER alpha test rejects every fragment. Geometry with this appearance stays in the
        // scene graph but draws nothing.
        RenderingAttributes ra = new RenderingAttributes(true, true, 0, RenderingAttributes.NEVER);
        app.setRenderingAttributes(ra);
        return app;
    }

}
