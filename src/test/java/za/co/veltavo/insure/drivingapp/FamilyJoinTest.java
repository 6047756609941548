/*
 * Signs in and takes the join path from the family decision screen. An unknown code must raise its
 * own error dialog and a known one must make user 1 a member on the server. It then opens the
 * first member's profile and checks that the streaks page lists five items. Fragments are located
 * by class through screen and by the pager's tag.
 */
package za.co.veltavo.insure.drivingapp;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.drivewell.app.FamilyDecisionFragment;
import com.talvario.drivewell.app.FamilyJoinByCodeFragment;
import com.talvario.drivewell.app.FamilyMemberProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FamilyJoinTest extends AppTest {
    @Test
    public void joinByCodeAndOpenMember() throws Exception {
        signIn();
        show("FamilyDecisionFragment");
        waitForScreen(FamilyDecisionFragment.class);
        click(R.id.but_join_group);
        waitForScreen(FamilyJoinByCodeFragment.class);
        // A code that no family has is refused with its own message.
        type(R.id.edit_invitation_code, "FAM999");
        click(R.id.but_join_group);
        // The dialog's title is compared with the string resource for an invalid invitation code,
        // not with a literal.
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.family_error_title_INVALID_INVITATION_CODE)
                .equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Closes the error dialog before the second attempt with a valid code.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.edit_invitation_code, "FAM234");
        click(R.id.but_join_group);
        RecyclerView members = shownMembers();
        // The |= leaves member true once any row for user 1 is MEMBER, and rows for other users
        // can't reset it.
        boolean member = false;
        for (JsonElement e : server.data.getAsJsonArray("usergroups")) {
            JsonObject r = e.getAsJsonObject();
            member |= r.get("user_id").getAsLong() == 1 && r.get("membership_status").getAsString().equals("MEMBER");
        }
        assertTrue(member);
        // A RecyclerView creates no child rows until it is measured and laid out. An exact
        // 1080×2000 size gives room for rows, so getChildAt(0) has a view to return.
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1080, 2000);
        tap(members.getChildAt(0).findViewById(R.id.cnst_member_item_sliding_container));
        waitForScreen(FamilyMemberProfileFragment.class);
        // The member's streaks tab lists the five kinds of streak.
        ViewPager pages = (ViewPager) view(R.id.vp_family_profile_pages);
        waitFor("the profile's tabs", () -> pages.getAdapter() != null);
        // Page index 2 is the streaks tab.
        pages.setCurrentItem(2);
        waitFor("the streaks", () -> {
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
            // this finds page 2's fragment.
            Fragment f = screen(FamilyMemberProfileFragment.class).getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vp_family_profile_pages + ":2");
            // Until the fragment and its view exist, list is null and the condition stays false,
            // so the wait tries again.
            RecyclerView list = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.streaks_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
        });
    }
}
