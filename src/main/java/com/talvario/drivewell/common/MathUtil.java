/*
 * Computes the population standard deviation of an array of doubles.
 */
package com.talvario.drivewell.common;

public class MathUtil {
    private static boolean DEBUG = false;

    private static final String TAG = "MathUtil";

    public static double calculateStddev(double[] results, int count) {
        double sum = 0;
        for (double i : results) {
            sum += i;
        }

        // Mean and variance both divide by count rather than results.length; for 2,4,4,4,5,5,7,9
        // with count 8 the mean is 5, the variance 32 / 8 = 4 and the result 2.
        double mean = sum / count;

        double var = 0;
        for (double i : results) {
            var += Math.pow(i - mean, 2);
        }
        var = var / count;

        double stddev = Math.sqrt(var);

        if(DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("sum=");
            sb.append(sum);
            sb.append(" mean=");
            sb.append(mean);
            sb.append(" var=");
            sb.append(var);
            sb.append(" stddev=");
            sb.append(stddev);
            sb.append(" ");
            for(double i : results) {
                sb.append(i);
                sb.append(',');
            }
        }
        return stddev;
    }
}
