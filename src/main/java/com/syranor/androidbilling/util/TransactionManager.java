/*
 * Static helpers that record and read purchase transactions through BillingDB. Each public call
 * opens its own BillingDB on the given Context, runs one insert or query, and closes the database
 * before returning. The methods are synchronized on the class, so these calls never run at the
 * same time. The list queries turn a Cursor into Transaction objects through cursorToList.
 */
package com.syranor.androidbilling.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TransactionManager {
	public synchronized static void addTransaction(Context ctx, Transaction transaction) {
		BillingDB db = new BillingDB(ctx);
		db.insert(transaction);
		db.close();
	}

	public synchronized static boolean isPurchased(Context ctx, String productId) {
		return countPurchases(ctx, productId) > 0;
	}

	/**
	 * Counts only rows in the PURCHASED state for productId; a null cursor counts as 0, so
	 * isPurchased returns false in that case.
	 */
	public synchronized static int countPurchases(Context ctx, String productId) {
		BillingDB db = new BillingDB(ctx);
		Cursor c = db.queryTransactions(productId, Transaction.PurchaseState.PURCHASED);
		int count = 0;
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		db.close();
		return count;
	}
	
	public synchronized static List<Transaction> getTransactions(Context ctx){
		BillingDB db = new BillingDB(ctx);
		Cursor c = db.queryTransactions();
		List<Transaction> transactions = cursorToList(c);
		db.close();	
		return transactions;
	}
	
	/**
	 * Consumes the cursor from its current position and closes it; a null cursor yields an empty
	 * list rather than null.
	 */
	private static List<Transaction> cursorToList(Cursor c) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		if(c != null){		    
		    while(c.moveToNext()){
		    	Transaction purchase =BillingDB.createTransaction(c);
		    	transactions.add(purchase);
		    }
		    c.close();
		}
		return transactions;
	}
	
	public synchronized static List<Transaction> getTransactions(Context ctx, String productId){
		BillingDB db = new BillingDB(ctx);
		Cursor c = db.queryTransactions(productId);	
		List<Transaction> transactions = cursorToList(c);
		db.close();
		
		return transactions;
	}
}
