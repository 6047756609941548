/*
 * Lets the user invite people to the family group in two ways, shown as two pages of a ViewPager:
 * sharing an invitation code through the system share sheet, or sending an invite to a typed
 * username. Each page is a PageHolder that builds its own view and performs its own invitation,
 * and one shared send button dispatches to the holder of the page now showing. Each holder keeps
 * an _isSendEnabled flag that the button mirrors, both when a page is selected and when that
 * page's own state changes, such as the code arriving or a name being typed or cleared. Results of
 * a username invite come back through the Observer from getOnInviteMemberObserver and are shown as
 * toasts.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Group;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FamilyInviteNewMembersFragment extends DwRxFragment {
	public static final String TAG="FamilyInviteNewMembersFragment";

	public static FamilyInviteNewMembersFragment newInstance() {
		return new FamilyInviteNewMembersFragment();
	}

	Button mSendButton=null;

    public FamilyInviteNewMembersFragment() {
        mLayoutResId=R.layout.fragment_invite_member;
        mTitleResId=R.string.invite_members_fragment_title;
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void configureUI() {
		final ViewPager pager = mFragmentView.findViewById(R.id.vp_invite_method);
		// Keys are pager positions, and the adapter, send button and page listener all look
		// holders up here. Position 0 is the code page and 1 the username page, which matches the
		// button text chosen in onPageSelected.
		Map<Integer, PageHolder> pageMap = new HashMap<Integer, PageHolder>();
		pageMap.put(0, getInviteByCodePage());
		pageMap.put(1, getInviteByUsernamePage());

		TabLayout tabLayout = mFragmentView.findViewById(R.id.tbl_layout);
		tabLayout.addTab(tabLayout.newTab().setText("Code"));
		tabLayout.addTab(tabLayout.newTab().setText("Name"));
		tabLayout.setupWithViewPager(pager);

		// The holder object itself is the pager's page key and its _view is the page view, so a
		// holder whose _view is null has no view in the pager.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object o) {
				PageHolder ph = (PageHolder) o;
				return ph._view == view;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A view is inflated only when the holder has none. destroyItem clears _view, so a
				// page that leaves the pager is built afresh next time; for the code page that
				// means fetching the code again.
				PageHolder ph = pageMap.get(position);
				if (ph._view == null) {
					container.addView(ph.bindView(container));
				}
				return ph;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				PageHolder ph = (PageHolder) object;
				container.removeView(ph._view);
				ph._view=null;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				PageHolder ph = pageMap.get(position);
				return ph._title;
			}

			@Override
			public int getCount() {
				// There are two entries, so the pager has two pages.
				return pageMap.keySet().size();
			}
		});

		mSendButton = mFragmentView.findViewById(R.id.but_share_send_invitation);
		// Sends through whichever page is showing: on page 1 this calls the username holder's
		// doInvitation.
		mSendButton.setOnClickListener((View v) -> {
			int currentItem = pager.getCurrentItem();
			PageHolder ph = pageMap.get(currentItem);
			ph.doInvitation();
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				PageHolder ph = pageMap.get(position);
				// The button mirrors the flag of the newly selected page, so a page that is not
				// yet ready keeps the button disabled when the user swipes to it.
				mSendButton.setEnabled(ph._isSendEnabled);
				if (position==0) {
					mSendButton.setText(R.string.share_code_button_title);
					// transform button into "Share Code"
				}
				else {
					mSendButton.setText(R.string.invite_username_button_title);
					// transform button into "Send Invite"
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Base for one pager page. _title feeds the tab label, _view is set by bindView and cleared by
	 * destroyItem, and _isSendEnabled says whether the shared send button may be pressed while
	 * this page shows.
	 */
	abstract static class PageHolder {
		String _title;
		View _view;
		public boolean _isSendEnabled=true;

		public abstract void doInvitation();

		public abstract View bindView(ViewGroup container);
	}

	PageHolder getInviteByCodePage() {
		return new PageHolder() {
			TextView _code;
			String _invitationCode=null;

			{
				_title=mActivity.getString(R.string.invite_by_code_tab_label);
				// Stays false until the code arrives, so sharing cannot start before there is a
				// code.
				_isSendEnabled=false;
			}

			@Override
			public void doInvitation() {
				// Does nothing when the page has no view bound.
				if (_view != null) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT,mActivity.getString(R.string.invite_by_code_send_text,GroupManager.get().me().username,_invitationCode));
					sendIntent.setType("text/plain");
					mActivity.startActivity(sendIntent);
				}
			}

			@Override
			public View bindView(ViewGroup container) {
				ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.invite_by_code, container, false);
				_code = root.findViewById(R.id.txt_invitation_code);
				// Fetches the invitation code off the UI thread through backgroundResult. On
				// success the page becomes sendable and its description is filled in; on failure a
				// toast is shown and both the button and the flag are turned off.
				backgroundResult(() -> {
					return GroupManager.get().getInvitationCode(true);
				}, (value) -> {
					_isSendEnabled=true;
					mSendButton.setEnabled(true);
					_invitationCode=value;
					_code.setText(value);

					TextView codeDescView = root.findViewById(R.id.txt_invite_code_desc);
					Group familyGroup = GroupManager.get().getFamilyGroup();
					Calendar cal = Calendar.getInstance();
					// When the group has no expiration, 168 hours from now (seven days) is shown
					// instead.
					cal.add(Calendar.HOUR_OF_DAY, 168);
					Date defaultExpiryDate = cal.getTime();
					Date expiryDate = familyGroup.invitationCodeExpiration != null ? familyGroup.invitationCodeExpiration : defaultExpiryDate;
					// A missing count is treated as 0.
					int usageCount = familyGroup.invitationCodeUsageCount != null ? familyGroup.invitationCodeUsageCount : 0;

					String formattedExpiry = mActivity.getString(R.string.invitation_code_expiration_date_format,expiryDate);

					String remainingUsages;
					// Only a count of exactly 1 takes the singular text. A count of 0, 2 or more
					// takes the plural text with the number, so 3 gives the plural string
					// formatted with 3.
					if (usageCount==1) {
						remainingUsages = mActivity.getString(R.string.invitation_code_remaining_usage_singlular);
					} else {
						remainingUsages = mActivity.getString(R.string.invitation_code_remaining_usage_plural,usageCount);
					}

					int hexColor = mActivity.getResources().getColor(R.color.invitation_code_tab_highlight);
					String hexColorString = StringUtils.getColorHEXString(hexColor, false);
					String rawDescription = mActivity.getString(R.string.invite_by_code_description);
					// The description format is filled in this order: the highlight colour as a
					// hex string, the formatted expiry, then the remaining-usage text. The result
					// is parsed as HTML.
					String htmlDescription = String.format(rawDescription,
						hexColorString, formattedExpiry, remainingUsages);
					// From API 24 on, the fromHtml that takes a mode is used; older releases only
					// have the one-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						codeDescView.setText(Html.fromHtml(htmlDescription, Html.FROM_HTML_MODE_LEGACY));
					} else {
						codeDescView.setText(Html.fromHtml(htmlDescription));
					}
				}, (e) -> {
					mActivity.toast(TAG,mActivity.getString(R.string.invitation_code_retrieval_error),Toast.LENGTH_SHORT);
					mSendButton.setEnabled(false);
					_isSendEnabled=false;
				});
				_view = root;
				return root;
			}
		};
	}

	PageHolder getInviteByUsernamePage() {
		return new PageHolder() {
			EditText _nameEdit;

			{
				_title=mActivity.getString(R.string.invite_by_username_tab_label);
				// Stays false until the name field holds a non-blank value.
				_isSendEnabled=false;
			}

			@Override
			public void doInvitation() {
				if (_view != null) {
					Observer<String> observer = getOnInviteMemberObserver();
					String text = _nameEdit.getText().toString().trim();
					// A blank or all-space name is reported through the same observer as server
					// messages, so it shows as the same long toast, and no request is sent.
					if (text.length()==0) {
						observer.onNext(mActivity.getString(R.string.family_management_send_invitation_blank_username_error));
						observer.onComplete();
					} else {
						// The observer receives the outcome: its onNext text becomes a toast, and
						// onError is mapped to a network or generic message.
						GroupManager.get().inviteUser(text,observer);
					}
				}
			}

			@Override
			public View bindView(ViewGroup container) {
				ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.invite_username, container, false);
				_nameEdit = root.findViewById(R.id.edit_username);
				_nameEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Whitespace-only text counts as empty, so "  " disables the button while
						// " x " enables it.
						_isSendEnabled=s.toString().trim().length()>0;
						mSendButton.setEnabled(_isSendEnabled);
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				_view = root;
				return root;
			}
		};
	}

	/**
	 * Maps invitation results to toasts. Each onNext message is shown as it is. An error is called
	 * a network problem when it is an UnknownHostException and a generic system error otherwise,
	 * and that text is then placed into the sending-invite error format.
	 */
	public Observer<String> getOnInviteMemberObserver() {
		return new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(String message) {
                mActivity.toast(TAG,message,Toast.LENGTH_LONG);
			}

			@Override
			public void onError(Throwable e) {
				String errorMessage;
				if (e instanceof UnknownHostException) {
					errorMessage = mActivity.getResources().getString(R.string.family_error_no_network);
				} else {
					errorMessage = mActivity.getResources().getString(R.string.family_error_generic_system);
				}
                errorMessage = mActivity.getResources().getString(R.string.family_error_sending_invite_due_to_network, errorMessage);
                mActivity.toast(TAG,errorMessage,Toast.LENGTH_LONG);
			}

			@Override
			public void onComplete() {
			}
		};
	}
}
