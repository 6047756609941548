/*
 * Ordered, growable list of SimpleContact entries with no duplicate check on add or addAll.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class SimpleContacts {
    public final List<SimpleContact> contactList = new ArrayList<>();

    public SimpleContacts() {

    }

    public void add(SimpleContact sc) {
        contactList.add(sc);
    }


    public void addAll(List<SimpleContact> contacts) {
        contactList.addAll(contacts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (contactList != null) {
            int i = 0;
            for (SimpleContact opt : contactList) {
                // Numbers entries from 0, e.g. two contacts give Contacts=[[0:...][1:...]].
                sb.append("["+(i++)+":"+opt.toString()+"]");
            }
        }
        return "Contacts=["+sb.toString()+"]";
    }

    public int size() {
        return contactList.size();
    }

    /**
     * Position must be between 0 and size()-1, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public SimpleContact get(int position) {
        return contactList.get(position);
    }
}
