/*
 * Test content provider registered under the contacts authority that answers queries from a static
 * list of rows. It picks one of three answers by URI path: raw contacts filtered by account type,
 * phone data filtered by contact id, or the whole contact list. Insert, delete and update change
 * nothing.
 */
package com.zalretec.eshurim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's address book, as the device's contacts provider serves it to the app. */
public class AddressBook extends ContentProvider {
    /**
     * Shared by every instance; install clears it first, so each install starts from only the
     * given rows.
     */
    static final List<String[]> contacts = new ArrayList<String[]>(); // id, name, number, account type

    static void install(String[]... rows) {
        contacts.clear();
        for (String[] row : rows)
            contacts.add(row);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // Raw contacts match their fourth column, the account type, against args[0], so such a
        // query needs a selection argument. The contact id is reported as both the raw id and the
        // contact id.
        if (path.startsWith("/raw_contacts")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID});
            for (String[] row : contacts)
                if (row[3].equals(args[0]))
                    c.addRow(new Object[]{row[0], row[0]});
            return c;
        }
        // Phone rows match args[0] against the contact id, which is the argument
        // Utilities.retrieveContactNumber passes.
        if (path.startsWith("/data/phones")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] row : contacts)
                if (row[0].equals(args[0]))
                    c.addRow(new Object[]{row[0], row[2], row[1]});
            return c;
        }
        // Any other path returns every row's id and display name, ignoring projection, selection
        // and sort order.
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        for (String[] row : contacts)
            c.addRow(new Object[]{row[0], row[1]});
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
