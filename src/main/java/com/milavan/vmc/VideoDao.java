/*
 * Static data access for the vmlist SQLite table, kept behind an in-memory list of VMItem objects.
 * getAll rebuilds that list from the table, newest creation time first, only when it is marked
 * stale, and returns the same list object on every call. insert and delete mark the list stale,
 * and insert and update notify registered Readiness listeners after writing. Reads and writes
 * share the class lock through synchronized static methods, plus an inner lock on the interned
 * vmlist string literal.
 */
package com.milavan.vmc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

//store data in internal SQLLite

// Note: static access with an in-memory cache of the video list
public final class VideoDao {

	/**
	 * Shared list returned by getAll; callers hold this very object, which is cleared and refilled
	 * in place on reload.
	 */
	private static ArrayList<VMItem> cache = new ArrayList<VMItem>();
	/**
	 * Only insert and deleteById set this; getAll clears it after a successful load.
	 */
	private static boolean cacheStale = true;

	private static ArrayList<Readiness> listeners = new ArrayList<Readiness>();

	/**
	 * Linear search of the cache by id that returns null if the id is absent; getAll uses it so
	 * rows already cached keep the same VMItem object.
	 */
	private static VMItem findById(final int id) {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).id == id) {
				return cache.get(i);
			}
		}
		return null;
	}

	public static synchronized ArrayList<VMItem> getAll(final Context ctx) {
		// Every call reinstalls the crash handler with this context before any database work.
		CrashReporter.install(ctx);
		if (cacheStale == false) {
			return cache;
		}

		final ArrayList<VMItem> rst = new ArrayList<VMItem>();

		VMItem item;
		Cursor c = null;
		
		try {
			final VMDatabaseHelper dataBaseHelper = new VMDatabaseHelper(ctx);
			final SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("vmlist");

			// String literals are interned, so this lock is the same object in every method that
			// uses it.
			synchronized ("vmlist") {
				c = qb.query(db, null, null, null, null, null,
						"creattime" + " desc");

				if ((c != null) && (c.getCount() > 0)) {
					c.moveToFirst();
					do {
						// Reusing the cached object means references held elsewhere see the fresh
						// column values after a reload.
						item = findById(c.getInt(c
								.getColumnIndexOrThrow("_id")));
						if (item == null) {
							item = new VMItem();
						}
						item.id = c.getInt(c
								.getColumnIndexOrThrow("_id"));
						item.tag = c.getString(c
								.getColumnIndexOrThrow("tag"));
						// Column names differ from field names, such as comment into outputPath
						// and flvpath into compressedPath. insert and writeUpdate use the same
						// mapping, so all three must change together.
						item.outputPath = c
								.getString(c
										.getColumnIndexOrThrow("comment"));
						item.sourcePath = c
								.getString(c
										.getColumnIndexOrThrow("sourpath"));
						item.compressedPath = c
								.getString(c
										.getColumnIndexOrThrow("flvpath"));
						item.link = c
								.getString(c
										.getColumnIndexOrThrow("servpath"));
						item.thumbnailPath = c
								.getString(c
										.getColumnIndexOrThrow("imgpath"));
						item.createTime = c.getLong(c
								.getColumnIndexOrThrow("creattime"));
						item.validTime = c.getLong(c
								.getColumnIndexOrThrow("validtime"));
						item.lastView = c.getLong(c
								.getColumnIndexOrThrow("lastview"));
						item.vid = c.getLong(c
								.getColumnIndexOrThrow("vid"));
						item.viewed = c
								.getInt(c
										.getColumnIndexOrThrow("viewed"));
						item.status = c
								.getInt(c
										.getColumnIndexOrThrow("status"));
						item.startMillis = c
								.getInt(c
										.getColumnIndexOrThrow("startsec"));
						item.endMillis = c
								.getInt(c
										.getColumnIndexOrThrow("endsec"));
						item.pos = c
								.getInt(c
										.getColumnIndexOrThrow("pos"));
						rst.add(item);
					} while (c.moveToNext());

				}
			}
			dataBaseHelper.close();
			
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// After an error is logged, the cache is kept as it was and stays stale, so the next
			// read tries again.
			AppUtils.logError(ctx, e);
			return cache;
		}
		// The cache is replaced only after the whole query has succeeded; an empty table leaves it
		// empty but no longer stale.
		cache.clear();
		for (int i = 0; i < rst.size(); i++) {
			cache.add(rst.get(i));
		}
		cacheStale = false;
		return cache;
	}

	public static synchronized void notifyListeners() {
		// Listeners are called in registration order on the writing thread while the class lock is
		// held.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).isReady();
		}
	}

	// delete
	private static synchronized void deleteById(final Context ctx, final int id) {
		// Deletion only marks the cache stale and notifies no listener, so the removal shows up on
		// the next getAll.
		cacheStale = true;

		final VMDatabaseHelper dataBaseHelper = new VMDatabaseHelper(ctx);
		final SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

		db.delete("vmlist", "_id"
				+ " = " + id, null);
		db.close();
	}

	// insert
	public static synchronized void insert(final Context ctx,
			final VMItem newItem) {
		cacheStale = true;

		final VMDatabaseHelper dataBaseHelper = new VMDatabaseHelper(ctx);
		final ContentValues v = new ContentValues();
		v.put("tag", newItem.tag);
		v.put("comment", newItem.outputPath);
		v.put("sourpath", newItem.sourcePath);
		v.put("flvpath", newItem.compressedPath);
		v.put("servpath", newItem.link);
		v.put("imgpath", newItem.thumbnailPath);
		v.put("creattime", newItem.createTime);
		v.put("validtime", newItem.validTime);
		v.put("lastview", newItem.lastView);
		v.put("viewed", newItem.viewed);
		v.put("status", newItem.status);
		v.put("startsec", newItem.startMillis);
		v.put("endsec", newItem.endMillis);
		v.put("vid", newItem.vid);
		v.put("pos", newItem.pos);

		final SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

		synchronized ("vmlist") {
			db.insert("vmlist", null, v);
		}
		dataBaseHelper.close();
		// Listeners run after the helper is closed; because the cache is stale, a getAll from a
		// listener reloads through a fresh helper.
		notifyListeners();
	}

	public static void addListener(final Readiness listener) {
		// Duplicates by equals are ignored, so a listener is notified once per write.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static synchronized void update(final Context ctx, final VMItem item) {
		writeUpdate(ctx, item);
	}

	public static synchronized void removeListener(final Readiness listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public static synchronized void delete(final Context ctx, final VMItem item) {
		deleteById(ctx, item.id);
	}

	// update
	private static synchronized void writeUpdate(final Context ctx,
			final VMItem item) {
		final VMDatabaseHelper dataBaseHelper = new VMDatabaseHelper(ctx);
		final ContentValues v = new ContentValues();
		v.put("tag", item.tag);
		v.put("comment", item.outputPath);
		v.put("sourpath", item.sourcePath);
		v.put("flvpath", item.compressedPath);
		v.put("servpath", item.link);
		v.put("imgpath", item.thumbnailPath);
		v.put("creattime", item.createTime);
		v.put("validtime", item.validTime);
		v.put("lastview", item.lastView);
		v.put("viewed", item.viewed);
		v.put("status", item.status);
		v.put("startsec", item.startMillis);
		v.put("endsec", item.endMillis);
		v.put("vid", item.vid);
		v.put("pos", item.pos);

		final SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		synchronized ("vmlist") {
			// Matches the single row whose _id equals item.id; every other column is overwritten
			// from the item.
			db.update("vmlist", v,
					"_id" + "=" + item.id, null);
		}
		dataBaseHelper.close();
		notifyListeners();
	}
}
