/*
 * Holds a rewards response as a list of results, each pairing a program number with its list of
 * current rewards. Every field is final and set only by its constructor.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.types.v2.AppServerResponseV2;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetRewardsResponse extends AppServerResponseV2 {

    public final List<RewardResult> result;

    public GetRewardsResponse(List<RewardResult> result) {
        this.result = result;
    }

    /**
     * Returns the current list of the first result only, or null when result is null or empty; the
     * returned list can itself be null.
     */
    public List<Reward> rewards() {
        if (result != null && result.size() > 0) {
            return result.get(0).current;
        } else
            return null;
    }

    @Override
    public String toString() {
        return "GetRewardsResponse{" +
                ", result=" + result +
                '}';
    }

    /**
     * Declared as an inner, non-static class, so each instance belongs to an enclosing
     * GetRewardsResponse.
     */
    public class RewardResult {
        @SerializedName("programNo")
        public final long programNo;
        public final List<Reward> current;

        /**
         * The int program number widens into the long field.
         */
        public RewardResult(int programNo, List<Reward> current) {
            this.programNo = programNo;
            this.current = current;
        }

        @Override
        public String toString() {
            return "RewardResult{" +
                    "programNo=" + programNo +
                    ", current=" + current +
                    '}';
        }
    }
}
