/*
 * Server response holding a summary, reward figures and a list of typed scores, with lookups that
 * pick a score out of the list by its type. Fields marked with Gson's @SerializedName read from
 * the JSON key given there, and the other fields read from keys matching their names. The three
 * type constants are the values the typed getters pass to getVitalityScore.
 */
package za.co.veltavo.insure.drivingapp.types;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class VitalityInfo
		extends AppServerResponse {
	/**
	 * Inner, non-static class, so an instance built in code needs an enclosing VitalityInfo.
	 */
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

		@Override
		public String toString() {
			return "VitalitySummary [status=" + status + ", month=" + month + ", score=" + score + ", cashback=" + cashback + ", max=" + max + ", cardNumber=" + cardNumber + ", cardDeliveryDate=" + cardDeliveryDate + "]";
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

	public class VitalityExceptions {
		/**
		 * Package-private, unlike the other inner classes' fields, and read only by toString here.
		 */
		int errorCode;

		public VitalityExceptions(int errorCode) {
			this.errorCode = errorCode;
		}

		@Override
		public String toString() {
			return "VitalityExceptions [errorCode=" + errorCode + "]";
		}
	}

	public VitalitySummary vita;

	public VitalityRewards rewards;

	@SerializedName("vitaDriveScoreList")
	public List<VitalityScore> vitaDriveScoreList;

	public static final String TYPE_DRIVING_BEHAVIOUR = "driving_behaviour";
	public static final String TYPE_KNOWLEDGE_AWARENESS = "knowledge_awareness";
	public static final String TYPE_VEHICLE_SAFETY = "vehicle_safety";

	/**
	 * Leaves all three fields null. getVitalityScore answers null for a null score list rather
	 * than failing.
	 */
	public VitalityInfo() {
	}

	public VitalityInfo(VitalitySummary vita, VitalityRewards rewards, List<VitalityScore> vitaDriveScoreList) {
		this.vita = vita;
		this.rewards = rewards;
		this.vitaDriveScoreList = vitaDriveScoreList;
	}

	@Override
	public String toString() {
		return "VitalityInfo [vita=" + vita + ", rewards=" + rewards + ", vitaDriveScoreList=" + vitaDriveScoreList + "]";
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
	 * Linear scan that returns the first score whose type equals the argument. It returns null
	 * when the list is null, empty or has no match. If two entries share a type, the earlier one
	 * wins, so getDrivingBehaviourScore returns the first "driving_behaviour" entry.
	 */
	public VitalityScore getVitalityScore(String type) {
		if(vitaDriveScoreList == null) {
			return null;
		}
		for(VitalityScore drs : vitaDriveScoreList) {
			if(drs.type.equals(type)) {
				return drs;
			}
		}

		return null;
	}

}
