/*
 * Holds a year and a semester as text but orders them numerically, so "112" sorts before "113"
 * even though both stay strings.
 */
package model;

/**
 * One semester of a school year: the year ("112") and the semester in it ("1" or "2"). Semesters
 * compare by year, then by semester.
 */
public class SemesterItem implements Comparable<SemesterItem> {
    private final String seYear;
    private final String seSem;

    public SemesterItem(String seYear, String seSem) {
        this.seYear = seYear;
        this.seSem = seSem;
    }

    public String getSeYear() {
        return seYear;
    }

    public String getSeSem() {
        return seSem;
    }

    /**
     * Surrounding spaces are trimmed, and text that is not an integer counts as 0. A null throws,
     * since only NumberFormatException is caught.
     */
    private static int number(String digits) {
        try {
            return Integer.parseInt(digits.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int compareTo(SemesterItem other) {
        // Example: 112/2 against 113/1 gives -1 from the year alone. 112/1 against 112/2 has equal
        // years, falls through to the semester and also gives -1.
        int byYear = Integer.compare(number(seYear), number(other.seYear));
        return byYear != 0 ? byYear : Integer.compare(number(seSem), number(other.seSem));
    }
}
