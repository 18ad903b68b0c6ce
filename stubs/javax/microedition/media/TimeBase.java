// Stand-in for the JSR-135 interface that MicroEmulator 2.0.4 lacks; the game only passes null.
package javax.microedition.media;

public interface TimeBase {
    long getTime();
}
