/*
 * Keeps the app's local SQLite store of the user, booked appointments, issued tickets and pending
 * feedback, with insert, query, update and delete helpers for each table. The tables are built by
 * createTablesIfNotExist, and only when the database file is absent, not by onCreate. That method
 * closes the helper when it finishes, so openDatabase must set the shared database handle before
 * any data method runs. Every data method works through that one handle. Cursors returned by the
 * getAll methods and getFeedbackById stay open and belong to the caller, while the single-value
 * lookups close their own.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evmenix.cvm2app1.model.UserModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CvmDatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    /**
     * Shared handle used by every data method; it is set by openDatabase, and briefly by
     * createTablesIfNotExist.
     */
    private SQLiteDatabase database;
    private static final String DATABASE_NAME = "DB_CVM";
    private final String userTable="user_detail";
    private final String appointmentTable="my_appointment";
    private final String ticketTable="my_ticket";
    private final String feedbackTable="feedback";
    /**
     * getWritableDatabase compares the file's stored version with this value to decide whether to
     * call onCreate or onUpgrade.
     */
    private static final int DATABASE_VERSION=2;
    /**
     * Directory of the database file with a trailing slash, built in the constructor;
     * databaseExists and openDatabase append DATABASE_NAME to it.
     */
    private String databasePath = "";

    /**
     * Despite its name, user_date holds the user's name, as insertUser, getUserName and getUser
     * all use it.
     */
    private final String createUserTableSql= "create table "+userTable+" (user_id INTEGER PRIMARY KEY AUTOINCREMENT, user_date TEXT NOT NULL, user_mobile_no TEXT NOT NULL, user_country_code TEXT NOT NULL, language INTEGER);";
    private final String createAppointmentTableSql= "create table "+appointmentTable+" (appo_id INTEGER PRIMARY KEY AUTOINCREMENT, appo_no TEXT NOT NULL, appo_branch_name TEXT NOT NULL, appo_service TEXT NOT NULL, appo_date TEXT NOT NULL, appo_time TEXT NOT NULL);";
    /**
     * ticket_endofday holds dd/MM/yyyy HH:mm text that deleteTicketsEndedBefore parses.
     */
    private final String createTicketTableSql= "create table "+ticketTable+" (ticket_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_no TEXT NOT NULL, ticket_branch_name TEXT NOT NULL, ticket_service TEXT NOT NULL, ticket_date_english TEXT NOT NULL, ticket_date_arabic TEXT NOT NULL, ticket_timestamp TEXT NOT NULL, ticket_noofwaitingcustomers TEXT NOT NULL, ticket_endofday TEXT NOT NULL, language INTEGER);";
    /**
     * date holds dd/MM/yyyy text that deleteFeedbackBefore parses.
     */
    private final String createFeedbackTableSql= "create table "+feedbackTable+" (feedback_id INTEGER PRIMARY KEY AUTOINCREMENT, branch_id TEXT NOT NULL, customer_id TEXT NOT NULL, visit_id TEXT NOT NULL, visit_time TEXT NOT NULL, question_answer_json TEXT NOT NULL, date TEXT NOT NULL);";

    public CvmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        databasePath = this.context.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }

    /**
     * Kept empty: getWritableDatabase calls it on a fresh file, but the tables come from
     * createTablesIfNotExist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Creates all four tables, plus the two appointment id columns, only when the database file is
     * missing. getWritableDatabase creates the file first, so a statement that throws stops the
     * remaining ones and the error is only printed. Because the file now exists, a later call will
     * not retry.
     */
    public void createTablesIfNotExist(){
        if (databaseExists()==false) {
            database = this.getWritableDatabase();
            try {
                database.execSQL(createUserTableSql);
                database.execSQL(createAppointmentTableSql);
                // The booking's branch and service ids, which rescheduling and cancelling send.
                database.execSQL("alter table " + appointmentTable + " add column appo_branch_id INTEGER");
                database.execSQL("alter table " + appointmentTable + " add column appo_service_id INTEGER");
                database.execSQL(createTicketTableSql);
                database.execSQL(createFeedbackTableSql);
            }catch (Exception e){
                e.printStackTrace();
            }
            finally {
                // Closes both the handle and the helper, so callers must reopen with openDatabase
                // before using the data methods.
                this.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("OldVersion", oldVersion + "");
        Log.d("newVersion", newVersion + "");
        // Runs only through getWritableDatabase or getReadableDatabase. When the stored version is
        // below 2, it drops the user table, and onCreate adds nothing back.
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + userTable);
            onCreate(db);
        }
    }

    /**
     * Tests only for the file at databasePath plus DATABASE_NAME; it does not look at the tables
     * inside.
     */
    private boolean databaseExists() {
        boolean exists = false;
        try {

            final String path = databasePath + DATABASE_NAME;
            File file = new File(path);
            if (file.exists())
                return true;
            else
                return false;

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return exists;
    }


    public void openDatabase() {
        // Opens the file directly rather than through the helper, so no version check, onCreate or
        // onUpgrade runs here; the file must already exist.
        database = SQLiteDatabase.openDatabase(databasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {

        // The handle is null before the first open. Closing it before super.close releases the
        // directly opened handle as well as the helper's own.
        if (database != null)
            database.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    public long insertUser(String userName,String mobileNo,String countryCode, int language){
        ContentValues initialValues = new ContentValues();
        initialValues.put("user_date", userName);
        initialValues.put("user_mobile_no", mobileNo);
        initialValues.put("user_country_code", countryCode);
        initialValues.put("language", language);
        // insert returns the new row id, or -1 when the insert fails.
        return database.insert(userTable, null, initialValues);
    }

    public long insertAppointment(String appNo,String branchName,String service,String date,String time,int branchId,int serviceId){
        ContentValues initialValues = new ContentValues();
        initialValues.put("appo_no", appNo);
        initialValues.put("appo_branch_name", branchName);
        initialValues.put("appo_service", service);
        initialValues.put("appo_date", date);
        initialValues.put("appo_time", time);
        initialValues.put("appo_branch_id", branchId);
        initialValues.put("appo_service_id", serviceId);
        return database.insert(appointmentTable, null, initialValues);
    }

    /**
     * language is not set here, so it is stored as NULL.
     */
    public long insertTicket(String ticketNo,String branchName,String service,String ticketDateEnglish,String ticketDateArabic,String timeStamp,String noOfWaitingCustomer,String endOfDay){
        ContentValues initialValues = new ContentValues();
        initialValues.put("ticket_no", ticketNo);
        initialValues.put("ticket_branch_name", branchName);
        initialValues.put("ticket_service", service);
        initialValues.put("ticket_date_english", ticketDateEnglish);
        initialValues.put("ticket_date_arabic", ticketDateArabic);
        initialValues.put("ticket_timestamp", timeStamp);
        initialValues.put("ticket_endofday", endOfDay);
        initialValues.put("ticket_noofwaitingcustomers", noOfWaitingCustomer);
        return database.insert(ticketTable, null, initialValues);
    }

    public long insertFeedback(String branchId,String visitId,String visitTime,String customerId,String questionAnswerJson,String date){
        ContentValues initialValues = new ContentValues();
        initialValues.put("branch_id", branchId);
        initialValues.put("customer_id", customerId);
        initialValues.put("visit_id", visitId);
        initialValues.put("visit_time", visitTime);
        initialValues.put("question_answer_json", questionAnswerJson);
        initialValues.put("date", date);
        return database.insert(feedbackTable, null, initialValues);
    }

    public String getUserName(long userId){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        Cursor c = database.query(userTable, columns, "user_id=" +userId, null, null, null, null);
        // With no matching row the lookup returns an empty string rather than null; the other
        // single-field getters below behave the same way.
        if(c.getCount()>0) {
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex("user_date"));
            c.close();
            return name;
        }
        else{
            c.close();
            return "";
        }
    }

    public String getMobileNumber(long userId){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        Cursor c = database.query(userTable, columns, "user_id=" +userId, null, null, null, null);
        if(c.getCount()>0) {
            c.moveToFirst();
            String mobile = c.getString(c.getColumnIndex("user_mobile_no"));
            c.close();
            return mobile;
        }else{
            c.close();
            return "";
        }
    }

    public String getCountryCode(long userId){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        Cursor c = database.query(userTable, columns, "user_id=" +userId, null, null, null, null);
        if(c.getCount()>0) {
            c.moveToFirst();
            String countryCode = c.getString(c.getColumnIndex("user_country_code"));
            c.close();
            return countryCode;
        }else{
            c.close();
            return "";
        }
    }

    public String getFullPhoneNumber(long userId){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        Cursor c = database.query(userTable, columns, "user_id=" +userId, null, null, null, null);
        if(c.getCount()>0) {
            c.moveToFirst();
            // Puts the country code first with no separator, so 44 and 7000 give 447000.
            String fullNumber = c.getString(c.getColumnIndex("user_country_code"))+c.getString(c.getColumnIndex("user_mobile_no"));
            c.close();
            return fullNumber;
        }else{
            c.close();
            return "";
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllUsers(){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        return database.query(userTable, columns, null, null, null, null, null);
    }

    public long updateUserLanguage(int userId,int language){
        ContentValues args = new ContentValues();
        args.put("language", language);
        // Returns how many rows were changed, which is 0 when no user has that id.
        return database.update(userTable, args, "user_id = "+userId, null);
    }

    public UserModel getUser(long userId){
        String[] columns = { "user_id", "user_date", "user_mobile_no","user_country_code","language"};
        UserModel userModel = new UserModel();
        Cursor c = database.query(userTable, columns, "user_id = " +userId, null, null, null, null);
        Log.e("TAG", "==>");
        // With no row, the model is returned with its defaults untouched. language is read as a
        // string from the INTEGER column.
        if (c.getCount() > 0) {
            c.moveToFirst();
            userModel.setUserId(c.getLong(c.getColumnIndex("user_id")));
            userModel.setUserName(c.getString(c.getColumnIndex("user_date")));
            userModel.setPhoneNumber(c.getString(c.getColumnIndex("user_mobile_no")));
            userModel.setCountryCode(c.getString(c.getColumnIndex("user_country_code")));
            userModel.setLanguage(c.getString(c.getColumnIndex("language")));
        }
        c.close();
        return userModel;
    }

    public int deleteAllUsers(){
        return database.delete(userTable, null, null);
    }

    public Cursor getAllAppointments(){
        String[] columns = { "appo_id", "appo_no", "appo_branch_name","appo_service","appo_date","appo_time","appo_branch_id","appo_service_id"};
        return database.query(appointmentTable, columns, null, null, null, null, null);
    }

    public int deleteAllAppointments(){
        return database.delete(appointmentTable, null, null);
    }

    public int deleteAppointment(String appoNo, int branchId){
        // Both the number and the branch id must match; both are bound as arguments, with the
        // branch id as text.
        return database.delete(appointmentTable, "appo_no = ? and appo_branch_id = ?", new String[]{appoNo, String.valueOf(branchId)});
    }

    /**
     * Deletes the appointments whose appo_date (yyyy-MM-dd) is on or before date, given in the
     * same form.
     */
    public int deleteAppointmentsBefore(String date){
        // The comparison is on text, which follows date order only because yyyy-MM-dd is
        // zero-padded with the year first.
        return database.delete(appointmentTable, "appo_date <= ?", new String[]{date});
    }

    public Cursor getAllTickets(){
        // ticket_endofday and language are not among the returned columns.
        String[] columns = { "ticket_id", "ticket_no", "ticket_branch_name","ticket_service","ticket_date_english","ticket_date_arabic","ticket_timestamp","ticket_noofwaitingcustomers"};
        return database.query(ticketTable, columns, null, null, null, null, null);
    }

    public int deleteTicketsEndedBefore(String date,String endOfDay){
        // Walks every ticket in Java rather than filtering in SQL, because dd/MM/yyyy HH:mm text
        // does not sort in time order.
        Cursor c=database.rawQuery("Select * from "+ticketTable,null,null);
        c.moveToFirst();

        for(int i=0;i<=c.getCount()-1;i++) {

            try {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                // endOfDay is parsed on each pass. If it cannot be parsed, every row lands in the
                // catch and nothing is deleted.
                Date todayDate = sdf.parse(endOfDay);

                Date ticketEnds = sdf.parse(c.getString(c.getColumnIndex("ticket_endofday")));

                // Only strictly earlier tickets are deleted, so one ending exactly at endOfDay is
                // kept. A row whose value fails to parse is skipped by the catch, and the loop
                // goes on.
                if (ticketEnds.compareTo(todayDate) < 0) {
                    int ticketId = c.getInt(c.getColumnIndex("ticket_id"));
                     database.delete(ticketTable, "ticket_id==" + ticketId, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            c.moveToNext();
        }
        c.close();
        // The result is the fixed value 21, not the number of deleted rows.
        return 21;
    }

    public int deleteAllTickets(){
        return database.delete(ticketTable, null, null);
    }

    /**
     * Deletes the tickets whose ticket_date_english (yyyy-MM-dd) is before endOfDay, given in the
     * same form; tickets of that day are kept.
     */
    public int deleteTicketsBefore(String endOfDay){
        // Text comparison, which is correct for zero-padded yyyy-MM-dd values.
        return database.delete(ticketTable, "ticket_date_english < ?", new String[]{endOfDay});
    }

    public Cursor getAllFeedback(){
        // The date column is not returned.
        String[] columns = { "feedback_id","branch_id", "customer_id","visit_id", "visit_time", "question_answer_json"};
        return database.query(feedbackTable, columns, null, null, null, null, null);
    }

    public int deleteFeedbackBefore(String date){
        // Uses the same per-row scan as deleteTicketsEndedBefore, but with dd/MM/yyyy values.
        // Feedback dated exactly on date is kept, and rows that fail to parse are skipped.
        Cursor c=database.rawQuery("Select * from "+feedbackTable,null,null);
        c.moveToFirst();
        int count = c.getCount()-1;
        for(int i=0;i<=count;i++) {

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date fd = sdf.parse(c.getString(c.getColumnIndex("date")));

                Date todayDate = sdf.parse(date);
                if (fd.compareTo(todayDate) < 0) {
                    int fId = c.getInt(c.getColumnIndex("feedback_id"));
                    database.delete(feedbackTable, "feedback_id==" + fId, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        // As above, the result is the fixed value 21, not the number of deleted rows.
        return 21;
    }

    public int deleteFeedback(int feedbackId){
        // Returns the number of rows removed, which is 0 or 1 since feedback_id is the primary
        // key.
        return database.delete(feedbackTable, "feedback_id == "+feedbackId, null);
    }

    public Cursor getFeedbackById(int feedbackId){
        String[] columns = { "feedback_id","branch_id", "customer_id","visit_id", "visit_time", "question_answer_json"};
        // Returns an open cursor, empty when the id is absent; the caller must close it.
        return database.query(feedbackTable, columns, "feedback_id = "+feedbackId, null, null, null, null);
    }

    public int deleteAllFeedback(){
        return database.delete(feedbackTable, null, null);
    }
}
