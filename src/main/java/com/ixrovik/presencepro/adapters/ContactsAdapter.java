/*
 * Shows the contacts from the shared contact repository as checkable invite rows and filters them
 * by a search string, keeping checked contacts at the top of every filtered pass. The full list
 * stays in contacts, while the adapter's own items hold the current filtered view. Ticking a box
 * sets bChecked on the contact model in place and tells the hosting add-contacts screen to refresh
 * its done buttons. Filtering has two phases: performFiltering builds a new list and sets
 * hasResults, then publishResults swaps the adapter's items for that list.
 */
package com.ixrovik.presencepro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.views.friends.PPFriendsAddContactsActivity;
import com.ixrovik.virtuoso.managers.ContactRepository;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<PPContactModel> implements Filterable {

    private final static String TAG = ContactsAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Replaced by a new list on every filter pass; starts empty.
     */
    private List<PPContactModel> filteredContacts = null;
    /**
     * The full repository list, which filtering never shrinks, so every search starts again from
     * all contacts.
     */
    private List<PPContactModel> contacts = null;

    private Filter contactFilter = null;
    /**
     * Written in performFiltering, which Android's Filter runs on a worker thread; it records
     * whether the last pass produced any rows.
     */
    private Boolean hasResults = false;

    public ContactsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
        contacts = ContactRepository.getInstance().getContacts(false);
        // The first items are the whole repository list in its own order, unlike a filter pass,
        // which moves checked contacts first.
        addAll(contacts);
        filteredContacts = new ArrayList<PPContactModel>();
    }

    public boolean getHasResults() {
        return hasResults;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast needs the adapter to be built with the add-contacts activity as its context.
        final PPFriendsAddContactsActivity activity = (PPFriendsAddContactsActivity)mContext;
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = li.inflate(R.layout.friends_add_contacts_row, parent, false);
        }

        TextView tvName = (TextView)convertView.findViewById(R.id.tv_contact_name);
        TextView tvEmail = (TextView)convertView.findViewById(R.id.tv_contact_email);
        TextView tvPhone = (TextView)convertView.findViewById(R.id.tv_contact_phone);
        final CheckBox cbInvite = (CheckBox)convertView.findViewById(R.id.cb_invite);

        final PPContactModel contact = getItem(position);
        tvName.setText(contact.sName);
        tvEmail.setText(contact.sEmail);
        tvPhone.setText(contact.sPhone);
        // The checkbox state comes from the model, so a recycled row shows the current contact's
        // choice rather than the previous one's.
        cbInvite.setChecked(contact.bChecked);

        // The listener is replaced on every bind and captures this row's contact, so the tick is
        // written into the shared model and survives scrolling and filtering.
        cbInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbInvite.isChecked()) {
                    contact.bChecked = true;
                } else {
                    contact.bChecked = false;
                }
                activity.updateDoneButtons();
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused after that.
        if(contactFilter == null) {
            contactFilter = new ContactFilter();
        }

        return contactFilter;
    }


    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A non-empty query keeps every checked contact, then adds the unchecked ones whose
            // name, phone or email contains the query, ignoring case. With query an, a checked
            // contact X and unchecked contacts Ana and Bo give X, Ana.
            if (constraint != null && constraint.length() != 0) {

                // A new list object is built on every pass and handed over as results.values.
                filteredContacts = new ArrayList<PPContactModel>();

                //Add checked contacts first
                for (PPContactModel contact : contacts) {
                    if (contact.bChecked) {
                        filteredContacts.add(contact);
                    }
                }

                for (PPContactModel contact : contacts) {
                    // sName, sPhone and sEmail are all dereferenced here, so none of them may be
                    // null.
                    if (!contact.bChecked && (contact.sName.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            contact.sPhone.toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            contact.sEmail.toUpperCase().contains(constraint.toString().toUpperCase())))
                    {
                        filteredContacts.add(contact);
                    }
                }

                results.values = filteredContacts;
                results.count = filteredContacts.size();

                if (results.count > 0) {
                    hasResults = true;
                } else {
                    hasResults = false;
                }
            } else {
                // With no query, the result is every contact reordered: checked ones first, then
                // the rest, each group in repository order.
                filteredContacts = new ArrayList<PPContactModel>();

                for (PPContactModel contact : contacts) {
                    if (contact.bChecked) {
                        filteredContacts.add(contact);
                    }
                }

                for (PPContactModel contact : contacts) {
                    if (!contact.bChecked) {
                        filteredContacts.add(contact);
                    }
                }
                results.values = filteredContacts;
                results.count = filteredContacts.size();
                if (results.count > 0) {
                    hasResults = true;
                } else {
                    hasResults = false;
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result clears the items and invalidates the list. Otherwise the items are
            // swapped for the new list and observers are told the data changed.
            if (results.count == 0) {
                clear();
                notifyDataSetInvalidated();
            } else {
                clear();
                addAll((List<PPContactModel>) results.values);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns the full list, not the filtered one, so callers see every contact's bChecked flag.
     */
    public List<PPContactModel> getContacts() {
        return contacts;
    }

}
