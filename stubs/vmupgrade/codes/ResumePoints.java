// Stands in for the Qualcomm VM upgrade library's ResumePoints (not served by any registry).
package vmupgrade.codes;

public final class ResumePoints {
    private static final String[] LABELS = {"Data transfer", "Data validation", "Data transfer complete", "Upgrade", "Upgrade commit", "Upgrade complete"};

    private ResumePoints() {
    }

    /** Label of a step, by its ResumePoint ordinal. */
    public static String getLabel(int step) {
        return step >= 0 && step < LABELS.length ? LABELS[step] : "Unknown step " + step;
    }
}
