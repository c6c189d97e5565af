/*
 * A list type that Gson can fill directly from saved JSON, plus a comparator that ranks entries
 * when home and work zones are picked.
 */
package io.predict.sdk.common.models;

import java.util.ArrayList;
import java.util.Comparator;

public class FamiliarVisitsList extends ArrayList<FamiliarVisit> {

    /**
     * Sorts FamiliarVisit objects in descending order by frequency and average duration
     */
    public static class FamiliarVisitsComparator implements Comparator<FamiliarVisit> {

        @Override
        public int compare(FamiliarVisit lhs, FamiliarVisit rhs) {

            // Frequencies 7 and 5 give -1, putting 7 first; only equal frequencies fall back to
            // average duration.
            if (lhs.getFrequency() == rhs.getFrequency()) {
                return getReturn(lhs.getAvgDuration(), rhs.getAvgDuration());
            } else {
                return getReturn(lhs.getFrequency(), rhs.getFrequency());
            }
        }

        /**
         * Reversed sign, so a larger value sorts ahead and sort order is descending.
         */
        public int getReturn(long x, long y) {
            return x > y ? -1 :
                    x < y ? 1 :
                            0;
        }
    }
}
