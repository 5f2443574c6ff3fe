package app.epg.api;

/**
 * A {@link Labeled} entity that also has a name.
 */
public interface Nameable extends Labeled {
  /**
   * Returns the name of the object.
   *
   * @return the name as a {@link String}
   */
  String getName();
}
