package com.flipkart.flap.data.common;

/**
 * Compatibility level of a subject, each holding the checker that enforces it.
 */
public enum AvroCompatibilityLevel {
    /**
     * Each level holds the shared checker instance rather than building its own.
     */
    BACKWARD(AvroCompatibilityChecker.BACKWARD_CHECKER),
    FORWARD(AvroCompatibilityChecker.FORWARD_CHECKER),
    FULL(AvroCompatibilityChecker.FULL_CHECKER);

    public final AvroCompatibilityChecker compatibilityChecker;

    AvroCompatibilityLevel(AvroCompatibilityChecker compatibilityChecker) {
        this.compatibilityChecker = compatibilityChecker;
    }

    /**
     * Returns the level of that name, null for null or an unknown name.
     */
    public static AvroCompatibilityLevel forName(String name) {
        for (AvroCompatibilityLevel level : values()) {
            // Exact, case-sensitive match: "forward" yields null. A null name never matches, so it
            // also yields null.
            if (level.name().equals(name)) {
                return level;
            }
        }
        return null;
    }
}
