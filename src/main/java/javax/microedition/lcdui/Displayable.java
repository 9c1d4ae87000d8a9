package javax.microedition.lcdui;

/**
 * Anything that the display can show.
 */
public abstract class Displayable {
}
