/*
 * Lifecycle phases, each tied to a lowercase string that toString returns and forPhase maps back,
 * so phases travel as plain strings.
 */
package com.torsarex.bdl.applications.common.model;

public enum ApplicationPhase {
    CREATING("creating"),
    DELETING("deleting"),
    UPDATING("updating"),
    RUNNING("running");

    private String phase;

    ApplicationPhase(final String phase) {
        this.phase = phase;
    }

    public String getPhase() {
        return this.phase;
    }

    @Override
    public String toString() {
        return phase;
    }

    /**
     * Scans the values for an exact, case-sensitive match; "running" gives RUNNING, while
     * "RUNNING" or null gives null and does not throw.
     */
    public static ApplicationPhase forPhase(String phase) {
        for (ApplicationPhase applicationPhase : ApplicationPhase.values()) {
            if (applicationPhase.phase.equals(phase)) {
                return applicationPhase;
            }
        }
        return null;
    }

    public static boolean existsForPhase(String phase) {
        return forPhase(phase) != null;
    }
}
