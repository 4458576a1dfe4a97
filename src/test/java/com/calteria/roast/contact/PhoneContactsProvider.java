/*
 * Serves the same rows to every query. query ignores the URI, projection, selection and sort order
 * and returns all of ROWS in a fixed six-column Phone layout, while insert, delete and update
 * change nothing.
 */
package com.calteria.roast.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts provider for a test run: it answers phone queries with the rows a test adds. */
public class PhoneContactsProvider extends ContentProvider {
    /**
     * Static, so it is shared by every instance and outlives a test; the test setup clears it
     * before adding rows.
     */
    static final List<Object[]> ROWS = new ArrayList<>();

    static void add(String lookupKey, String name, String number) {
        // Values follow the column order in query: lookup key, display name, number,
        // has-phone-number set to 1, and no thumbnail or photo URI.
        ROWS.add(new Object[]{lookupKey, name, number, 1, null, null});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.HAS_PHONE_NUMBER, Phone.PHOTO_THUMBNAIL_URI, Phone.PHOTO_URI});
        for (Object[] row : ROWS) cursor.addRow(row);
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
