/*
 * Loads contacts from the Android contacts provider on a worker thread and builds SimpleContacts,
 * one entry per contact with its email addresses and phone numbers. loadContacts starts a
 * LoadContactsTask. The task picks one of three queries from the email and phone flags, groups
 * consecutive rows by contact id, and passes each finished group to addContact for filtering. The
 * result is stored in mContacts under the manager's lock, posted on the bus and, when one is
 * given, passed to the callback.
 */
package com.talvario.drivewell.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.PhoneNumber;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.model.types.SimpleContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsManager extends AbstractManager {

    private static final String TAG = "ContactsManager";

    /**
     * Holds the latest finished load. Worker threads write it and onPause clears it, both while
     * holding this manager's monitor, so with several loads running the last one to finish wins.
     */
    SimpleContacts mContacts = null;
    final int MAX_CONTACTS = 5000;

    int columnIndexRowId = -1;
    int columnIndexLookupKey = -1;
    int columnIndexName = -1;
    int mColumnEmailData = -1;
    /**
     * Column set for the combined email-and-phone query over the Data table. It adds MIMETYPE,
     * which the selection filters on; PROJECTION below serves the email-only and phone-only
     * queries.
     */
    String[] projection = new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA7, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY };
    static final String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.Data.DATA2, ContactsContract.Data.DATA7 };

    ContactsManager(Model model) {
        super(model);
    }

    /**
     * Poll/fire-and-forget version. SimpleContacts will be posted on the bus when it is ready.
     */
    public void loadContacts(boolean emailEnabled, boolean phoneEnabled, String ignore) {
        loadContacts(emailEnabled, phoneEnabled, ignore, null);
    }

    /**
     * RPC version. SimpleContacts will be passed back when it is ready.
     */
    public void loadContacts(boolean emailEnabled, boolean phoneEnabled, String ignore, Callback<SimpleContacts> callback) {
        // Each call starts its own thread and returns at once; the result arrives later on the bus
        // or through the callback.
        new Thread(new LoadContactsTask(emailEnabled, phoneEnabled, ignore, callback)).start();
    }

    void onPause() {
        synchronized (this) {
            mContacts = null;
        }
    }

    class LoadContactsTask implements Runnable {

        final boolean isEmailEnabled;
        final boolean isPhoneEnabled;
        final String ignore;
        final Callback<SimpleContacts> callback;

        LoadContactsTask(boolean isEmailEnabled, boolean isPhoneEnabled, String ignore, Callback<SimpleContacts> callback) {
            this.isEmailEnabled = isEmailEnabled;
            this.isPhoneEnabled = isPhoneEnabled;
            this.ignore = ignore;
            this.callback = callback;
        }

        String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
        String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };

        public void run() {
            Cursor cursor = null;

            Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver cr = mModel.getContext().getContentResolver();

            // Only the email-only and phone-only cases use the specialised tables and drop rows
            // with a null or empty display name. The else branch also covers both flags being
            // false, so that case loads emails and phones too.
            if (isEmailEnabled && !isPhoneEnabled) {
                // optimization if you want only email
                cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, // Which columns to return.
                        "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,
                        ContactsContract.Contacts.DISPLAY_NAME);
            } else if (!isEmailEnabled && isPhoneEnabled) {
                // optimization if you want only phone
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, // Which columns to return.
                        "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,
                        ContactsContract.Contacts.DISPLAY_NAME);
            } else {
                // email or phone
                cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs,
                        ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.Data.CONTACT_ID);
            }

            // Shared by all contacts in this load, so an email address is kept only under the
            // first contact it appears for. Phones are deduplicated per contact through phonesSet.
            Set<String> emailsSet = new HashSet<>();
            SimpleContacts contacts = new SimpleContacts();

            if (cursor != null) {
                try {
                    int colIndexId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    int colIndexName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int colIndexPhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int colIndexEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    int colIndexLabel = cursor.getColumnIndex(ContactsContract.Data.DATA7);
                    columnIndexLookupKey = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY);
                    int colIndexType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                    // Running state of the contact being gathered. A contactId of -1 means no row
                    // has been read yet, so the first row does not flush an empty contact.
                    String name = "";
                    String idKey = "";
                    int contactId = -1;

                    List<String> emails = new ArrayList<>();
                    List<PhoneNumber> phones = new ArrayList<>();
                    Set<String> phonesSet = new HashSet<>();
                    String email;
                    String phone;
                    String displayName;
                    String lookupkey;
                    String label = "";

                    // Grouping assumes that all rows of one contact arrive one after another. The
                    // combined query sorts by display name and contact id, the others by display name only.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(colIndexId);

                        boolean isEmail = false;
                        boolean isPhone = false;

                        // Phone.NUMBER and Email.ADDRESS both name the generic data1 column, so
                        // this holds a number on phone rows and an address on email rows. The
                        // pattern matches below decide how it is treated.
                        phone = cursor.getString(colIndexPhone);
                        String rowLabel = cursor.getString(colIndexLabel);

                        if (phone != null) {
                            isEmail = Patterns.EMAIL_ADDRESS.matcher(phone).matches();
                            isPhone = Patterns.PHONE.matcher(phone).matches();
                        }

                        int phoneType = cursor.getInt(colIndexType);
                        lookupkey = cursor.getString(columnIndexLookupKey);
                        displayName = cursor.getString(colIndexName);

                        // Boundary when we get all phones and email for the one person
                        if (contactId != id) {
                            // A new id means the previous contact's rows are complete, and it is
                            // flushed with the name, key and label still held from its last row.
                            // Example: rows (7 Ann number), (7 Ann address), (9 Bob number) flush
                            // Ann when row three arrives, and Bob is flushed after the loop.
                            if (contactId != -1) {
                                addContact(emails, phones, isEmailEnabled, isPhoneEnabled, name, idKey, label, contacts);
                            }
                            phonesSet.clear();
                        }
                        // These fields are updated before the skip checks, so a skipped row still
                        // moves the running contact forward and supplies its label.
                        name = displayName;
                        contactId = id;
                        idKey = lookupkey;
                        label = rowLabel;
                        if (phone != null) {
                            // Blank or spaces-only values, and values containing the ignore
                            // substring, are dropped. A null ignore turns that filter off.
                            if (phone.replace(" ", "").length() == 0)
                                continue;
                            if (ignore != null && phone.contains(ignore))
                                continue;
                            // A value that matches the email pattern is treated as an email even
                            // if it also matches the phone pattern. phonesSet.add returns false
                            // for a repeat, so each distinct number is added once per contact.
                            if (isEmail && !emails.contains(phone)) {
                                if (!emailsSet.contains(phone)) {
                                    emails.add(phone);
                                    emailsSet.add(phone);
                                }
                            } else if (isPhone && phonesSet.add(phone)) {
                                phones.add(new PhoneNumber(phone, phoneType));
                                // add the phones contacts
                            }
                        }

                    }
                    // Flushes the last contact, since no later id change would trigger it. With no
                    // rows the lists are empty and addContact adds nothing.
                    addContact(emails, phones, isEmailEnabled, isPhoneEnabled, name, idKey, label, contacts);
                } finally {
                    cursor.close();
                }
            }

            // Published under the same lock onPause takes, then posted on the bus and to the
            // callback from this worker thread, outside the lock.
            synchronized (ContactsManager.this) {
                mContacts = contacts;
            }

            BusProvider.getInstance().post(contacts);
            if (callback != null) {
                callback.post(contacts);
            }
        }

    }

    /**
     * Decides whether the gathered group becomes a SimpleContact, then empties both lists so the
     * loop can reuse them for the next contact.
     */
    private void addContact(List<String> emails, List<PhoneNumber> phones, boolean emailEnabled, boolean phoneEnabled, String name, String id,
            String label, SimpleContacts contacts) {
        boolean add = true;
        // A group with no emails and no phones is never added. In email-only mode it needs at
        // least one email, in phone-only mode at least one phone, and otherwise either kind is
        // enough.
        if (emails.isEmpty() && phones.isEmpty()) {
            add = false;
        } else {
            if (emailEnabled && !phoneEnabled && emails.isEmpty())
                add = false;
            if (phoneEnabled && !emailEnabled && phones.isEmpty())
                add = false;
            if (phoneEnabled && emailEnabled && phones.isEmpty() && emails.isEmpty())
                add = false;
        }
        if (add) {
            // Copies the lists because they are cleared just below and reused.
            contacts.add(new SimpleContact(name, id, new ArrayList<>(emails), new ArrayList<>(phones), label));
        }
        emails.clear();
        phones.clear();
    }
}
