/*
 * Names the statistics computed for each feature and maps each one to its key in the result JSON.
 */
package io.predict.sdk.detection.feature_calculation;

public enum Calculation {
    PERCENTILE_25, PERCENTILE_50, PERCENTILE_75, MAX, MIN, MEAN, MEDIAN, COUNT, STD;

    public String key() {
        String response = "";
        // Each constant has a case, so the empty initial value is never returned. For sorted data
        // 50% and median agree: 1, 2, 3, 4 gives 2.5 for both.
        switch (this) {
            case PERCENTILE_25:
                response = "25%";
                break;
            case PERCENTILE_50:
                response = "50%";
                break;
            case PERCENTILE_75:
                response = "75%";
                break;
            case MAX:
                response = "max";
                break;
            case MIN:
                response = "min";
                break;
            case MEAN:
                response = "mean";
                break;
            case MEDIAN:
                response = "median";
                break;
            case COUNT:
                response = "count";
                break;
            case STD:
                response = "std";
                break;
        }
        return response;
    }
}
