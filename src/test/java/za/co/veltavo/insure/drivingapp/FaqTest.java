/*
 * Signs in, opens the help screen and follows its FAQ entry to the question list. It then opens
 * the first question and passes once the answer WebView has been given content to load.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.ListView;

import com.talvario.drivewell.app.FAQFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FaqTest extends AppTest {
    @Test
    public void readAnAnswer() throws Exception {
        signIn();
        show("HelpFragment");
        waitForScreen(HelpFragment.class);
        click(R.id.lin_help_faq);
        waitForScreen(FAQFragment.class);
        ListView questions = (ListView) view(R.id.more_list);
        // The adapter may be set after the screen appears, so both its presence and a count of
        // exactly three are polled.
        waitFor("the questions", () -> questions.getAdapter() != null && questions.getAdapter().getCount() == 3);
        questions.performItemClick(null, 0, 0);
        waitForScreen(FAQFragment.FaqItemFragment.class);
        android.webkit.WebView answer = (android.webkit.WebView) view(R.id.faqWebView);
        // Either WebView load call counts, so the test does not depend on which one the answer
        // screen uses.
        waitFor("the answer", () -> Shadows.shadowOf(answer).getLastLoadDataWithBaseURL() != null
                || Shadows.shadowOf(answer).getLastLoadData() != null);
    }
}
