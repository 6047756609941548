/*
 * Builds a dashboard card that sums up the user's current rewards and opens the rewards screen
 * when tapped. createView builds the card, bolds its title and keeps the body text view in a
 * field. Each time the dashboard resumes, the card registers the rewards endpoint and asks for a
 * rewards response. The observer's onNext then writes one of three messages into that body. The
 * body is only set in createView, so createView must have run before a response is handled;
 * failures are only logged.
 */
package za.co.veltavo.insure.vitality.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.service.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import za.co.veltavo.insure.vitality.types.GetRewardsResponse;
import za.co.veltavo.insure.vitality.types.Reward;

public final class ActiveRewardsCardManager extends DashboardCardManager {

    /**
     * Package-private and only assigned in createView; it is null until then, and the rewards
     * observer writes to it from onNext.
     */
    TextView body;

    public ActiveRewardsCardManager() {
        super(R.layout.active_rewards_card);
    }

    @Override
    public final View createView() {
        super.createView();
        View createView = getCardView();
        TextView title = (TextView) createView.findViewById(R.id.card_title);
        body = (TextView) createView.findViewById(R.id.body);

        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A tap on anywhere in the card view asks the hosting activity to show the
                // fragment registered under this name.
                getActivity().showFragment("RewardsFragment");
            }
        });
        return createView;
    }

    @Override
    public final void onDashboardResumed() {
        super.onDashboardResumed();
        // Registration is repeated on every resume and always comes just before the request that
        // names the same response class.
        PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/di_get_rewards", GetRewardsResponse.class));
        PassThroughManager.get().requestAppServerData(GetRewardsResponse.class, new Observer<GetRewardsResponse>() {
            @Override
            public final void onError(Throwable e) {
                // Errors are logged and nothing else happens, so the body keeps whatever text it
                // last showed.
                CLog.i("ActiveRewardsCardManager", "GetRewards failed " + e.getMessage());
            }

            @Override
            public final void onComplete() {

            }

            @Override
            public final void onSubscribe(Disposable d) {
            }

            @Override
            public final void onNext(GetRewardsResponse t) {
                showRewardsStatus(t);
            }

            // Any reward that is not a voucher makes the card announce rewards; otherwise only vouchers are present
            private void showRewardsStatus(GetRewardsResponse data) {
                // Only the first RewardResult is examined; a null or empty result list, or a null
                // current list in that first result, all lead to the nothing-to-show message.
                if (data.result == null || data.result.size() <= 0 || data.result.get(0).current == null) {
                    body.setText(R.string.rewards_card_has_nothing);
                } else {
                    boolean hasRewards = false;
                    boolean hasVouchers = false;
                    // Example: for the items voucher, voucher, plain reward, the loop sets
                    // hasVouchers on the first two and hasRewards on the third, then stops; for
                    // two vouchers only, hasVouchers ends true and hasRewards false.
                    for (Reward r : data.result.get(0).current) {
                        if (!r.isVoucher()) {
                            hasRewards = true;
                            break;
                        }
                        // Reached only for voucher items, because a non-voucher item breaks out of
                        // the loop first.
                        hasVouchers = true;
                    }
                    // An empty current list leaves both flags false, so it reports nothing to show.
                    body.setText(hasRewards ? R.string.rewards_card_has_rewards
                            : hasVouchers ? R.string.rewards_card_has_vouchers : R.string.rewards_card_has_nothing);
                }
            }
        });
    }
}
