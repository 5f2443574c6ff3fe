package app.epg.api;

import loading.Loader;

/**
 * A {@link Timed} {@link Loader} that supplies its data through {@link #get()}.
 */
public interface Provider extends Timed, Loader {
  /**
   * Returns the data supplied by this provider.
   *
   * @return the supplied data
   */
  Object get();
}
