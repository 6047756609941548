/*
 * Pairs a phone number string with an Android contacts Phone.TYPE_* integer. The integer is
 * reduced to a coarse PhoneNumberType only when toString builds the text form.
 */
package com.talvario.drivewell.model.types;

import android.provider.ContactsContract;

public class PhoneNumber {
    public final String number; // the actual number
    public final int phoneType; // the enum value for the related Phone.TYPE_* constant

    public PhoneNumber(String number, int phoneType) {
        this.number = number;
        this.phoneType = phoneType;
    }

    @Override
    public String toString() {
        return number + " (" + getPhoneType(phoneType) + ")";
    }

    /**
     * Only mobile, home and work get their own types. The listed fax, car, pager, main and other
     * codes, plus any unlisted value such as a custom type, all fall through to OTHER.
     */
    private PhoneNumberType getPhoneType(int phoneTypeEnum) {
        switch (phoneTypeEnum) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return PhoneNumberType.MOBILE;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return PhoneNumberType.HOME;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return PhoneNumberType.WORK;

            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
            default:
                return PhoneNumberType.OTHER;
        }
    }
}
