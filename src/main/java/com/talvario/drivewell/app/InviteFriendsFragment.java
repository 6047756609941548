/*
 * Shows a contact picker and an email box for inviting people by email, with a share option in the
 * menu. onActivityCreated wires all views and listeners. It loads contacts right away when
 * READ_CONTACTS is granted; otherwise it asks for it under request code 203, and
 * onRequestPermissionsResult loads them once it is granted. onContactsLoaded, an Otto subscriber
 * for SimpleContacts events, fills the ContactAdapter. The TextWatcher narrows that list to the
 * address being typed and unchecks contacts whose address is deleted. The send button merges
 * checked contacts with typed addresses into one InviteFriendRequest, and onContactInvited reports
 * the outcome and clears the form through resetEmails.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ContactAdapter;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendResponse;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InviteFriendsFragment extends DwFragment {
    public static final String TAG = "InviteFriendsFragment";

    private ContactAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mLoadingView;
    private TextView mNoContactsView;
    private EditText mEmailInput;
    private ImageView mClearIcon;
    private TextView mInviteDescription;
    private ViewGroup mNeedPermissionsView;
    private Button mSeeContactsButton;
    private Button mSendInvitesButton;
    private TextView mNeedPermissionsText;

    /**
     * These five fields are shared state between the three TextWatcher callbacks for one edit:
     * beforeTextChanged sets them and afterTextChanged reads them.
     */
    private boolean mNewEmail;
    private boolean mBackspace;
    private int mPreviousLength;
    private boolean isManualChange;
    private String changedSubstring;


    public static InviteFriendsFragment newInstance() {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        return fragment;
    }

    public InviteFriendsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_invite_friends;
        mTitleResId = R.string.menu_invite;
        mAnalyticsTitle = getString(R.string.analytics_invite);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_open_invite_screen));

        mListView = (ListView) mFragmentView.findViewById(R.id.contacts_list);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.contactsLoading);
        mNoContactsView = (TextView) mFragmentView.findViewById(R.id.no_contacts_view);
        mEmailInput = (EditText) mFragmentView.findViewById(R.id.email_input);
        mNeedPermissionsView = (ViewGroup) mFragmentView.findViewById(R.id.need_permission_view);
        mSeeContactsButton = (Button) mFragmentView.findViewById(R.id.see_contacts_button);
        mSendInvitesButton = (Button) mFragmentView.findViewById(R.id.send_invites_button);
        mClearIcon = (ImageView) mFragmentView.findViewById(R.id.clear_icon);
        mInviteDescription = (TextView) mFragmentView.findViewById(R.id.invite_friends_description);
        mNeedPermissionsText = (TextView) mFragmentView.findViewById(R.id.need_permission_text);

        mAdapter = new ContactAdapter(this);
        mListView.setAdapter(mAdapter);

        String inviteFriendsMainPrompt = getString(R.string.invite_friends_screen_main_prompt);
        // Uses the prompt as-is when it has no %1$s placeholder, so a translation without the
        // app-name slot still shows.
        if (inviteFriendsMainPrompt.indexOf("%1$s") > -1) {
            mInviteDescription.setText(String.format(inviteFriendsMainPrompt, getString(R.string.app_name)));
        } else {
            mInviteDescription.setText(inviteFriendsMainPrompt);
        }
        mNeedPermissionsText.setText(String.format(getString(R.string.need_permission_text), getString(R.string.app_name)));

        // Both branches set a different hint, and contacts are only loaded when the permission is
        // already held; request code 203 must match the case in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            mEmailInput.setHint(R.string.invite_email_hint);
            mModel.getFriendManager().loadContacts(getResources().getBoolean(R.bool.inviteContactsEmail), getResources().getBoolean(R.bool.inviteContactsPhone), null);
        } else {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_request_contacts));
            mNeedPermissionsView.setVisibility(View.VISIBLE);
            mEmailInput.setHint(R.string.invite_no_permission_hint);
            String[] permissions = {Manifest.permission.READ_CONTACTS};
            requestPermissions(permissions, 203);
        }

        mSendInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashSet<SimpleContact> selected = mAdapter.getCheckedContacts();
                List<InviteFriendRequest.Invitee> invitees = new ArrayList<>();
                String customEmail = mEmailInput.getText().toString();
                //if no emails or contacts were provided, show a warning
                if(selected.isEmpty() && customEmail.isEmpty()){
                    Toast.makeText(getActivity(), R.string.invite_no_selection, Toast.LENGTH_SHORT).show();
                    return;
                }
                //first collect invitees from selected contacts, and save their emails
                HashSet<String> used = new HashSet<>();
                for (SimpleContact contact : selected) {
                    // Each checked contact is invited at its first address only, so every checked
                    // contact needs at least one email. That address is recorded in used so the
                    // same address typed by hand is not sent twice.
                    invitees.add(InviteFriendRequest.getInviteeByEmail(contact.displayName, contact.emails.get(0)));
                    used.add(contact.emails.get(0));
                }
                //then add typed emails that are valid and not already used
                String[] customEmails = customEmail.replace(" ", "").split(",");
                for (int i = 0; i < customEmails.length; i++) {
                    if (!used.contains(customEmails[i]) && EmailUtils.isValidEmail(customEmails[i])) {
                        invitees.add(InviteFriendRequest.getInviteeByEmail(null, customEmails[i]));
                    }
                }

                // A request is pushed only when at least one address survived; otherwise input was
                // given but none of it was usable, which gets a different toast from the
                // empty-input case above.
                if(invitees.size() > 0) {
                    InviteFriendRequest inviteRequest = new InviteFriendRequest(invitees);
                    mModel.getFriendManager().pushInvite(inviteRequest, null);
                    for (InviteFriendRequest.Invitee invitee : invitees) {
                        // One analytics event is logged per invitee, not one per button press.
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_invite));
                        CLog.d(TAG, "Sent invite to " + invitee.name + " (" + invitee.email + ")");
                    }
                }else{
                    Toast.makeText(getActivity(), R.string.no_emails_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSeeContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = {Manifest.permission.READ_CONTACTS};
                requestPermissions(permissions, 203);
            }
        });

        mClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEmails();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping anywhere on a row toggles that row's checkbox.
                final CheckBox checkbox = (CheckBox) view.findViewById(R.id.contact_checkbox);
                checkbox.toggle();
            }
        });

        mEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mPreviousLength = s.length();
                mNewEmail = false;
                isManualChange = false;
                // Captures the text about to be replaced. The edit counts as manual only when that
                // text is not the whole current content: resetEmails calls setText(""), which
                // replaces everything, so clearing the box is not treated as a user deletion.
                // Spaces and commas are then stripped so the piece can be checked as an address.
                changedSubstring = s.toString().substring(start, start + count);
                //if the following condition is met, that means the user has manually
                //changed the input.
                if(!changedSubstring.equals(mEmailInput.getText().toString())){
                    isManualChange = true;
                }
                changedSubstring = changedSubstring.replace(" ", "").replace(",","");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mClearIcon.setVisibility(View.VISIBLE);
                } else {
                    mClearIcon.setVisibility(View.GONE);
                }
                String withoutSpaces = s.toString().replace(" ", "");

                int endIndex = withoutSpaces.lastIndexOf(",") + 1;
                if (endIndex == -1) {
                    endIndex = 0;
                }
                String emailSnippet = "";
                if (endIndex < withoutSpaces.length()) {
                    emailSnippet = withoutSpaces.substring(endIndex);
                }
                // The list is filtered by the snippet while an address is being typed. Empty text
                // or text ending in a comma instead marks that a new address is about to start.
                if (withoutSpaces.length() > 0 && withoutSpaces.charAt(withoutSpaces.length() - 1) != ',') {
                    mAdapter.clear();
                    mAdapter.getFilter().filter(emailSnippet);
                } else {
                    mNewEmail = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The contact list is only touched after a manual deletion, detected by the text
                // getting shorter.
                mBackspace = mPreviousLength > s.length();
                if (isManualChange && mBackspace) {
                    // The text is now empty or ends in a comma, so the filter is cleared to show
                    // every contact again.
                    if (mNewEmail) {
                        mAdapter.clear();
                        mAdapter.getFilter().filter("");
                    }
                    // If the deleted piece was a whole valid address, the matching checked contact
                    // is unchecked. This builds a throwaway SimpleContact holding only that
                    // address, so the HashSet lookup relies on SimpleContact's equals and hashCode
                    // matching on it.
                    if (EmailUtils.isValidEmail(changedSubstring)) {
                        ArrayList<String> emails = new ArrayList<>();
                        emails.add(changedSubstring);
                        SimpleContact contact = new SimpleContact("", "", emails, null);
                        if (mAdapter.getCheckedContacts().contains(contact)) {
                            mAdapter.getCheckedContacts().remove(contact);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            shareItem.setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_share, menu);
    }

    /**
     * Share builds its message from the app name and the SHARE_URL marketing text. The method
     * returns super's result even after handling share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            String title = getResources().getString(R.string.app_name);
            String message = String.format(getResources().getString(R.string.share_title), title);
            mActivity.shareWithNoScreenshot(message, mMarketing.resolve("SHARE_URL").text);
        }
        return super.onOptionsItemSelected(item);
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID) );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including a return from another screen, drops checked contacts and typed
        // text.
        resetEmails();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 203: {
                // Checks the current permission state instead of grantResults, then loads contacts
                // the same way onActivityCreated does.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_request_contacts_allow));
                    mModel.getFriendManager().loadContacts(getResources().getBoolean(R.bool.inviteContactsEmail), getResources().getBoolean(R.bool.inviteContactsPhone), null);
                }else{
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_request_contacts_deny));
                }
                break;
            }
        }
    }

    @Subscribe
    public void onContactsLoaded(SimpleContacts contacts) {
        mLoadingView.setVisibility(View.GONE);
        // A null event shows the empty view; an empty but non-null list takes the else branch.
        if (contacts == null) {
            CLog.v(TAG, "onContactsLoaded null or 0 contacts");
            mNoContactsView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNeedPermissionsView.setVisibility(View.GONE);
        } else {
            CLog.v(TAG, "onContactsLoaded size=" + contacts.contactList.size());
            mListView.setVisibility(View.VISIBLE);
            mNeedPermissionsView.setVisibility(View.GONE);
            mEmailInput.setEnabled(true);
            mAdapter.clear();
            // Reapplies the current input as the filter so text typed before loading finished
            // still narrows the new list.
            mAdapter.initContacts(contacts.contactList);
            mAdapter.getFilter().filter(mEmailInput.getText());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onContactInvited(InviteFriendResponse response) {
        // The form is cleared only on success, so a failed send keeps the selection for a retry.
        if(response.success) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_invite_success));
            hideSoftKeyboard();
            resetEmails();
            Toast.makeText(getActivity(), R.string.invite_success, Toast.LENGTH_SHORT).show();
        }else{
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_invite_fail));
            Toast.makeText(getActivity(), R.string.invite_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void resetEmails() {
        // setText("") runs last and fires the TextWatcher. Because it replaces the whole text, the
        // watcher does not treat it as a manual deletion.
        mAdapter.getCheckedContacts().clear();
        mAdapter.getFilter().filter("");
        mAdapter.notifyDataSetChanged();
        mEmailInput.setText("");
    }
}
