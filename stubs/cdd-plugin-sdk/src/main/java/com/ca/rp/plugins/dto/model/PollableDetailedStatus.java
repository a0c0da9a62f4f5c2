// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.model;

/**
 * The detailed status of a task, shown by CDD as it is (HTML allowed).
 */
public final class PollableDetailedStatus {

    private final String stringDescription;

    private PollableDetailedStatus(String stringDescription) {
        this.stringDescription = stringDescription;
    }

    public static PollableDetailedStatus createStringDetailedStatus(String description) {
        return new PollableDetailedStatus(description);
    }

    public String getStringDescription() {
        return stringDescription;
    }
}
