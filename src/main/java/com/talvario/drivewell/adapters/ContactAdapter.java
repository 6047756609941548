/*
 * Backs a contact picker whose rows pair a checkbox with a name and first email, kept in step with
 * a comma-separated email field. Checking a row adds the contact to checkedContacts and appends
 * its first address to the field; unchecking removes both. Visible items come from a master
 * SimpleContacts copy through a case-insensitive name-or-email filter. That filter also posts true
 * or false on the event bus. initContacts must run before there is anything to show.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.InviteFriendsFragment;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;
import com.talvario.drivewell.service.CLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ContactAdapter extends ArrayAdapter<SimpleContact> {
    public static final String TAG = "ContactAdapter";
    final LayoutInflater mInflater;
    final Resources mResources;
    /**
     * Master copy of every loaded contact; filtering rebuilds the adapter's visible items from it,
     * and an empty query returns this object itself.
     */
    SimpleContacts mContacts;
    /**
     * Makes initContacts one-shot: later calls return at once, even with a different list.
     */
    boolean contactsLoaded = false;
    private EditText mEmailInput;
    private InviteFriendsFragment fragment;

    public ContactAdapter(InviteFriendsFragment fragment) {
        super(fragment.getActivity(), R.layout.contacts_item);
        this.fragment = fragment;
        mResources = fragment.getResources();

        mEmailInput = (EditText) fragment.getView().findViewById(R.id.email_input);
        mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContacts = new SimpleContacts();
        checkedContacts = new HashSet<SimpleContact>();
        // Turns off automatic change notifications, so clear and addAll in publishResults do not
        // redraw until the explicit notifyDataSetChanged.
        setNotifyOnChange(false);
    }

    /**
     * Selected contacts; membership relies on SimpleContact's equals and hashCode, and filtering
     * never rebuilds this set, so selections persist across queries.
     */
    private HashSet<SimpleContact> checkedContacts;

    /**
     * Removes from the caller's own list every contact with a null or empty email list or an empty
     * first address, then loads the rest. Later code reads emails.get(0) and loops over emails
     * without checks, relying on this step.
     */
    public void initContacts(List<SimpleContact> contacts) {
	// if contacts is already initiated, then skip
    if (contactsLoaded) return;

    // filter out contacts with no email addresses
	for (Iterator<SimpleContact> iterator = contacts.iterator();
	     iterator.hasNext();) {
	    SimpleContact c = iterator.next();
	    if ((c.emails!=null && c.emails.size()!=0) &&
		(!TextUtils.isEmpty(c.emails.get(0)))) continue;
	    iterator.remove();
	}

	addAll(contacts);
	mContacts.addAll(contacts);
	contactsLoaded = true;
    }

    public HashSet<SimpleContact> getCheckedContacts() {
        return checkedContacts;
    }

    static class Holder {
        CheckBox checkBox;
        TextView name;
        TextView email;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SimpleContact contact = getItem(position);
        final View view;
        final Holder holder;
        if (convertView == null || convertView.getTag() == null) {
            view = mInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.contact_name);
            holder.email = (TextView) view.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) convertView.getTag();
            // The old listener must go before setChecked below, or restoring a recycled row's
            // state would fire the previous contact's listener and edit the email field.
            holder.checkBox.setOnCheckedChangeListener(null);
        }

        // set the status according to the hashtable
        holder.checkBox.setChecked(checkedContacts.contains(contact));

        holder.name.setText(contact.displayName);
        if(contact.emails!=null && contact.emails.size()!=0) {
            holder.email.setText(contact.emails.get(0));
        }

        // add a listener so that there the 'checked' value can be kept track of
        holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                String email_in_box = mEmailInput.getText().toString();
                if (isChecked) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle, mResources.getString(R.string.analytics_action_select_contact));
                    checkedContacts.add(contact);
                    CLog.d(TAG, "checkedContacts: " + checkedContacts);

                    // Example, checking b@y: the box "a@x, jo" has its last comma at 3, so
                    // upToLastComma is "a@x, ". The trimmed texts differ, so the typed "jo" is
                    // dropped, the filter is reset, and the box becomes "a@x, b@y, ". With no
                    // comma at all, whatever was typed is cleared.
                    int lastcommaIndex = email_in_box.lastIndexOf(",");
                    if(lastcommaIndex != -1) {
                        String upToLastComma = email_in_box.substring(0, lastcommaIndex+1) + " ";
                        // drop any partially typed text after the last comma
                        if(!email_in_box.trim().equals(upToLastComma.trim())) {
                            getFilter().filter("");
                            email_in_box = upToLastComma;
                        }
                    } else {
                        email_in_box = "";
                        getFilter().filter("");
                    }
                    mEmailInput.setText((email_in_box + contact.emails.get(0) + ", "));
                    // Cursor goes to the end: prefix length plus address length plus 2 for the
                    // trailing comma and space.
                    mEmailInput.setSelection(email_in_box.length() + contact.emails.get(0).length() + 2);

                } else {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle, mResources.getString(R.string.analytics_action_deselect_contact));
                    checkedContacts.remove(contact);
                    CLog.d(TAG, "checkedContacts: " + checkedContacts);

                    // Removes every whole entry of the address followed by ", ".
                    email_in_box = email_in_box.replaceAll("(?<![^,\\s])" + Pattern.quote(contact.emails.get(0) + ", "), "");
                    // The removal's lookbehind keeps "b@y, " from matching inside "ab@y, ". After
                    // it, a text that still begins with a comma loses its first two characters.
                    if(email_in_box.length() > 0 && email_in_box.charAt(0) == ',') {
                        email_in_box = email_in_box.substring(2);
                    }
                    mEmailInput.setText(email_in_box);
                    int length = mEmailInput.getText().length();
                    mEmailInput.setSelection(length);
                }
            }
        });

        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. performFiltering runs on a worker thread and
        // publishResults on the UI thread, which swaps the visible items. The bus then gets true
        // if any contact matched and false otherwise.
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                List<SimpleContact> updatedContacts = (List<SimpleContact>) results.values;
                addAll(updatedContacts);
                if(updatedContacts.size() > 0) {
                    BusProvider.getInstance().post(true);
                } else {
                    BusProvider.getInstance().post(false);
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<SimpleContact> filteredContactsList = filterContacts(constraint.toString()).contactList;
                FilterResults results = new FilterResults();
                results.values = filteredContactsList;
                return results;
            }
        };
    }

    private SimpleContacts filterContacts(String query) {
        String sub = query.toLowerCase();
        SimpleContacts InputFilteredContacts = new SimpleContacts();

        CLog.d(TAG, "substring length: " + sub.length());

        // An empty query returns the master list itself, not a copy, so every loaded contact shows
        // again.
        if(sub.length() == 0) {
            return mContacts;
        }
        // keep the contacts whose name or any email address contains the query
        for(int i = 0; i < mContacts.size(); ++i) {
            // A name match adds the contact at once; otherwise the first email hit adds it, so
            // each contact appears at most once. Example: query "Ann" keeps "Joanne" by name and
            // "Bob" with "anna@x" by email.
            SimpleContact contact = mContacts.get(i);
            if(!contact.displayName.toLowerCase().contains(sub)) {
                for(int j = 0; j < contact.emails.size(); ++j) {
                    if(contact.emails.get(j).toLowerCase().contains(sub)){
                        InputFilteredContacts.add(contact);
                        break;
                    }
                }
            } else {
                InputFilteredContacts.add(contact);
            }
        }
        return InputFilteredContacts;
    }
}
