/*
 * Dialog for requesting an emailed business trip report for one tax year. The email field starts
 * with the account's email. Three buttons offer the previous, current and next tax year, and each
 * one highlights itself and sets selectedTaxYear. The email button rejects the request when no
 * year has been picked. Otherwise it builds a date range from the chosen year, queues a
 * DwApp.BusinessTripReportTask as a unique task, and dismisses the dialog.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.service.CLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import za.co.veltavo.insure.vitality.types.BusinessTripReportRequest;

public final class EmailLogBookFragment extends AppCompatDialogFragment {
    public EmailLogBookFragment() {
        // Field initializers run before this body, so mDialogStyle and mDialogTheme already hold
        // their values here.
        setStyle(mDialogStyle, mDialogTheme);
        mLayoutId = R.layout.fragment_email_log_book;
        mTitleResId = R.string.email_log_book_fragment_title;
    }


    ViewGroup mRootView;
    DwApp mActivity;
    Model mModel;
    int mDialogStyle = 0;
    int mDialogTheme = R.style.Base_Theme_AppCompat_Light_Dialog_Alert;
    int mTitleResId = 0;
    int mLayoutId = 0;

    /**
     * Holds the year in which the chosen tax year ends; 0 means nothing has been picked yet.
     */
    int selectedTaxYear = 0;

    public static EmailLogBookFragment newInstance() {
        return new EmailLogBookFragment();
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be DwApp, or this cast fails.
        mActivity = (DwApp)getActivity();
        mModel = mActivity.getModel();
        mModel.getTripManager().pushDriveLabels(null);
        getDialog().setTitle(mTitleResId);

        // mRootView was set by onCreateView, which runs before onActivityCreated.
        TextView topText = mRootView.findViewById(R.id.tripEmailTopTextView);
        TextView middleText = mRootView.findViewById(R.id.tripEmailMiddleTextView);
        EditText emailText = mRootView.findViewById(R.id.tripEmailEditText);
        ScrollView taxYearScrollView = mRootView.findViewById(R.id.scrollViewTaxYear);
        Button emailButton = mRootView.findViewById(R.id.tripEmailEmailTripsButton);
        Button cancelButton = mRootView.findViewById(R.id.tripEmailCancelButton);

        Calendar today = Calendar.getInstance();
        int this_year = today.get(Calendar.YEAR);

        emailText.setText(mModel.getAccountManager().getUserEmail());

        Button emailText1 = mRootView.findViewById(R.id.emailText1);
        emailText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The chosen button turns light grey and the other two turn white, so only one
                // button looks selected.
                emailText1.setBackgroundColor(getResources().getColor(R.color.lightgrey));
                mRootView.findViewById(R.id.emailText2).setBackgroundColor(getResources().getColor(R.color.white));
                mRootView.findViewById(R.id.emailText3).setBackgroundColor(getResources().getColor(R.color.white));
                // The button labelled (Y-2)/(Y-1) selects the tax year ending in Y-1.
                selectedTaxYear = this_year - 1;
            }
        });
        // Labels are built from the current year Y: (Y-2)/(Y-1), (Y-1)/Y and Y/(Y+1).
        emailText1.setText(Integer.toString(this_year - 2) + "/" + Integer.toString(this_year - 1));

        Button emailText2 = mRootView.findViewById(R.id.emailText2);
        emailText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                emailText2.setBackgroundColor(getResources().getColor(R.color.lightgrey));
                mRootView.findViewById(R.id.emailText1).setBackgroundColor(getResources().getColor(R.color.white));
                mRootView.findViewById(R.id.emailText3).setBackgroundColor(getResources().getColor(R.color.white));
                selectedTaxYear = this_year;
            }
        });
        emailText2.setText(Integer.toString(this_year - 1) + "/" + Integer.toString(this_year));

        Button emailText3 = mRootView.findViewById(R.id.emailText3);
        emailText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                emailText3.setBackgroundColor(getResources().getColor(R.color.lightgrey));
                mRootView.findViewById(R.id.emailText1).setBackgroundColor(getResources().getColor(R.color.white));
                mRootView.findViewById(R.id.emailText2).setBackgroundColor(getResources().getColor(R.color.white));
                selectedTaxYear = this_year + 1;
            }
        });
        emailText3.setText(Integer.toString(this_year) + "/" + Integer.toString(this_year + 1));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View cancelButton) {
                EmailLogBookFragment.this.dismiss();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Blocks the request until a year button has been pressed.
                if (selectedTaxYear == 0) {
                    showNoTaxYearError();
                    return;
                }

                String email = emailText.getText().toString();

                // the tax year runs from 1 March of the previous year to the last day of February
                Calendar start = new GregorianCalendar(selectedTaxYear-1, Calendar.MARCH, 1);
                // Going one day back from 1 March gives the last day of February, whether that is
                // the 28th or the 29th. Both calendars start at midnight in the default time zone.
                Calendar end = new GregorianCalendar(selectedTaxYear, Calendar.MARCH, 1);
                end.add(Calendar.DAY_OF_YEAR, -1);

                Date startTime = start.getTime();
                Date endTime = end.getTime();

                CLog.v("EmailLogBookFragment", "selected " + selectedTaxYear + " start=" + startTime + " end=" + endTime);
                BusinessTripReportRequest request = new BusinessTripReportRequest(email, startTime, endTime);
                DwApp.BusinessTripReportTask task = new DwApp.BusinessTripReportTask(request, mModel);
                // The task is queued and the dialog closes at once, without waiting for the
                // result.
                mModel.getTaskScheduler().runUniqueTask(task, null);
                EmailLogBookFragment.this.dismiss();

            }
        });
    }

    /**
     * Shows a short toast that asks the user to pick a tax year.
     */
    private void showNoTaxYearError() {
        // no selected tax year
        mActivity.toast("EmailLogBookFragment", mActivity.getResources().getString(R.string.emailLogBookNoTaxYearErrorPrompt),
                Toast.LENGTH_SHORT);
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the view is stored so that
        // onActivityCreated can look up its children.
        mRootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
        return mRootView;
    }
}
