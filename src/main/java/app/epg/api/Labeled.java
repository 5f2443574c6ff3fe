/*
 * Declares an empty interface that has no methods or constants.
 */
package app.epg.api;

public interface Labeled {
}
