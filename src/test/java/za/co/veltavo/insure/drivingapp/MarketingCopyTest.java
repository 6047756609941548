/*
 * Sets the text of the SHARE_TITLE_MAP marketing entry in the server's data before sign-in. It
 * then waits for the app's model to resolve that key to the same text.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.model.types.MarketingMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketingCopyTest extends AppTest {
    @Test
    public void modelHoldsTheServersMarketingCopy() throws Exception {
        serverCopy("SHARE_TITLE_MAP", "Share this drive");
        signIn();
        waitFor("the marketing copy", () -> {
            MarketingMaterial m = app.getModel().getMarketing().resolve("SHARE_TITLE_MAP");
            return m != null && "Share this drive".equals(m.text);
        });
    }

    /**
     * marketing_materials.materials.<key> must already exist; a missing level makes
     * getAsJsonObject return null and the chain throw.
     */
    private void serverCopy(String key, String text) {
        server.data.getAsJsonObject("marketing_materials").getAsJsonObject("materials")
                .getAsJsonObject(key).addProperty("text", text);
    }
}
