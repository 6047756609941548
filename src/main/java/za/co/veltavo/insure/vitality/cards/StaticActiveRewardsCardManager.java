/*
 * Shows a rewards card with fixed content: createView builds the card from its own layout, bolds
 * the title and keeps the body view. Resuming the dashboard does nothing beyond the superclass.
 */
package za.co.veltavo.insure.vitality.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.DashboardCardManager;

public final class StaticActiveRewardsCardManager extends DashboardCardManager {

    private TextView body;

    public StaticActiveRewardsCardManager() {
        super(R.layout.static_active_rewards_card);
    }

    @Override
    public final View createView() {
        super.createView();
        View createView = getCardView();
        TextView title = (TextView) createView.findViewById(R.id.card_title);
        body = (TextView) createView.findViewById(R.id.body);

        // The title keeps its current typeface family and only gains the bold style.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        return createView;
    }

    @Override
    public final void onDashboardResumed() {
        super.onDashboardResumed();
    }
}
