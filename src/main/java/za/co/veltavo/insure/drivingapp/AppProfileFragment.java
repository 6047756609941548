/*
 * Builds the rows of the edit-profile screen for this app. addProfileItems appends one item for
 * each feature that boolean resource flags enable, checked through isProfileItemEnabled. The rows
 * include the base fragment's standard items and two read-only anonymous items. The ID item shows
 * profile.zaId and the province item shows profile.province. onCreate sets the screen title
 * resource before the base class uses it.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.text.InputType;

import com.talvario.drivewell.app.EditProfileFragment;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.widgets.ProfileItem;

public final class AppProfileFragment extends EditProfileFragment {
    public static AppProfileFragment newInstance() {
        return new AppProfileFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, replacing whatever title the base class set there.
        mTitleResId = R.string.menu_profile;
    }

    @Override
    protected final void addProfileItems() {
        // Items are appended to mProfileItems in the order of these checks.
        if (isProfileItemEnabled(R.bool.isProfileFirstNameEnabled)) {
            mProfileItems.add(new EditProfileFragment.FirstNameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileLastNameEnabled)) {
            mProfileItems.add(new EditProfileFragment.LastNameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            mProfileItems.add(new EditProfileFragment.NamePrimaryProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileNameSecondaryEnabled)) {
            mProfileItems.add(new EditProfileFragment.NameSecondaryProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileIDEnabled)) {
            // read-only item: changes are neither saved nor logged
            mProfileItems.add(new ProfileItem(mFragment, R.string.profile_id, 0, mProfileRowsLayout, mFragment) {
                @Override
                public void setToProfile(Profile profileObject) {
                }

                @Override
                public String getFromProfile(Profile profile) {
                    // The value shown is read directly from the profile's zaId field.
                    return profile.zaId;
                }

                @Override
                public void logChange() {
                }
            });
        }
        if (isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            // Mobile and email rows have their input type set to TYPE_NULL, unlike the other
            // standard items.
            mProfileItems.add(new EditProfileFragment.MobileProfileItem().setInputType(InputType.TYPE_NULL));
        }
        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EditProfileFragment.EmailProfileItem().setInputType(InputType.TYPE_NULL));
        }
        if (isProfileItemEnabled(R.bool.isProfileBirthdayEnabled)) {
            mProfileItems.add(new EditProfileFragment.BirthdayProfileItem());
        }
        if (isProfileItemEnabled(R.bool.enableRegToken)) {
            mProfileItems.add(new EditProfileFragment.RegTokenProfileItem());
        }
        // The editable and uneditable flags each add the same GroupIdProfileItem. If both flags
        // are set, only one row is added.
        if (isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled)
                || isProfileItemEnabled(R.bool.isProfileGroupIdUneditableEnabled)) {
            mProfileItems.add(new EditProfileFragment.GroupIdProfileItem());
        }
        // The policy number item follows the same either-flag rule as the group id item.
        if (isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled)
                || isProfileItemEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            mProfileItems.add(new EditProfileFragment.PolicyNumberProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileLocalChapterEnabled)) {
            mProfileItems.add(new EditProfileFragment.LocalChapterProfileItem());
        }
        // The province row is added with no flag check, so it appears on every build. Like the ID
        // row, its setToProfile and logChange do nothing.
        mProfileItems.add(new ProfileItem(mFragment, R.string.profile_province, 0, mProfileRowsLayout, mFragment) {
            @Override
            public void setToProfile(Profile profileObject) {
            }

            @Override
            public String getFromProfile(Profile profile) {
                return profile.province;
            }

            @Override
            public void logChange() {
            }
        });
    }
}
