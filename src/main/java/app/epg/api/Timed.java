package app.epg.api;

/**
 * Declares an empty interface that has no methods or constants.
 */
public interface Timed {
}
