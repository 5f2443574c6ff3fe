/*
 * Holds an immutable label/key pair for one picker row; getKey and getName return the same field.
 */
package app.mivevik.net;

/**
 * One row of the audio/subtitle track picker: the text shown and the track key, such as "1-1-g-t"
 * for audio group 1 track 1, "3-off" for subtitles off, or "section" for a header row.
 */
public class ChannelItem {
    private final String label;
    private final String key;

    public ChannelItem(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    /**
     * Same as getKey: callers compare it with the stored track keys.
     */
    public String getName() {
        return key;
    }
}
