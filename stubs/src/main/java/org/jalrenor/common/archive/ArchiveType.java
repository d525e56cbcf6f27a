/* Stand-in for the maker's common library: archive formats. */
package org.jalrenor.common.archive;

public enum ArchiveType {
    ZIP("zip");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    /**
     * The file extension, without the dot.
     */
    public String value() {
        return value;
    }
}
