/*
 * Declares an empty interface that has no methods or constants.
 */
package lifecycle;

public interface Resettable {
}
