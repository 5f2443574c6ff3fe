package app.epg.api;

import lifecycle.Resettable;

/**
 * A source of EPG (Electronic Program Guide) data that is both {@link Refreshable} and
 * {@link Resettable}.
 */
public interface EpgSource extends Refreshable, Resettable {
}
