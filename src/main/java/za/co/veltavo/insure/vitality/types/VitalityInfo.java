/*
 * Holds a Vitality status response made of a summary, a rewards block and a list of drive scores
 * by category. The three category getters each pass a fixed type string to getVitalityScore. That
 * method scans the list in order and returns the first match, or null. The summary, rewards and
 * exceptions types are inner classes, so each instance belongs to an enclosing VitalityInfo.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class VitalityInfo extends AppServerResponse {
    public VitalitySummary vita;
    public VitalityRewards rewards;
    /**
     * Must be non-null before any score getter runs, since getVitalityScore iterates it directly.
     */
    @SerializedName("vitaDriveScoreList")
    public List<VitalityScore> vitaDriveScoreList;

    /**
     * These strings are compared with VitalityScore.type, and each category getter passes one of
     * them.
     */
    public static final String TYPE_DRIVING_BEHAVIOUR = "driving_behaviour";
    public static final String TYPE_KNOWLEDGE_AWARENESS = "knowledge_awareness";
    public static final String TYPE_VEHICLE_SAFETY = "vehicle_safety";

    public class VitalitySummary {
        public String status;
        public String month;
        public int score;
        public float cashback;
        public int max;
        @SerializedName("cardNumber")
        public String cardNumber;
        @SerializedName("cardDeliveryDate")
        public Date cardDeliveryDate;
        @SerializedName("recipientEntity")
        public int recipientEntity;

        public VitalitySummary(String status, String month, int score, float cashback, int max, String cardNumber, Date cardDeliveryDate, int recipientEntity) {
            this.status = status;
            this.month = month;
            this.score = score;
            this.cashback = cashback;
            this.max = max;
            this.cardNumber = cardNumber;
            this.cardDeliveryDate = cardDeliveryDate;
            this.recipientEntity = recipientEntity;
        }

        /**
         * recipientEntity is not included in this text.
         */
        @Override
        public String toString() {
            return "VitalitySummary [status=" + status + ", month=" + month + ", score=" + score + ", cashback=" +
                    cashback + ", max=" + max + ", cardNumber=" + cardNumber + ", cardDeliveryDate=" +
                    cardDeliveryDate + "]";
        }


    }

    public class VitalityRewards {
        public int percent;
        public float spend;
        public int points;

        public VitalityRewards(int percent, float spend, int points) {
            this.percent = percent;
            this.spend = spend;
            this.points = points;
        }

        @Override
        public String toString() {
            return "VitalityRewards [percent=" + percent + ", spend=" + spend + ", points=" + points + "]";
        }
    }

    /**
     * Wraps a single package-private error code, set by the constructor and printed by toString.
     */
    public class VitalityExceptions {
        int errorCode;

        public VitalityExceptions(int errorCode) {
            this.errorCode = errorCode;
        }


        @Override
        public String toString() {
            return "VitalityExceptions [errorCode=" + errorCode + "]";
        }


    }

    @Override
    public String toString() {
        return "VitalityInfo [vita=" + vita + ", rewards=" + rewards + ", vitaDriveScoreList=" +
                vitaDriveScoreList + "]";
    }

    /**
     * Leaves every field null, so vitaDriveScoreList has to be assigned before any score lookup.
     */
    public VitalityInfo() {
    }

    public VitalityInfo(VitalitySummary vita, VitalityRewards rewards, List<VitalityScore> vitaDriveScoreList) {
        this.vita = vita;
        this.rewards = rewards;
        this.vitaDriveScoreList = vitaDriveScoreList;
    }

    public VitalityScore getDrivingBehaviourScore() {
        return getVitalityScore(TYPE_DRIVING_BEHAVIOUR);
    }

    public VitalityScore getKnowledgeAwarenessScore() {
        return getVitalityScore(TYPE_KNOWLEDGE_AWARENESS);
    }

    public VitalityScore getVehicleSafetyScore() {
        return getVitalityScore(TYPE_VEHICLE_SAFETY);
    }

    /**
     * Linear scan in which the first score whose type equals the argument wins, so a later
     * duplicate is never returned. Example: for the list vehicle_safety, driving_behaviour,
     * getDrivingBehaviourScore returns the second element. An element with a null type throws
     * NullPointerException when it is reached.
     */
    public VitalityScore getVitalityScore(String type) {
        for (VitalityScore vitalityScore : vitaDriveScoreList) {
            if (vitalityScore.type.equals(type)) {
                return vitalityScore;
            }
        }
        return null;
    }

}
