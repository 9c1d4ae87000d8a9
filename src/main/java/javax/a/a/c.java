package javax.a.a;

/**
 * Anything that the display can show.
 */
public abstract class c {
}
