/*
 * Models a reward catalog response: a catalog name and a list of brands. Each brand carries
 * descriptive text, image URLs keyed by string, timestamps and a list of items. Each item carries
 * its countries, currency code, face, minimum and maximum values, reward name and type, status and
 * value type. Every @SerializedName repeats its field's own name, so under Gson's default naming
 * policy annotated and unannotated fields read the same-named JSON keys. The inherited httpCode
 * and rawBody are transient, and Gson skips transient fields by default.
 */
package com.talvario.drivewell.types.v2;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetRewardsSpecV2Response extends AppServerResponseV2 {
    @SerializedName ("catalogName")
    public final String catalogName;
    public final List<Brand> brands;

    /**
     * BrandItem is an inner (non-static) class, so creating one with new needs an enclosing
     * GetRewardsSpecV2Response instance.
     */
    public class BrandItem {
        public final List<String> countries;
        @SerializedName ("createdDate")
        public final Date createdDate;
        @SerializedName ("currencyCode")
        public final String currencyCode;
        @SerializedName ("exchangeRateRule")
        public final String exchangeRateRule;
        @SerializedName ("faceValue")
        public final float faceValue;
        @SerializedName ("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName ("maxValue")
        public final float maxValue;
        @SerializedName ("minValue")
        public final float minValue;
        @SerializedName ("rewardName")
        public final String rewardName;
        @SerializedName ("rewardType")
        public final String rewardType;
        public final String status;
        public final String utid;
        @SerializedName ("valueType")
        public final String valueType;

        /**
         * Stores every argument as given; the countries list is kept by reference, so later
         * changes to the caller's list show through this item.
         */
        public BrandItem(List<String> countries, Date createdDate, String currencyCode, String exchangeRateRule, float faceValue, Date lastUpdateDate, float maxValue, float minValue, String rewardName, String rewardType, String status, String utid, String valueType) {
            this.countries = countries;
            this.createdDate = createdDate;
            this.currencyCode = currencyCode;
            this.exchangeRateRule = exchangeRateRule;
            this.faceValue = faceValue;
            this.lastUpdateDate = lastUpdateDate;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.rewardName = rewardName;
            this.rewardType = rewardType;
            this.status = status;
            this.utid = utid;
            this.valueType = valueType;
        }

        @Override
        public String toString() {
            // String fields are wrapped in single quotes, dates print through Date.toString and
            // the countries list through its own toString.
            return "BrandItem{" +
                    "countries=" + countries +
                    ", createdDate=" + createdDate +
                    ", currencyCode='" + currencyCode + '\'' +
                    ", exchangeRateRule='" + exchangeRateRule + '\'' +
                    ", faceValue=" + faceValue +
                    ", lastUpdateDate=" + lastUpdateDate +
                    ", maxValue=" + maxValue +
                    ", minValue=" + minValue +
                    ", rewardName='" + rewardName + '\'' +
                    ", rewardType='" + rewardType + '\'' +
                    ", status='" + status + '\'' +
                    ", utid='" + utid + '\'' +
                    ", valueType='" + valueType + '\'' +
                    '}';
        }
    }

    /**
     * Brand is also an inner class and needs an enclosing response instance to be created with
     * new.
     */
    public class Brand {
        @SerializedName ("brandKey")
        public final String brandKey;
        @SerializedName ("brandName")
        public final String brandName;
        @SerializedName ("createdDate")
        public final Date createdDate;

        public final String description;
        public final String disclaimer;
        @SerializedName ("imageUrls")
        public final Map<String,String> imageUrls;
        @SerializedName ("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName ("shortDescription")
        public final String shortDescription;
        public final String status;
        public final String terms;

        /**
         * Each brand owns its list of items, and toString prints them nested.
         */
        public final List<BrandItem> items;

        public Brand(String brandKey, String brandName, Date createdDate, String description, String disclaimer, Map<String, String> imageUrls, Date lastUpdateDate, String shortDescription, String status, String terms, List<BrandItem> items) {
            this.brandKey = brandKey;
            this.brandName = brandName;
            this.createdDate = createdDate;
            this.description = description;
            this.disclaimer = disclaimer;
            this.imageUrls = imageUrls;
            this.lastUpdateDate = lastUpdateDate;
            this.shortDescription = shortDescription;
            this.status = status;
            this.terms = terms;
            this.items = items;
        }

        @Override
        public String toString() {
            // Printing items calls BrandItem.toString on each element, so one call renders the
            // whole brand tree.
            return "Brand{" +
                    "brandKey='" + brandKey + '\'' +
                    ", brandName='" + brandName + '\'' +
                    ", createdDate=" + createdDate +
                    ", description='" + description + '\'' +
                    ", disclaimer='" + disclaimer + '\'' +
                    ", imageUrls='" + imageUrls + '\'' +
                    ", lastUpdateDate=" + lastUpdateDate +
                    ", shortDescription='" + shortDescription + '\'' +
                    ", status='" + status + '\'' +
                    ", terms='" + terms + '\'' +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * Keeps the brands list by reference, without copying it.
     */
    public GetRewardsSpecV2Response(String catalogName, List<Brand> brands) {
        this.catalogName = catalogName;
        this.brands = brands;
    }

    @Override
    public String toString() {
        // Appends the inherited toString, so the transient httpCode and rawBody still appear in
        // logs.
        return "GetRewardsSpecV2Response{" +
                "catalogName='" + catalogName + '\'' +
                ", brands=" + brands +
                "} " + super.toString();
    }
}
