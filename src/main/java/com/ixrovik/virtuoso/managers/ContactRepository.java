/*
 * Keeps one shared, lazily created list of contact entries read from the device's contacts
 * provider. getContacts fills the list on first use, or clears and refills it when asked, through
 * loadContacts, which turns each e-mail or phone row of the Contactables table into its own entry,
 * sorted by the provider's primary sort key. uncheckAll resets the selection flag on every entry.
 * The list object is never replaced, so the reference callers hold sees later reloads and clears.
 */
package com.ixrovik.virtuoso.managers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts management class
 */
public class ContactRepository {

    private static final String TAG = ContactRepository.class.getSimpleName();
    private static ContactRepository instance = null;
    private List<PPContactModel> contacts = null;
    private final FriendsManager friendsManager = FriendsManager.getInstance();
    private final UserSessionManager userSessionManager = UserSessionManager.getInstance();
    private String[] queryColumns = new String[]{
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Contactables.DATA,
            ContactsContract.CommonDataKinds.Contactables.TYPE,
    };
    /**
     * Keeps only rows whose MIME type matches one of the two values in querySelectionArgs, e-mail
     * or phone, bound to the two placeholders in order.
     */
    private String querySelection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
    private String[] querySelectionArgs = new String[]{
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
    };

    private Uri contactsUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;

    /**
     * Creates a {@link ContactRepository} instance
     */
    private ContactRepository() {

        initContacts();
    }

    /**
     * Creates the models to manage contacts
     */
    private void initContacts() {

        this.contacts = new ArrayList<PPContactModel>();
    }

    /**
     * Gets the shared {@link ContactRepository}, creating it on first use
     *
     * @return the repository instance
     */
    public static ContactRepository getInstance() {
        synchronized (ContactRepository.class) {
            if (instance == null) {
                instance = new ContactRepository();
            }
        }
        return instance;
    }

    /**
     * Gets the list of stored contacts
     * @param listClean if true flush list and load contacts
     * @return the stored contacts list
     */
    public List<PPContactModel> getContacts(final boolean listClean) {
        // An empty list is always loaded, whatever listClean says. A filled list is reloaded only
        // when listClean is true; otherwise the cached entries come back as they are.
        if (contacts.size() == 0) {
            loadContacts();
        } else if (contacts.size() > 0 && listClean) {
            contacts.clear();
            loadContacts();
        }
        return contacts;
    }

    /**
     * Reads e-mail addresses and phone numbers from the device contacts into the list
     */
    public void loadContacts() {
        ContentResolver cr = PPApp.appContext.getContentResolver();
        // Each row is one e-mail address or phone number, not one person, so a contact with two
        // numbers and one e-mail becomes three entries with the same name.
        Cursor c = cr.query(contactsUri, queryColumns, querySelection, querySelectionArgs, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
        int typeColumn = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int valueColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA);
        while (c.moveToNext()) {
            PPContactModel contact = new PPContactModel();
            contact.sName = c.getString(nameColumn);
            String value = c.getString(valueColumn);
            // Any row that isn't an e-mail is taken as a phone, which holds because the selection
            // admits only those two MIME types.
            if (c.getString(typeColumn).equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                contact.sEmail = value;
            } else {
                contact.sPhone = value;
            }
            // Appends to whatever the list already holds; getContacts clears first when reloading,
            // so a direct call on a filled list adds every row again.
            contacts.add(contact);
        }
        c.close();
    }

    /**
     * Sets all contacts to unchecked
     */
    public void uncheckAll() {

        for (PPContactModel model : contacts) {
            model.bChecked = false;
        }
    }
}
