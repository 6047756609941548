/*
 * Lets the user look up another user by exact username and send that user a friend invite. Each
 * keystroke in the action-bar SearchView shows the spinner and restarts a one-second Handler
 * timer. When the timer fires, userStoppedTyping either clears the list or asks the friend manager
 * to validate the text, and onSearchUsernameResponse fills the adapter with the case-insensitive
 * matches or with the typed text alone. The friends list, refreshed in onResume and replaced in
 * onFriendsLoaded, decides per row whether to show the add button or an already-friends note.
 * searchString is shared state: the listener writes it, and the runnable, the response handler and
 * the adapter read it.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import static com.talvario.drivewell.app.DwApplication.AppAnalyticsSingleton;
import com.talvario.drivewell.model.types.AppFriend;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.SearchUsernameResponse;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class AddFriendFragment extends DwFragment {

    public static final String TAG = "AddFriendFragment";

    private ListView mAddFriendListView;
    private TextView mAddFriendEmptyMessage;
    private AddFriendAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Same list object the adapter is built on, so ArrayAdapter's clear and addAll also change it;
     * null until onActivityCreated.
     */
    private List<String> usernames;
    /**
     * Starts empty, so until onFriendsLoaded supplies a list every searched name counts as not yet
     * a friend.
     */
    private List<AppFriend> friends = new ArrayList<>();

    private Timer timer=new Timer();
    /**
     * Quiet period the typing debounce waits; each new keystroke restarts it.
     */
    private final long DELAY = 1000; // in ms
    /**
     * Latest query text, null until the first text change; the delayed runnable reads it when it
     * fires, so it sees the text as of the last keystroke.
     */
    private String searchString;


    public static AddFriendFragment newInstance() {
        return new AddFriendFragment();
    }

    public AddFriendFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_friend;
        mTitleResId = R.string.menu_add_friends;
        // Read from resources once and reused as the category of every analytics event this
        // fragment logs.
        mAnalyticsTitle = getString(R.string.analytics_leaderboard_usermatch);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.open_invite_usermatch));

        // mFragmentView must already be inflated here; the three views are looked up once and
        // reused by the search callbacks.
        mAddFriendEmptyMessage = (TextView) mFragmentView.findViewById(R.id.add_friend_empty_message);
        mAddFriendListView = (ListView) mFragmentView.findViewById(R.id.add_friend_listview);
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress_bar);

        usernames = new ArrayList<>();

        // The adapter starts empty, and rows appear only after a search response.
        mAdapter = new AddFriendAdapter(getContext(), R.layout.username_item, usernames);
        mAddFriendListView.setAdapter(mAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; the list the adapter checks against is replaced only when
        // onFriendsLoaded receives an AppFriends event.
        mModel.getFriendManager().loadFriends();
        mModel.getFriendManager().pullFriends(Delay.OK, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before leaving, since the search field takes focus when the menu is
        // prepared.
        hideSoftKeyboard();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The cast assumes the action view is a support SearchView; its inner EditText is
            // found by the support-library id so text and hint can be drawn white.
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.friend_search_hint));
            EditText textView = (EditText) searchView.findViewById(R.id.search_src_text);
            textView.setTextColor(Color.WHITE);
            textView.setHintTextColor(Color.WHITE);

            // Iconified by default, then expanded at once with setIconified(false) and focused, so
            // the field is open for typing as soon as the menu shows.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocus();

            // Created on the main thread and used only to debounce typing; postDelayed runs the
            // runnable on that same thread, so it can touch views directly.
            final Handler mHandler = new Handler();

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Spinner shown and list hidden on every change; they stay that way until
                    // onSearchUsernameResponse runs or the runnable finds empty text.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAddFriendListView.setVisibility(View.GONE);

                    // Drops any pending run so only the last change within one second triggers a
                    // lookup: typing b, o, b 300 ms apart posts three times, but only the final
                    // post runs, one second after the last b.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(userStoppedTyping, DELAY);

                    // Empty text shows the empty-state message, and any text hides it.
                    if(!newText.isEmpty())
                        mAddFriendEmptyMessage.setVisibility(View.GONE);
                    else
                        mAddFriendEmptyMessage.setVisibility(View.VISIBLE);

                    searchString = newText;
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit adds nothing, because the lookup is driven only by the debounce;
                    // returning true stops the SearchView's default submit handling.
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);
        }
    }

    /**
     * Row adapter for search results; each row shows a username and, when isAddValid is set,
     * either an add button or an already-friends note.
     */
    private class AddFriendAdapter extends ArrayAdapter {

        final LayoutInflater mInflater;
        List<String> usernames;
        /**
         * Set by onSearchUsernameResponse before the rows change: true when the server matched the
         * typed name, false when the row only echoes the typed text.
         */
        boolean isAddValid;
        Holder holder;

        public AddFriendAdapter(Context context, int resource, List<String> usernames) {
            super(context, resource, usernames);
            this.usernames = usernames;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String username = usernames.get(position);
            Holder holder = null;
            // Inflates a fresh row when there is nothing to recycle or the recycled view lacks a
            // Holder tag; otherwise it reuses the cached child views.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.username_item, parent, false);
                holder = new Holder();
                holder.usernameView = (TextView) convertView.findViewById(R.id.username);
                holder.addButton = (ImageView) convertView.findViewById(R.id.add_friend_button);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.addedView = (TextView) convertView.findViewById(R.id.user_added_text);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Holder finalHolder = holder;
            // Reset on every bind, because a recycled row may still show the spinner or the added
            // note from a previous username.
            holder.progressBar.setVisibility(View.GONE);
            holder.addedView.setVisibility(View.GONE);

            if(isAddValid) {

                // The check uses the current search text, matched exactly and case-sensitively
                // against friend names. The added_friend text is set here but stays hidden until
                // an invite succeeds.
                if( !contains(searchString) ) {
                    holder.addedView.setText(R.string.added_friend);
                    holder.addButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.addButton.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.VISIBLE);
                    holder.addedView.setText(R.string.already_friends);
                }

            }
            else
                holder.addButton.setVisibility(View.GONE);

            holder.usernameView.setText(username);
            // A new listener is attached on each bind, so a click invites the username this row
            // shows now rather than one from an earlier bind.
            holder.addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_friend_request));

                    // The spinner covers the wait for the invite, and the callback hides it
                    // whatever the outcome.
                    finalHolder.progressBar.setVisibility(View.VISIBLE);

                    mModel.getFriendManager().pushInvite(new InviteFriendRequest(
                                    InviteFriendRequest.getInviteeByUsername(username)),
                            new NetworkCallback<InviteFriendsResponse>() {
                                @Override
                                public void post(InviteFriendsResponse response) {
                                    finalHolder.progressBar.setVisibility(View.GONE);

                                    // The answer may come after the user has left the screen, so
                                    // strings and the toast use the row's own context.
                                    if (response.isSuccess) {
                                        AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, view.getContext().getString(R.string.analytics_action_send_friend_request_success));
                                        // On success the hidden added_friend note appears and the
                                        // button is removed, so the row no longer offers the
                                        // invite.
                                        finalHolder.addedView.setVisibility(View.VISIBLE);
                                        finalHolder.addButton.setVisibility(View.GONE);

                                    } else {
                                        AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, view.getContext().getString(R.string.analytics_action_send_friend_request_fail));
                                        Toast.makeText(view.getContext(), R.string.add_friend_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });

            return convertView;
        }

        public void setIsAddValid(boolean isValid) {
            isAddValid = isValid;
        }

        /**
         * Linear scan using String.equals, so names that differ only in case count as different;
         * an empty friends list returns false.
         */
        public boolean contains(String name) {
            for(AppFriend friend : friends) {
                if(name.equals(friend.name))
                    return true;
            }
            return false;
        }

        class Holder {

            TextView usernameView;
            ImageView addButton;
            ProgressBar progressBar;
            TextView addedView;
        }
    }

    /**
     * Cached results are accepted as well as fresh ones; on any other failure the previous list,
     * initially empty, is kept.
     */
    @Subscribe
    public void onFriendsLoaded(AppFriends response) {
        if (response.isSuccess )
            friends = response.friends;
        else if (response.isCached())
            friends = response.friends;
    }

    @Subscribe
    public void onSearchUsernameResponse(SearchUsernameResponse response) {


        // The spinner is hidden and the list shown even when the search failed; a failed response
        // leaves the previous rows in place.
        mProgressBar.setVisibility(View.GONE);
        mAddFriendListView.setVisibility(View.VISIBLE);

        if (response.isSuccess) {

            List<String> responses = new ArrayList<>();
            // Both sides are lowercased, so a search for Bob matches bob.
            String search = searchString.toLowerCase();

            // Collects only the leading run of exact matches: with results [bob, bobby] and search
            // bob it keeps [bob]; with [bobby, bob] it stops at once and keeps nothing.
            for(String name : response.usernames) {
                String res = name.toLowerCase();

                if(res.equals(search))
                    responses.add(name);

                else
                    break;
            }

            // With no match, the typed text itself becomes the only row and the add button is
            // hidden, so the user sees what was looked up but cannot invite it.
            if(responses.isEmpty()) {
                responses.add(searchString);
                mAdapter.setIsAddValid(false);
            }
            else {
                AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_usermatch_matched));
                mAdapter.setIsAddValid(true);
            }

            // clear and addAll change the usernames list in place, since it is the adapter's
            // backing list.
            mAdapter.clear();
            mAdapter.addAll(responses);
            mAdapter.notifyDataSetChanged();
        }
    }

    Runnable userStoppedTyping = new Runnable() {
        @Override
        public void run() {
            // An empty query skips the lookup and empties the list; the list view stays hidden
            // from onQueryTextChange while the empty-state message shows.
            if(searchString.isEmpty()){
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            }
            else
                mModel.getFriendManager().validateUsername(searchString, null);
        }
    };
}
