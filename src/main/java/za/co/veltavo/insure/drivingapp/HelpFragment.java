/*
 * Help screen with two entry points: a query button that asks the hosting activity to show
 * "HaveQueryFragment", and an FAQ row that shows "FaqFragment". Both listeners are attached in
 * onActivityCreated, after the base class has set mFragmentView.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvario.drivewell.app.DwFragment;

public final class HelpFragment extends DwFragment {
    Button helpQueryButton;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    public HelpFragment() {
        // Layout and title resource IDs are set in the constructor, so every instance carries
        // them, including one the system recreates through the no-argument constructor.
        mLayoutResId = R.layout.fragment_support_new;
        mTitleResId = R.string.menu_help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAnalyticsTitle = getString(R.string.analytics_help);

        helpQueryButton = (Button) mFragmentView.findViewById(R.id.btn_help_have_query);
        final LinearLayout helpFAQLLayout = (LinearLayout) mFragmentView.findViewById(R.id.lin_help_faq);

        helpQueryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DwApp)getActivity()).showFragment("HaveQueryFragment");
            }
        });

        helpFAQLLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DwApp)getActivity()).showFragment("FaqFragment");
            }
        });
    }
}
