/*
 * Collects the values of one feature and computes summary statistics over them. put and remove
 * keep a running sum in step with the list for the mean. Min, max, percentiles and median read
 * list positions, so they assume sort() ran after the last insertion. get(Calculation) dispatches
 * to them and turns any thrown exception into null.
 */
package io.predict.sdk.detection.feature_calculation;

import java.util.ArrayList;
import java.util.Collections;

public class FeatureCalculation {
    private ArrayList<Double> mData;
    /**
     * Running total of the stored values, read by getMean instead of summing the list again.
     */
    private Double mSum;

    FeatureCalculation() {
        mData = new ArrayList<>();
        mSum =0d;
    }

    public void put(Double value){
        mData.add(value);
        mSum+=value;
    }

    public void remove(Double value){
        // Only the first equal element is removed, and the sum changes only when one was found, so
        // removing an absent value changes nothing.
        if (mData.remove(value)) {
            mSum-=value;
        }
    }

    public Double get(int index){
        if (index>=0 && index<mData.size()){
            return mData.get(index);
        }
        // An out-of-range index, including any index on an empty list, yields NaN rather than
        // throwing.
        return Double.NaN ;
    }

    public int getCount(){
        return mData.size();
    }

    /**
     * Must run before the positional statistics; any exception from sorting is swallowed.
     */
    synchronized void sort(){
        try {
            Collections.sort(mData);
        }catch (Exception e){
        }
    }

    /**
     * Uses linear interpolation between ranks on sorted data. Example: with 4 values, 25% gives r
     * = 1.75, index 0 and m = 0.75, so v0 + 0.75 * (v1 - v0). With one value, m is 0 and that
     * value is the result.
     */
    private Double getSamplePercentileUsingLinearInterpolationForPercent(int percent){
        Double res = null;
        if (getCount()>0) {
            double p=(percent)/100f;
            double r = p * (getCount() - 1) + 1;
            double k =Math.floor(r);
            double m=r%1;
            int index = (int) (k - 1);
            double vk = mData.get(index);
            // When the rank falls on the last element there is no next value, so the last value is
            // used alone.
            double vk1 = (index + 1 < getCount()) ? mData.get(index + 1) : vk;
            res = (vk1-vk) * m + vk;
        }
        return res;
    }

    private Double getSampleMedian(){
        Double res = null;
        if (getCount()==0){
            res = null;
        }else{
            // An even count averages the two middle values, so four values use indexes 1 and 2. An
            // odd count takes the single middle value, index 2 of five.
            if (getCount()%2 == 0){
                int first=(getCount()/2) - 1;
                int second=first+1;
                res =   (get(first) + get(second))/2.0;
            }else{
               int first=getCount()/2;
               res =  mData.get(first);
            }
        }
        return res;
    }

    // sample standard deviation (n - 1 denominator), NaN values are skipped
    private Double getStd(){
        Double std;
        Double avg =getMean();
        Double sq =0d;
        // Starting at -1 makes the divisor one less than the number of values used. For 2 and 4:
        // mean 3, squared deviations sum to 2, divisor 1, result sqrt(2) ≈ 1.414. A single value
        // gives 0/0, which is NaN.
        int count = -1;
        for(Double val : mData){
            if (Double.isNaN(val)){
                continue;
            }
            Double tmp = Math.pow(val - avg, 2.0);
            sq += tmp;
            count++;
        }
        std = Math.sqrt(sq/count);
        return std;
    }

    public Double getMin(){
        Double res = null;
        if (getCount()>0) {
            // The first element is the minimum only after sort().
            res = mData.get(0);
        }
        return res;
    }

    public Double getMax(){
        Double res = null;
        if (getCount()>0) {
            res = mData.get(getCount()-1);
        }
        return res;
    }

    private Double getMean(){
        Double res = null;
        if (getCount()>0) {
            res = mSum/getCount();
        }
        return res;
    }

    public Double get(Calculation calculation) {
        try {
            switch (calculation) {

                case PERCENTILE_25:
                    return getSamplePercentileUsingLinearInterpolationForPercent(25);
                case PERCENTILE_50:
                    return getSamplePercentileUsingLinearInterpolationForPercent(50);
                case PERCENTILE_75:
                    return getSamplePercentileUsingLinearInterpolationForPercent(75);
                case MAX:
                    return getMax();
                case MIN:
                    return getMin();
                case MEAN:
                    return getMean();
                case MEDIAN:
                    return getSampleMedian();
                case COUNT:
                    return  (double) mData.size();
                case STD:
                    return  getStd();

            }
        } catch (Exception e) {
            // The exception falls through to return null, the same value an empty feature gives.
            e.printStackTrace();
        }
        return null;
    }
}
