package javax.media.j3d;

/**
 * Stand-in for javax.media.j3d.RenderingError of Java 3D 1.5, which the Java 3D 1.3.1 served by
 * Maven Central lacks. It carries the canvas and the message of a rendering failure; Java 3D 1.3.1
 * reports no such errors, so nothing creates one here.
 */
public class RenderingError
{
    private final Canvas3D canvas;
    private final String errorMessage;

    public RenderingError(Canvas3D canvas, String errorMessage)
    {
        this.canvas = canvas;
        this.errorMessage = errorMessage;
    }

    public Canvas3D getCanvas3D()
    {
        return canvas;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
