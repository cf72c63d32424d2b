/*
 * Stores bank exchange rates, middle prices, favourites and portfolio entries in a local SQLite
 * database and reads them back as model objects. One shared instance comes from getInstance, while
 * the open database and its helper live in static fields, so every instance uses the same
 * connection. Each data method is synchronized and opens the database lazily when isOpen is false,
 * so callers need not open it first. Favourite and portfolio reads join their own table to rate on
 * bank and currency and pick the tt or cash columns per row. beginTransaction,
 * markTransactionSuccessful and endTransaction let a caller group several writes.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.FavoriteRate;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;

import app.loaders.GroupRateLoader.RateGroup;
import com.zalrolia.hkrate.model.MiddleRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 数据访问类
 */
public class RateDatabase {
	/**
	 * Shared instance handed out by getInstance; release closes and clears it, so the next
	 * getInstance builds a new one.
	 */
	public static RateDatabase instance;
	public static RateDbHelper dbHelper;
	/**
	 * Static, so the connection outlives any one instance; close sets it back to null, and isOpen
	 * then reports false.
	 */
	public static SQLiteDatabase database;
	public final Context context;

	public RateDatabase(Context context) {
		this.context = context;
		// Each new instance replaces the shared static helper.
		dbHelper = new RateDbHelper(context);
	}

	public static synchronized void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Always builds a fresh instance and replaces any existing one; getInstance calls it only when
	 * none exists.
	 */
	public static synchronized void initialize(Context ctx) {
		instance = new RateDatabase(ctx);
	}

	/**
	 * 获取RateDatabase实例,如果未实例化则进行实例化
	 */
    public static synchronized RateDatabase getInstance(Context ctx) {
    	if (instance == null) {
    		initialize(ctx);
    	}
    	return instance;
    }

	public synchronized void beginTransaction() {
		if (!isOpen()) {
			openDatabase();
		}
		// Opening first ensures the transaction starts on a live connection, even after close or
		// release.
		database.beginTransaction();
	}

	/**
	 * Closes the database before the helper and nulls both, so later calls reopen through
	 * openDatabase, which recreates the helper.
	 */
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public synchronized void clearRates() {
		if (!isOpen()) {
			openDatabase();
		}
		// Empties cached bank rates and middle prices but keeps favourites and portfolio rows.
		// Because their reads join to rate, they return nothing for a pair until its rate is saved
		// again.
		database.execSQL("DELETE FROM rate");
		database.execSQL("DELETE FROM middle");
	}

	public synchronized void endTransaction() {
		// Does nothing when the database is closed or no transaction is open, so it can be called
		// unconditionally after a write sequence.
		if (isOpen() && database.inTransaction()) {
			database.endTransaction();
		}
	}
	
	public synchronized List<FavoriteRate> getFavoriteRates() {
		if (!isOpen()) {
			openDatabase();
		}
		List<FavoriteRate> rates = new ArrayList<FavoriteRate>();
		// The CASE expressions pick the tt or cash columns by each favourite's tt_cash value, so a
		// pair favourited in both modes yields two rows. The inner join drops favourites that have
		// no matching rate row.
		String statement = "SELECT r.bank, r.curr, f.tt_cash,";
		statement += " CASE WHEN f.tt_cash='tt' THEN r.buy_tt ELSE r.buy_cash END as `buy`,";
		statement += " CASE WHEN f.tt_cash='tt' THEN r.sell_tt ELSE r.sell_cash END as `sell`,";
		statement += " CASE WHEN f.tt_cash='tt' THEN r.time_tt ELSE r.time_cash END as `time`";
		statement += " FROM rate r , favorite f WHERE ";
		statement += " r.bank = f.bank and r.curr = f.curr";
		statement += " ORDER BY f.curr ASC";
		Cursor cursor = database.rawQuery(statement, new String[] {});
		// Columns are read by position in the SELECT order: bank, curr, tt_cash, buy, sell, time.
		// An empty result gives an empty list, not null.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					FavoriteRate row = new FavoriteRate();
					row.setBank(cursor.getString(0)); 
					row.setCurr(cursor.getString(1));   
					row.setTtCash(cursor.getString(2));   
					row.setBuy(cursor.getDouble(3)); 
					row.setSell(cursor.getDouble(4));  
					// Time is stored as epoch milliseconds; a NULL or 0 column gives the epoch
					// start date.
					row.setTime(new Date(cursor.getLong(5)));
					rates.add(row);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return rates;
	}

	public synchronized MiddleRate getMiddleRate(String curr) {
		if (!isOpen()) {
			openDatabase();
		}
		MiddleRate middleRate = new MiddleRate();  
		// The primary key on curr allows at most one row. When none exists, the MiddleRate is
		// returned with no setters called, rather than null.
		Cursor cursor = database.query(true,"middle", 
	    		new String[] {"curr" , "time" , "price"}, 
				"curr=?",  
				new String[] {curr}, 
				null, null, null, null);  		
	    if (cursor != null && cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    	middleRate.setCurr(cursor.getString(0));  
	    	middleRate.setTime(new Date(cursor.getLong(1)));   
	    	middleRate.setPrice(cursor.getDouble(2));      
	    }
	    if (cursor != null) {
	    	cursor.close();
	    }
        return middleRate; 	    	
	}
	
	public synchronized List<PortfolioRate> getPortfolioRates() {
		if (!isOpen()) {
			openDatabase();
		}
		List<PortfolioRate> rates = new ArrayList<PortfolioRate>();  
		// Only the buy side and its time are taken as the current price, and entries are ordered
		// newest first by p.time.
		String statement = "SELECT p.id,r.bank, r.curr, p.tt_cash,p.price,p.amount,p.time,";
		statement += " CASE WHEN p.tt_cash='tt' THEN r.buy_tt ELSE r.buy_cash END as `buy`,";
		statement += " CASE WHEN p.tt_cash='tt' THEN r.time_tt ELSE r.time_cash END as `currTime`";
		statement += " FROM rate r , portfolio p WHERE ";
		statement += " r.bank = p.bank and r.curr = p.curr";
		statement += " ORDER BY p.time DESC";
		Cursor cursor = database.rawQuery(statement, new String[] {});
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					PortfolioRate row = new PortfolioRate();
					row.setId(cursor.getInt(0)); 
					row.setBank(cursor.getString(1));  
					row.setCurr(cursor.getString(2));  
					row.setTtCash(cursor.getString(3));   
					row.setPrice(cursor.getDouble(4));   
					row.setAmount(cursor.getDouble(5));  
					row.setTime(new Date(cursor.getLong(6)));
					row.setCurrentBuy(cursor.getDouble(7)); 
					row.setCurrentTime(new Date(cursor.getLong(8)));					
					rates.add(row);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return rates;
	}

	/**
	 * Returns the matching row for a bank and currency, or null when none exists or its prices in
	 * the requested mode are all zero. A ttCash of cash or tt adds a nonzero-price filter for that
	 * mode; any other value adds none.
	 */
	public synchronized Rate getRate(String curr, String bank, String ttCash) {
		if (!isOpen()) {
			openDatabase();
		}
		String statement = "SELECT bank, curr, time_tt, time_cash, buy_tt, buy_cash, sell_tt, sell_cash FROM rate ";
		statement += " WHERE ";
		if ("cash".equals(ttCash)) {
			statement += "(buy_cash<>0 or sell_cash<>0) and"; 
		} else if ("tt".equals(ttCash)) {
			statement += "(buy_tt<>0 or sell_tt<>0) and"; 
		}
		statement += " curr=? and bank=?";  
		Cursor cursor = database.rawQuery(statement, new String[] {curr, bank});
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Rate row = new Rate();
				row.setBank(cursor.getString(0)); 
				row.setCurr(cursor.getString(1));  
				row.setTtTime(new Date(cursor.getLong(2))); 
				row.setCashTime(new Date(cursor.getLong(3)));
				row.setTtBuy(cursor.getDouble(4)); 
				row.setCashBuy(cursor.getDouble(5));   
				row.setTtSell(cursor.getDouble(6)); 
				row.setCashSell(cursor.getDouble(7)); 
				// The cursor is closed here because this path returns before the close below.
				cursor.close();
				return row;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Lists the rates for one currency, ordered by bank, or for one bank, ordered by currency,
	 * depending on group. It applies the same tt/cash zero-price filter as getRate.
	 */
	public synchronized List<Rate> getSortedRates(RateGroup group, String code, String ttCash) {
		if (!isOpen()) {
			openDatabase();
		}
		List<Rate> rates = new ArrayList<Rate>();
		SharedPreferences prefs = context.getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
		boolean hideStore = prefs.getBoolean("hide_store", false);
		boolean hideCredit = prefs.getBoolean("hide_credit", false);
		// Banks named in the store and credit array resources are dropped from the result when the
		// matching hide preference is true.
		List<String> storeBanks = Arrays.asList(context.getResources().getStringArray(R.array.store));
		List<String> creditBanks = Arrays.asList(context.getResources().getStringArray(R.array.credit));

		String statement = "SELECT bank, curr, time_tt, time_cash, ";
		statement += "buy_tt, buy_cash, sell_tt, sell_cash FROM rate ";
		statement += " WHERE ";
		if ("cash".equals(ttCash)) {
			statement += "(buy_cash<>0 or sell_cash<>0) and"; 
		} else if ("tt".equals(ttCash)) {
			statement += "(buy_tt<>0 or sell_tt<>0) and"; 
		}
		
		if (group == RateGroup.CURR) {
			statement += " curr=? ORDER BY bank ASC";
		} else {
			statement += " bank=? ORDER BY curr ASC";
		}

		Cursor cursor = database.rawQuery(statement, new String[] {code});
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					Rate row = new Rate();
					row.setBank(cursor.getString(0));
					row.setCurr(cursor.getString(1));
					row.setTtTime(new Date(cursor.getLong(2)));
					row.setCashTime(new Date(cursor.getLong(3)));
					row.setTtBuy(cursor.getDouble(4));
					row.setCashBuy(cursor.getDouble(5));
					row.setTtSell(cursor.getDouble(6));
					row.setCashSell(cursor.getDouble(7));
					if ((hideStore && storeBanks.contains(row.getBank()))
							|| (hideCredit && creditBanks.contains(row.getBank()))) {
						// In a do-while, continue jumps to the moveToNext condition, so skipping a
						// bank still advances the cursor.
						continue;
					}
					rates.add(row);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return rates;
	}

	/**
     * 添加到自选
     */
	public synchronized void addFavorite(String curr , String bank, String ttCash) {
		if (!isOpen()) {
			openDatabase();
		}
        ContentValues cv = new ContentValues();
        cv.put("curr", curr);
        cv.put("bank", bank);
        cv.put("tt_cash", ttCash);
        // The favorite primary key spans all three columns. Inserting an existing combination
        // fails inside SQLiteDatabase.insert, which returns -1 instead of throwing, so the table
        // stays unchanged.
        database.insert("favorite", null, cv);
	}

	/**
     * 保存中间价数据
     */
	public synchronized void addMiddleRate(Long time,String curr ,double value) {
		if (!isOpen()) {
			openDatabase();
		}
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("curr", curr);
        cv.put("price", value);
        // With curr as primary key, a second price for the same currency is not stored; clearRates
        // empties this table.
        database.insert("middle", null, cv);
	}
	
	/**
     * 保存汇率信息
     */
	public synchronized void saveRate(Rate rate) {
		if (!isOpen()) {
			openDatabase();
		}
		// Missing times are stored as 0, not NULL.
		Long timeTt = 0L;
		if (rate.getTtTime() != null) {
			timeTt = rate.getTtTime().getTime();
		}
		
		Long timeCash = 0L;
		if (rate.getCashTime() != null) {
			timeCash = rate.getCashTime().getTime();
		}
				
        ContentValues cv = new ContentValues();
        cv.put("bank", rate.getBank());
        cv.put("curr", rate.getCurr());
        cv.put("time_tt", timeTt);
        cv.put("time_cash", timeCash);
        cv.put("buy_tt", rate.getTtBuy());
        cv.put("buy_cash", rate.getCashBuy());
        cv.put("sell_tt", rate.getTtSell());
        cv.put("sell_cash", rate.getCashSell());    
        // A bank/currency pair already present is rejected by the primary key, so the table needs
        // clearRates before a full reload.
        database.insert("rate", null, cv);
	}
		
    /**
     * 根据条件判断是否已经在自选中
     */        
    public synchronized boolean isFavorite(String curr , String bank, String ttCash) {  
    	if (!isOpen()) {
			openDatabase();
		}
    	boolean result = false;
    	Cursor cursor = database.query(true,"favorite", 
	    		new String[] {"curr" , "bank"}, 
				"curr=? and bank=? and tt_cash=?",  
				new String[] {curr , bank , ttCash}, 
				null, null, null, null);
	    // The three-column primary key means a match has exactly one row.
	    if (cursor != null && cursor.getCount() == 1) {
            result = true;
        }
	    if (cursor != null) {
	    	cursor.close();
	    }

		return result;
	}
			
	public synchronized boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * 获取可写数据库
	 */	
	public synchronized RateDatabase openDatabase() {
		if (dbHelper == null) {
			dbHelper = new RateDbHelper(context);
		}
		// getWritableDatabase creates the tables through onCreate, or rebuilds them through
		// onUpgrade, on first use. Write-ahead logging is turned on at every open.
		database = dbHelper.getWritableDatabase();
		database.enableWriteAheadLogging();
		return this;
	}
	
	/**
     * 清空自选
     */
	public synchronized void clearFavorites() {
		if (!isOpen()) {
			openDatabase();
		}
        database.execSQL("DELETE FROM favorite");
	}

	
	/**
     * 清空投资
     */
	public synchronized void clearPortfolio() {
		if (!isOpen()) {
			openDatabase();
		}
        database.execSQL("DELETE FROM portfolio");
	}
	
	/**
     * 删除自选
     */
	public synchronized void removeFavorite(String curr , String bank, String ttCash) {
		if (!isOpen()) {
			openDatabase();	
		}
		database.delete("favorite", "curr=? and bank=? and tt_cash=?", new String[] {curr, bank, ttCash});
	}


	/**
     * 删除投资
     */
	public synchronized void removePortfolio(int id) {
		if (!isOpen()) {
			openDatabase();	
		}
		database.delete("portfolio", "id=?", new String[] {Integer.toString(id)});
	}


	/**
     * 保存投资数据
     */
	public synchronized void savePortfolioRate(PortfolioRate rate) {
		if (!isOpen()) {
			openDatabase();
		}
        ContentValues cv = new ContentValues();
        cv.put("time", rate.getTime().getTime());
        cv.put("curr", rate.getCurr());
        cv.put("bank", rate.getBank());
        cv.put("tt_cash", rate.getTtCash());
        cv.put("price", rate.getPrice());
        cv.put("amount", rate.getAmount());
        // An id of -1 marks a new entry and lets AUTOINCREMENT assign the id. Any other id updates
        // that row in place and changes nothing if the row no longer exists.
        if (rate.getId() == -1) {
            database.insert("portfolio", null, cv);        
        } else {
	        database.update("portfolio", cv, "id=?", 	 
	                     new String[] {Integer.toString(rate.getId())});
        }
	}

	public synchronized void markTransactionSuccessful() {
		// Marks success only when the database is open; endTransaction then commits instead of
		// rolling back.
		if (isOpen()) {
			database.setTransactionSuccessful();
		}
	}
	
	public class RateDbHelper extends SQLiteOpenHelper {  
		public RateDbHelper(Context context) {
			// Database file hkrate at schema version 6; changing this number triggers onUpgrade.
			super(context, "hkrate", null, 6);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {  
			String statement = "CREATE TABLE IF NOT EXISTS `rate` (";
			statement += "      `bank`        VARCHAR(10) NOT NULL,";
			statement += "      `curr`        VARCHAR(3) NOT NULL,";
			statement += "      `time_tt`        BIGINT(13) DEFAULT NULL,";
			statement += "      `time_cash`        BIGINT(13) DEFAULT NULL,";
			statement += "      `buy_tt`        DOUBLE DEFAULT NULL,";
			statement += "      `buy_cash` DOUBLE DEFAULT NULL,";
			statement += "     `sell_tt`     DOUBLE  DEFAULT NULL,";
			statement += "      `sell_cash`     DOUBLE  DEFAULT NULL,";
			// One row per bank and currency pair, holding both tt and cash prices and their times.
			statement += "      PRIMARY KEY (`bank`,`curr`) )";
	        db.execSQL(statement);			
        	
			statement = "CREATE TABLE IF NOT EXISTS `middle` (";
			statement += "      `curr`        VARCHAR(3) NOT NULL,";
			statement += "      `time`        BIGINT(13) DEFAULT NULL,";
			statement += "      `price`        DOUBLE DEFAULT NULL,";
			statement += "      PRIMARY KEY (`curr`) )";
			db.execSQL(statement);          		
			
			statement = "CREATE TABLE IF NOT EXISTS `favorite` (";
			statement += "      `curr`        VARCHAR(3) NOT NULL,";
			statement += "      `bank`        VARCHAR(10) NOT NULL,";
			statement += "      `tt_cash`        VARCHAR(4) NOT NULL,";
			statement += "      PRIMARY KEY (`curr`, `bank`, `tt_cash`) )";
			db.execSQL(statement);    
			
			statement = "CREATE TABLE IF NOT EXISTS `portfolio` (";
			statement += "      `id`        INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
			statement += "      `time`        BIGINT(13) NOT NULL,";
			statement += "      `curr`        VARCHAR(3) NOT NULL,";
			statement += "      `bank`        VARCHAR(10) NOT NULL,";
			statement += "      `tt_cash`        VARCHAR(4) NOT NULL,";
			statement += "      `price`        DOUBLE NOT NULL,";
			statement += "      `amount`        DOUBLE NOT NULL";
			statement += "       )";
			db.execSQL(statement);        	
		}  
	  
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// Any version change drops all four tables, including favourites and portfolio, and
			// recreates them empty.
			db.execSQL("DROP TABLE IF EXISTS rate"); 
			db.execSQL("DROP TABLE IF EXISTS middle");
			db.execSQL("DROP TABLE IF EXISTS favorite");
			db.execSQL("DROP TABLE IF EXISTS portfolio");
            onCreate(db);     
		}   
	}

}
