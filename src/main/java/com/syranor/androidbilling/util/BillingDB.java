/*
 * Keeps purchases in one SQLite table whose primary key is the order id. The constructor opens a
 * writable database through the inner helper, which creates the table the first time the database
 * is created. insert writes a Transaction. The three queryTransactions overloads return cursors
 * over all rows, one product, or one product in one state. createTransaction turns the cursor's
 * current row back into a Transaction.
 */
package com.syranor.androidbilling.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite table of purchases behind TransactionManager, one row per order id.
 */
public class BillingDB {
	static final String DATABASE_NAME = "billing.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_TRANSACTIONS = "purchases";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_PRODUCT_ID = "productId";
	public static final String COLUMN_PURCHASE_TIME = "purchaseTime";
	/**
	 * Order matters: createTransaction reads these columns by index 0 to 3, matching the
	 * Transaction constructor's arguments.
	 */
	private static final String[] TABLE_TRANSACTIONS_COLUMNS = { COLUMN__ID, COLUMN_PRODUCT_ID, COLUMN_STATE,
			COLUMN_PURCHASE_TIME };

	SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public BillingDB(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// The database is opened once here and stays open until close is called.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/** Stores the transaction, replacing the row of the same order id. */
	public void insert(Transaction transaction) {
		ContentValues values = new ContentValues();
		values.put(COLUMN__ID, transaction.orderId);
		values.put(COLUMN_PRODUCT_ID, transaction.productId);
		// The state is stored as its enum ordinal, so reordering PurchaseState would change what
		// stored rows mean.
		values.put(COLUMN_STATE, transaction.purchaseState.ordinal());
		values.put(COLUMN_PURCHASE_TIME, transaction.purchaseTime);
		// replace removes any row with the same _id before inserting, so storing one order id
		// twice keeps only the later values.
		mDb.replace(TABLE_TRANSACTIONS, null, values);
	}

	public Cursor queryTransactions() {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryTransactions(String productId) {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, COLUMN_PRODUCT_ID + "=?",
				new String[] { productId }, null, null, null);
	}

	public Cursor queryTransactions(String productId, Transaction.PurchaseState state) {
		// The state is compared through its ordinal as text, the same number insert stores.
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, COLUMN_PRODUCT_ID + "=? AND " + COLUMN_STATE + "=?",
				new String[] { productId, String.valueOf(state.ordinal()) }, null, null, null);
	}

	/** The transaction of the cursor's current row (columns as the queries above give them). */
	public static Transaction createTransaction(Cursor cursor) {
		return new Transaction(cursor.getString(0), cursor.getString(1),
				Transaction.PurchaseState.valueOf(cursor.getInt(2)), cursor.getLong(3));
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + "(" + COLUMN__ID + " TEXT PRIMARY KEY, "
					+ COLUMN_PRODUCT_ID + " TEXT, " + COLUMN_STATE + " INTEGER, " + COLUMN_PURCHASE_TIME + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
