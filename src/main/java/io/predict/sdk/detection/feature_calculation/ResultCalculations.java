/*
 * Groups feature values by header and turns them into a JSON object of statistics per header.
 * put() feeds values into one FeatureCalculation per header. calculateResult() sorts each one,
 * evaluates every statistic in the fixed calculations list and writes each under its key, with
 * JSON null where a statistic has no value. isEqual compares two such results within a small
 * tolerance.
 */
package io.predict.sdk.detection.feature_calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCalculations {
    HashMap<String, FeatureCalculation>  mHashData;
    /**
     * Order in which statistics are computed; isEqual compares only these keys.
     */
    private  static Calculation[] calculations = {Calculation.MAX, Calculation.MIN, Calculation.MEAN,
            Calculation.PERCENTILE_25, Calculation.PERCENTILE_75, Calculation.PERCENTILE_50,
            Calculation.MEDIAN, Calculation.COUNT, Calculation.STD};
    private JSONObject resultJson;
    private final static double TOLERANCE = 1.0e-07;

    public ResultCalculations(){
        mHashData = new HashMap<>();
    }

     ResultCalculations(ArrayList<String> headers) {
         // The headers only size the map; no entry exists until put is called.
         mHashData = new HashMap<>(headers.size());
     }

    public void put(String header, Double value){
        // A header is registered even when its value is null, so it still appears in the result
        // with count 0 and null positional statistics.
        if (!mHashData.containsKey(header)){
            FeatureCalculation featureCalculation = new FeatureCalculation();
            mHashData.put(header, featureCalculation);
        }
        if (value!=null) {
            mHashData.get(header).put(value);
        }
    }

    public synchronized JSONObject calculateResult() {
        resultJson = new JSONObject();
        for (Map.Entry<String, FeatureCalculation> entry : mHashData.entrySet())
        {
            FeatureCalculation featureCalculation = entry.getValue();
            // Sorting comes first because min, max, median and percentiles read list positions.
            featureCalculation.sort();
            for(Calculation calculation: calculations){
              putValue(entry.getKey(), calculation, featureCalculation.get(calculation));
            }
        }
        return resultJson;
    }

    private synchronized void putValue(String header, Calculation calculated, Double d)
    {
        // Reuses the header's object if an earlier statistic already created it, so all statistics
        // of one header collect in a single object.
        JSONObject JSONHeaderObject = resultJson.optJSONObject(header);
        if(JSONHeaderObject == null)
            JSONHeaderObject = new JSONObject();

        try {
        JSONHeaderObject.put(calculated.key(), d == null ? JSONObject.NULL : d);
        resultJson.put(header, JSONHeaderObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized double getValue(String header, Calculation calculated)
    {
        JSONObject HeaderObject = resultJson.optJSONObject(header);
        Double defaultValue = Double.NaN;
        return HeaderObject == null ? defaultValue:HeaderObject.optDouble(calculated.key(), defaultValue);
    }

     public static boolean isEqual(JSONObject expectedResult,JSONObject resultJson, ArrayList<String> header){
        for(String head: header){
            if (!head.equals("time")) {
                JSONObject resultHeadDetail = resultJson.optJSONObject(head);
                JSONObject expectedHeadDetail = expectedResult.optJSONObject(head);
                if (resultHeadDetail==null || expectedHeadDetail==null){
                    continue;
                }
                for(Calculation key: calculations) {
                    Double result = resultHeadDetail.optDouble(key.key());
                    Double expected = expectedHeadDetail.optDouble(key.key());
                    // optDouble gives NaN for a missing or null key, and Double.equals treats NaN
                    // as equal to NaN, so expected values that are absent are skipped.
                    if (expected.equals(Double.NaN)){
                        continue;
                    }
                    // With expected 0.5 the result must lie strictly between 0.4999999 and
                    // 0.5000001; a NaN result fails both comparisons and makes the method return
                    // false.
                    boolean resultEqual =  (result> expected -TOLERANCE && result< expectedHeadDetail.optDouble(key.key())+TOLERANCE);
                    if (!resultEqual) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
