/*
 * Stores Stripe account profiles in a local SQLite table, paypoint_user, one row per account,
 * looked up by the id text. insertUser and updateUser turn a StripeAccount into column values.
 * userExists and loadUser find a row by id, and loadAllUsers reads every row back into
 * StripeAccount objects. The id column has no unique constraint, so insertUser adds a second row
 * for an id already stored. The vibrate flag is the only non-text column.
 */
package pay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pay.model.StripeAccount;

import java.util.ArrayList;

public class PayPointDatabase extends SQLiteOpenHelper{
    // Database Name
    private static final String DATABASE_NAME = "PayPointDataBase";
    private static final String TABLE_PROFILE = "paypoint_user";
    private static final String KEY_ID = "id";
    private static final String KEY_BIZ_NAME = "business_name";
    private static final String KEY_BIZ_LOGO = "business_logo";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_PUBlIC_KEY = "stripe_publishkey";
    private static final String KEY_TEST_PUBlIC_KEY = "test_stripe_publishkey";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TEST_ACCESS_TOKEN = "test_access_token";
    private static final String KEY_CURRENCY = "default_currency";
    private static final String KEY_NOTIFY = "notification_vibrate";

    public PayPointDatabase(Context context) {
        // This uses schema version 1 with the default cursor factory. onCreate runs only when the
        // database file is first created, so schema changes there do not reach devices that
        // already have the table.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nine TEXT columns and one INTEGER flag, all nullable, so null account fields are stored
        // as NULL.
        String qry = "CREATE TABLE " + TABLE_PROFILE
                + "(" +
                ""+ KEY_ID        +" TEXT," +
                ""+ KEY_BIZ_NAME  +" TEXT," +
                ""+ KEY_BIZ_LOGO  +" TEXT," +
                ""+ KEY_DISPLAY_NAME +" TEXT," +
                ""+ KEY_PUBlIC_KEY     +" TEXT," +
                ""+ KEY_TEST_PUBlIC_KEY +" TEXT," +
                ""+ KEY_ACCESS_TOKEN       +" TEXT," +
                ""+ KEY_TEST_ACCESS_TOKEN  +" TEXT," +
                ""+ KEY_CURRENCY  +" TEXT," +
                ""+ KEY_NOTIFY  +" INTEGER)";
        db.execSQL(qry);
    }

    /**
     * Left empty, so raising the version passed to super keeps the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //INSERT USER
    public void insertUser(StripeAccount account){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // SQLite has no boolean type, so true is stored as 1 and false as 0; readers treat only 1
        // as true.
        int vibrate =0;
        if(account.notificationVibrate){
            vibrate = 1;
        }

        contentValues.put(KEY_ID, account.id);
        contentValues.put(KEY_BIZ_NAME, account.businessName);
        contentValues.put(KEY_BIZ_LOGO, account.businessLogo);
        contentValues.put(KEY_DISPLAY_NAME, account.displayName);
        contentValues.put(KEY_ACCESS_TOKEN, account.accessToken);
        contentValues.put(KEY_TEST_ACCESS_TOKEN, account.testAccessToken);
        contentValues.put(KEY_PUBlIC_KEY, account.stripePublishKey);
        contentValues.put(KEY_TEST_PUBlIC_KEY, account.testStripePublishKey);
        contentValues.put(KEY_CURRENCY, account.defaultCurrency);
        contentValues.put(KEY_NOTIFY, vibrate);

        // The row id, or -1 on failure, that insert returns is not used.
        database.insert(TABLE_PROFILE, null, contentValues);
        // Each write closes the database; the next getWritableDatabase or getReadableDatabase call
        // reopens it.
        database.close();
    }

    //user exist
    public boolean userExists(String profileId){
        SQLiteDatabase database = this.getReadableDatabase();
        boolean exists=false;
        String selectQry = "Select * from "+TABLE_PROFILE+" where "+KEY_ID+" = ?";
        // String.valueOf turns a null id into the text null, so a null profileId matches only rows
        // whose id is that string, never NULL rows.
        Cursor cursor = database.rawQuery(selectQry, new String[]{String.valueOf(profileId)});
        // One matching row or more, duplicates included, counts as existing.
        if(cursor.getCount()>0){
            exists=true;
            cursor.close();
        }
        else {
            cursor.close();
        }
        return exists;
    }

    //UPDATE
    public void updateUser(StripeAccount account){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        int vibrate =0;
        if(account.notificationVibrate){
            vibrate = 1;
        }

        // The id is written back with the same value it is matched on, so this never changes a
        // row's id.
        contentValues.put(KEY_ID, account.id);
        contentValues.put(KEY_BIZ_NAME, account.businessName);
        contentValues.put(KEY_BIZ_LOGO, account.businessLogo);
        contentValues.put(KEY_DISPLAY_NAME, account.displayName);
        contentValues.put(KEY_ACCESS_TOKEN, account.accessToken);
        contentValues.put(KEY_TEST_ACCESS_TOKEN, account.testAccessToken);
        contentValues.put(KEY_PUBlIC_KEY, account.stripePublishKey);
        contentValues.put(KEY_TEST_PUBlIC_KEY, account.testStripePublishKey);
        contentValues.put(KEY_CURRENCY, account.defaultCurrency);
        contentValues.put(KEY_NOTIFY, vibrate);

        // Every row with a matching id gets the same values. With no match, nothing is written and
        // no row is added.
        database.update(TABLE_PROFILE, contentValues, KEY_ID+ "=?", new String[]{String.valueOf(account.id)});
        database.close(); // Closing database connection
    }




    public ArrayList<StripeAccount> loadAllUsers() {
        ArrayList<StripeAccount> accountList = new ArrayList<>();
        String selectQry = "SELECT  * FROM " + TABLE_PROFILE;
        SQLiteDatabase database = this.getReadableDatabase();
        try{
            // Any exception here is printed, and the rows read so far are returned, possibly none.
            Cursor cursor = database.rawQuery(selectQry, null);
            if (cursor.moveToFirst()) {
                accountList.clear();
                do{
                    // Only a stored 1 reads as true; 0 or any other number reads as false.
                    boolean vibrationActive = cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY))== 1;
                    // The arguments put both tokens before both publishable keys, unlike the
                    // table's column order.
                    StripeAccount account = new StripeAccount(cursor.getString(cursor.getColumnIndex(KEY_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_BIZ_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_BIZ_LOGO)),
                            cursor.getString(cursor.getColumnIndex(KEY_DISPLAY_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_ACCESS_TOKEN)),
                            cursor.getString(cursor.getColumnIndex(KEY_TEST_ACCESS_TOKEN)),
                            cursor.getString(cursor.getColumnIndex(KEY_PUBlIC_KEY)),
                            cursor.getString(cursor.getColumnIndex(KEY_TEST_PUBlIC_KEY)),
                            cursor.getString(cursor.getColumnIndex(KEY_CURRENCY)), vibrationActive);
                    accountList.add(account);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception ex){ex.printStackTrace();}
        return accountList;
    }

    /**
     * This returns null when no row has this id. With duplicate ids, the first row the cursor
     * yields is used.
     */
    public StripeAccount loadUser(String accountId) {
        StripeAccount account = null;
        SQLiteDatabase database = this.getReadableDatabase();

        String selectQry = "Select * from "+TABLE_PROFILE+" where "+KEY_ID+" = ?";
        Cursor cursor = database.rawQuery(selectQry, new String[]{String.valueOf(accountId)});
        if(cursor.getCount()>0){

            // A new cursor starts before the first row, so it must move there before columns are
            // read.
            cursor.moveToFirst();
            boolean vibrationActive = cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY))== 1;
            account = new StripeAccount(cursor.getString(cursor.getColumnIndex(KEY_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_BIZ_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_BIZ_LOGO)),
                    cursor.getString(cursor.getColumnIndex(KEY_DISPLAY_NAME)),
                    cursor.getString(cursor.getColumnIndex(KEY_ACCESS_TOKEN)),
                    cursor.getString(cursor.getColumnIndex(KEY_TEST_ACCESS_TOKEN)),
                    cursor.getString(cursor.getColumnIndex(KEY_PUBlIC_KEY)),
                    cursor.getString(cursor.getColumnIndex(KEY_TEST_PUBlIC_KEY)),
                    cursor.getString(cursor.getColumnIndex(KEY_CURRENCY)), vibrationActive);
            cursor.close();

        }
        else {
            cursor.close();
        }

        return account;
    }

}
