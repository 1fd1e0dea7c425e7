package javax.media.j3d;

/**
 * Stand-in for javax.media.j3d.RenderingErrorListener of Java 3D 1.5, which the Java 3D 1.3.1
 * served by Maven Central lacks: the listener that a rendering failure is reported to.
 */
public interface RenderingErrorListener
{
    void errorOccurred(RenderingError error);
}
