// Stand-in for the device's media store (authority "media"): lists the video files given to it with the
// columns _id, _data, _display_name, datetaken (milliseconds, as a device keeps it) and _size, and deletes rows
// by "_id=N"; a URI ending in an id lists that row alone. It keeps no thumbnails, so thumbnail look-ups find none.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class MediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "_data", "_display_name", "datetaken", "_size" };
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private int nextId = 1;

	public void add(File video) {
		rows.add(new Object[] { nextId++, video.getAbsolutePath(), video.getName(),
				video.lastModified(), video.length() });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		String id = uri.getLastPathSegment();
		for (Object[] row : rows) {
			// Selection and sortOrder are ignored, unlike the media store, which filters and sorts
			// by them.
			if (id.matches("\\d+") && !row[0].toString().equals(id))
				continue;
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only an "_id=N" selection is read and selectionArgs are ignored; the media store takes
		// any SQL where clause.
		String id = selection.substring(selection.indexOf('=') + 1).trim();
		int before = rows.size();
		rows.removeIf(row -> row[0].toString().equals(id));
		return before - rows.size();
	}

	@Override
	public String getType(Uri uri) {
		return "video/mp4";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
