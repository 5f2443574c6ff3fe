package loading;

/**
 * Declares an empty interface that has no methods or constants.
 */
public interface Loader {
}
