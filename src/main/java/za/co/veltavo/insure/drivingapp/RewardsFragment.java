/*
 * Shows the customer's current rewards in two lists, vouchers and other rewards, fetched from the
 * app server on each resume. onActivityCreated registers the rewards endpoint with
 * PassThroughManager and binds the two adapters. onResume requests the data, and the observer
 * refills both adapters and swaps each list with its empty-text view as needed. Tapping a reward
 * row opens VoucherSelectionFragment for that reward, and the info menu item shows an explanatory
 * dialog.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.service.CLog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Locale;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import za.co.veltavo.insure.vitality.types.GetRewardsResponse;
import za.co.veltavo.insure.vitality.types.Reward;

public final class RewardsFragment extends DwFragment {
  private static final String TAG = "RewardsFragment";

  ListView voucherList;
  ListView rewardList;
  VoucherAdapter voucherAdapter;
  RewardAdapter rewardAdapter;
  /**
   * Medium date style in the device's locale, shared by both adapters for expiry dates.
   */
  DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

  TextView voucherEmpty;
  TextView rewardEmpty;

  public static RewardsFragment newInstance() {
    return new RewardsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mLayoutResId = R.layout.fragment_rewards_di;
    mTitleResId = R.string.active_rewards_fragment_title;
    mAnalyticsTitle = getString(R.string.analytics_rewards);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registers the path for GetRewardsResponse before onResume requests data under the same
    // class.
    PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/di_get_rewards", GetRewardsResponse.class));
    rewardList = (ListView) mFragmentView.findViewById(R.id.reward_list);
    voucherList = (ListView) mFragmentView.findViewById(R.id.voucher_list);

    voucherAdapter = new VoucherAdapter();
    voucherList.setAdapter(voucherAdapter);

    rewardAdapter = new RewardAdapter();
    rewardList.setAdapter(rewardAdapter);

    rewardEmpty = (TextView) mFragmentView.findViewById(R.id.reward_list_empty);
    voucherEmpty = (TextView) mFragmentView.findViewById(R.id.voucher_list_empty);
  }

  @Override
  public void onResume() {
    super.onResume();
    // With no network, the error dialog is shown and no request is made, so the lists keep their
    // last contents.
    if (!mModel.isNetworkAvailable()) {
      mActivity.showDialog(R.string.network_error_title, R.string.network_error_body_long, true);
      return;
    }

    PassThroughManager.get().requestAppServerData(GetRewardsResponse.class, new Observer<GetRewardsResponse>() {
      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(GetRewardsResponse rsp) {
        // A missing or empty result, or no current list in the first entry, shows the info dialog
        // and leaves the adapters untouched. Only the first result entry is ever read.
        if (rsp.result == null || rsp.result.size() <= 0 || rsp.result.get(0).current == null) {
          showRewardsInfo();
          return;
        }

        // Both adapters are cleared before refilling so that repeated resumes don't duplicate
        // rows.
        rewardAdapter.clear();
        voucherAdapter.clear();

        int countVouchers = 0, countRewards = 0;
        for (Reward reward : rsp.result.get(0).current) {
          // isVoucher splits each reward: three vouchers and two other rewards give counts of 3
          // and 2, and both lists are shown.
          if (reward.isVoucher()) {
            voucherAdapter.add(reward);
            countVouchers++;
          } else {
            rewardAdapter.add(reward);
            countRewards++;
          }
        }

        // Each list is shown only when it has items; otherwise its empty-text view takes its
        // place.
        if (countVouchers > 0) {
          voucherList.setVisibility(View.VISIBLE);
          voucherEmpty.setVisibility(View.GONE);
        } else {
          voucherList.setVisibility(View.GONE);
          voucherEmpty.setVisibility(View.VISIBLE);
        }

        if (countRewards > 0) {
          rewardList.setVisibility(View.VISIBLE);
          rewardEmpty.setVisibility(View.GONE);
        } else {
          rewardList.setVisibility(View.GONE);
          rewardEmpty.setVisibility(View.VISIBLE);
        }

        voucherAdapter.notifyDataSetChanged();
        rewardAdapter.notifyDataSetChanged();
      }

      @Override
      public void onError(Throwable e) {
        CLog.e(TAG, "GetRewards failed " + e.getMessage());
        showAppServerError();
      }

      @Override
      public void onComplete() {

      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  private void showAppServerError() {
    // Passes 0 for the title, unlike the other showDialog calls here, which pass a title resource.
    mActivity.showDialog(0, R.string.appserver_error_code_8, true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_info_always_shown, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the info item is handled here; returning false for the rest lets other handlers process
    // them.
    if (item.getItemId() == R.id.menu_info) {
      showRewardsInfo();
      return true;
    } else {
      return false;
    }
  }

  private void showRewardsInfo() {
    mActivity.showDialog(R.string.rewards_info_title, R.string.rewards_info_body, true);
  }

  /**
   * Caches a reward row's views in the row's tag so that recycled rows skip findViewById.
   */
  private static final class RewardRowHolder {
    TextView title;
    TextView expiration;
  }

  private final class RewardAdapter extends ArrayAdapter<Reward> {
    public RewardAdapter() {
      super(mActivity, R.layout.reward_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      RewardRowHolder psh;
      final Reward reward = getItem(position);
      View view;
      // A recycled view already carries its holder from the else branch. A fresh view is inflated
      // with attachToRoot false because the ListView adds it itself.
      if (convertView != null) {
        psh = (RewardRowHolder) convertView.getTag();
        view = convertView;
      } else {
        psh = new RewardRowHolder();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.reward_row, parent, false);

        psh.title = (TextView) view.findViewById(R.id.title);
        psh.expiration = (TextView) view.findViewById(R.id.expiration);

        view.setTag(psh);
      }
      psh.title.setText(reward.goalDescription);
      psh.expiration.setText(String.format(getString(R.string.rewards_reward_expires), dateFormat.format(reward.expiryDate)));

      // A new listener is set on every bind, so a recycled row opens the reward it currently
      // shows, by rewardNo.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mActivity.showFragment("VoucherSelectionFragment", VoucherSelectionFragment.newInstance(reward.rewardNo));
        }
      });
      return view;
    }
  }

  private static final class VoucherRowHolder {
    TextView title;
    TextView body;
    TextView expiration;
    TextView code;
    ImageView image;
  }

  private final class VoucherAdapter extends ArrayAdapter<Reward> {
    public VoucherAdapter() {
      super(mActivity, R.layout.voucher_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      VoucherRowHolder psh;
      Reward voucher = getItem(position);
      View view;
      if (convertView != null) {
        psh = (VoucherRowHolder) convertView.getTag();
        view = convertView;
      } else {
        psh = new VoucherRowHolder();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.voucher_row, parent, false);

        psh.title = (TextView) view.findViewById(R.id.title);
        psh.body = (TextView) view.findViewById(R.id.body);
        psh.expiration = (TextView) view.findViewById(R.id.expiration);
        psh.code = (TextView) view.findViewById(R.id.code);
        psh.image = (ImageView) view.findViewById(R.id.image);

        view.setTag(psh);
      }
      psh.title.setText(voucher.voucherDetails.description);
      psh.body.setText(voucher.voucherDetails.valueDescription);

      // Expiry and serial code are written only when present on the voucher.
      if (voucher.expiryDate != null) {
        psh.expiration.setText(String.format(getString(R.string.rewards_voucher_expires), dateFormat.format(voucher.expiryDate)));
      }

      if (voucher.voucherDetails.serialNo != null) {
        psh.code.setText(String.format(getString(R.string.rewards_wi_code), String.valueOf(voucher.voucherDetails.serialNo)));
      }
      // Picasso loads the voucher image asynchronously into the row, showing the active_rewards
      // drawable until it arrives.
      Picasso.with(mActivity)
          .load(voucher.voucherDetails.imageUrl)
          .placeholder(R.drawable.active_rewards)
          .into(psh.image);
      return view;
    }
  }

}
