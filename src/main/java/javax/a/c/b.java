package javax.a.c;

/**
 * Thrown when the application cannot change its state.
 */
public class b extends Exception {
}
