/*
 * Lists the vouchers on offer for one reward and lets the user claim one. The reward id is stored
 * in the fragment arguments. Each onResume fetches the vouchers for it through PassThroughManager,
 * and showVouchers then switches between the loading, empty and list views. Tapping a row opens a
 * confirmation dialog; its positive button posts an issue request for that voucher's code. Success
 * shows a toast and pops the back stack, and failure shows an error dialog. onActivityCreated
 * finds the views and registers both endpoints, and it runs before onResume uses them. Each
 * subscription handle is kept so that a lifecycle callback can dispose it.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.service.CLog;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import za.co.veltavo.insure.vitality.types.GetVouchersRequest;
import za.co.veltavo.insure.vitality.types.GetVouchersResponse;
import za.co.veltavo.insure.vitality.types.IssueVoucherRequest;
import za.co.veltavo.insure.vitality.types.IssueVoucherResponse;
import za.co.veltavo.insure.vitality.types.Voucher;

public final class VoucherSelectionFragment extends DwFragment {

    /**
     * Used as the log tag for every CLog call here and as the tag passed with the redemption
     * toast.
     */
    private static final String TAG = "VoucherSelectionFragment";

    /**
     * These four views are set in onActivityCreated, so onResume and the row callbacks can rely on
     * them being non-null.
     */
    VoucherAdapter adapter;
    ListView listView;
    TextView emptyView;
    ProgressBar loadingView;

    /**
     * Set in onSubscribe of the fetch and disposed in onPause, so a fetch still pending at pause
     * delivers nothing to the views afterwards.
     */
    private Disposable vouchersDisposable;
    /**
     * Unlike the fetch handle, this one survives onPause and is disposed only in onDestroyView, so
     * an issue request in flight keeps running while the fragment is paused.
     */
    private Disposable issueDisposable;

    /**
     * Both request types read the id back under the "reward_id" key, so that key must match here
     * and at each getInt call.
     */
    public static VoucherSelectionFragment newInstance(int rewardId) {
        VoucherSelectionFragment fragment = new VoucherSelectionFragment();
        CLog.v(TAG, "VoucherSelectionFragment newInstance rewardName " + rewardId);

        Bundle arguments = new Bundle();
        arguments.putInt("reward_id", rewardId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are not declared here, so the base class supplies them, and this fragment
        // fills them in before its view is built.
        mLayoutResId = R.layout.fragment_voucher_selection;
        mTitleResId = R.string.menu_voucher_selection;
        mAnalyticsTitle = getString(R.string.analytics_rewards);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each path is paired with the response class that the later postAppServerData calls name.
        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/di_issue_voucher", IssueVoucherResponse.class));

        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/di_get_vouchers", GetVouchersResponse.class));

        listView = (ListView) mFragmentView.findViewById(R.id.voucher_list);

        adapter = new VoucherAdapter();

        listView.setAdapter(adapter);

        emptyView = (TextView) mFragmentView.findViewById(R.id.voucher_list_empty);
        loadingView =  (ProgressBar) mFragmentView.findViewById(R.id.voucher_list_loading);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume returns the screen to its loading state. showVouchers or the error callback
        // later hides the spinner again.
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        PassThroughManager.get().postAppServerData(GetVouchersResponse.class,
                new GetVouchersRequest(getArguments().getInt("reward_id")),
                null, null, new Observer<GetVouchersResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onPause can cancel this fetch.
                vouchersDisposable = d;
            }

            @Override
            public void onNext(GetVouchersResponse response) {
                showVouchers(response);
            }

            @Override
            public void onError(Throwable t) {
                CLog.e(TAG, "Issue voucher failed " +
                        t.getMessage());

                // The list and empty views stay hidden on failure, so the dialog is the only
                // feedback apart from the spinner going away.
                showErrorDialog();
                loadingView.setVisibility(View.GONE);
            }

            // The single onNext does all the work, so completion needs no handling.
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers a pause that comes before onSubscribe. Nulling the field
        // afterwards makes a second pause a no-op.
        if (vouchersDisposable != null) {
            vouchersDisposable.dispose();
            vouchersDisposable = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (issueDisposable != null) {
            issueDisposable.dispose();
            issueDisposable = null;
        }

        super.onDestroyView();
    }

    /**
     * Clearing first means the fetch repeated on each resume replaces the rows instead of
     * appending to them. A null result and an empty list both take the else branch and show the
     * empty view.
     */
    private void showVouchers(GetVouchersResponse response) {
        loadingView.setVisibility(View.GONE);

        adapter.clear();

        if (response.result != null && response.result.size() > 0) {
            adapter.addAll(response.result);

            listView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    private void showRedemptionToast() {
        mActivity.toast(TAG, mActivity.getString(R.string.reward_successful_redemption_notification), Toast.LENGTH_LONG);
    }

    private void showErrorDialog() {
        mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }

    /**
     * This is an inner class, so row code can reach the fragment's loadingView, arguments and
     * issueDisposable directly.
     */
    private final class VoucherAdapter extends ArrayAdapter<Voucher> {
        VoucherAdapter() {
            // getView is overridden and inflates voucher_row itself, so the resource given to the
            // superclass is not what builds the rows.
            super(mActivity, R.layout.voucher_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Voucher voucher = getItem(position);
            ViewHolder vh;

            View v;
            // A recycled row already carries the ViewHolder stored by setTag below, so
            // findViewById runs only when a row is inflated.
            if (convertView != null) {
                v = convertView;
                vh = (ViewHolder) v.getTag();
            } else {
                vh = new ViewHolder();
                v = LayoutInflater.from(getActivity()).inflate(R.layout.voucher_row, parent, false);
                vh.titleView = (TextView) v.findViewById(R.id.title);
                vh.bodyView = (TextView) v.findViewById(R.id.body);
                vh.imageView = (ImageView) v.findViewById(R.id.image);
                vh.expirationView = (TextView) v.findViewById(R.id.expiration);
                vh.codeView = (TextView) v.findViewById(R.id.code);
                v.setTag(vh);
            }

            vh.titleView.setText(voucher.description);
            vh.bodyView.setText(voucher.valueDescription);
            // Expiration and code are hidden on every bind, so a recycled row never shows them.
            vh.expirationView.setVisibility(View.GONE);
            vh.codeView.setVisibility(View.GONE);

            // The placeholder drawable shows until the image at imageUrl has loaded.
            Picasso.with(mActivity)
                .load(voucher.imageUrl)
                .placeholder(R.drawable.active_rewards)
                .into(vh.imageView);

            // The listener is replaced on each bind and captures this position's final voucher, so
            // a recycled row issues the code of the voucher it now shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setMessage(getString(R.string.voucher_selected_body));
                    dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.voucher_button_positive),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // The list stays visible under the spinner while the issue
                                    // request runs.
                                    loadingView.setVisibility(View.VISIBLE);

                                    // The request pairs the reward id from the arguments with the
                                    // tapped voucher's voucherCd.
                                    PassThroughManager.get().postAppServerData(IssueVoucherResponse.class,
                                            new IssueVoucherRequest(getArguments().getInt("reward_id"), voucher.voucherCd),
                                            null, null, new Observer<IssueVoucherResponse>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            // Stored on the fragment so onDestroyView can cancel
                                            // this request.
                                            issueDisposable = d;
                                        }

                                        @Override
                                        public void onNext(IssueVoucherResponse response) {
                                            onVoucherIssued(response);
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            loadingView.setVisibility(View.GONE);

                                            CLog.e(TAG, "Issue voucher failed " +
                                                    t.getMessage());

                                            showErrorDialog();
                                        }

                                        @Override
                                        public void onComplete() {

                                        }
                                    });

                                    // The dialog closes right after posting. The request carries
                                    // on through its observer, not through the dialog.
                                    dialogInterface.dismiss();
                                }
                            }
                    );

                    dialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            getString(R.string.voucher_button_negative),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );

                    dialog.show();
                }
            });

            return v;
        }

        /**
         * The response's content is not read. Success only shows the toast, hides the spinner and
         * leaves the screen.
         */
        private void onVoucherIssued(IssueVoucherResponse response) {
            showRedemptionToast();

            loadingView.setVisibility(View.GONE);

            mActivity.popBackStack(false);
        }
    }

    /**
     * Holds a row's child views, attached through setTag, so they are looked up once per inflated
     * row.
     */
    private static final class ViewHolder {
        TextView titleView;
        TextView bodyView;
        TextView expirationView;
        TextView codeView;
        ImageView imageView;
    }
}
