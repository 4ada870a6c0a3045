package io.milerix.adapters.filesystem;

/**
 * A storage location; toString gives its path.
 */
public class Location {

    private final String path;

    public Location(String path) {
        // Kept as given; toString returns it unchanged, null included.
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
