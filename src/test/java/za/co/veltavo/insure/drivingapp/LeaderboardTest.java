/*
 * Signs in, opens the leaderboard categories, picks the first one and checks the ranking screen.
 * The ranking must have three groups, and the top row must show the expected name and a score of
 * 94.0. The user's own score, 83.0, is read from the last child of the list's parent.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talvario.drivewell.app.LeaderboardFragment;
import com.talvario.drivewell.app.VariableLeaderboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest extends AppTest {
    @Test
    public void leaderboardRanksDrivers() throws Exception {
        signIn();
        show("VariableLeaderboardFragment");
        waitForScreen(VariableLeaderboardFragment.class);
        ListView categories = (ListView) view(R.id.leaderboard_list);
        waitFor("the categories", () -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
        categories.performItemClick(null, 0, 0);
        waitForScreen(LeaderboardFragment.class);
        ExpandableListView list = (ExpandableListView) screen(LeaderboardFragment.class).getView().findViewById(R.id.leaderboard);
        waitFor("the ranking", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        // Builds the first group's row straight from the adapter instead of reading a laid-out
        // child, so no layout pass is needed.
        android.view.View top = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("lerato", ((android.widget.TextView) top.findViewById(R.id.leaderboardItemName)).getText().toString());
        // Scores out of 100, as trips are scored: the mean of the user's trips.
        assertEquals("94.0", ((android.widget.TextView) top.findViewById(R.id.leaderboardItemScore)).getText().toString());
        // The user's own row sits below the list, in the screen's last band.
        android.view.ViewGroup page = (android.view.ViewGroup) list.getParent();
        // This lookup relies on the own-score row being the last child of the list's parent.
        // Reordering that layout breaks it.
        android.widget.TextView own = page.getChildAt(page.getChildCount() - 1).findViewById(R.id.leaderboardItemScore);
        assertEquals("83.0", own.getText().toString());
    }
}
