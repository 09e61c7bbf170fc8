/*
 * Keeps the signed-in user and that user's jobs in a local SQLite database called YardMagic.db,
 * through one SQLiteOpenHelper instance shared by every caller. It has two tables, users and jobs,
 * and both are created in onCreate. The reads in selectUser and selectJobs fetch columns by
 * position, so they depend on the column order in onCreate. The users table is treated as holding
 * a single row: the update helpers find its first row and change only that one. The static
 * ActivityController.user_type_id is stored with the user and restored from it, and when its value
 * is 2 the latitude and longitude columns are written and read as well.
 */
package com.zalrelor.yardmagic.core.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.BaseColumns;

import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.model.User;

import java.util.ArrayList;

public class DBHandler extends SQLiteOpenHelper {

    //instance
    private static  DBHandler singleton;
    /**
     * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
     */
    private static final String DATABASE_NAME = "YardMagic.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time the database is
     * opened, and onUpgrade drops both tables together with every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Instantiates a new Db handler.
     *
     * @param context         the context
     * @param name            the name
     * @param factory         the factory
     * @param DATABASE_VERSION the database version
     */
    private DBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int DATABASE_VERSION) {
        super(context, name, factory, DATABASE_VERSION);
    }

    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public  static DBHandler getInstance(Context context) {
        // The helper is created on the first call only. Later calls ignore their context and
        // return that first instance, so all callers share one helper.
        if (singleton == null) {
            singleton = new DBHandler(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return singleton;
    }


    /**
     * Table and column names.
     */
    public static abstract class FeedEntry implements BaseColumns {

        /**
         * The User table.
         */
        public static final String TABLE_USER="users";
        /**
         * The Table jobs.
         */
        final static String TABLE_JOBS="jobs";

        /**
         * These columns are filled only for user type 2, either by addUser or by
         * updateProviderLocation.
         */
        private static final String COLUMN_LAT = "user_lat";
        private static final String COLUMN_LNG = "user_lng";
        //user column
        static final String COLUMN_ID = "_id";
        /**
         * The constant COLUMN_FIRST_NAME.
         */
        public static final String COLUMN_FIRST_NAME = "first_name";
        /**
         * The COLUMN_LAST_NAME.
         */
        public static final String COLUMN_LAST_NAME = "last_name";
        static final String COLUMN_PASSWORD = "password";
        static final String COLUMN_EMAIL = "email";
        static final String COLUMN_IMG = "profile_image";
        /**
         * The column name is "id_user", but addUser stores the user's login type here. The user id
         * itself goes into "id_userDB".
         */
        static final String COLUMN_LOGIN_TYPE= "id_user";
        /**
         * This value is passed to insert as the nullColumnHack. Because it is null, inserting an
         * empty ContentValues fails instead of adding a row of NULLs.
         */
        static final String COLUMN_NAME_NULLABLE=null;
        public  static final String COLUMN_REFRESH_TOKEN="refresh_token";
        static final String COLUMN_OWNING_USER_ID="owning_user_id";
        public  static final String COLUMN_ACCES_TOKEN="access_token";
        public  static final String COLUMN_EXPIER_TIME="time";
        public static final String COLUMN_USER_ID="id_userDB";
        public static final String COLUMN_USER_TYPE="user_type";
        public static final String COLUMN_TOKEN ="token";

        //job column
        static final String COLUMN_JOB_STATUS = "job_status";
        static final String COLUMN_MANDATORY_FLAG = "mandatory_flag";
        static final String COLUMN_WORK_TYPE_AND_SELECTION = "work_type_and_sel";
        static final String COLUMN_CHARITY_FLAG = "charity_flag";
        static final String COLUMN_CHARITY_TEXT = "charity_text";
        static final String COLUMN_BUDGET = "budget";
        static final String COLUMN_SKILL_LEVEL = "skill_level";
        static final String COLUMN_PROVIDER_ID = "provider_id";
        static final String COLUMN_TIMESTAMP = "timestamp";
        static final String COLUMN_REPETITION = "repetition";
        static final String COLUMN_ADDRESS = "address";
        static final String COLUMN_ZIP= "zip";
        static final String COLUMN_START_TIME= "start_time";
        static final String COLUMN_END_TIME= "end_time";
        static final String COLUMN_LAST_CHANGE= "last_change";
        static final String COLUMN_RATING= "rating";
        static final String COLUMN_REPOST_TYPE_ID= "repost_type_id";
        static final String COLUMN_OTHER_WORK= "other_work";
        /**
         * This is the same "_id" name as COLUMN_ID. In jobs the key is not AUTOINCREMENT, so every
         * row carries the job id that setJobContentValues supplies.
         */
        static final String COLUMN_ID_JOB="_id";
    }

    /**
     * The column order in users fixes the indices that selectUser reads: _id is 0, first_name 1,
     * last_name 2, email 3, password 4, user_type 5, access_token 6, id_userDB 7, time 8,
     * refresh_token 9, profile_image 10, id_user 11, user_lat 12, user_lng 13 and token 14.
     * Inserting or moving a column shifts every index after it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //creating tables
        db.execSQL("CREATE TABLE " +FeedEntry.TABLE_USER +
                "("
                + FeedEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                + FeedEntry.COLUMN_FIRST_NAME + " STRING, "
                + FeedEntry.COLUMN_LAST_NAME + " STRING, "
                + FeedEntry.COLUMN_EMAIL + " TEXT, "
                + FeedEntry.COLUMN_PASSWORD + " TEXT, "
                + FeedEntry.COLUMN_USER_TYPE + " INTEGER, "
                + FeedEntry.COLUMN_ACCES_TOKEN + " TEXT, "
                +FeedEntry.COLUMN_USER_ID+" INTEGER, "
                + FeedEntry.COLUMN_EXPIER_TIME + " INTEGER, "
                + FeedEntry.COLUMN_REFRESH_TOKEN + " TEXT,  "
                + FeedEntry.COLUMN_IMG + " BLOB,"
                +FeedEntry.COLUMN_LOGIN_TYPE +" INTEGER,"
                +FeedEntry.COLUMN_LAT+ " REAL, "
                +FeedEntry.COLUMN_LNG+ " REAL, "
                +FeedEntry.COLUMN_TOKEN + " TEXT"
                + ");");

        // The order in jobs is _id 0, mandatory_flag 1, work_type_and_sel 2, charity_flag 3,
        // budget 4, provider_id 5, job_status 6, timestamp 7, repetition 8, repost_type_id 9,
        // address 10, zip 11, last_change 12, start_time 13, charity_text 14, end_time 15,
        // skill_level 16, rating 17, owning_user_id 18 and other_work 19. selectJobs reads the
        // columns at exactly these positions.
        db.execSQL("CREATE TABLE " +FeedEntry.TABLE_JOBS +
                "("
                + FeedEntry.COLUMN_ID_JOB + " INTEGER PRIMARY KEY  , "
                + FeedEntry.COLUMN_MANDATORY_FLAG + " INTEGER, "
                + FeedEntry.COLUMN_WORK_TYPE_AND_SELECTION + " INTEGER, "
                + FeedEntry.COLUMN_CHARITY_FLAG + " INTEGER, "
                + FeedEntry.COLUMN_BUDGET + " TEXT, "
                + FeedEntry.COLUMN_PROVIDER_ID + " INTEGER, "
                + FeedEntry.COLUMN_JOB_STATUS + " INTEGER, "
                + FeedEntry.COLUMN_TIMESTAMP + " LONG, "
                + FeedEntry.COLUMN_REPETITION + " INTEGER, "
                + FeedEntry.COLUMN_REPOST_TYPE_ID + " INTEGER,  "
                + FeedEntry.COLUMN_ADDRESS + " STRING,"
                +FeedEntry.COLUMN_ZIP+" TEXT,"
                +FeedEntry.COLUMN_LAST_CHANGE +" TEXT,"
                +FeedEntry.COLUMN_START_TIME+ " LONG,"
                +FeedEntry.COLUMN_CHARITY_TEXT+" TEXT,"
                +FeedEntry.COLUMN_END_TIME+" LONG,"
                +FeedEntry.COLUMN_SKILL_LEVEL+ " LONG,"
                +FeedEntry.COLUMN_RATING+ " INTEGER,"
                +FeedEntry.COLUMN_OWNING_USER_ID+" INTEGER,  "
                +FeedEntry.COLUMN_OTHER_WORK+" TEXT"
                + ");");


    }
    /**
     * A change of version in either direction drops both tables and builds them again, so the
     * local user and all local jobs are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + FeedEntry.TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + FeedEntry.TABLE_JOBS);
        onCreate(db);

    }


    /**
     * Method to add a user to table
     * @param user
     */
    public void addUser(User user){
        // Builds the single users row from the User model plus the shared
        // ActivityController.user_type_id. The expiry-time column is not set here, so it stays
        // NULL.
        ContentValues values=new ContentValues();
        values.put(FeedEntry.COLUMN_FIRST_NAME, user.getFirstName());
        values.put(FeedEntry.COLUMN_LAST_NAME, user.getLastName());
        values.put(FeedEntry.COLUMN_EMAIL, user.getEmail());
        values.put(FeedEntry.COLUMN_PASSWORD, user.getPassword());
        values.put(FeedEntry.COLUMN_IMG, user.getProfileImg());
        values.put(FeedEntry.COLUMN_LOGIN_TYPE, user.getLogin_type());
        values.put(FeedEntry.COLUMN_USER_ID, user.getUser_id());
        values.put(FeedEntry.COLUMN_REFRESH_TOKEN, user.getRefreshToken());
        values.put(FeedEntry.COLUMN_ACCES_TOKEN, user.getAccessToken());
        values.put(FeedEntry.COLUMN_TOKEN, user.getToken());
        values.put(FeedEntry.COLUMN_USER_TYPE, ActivityController.user_type_id);
        // Coordinates are saved only when the user type is 2 and the user has a location. In every
        // other case the latitude and longitude columns stay NULL.
        if(ActivityController.user_type_id==2)
            if(user.getLocation()!= null) {
                values.put(FeedEntry.COLUMN_LNG,user.getLocation().getLongitude());
                values.put(FeedEntry.COLUMN_LAT,user.getLocation().getLatitude());
            }

        // The database is opened, written and closed again within this one call.
        SQLiteDatabase db=getWritableDatabase();
        db.insert(FeedEntry.TABLE_USER,FeedEntry.COLUMN_NAME_NULLABLE,values);
        db.close();
    }
    /**
     * Method to add a job to table
     * @param job the job to store
     */
    void addJob(Job job) {
        // The row key is job.getJobID(), so inserting a job whose id is already stored is rejected
        // by the primary key. isJobInDB and updateJob handle ids that are already present.
        ContentValues values = setJobContentValues(job);

        SQLiteDatabase db = getWritableDatabase();
        db.insert(FeedEntry.TABLE_JOBS, FeedEntry.COLUMN_NAME_NULLABLE, values);
        db.close();
    }

    /**
     * Maps one Job onto the jobs columns and is shared by addJob and updateJob, so both write the
     * same set of columns. job.getAddress() must not be null. mandatory_flag receives
     * getRequestImg() and skill_level receives getPrefSkillPos(), and selectJobs reads the values
     * back with the same pairing.
     */
    private ContentValues setJobContentValues(Job job) {
        ContentValues values=new ContentValues();
        values.put(FeedEntry.COLUMN_ID_JOB,job.getJobID());
        values.put(FeedEntry.COLUMN_JOB_STATUS, job.getJobStatusId());
        values.put(FeedEntry.COLUMN_PROVIDER_ID, job.getProviderId());
        values.put(FeedEntry.COLUMN_CHARITY_FLAG, job.getCharity_flag());
        values.put(FeedEntry.COLUMN_WORK_TYPE_AND_SELECTION, job.getWork_type_and_location());
        values.put(FeedEntry.COLUMN_MANDATORY_FLAG, job.getRequestImg());
        values.put(FeedEntry.COLUMN_SKILL_LEVEL, job.getPrefSkillPos());
        values.put(FeedEntry.COLUMN_START_TIME, job.getStartTime());
        values.put(FeedEntry.COLUMN_END_TIME,job.getEndTime());
        values.put(FeedEntry.COLUMN_RATING,job.getRating());
        values.put(FeedEntry.COLUMN_BUDGET, job.getTotal());
        values.put(FeedEntry.COLUMN_ADDRESS, job.getAddress().getAddress1());
        values.put(FeedEntry.COLUMN_ZIP, job.getAddress().getZip());
        values.put(FeedEntry.COLUMN_TIMESTAMP, job.getTimeRepost());
        values.put(FeedEntry.COLUMN_REPETITION, job.getRepetitions());
        values.put(FeedEntry.COLUMN_REPOST_TYPE_ID, job.getRepost());
        values.put(FeedEntry.COLUMN_LAST_CHANGE, job.getLastChangeTime());
        values.put(FeedEntry.COLUMN_OWNING_USER_ID, job.getOwning_user_id());
        values.put(FeedEntry.COLUMN_OTHER_WORK, job.getOtherWork());
        values.put(FeedEntry.COLUMN_CHARITY_TEXT, job.getCharityText());
        return values;
    }

    /**
     * Reads the first row of the User table
     *
     * @return the stored user, or null if the table is empty
     */
    public User selectUser() {
       // Only the first row of users is read. For example, index 7 gives the user id from
       // id_userDB and index 11 gives the login type.
       SQLiteDatabase db=getWritableDatabase();
        User user=null;
        Cursor cursor= null;
        cursor = db.rawQuery("Select * FROM " + FeedEntry.TABLE_USER +" WHERE 1",null);
        // The User is created before the check and set back to null when the table is empty, so
        // callers receive null rather than an empty User.
        user=new User();
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            user.setFirstName(cursor.getString(1));
            user.setLastName(cursor.getString(2));
            user.setEmail(cursor.getString(3));
            user.setPassword(cursor.getString(4));
            user.setUser_id(cursor.getInt(7));
            user.setProfileImg(cursor.getBlob(10));
            user.setLogin_type(cursor.getInt(11));
            user.setAccessToken(cursor.getString(6));
            user.setRefreshToken(cursor.getString(9));
            // This call also restores the shared ActivityController.user_type_id from column 5.
            // That value then decides whether columns 12 and 13 are read as a location.
            ActivityController.user_type_id=cursor.getInt(5);
            if(ActivityController.user_type_id==2){
                // The Location is built with an empty provider name, and only its latitude and
                // longitude are set.
                Location location=new Location("");
                location.setLatitude(cursor.getDouble(12));
                location.setLongitude(cursor.getDouble(13));
                user.setLocation(location);
            }
            user.setToken(cursor.getString(14));
            cursor.close();
        }else{
            user=null;
            cursor.close();
            }
        db.close();
        return user;
    }



    /**
     * select the jobs in jobs table
     * Method to read all rows of the jobs table
     * and it return it an ArrayList
     * @return ArrayList
     */
    ArrayList<Job> selectJobs() {
        // Each row becomes one Job, with its Address rebuilt from columns 10 and 11. An empty
        // table gives an empty list, never null.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor=null;
        cursor = db.rawQuery("Select * FROM " + FeedEntry.TABLE_JOBS , null);
        ArrayList<Job> jobs= new ArrayList<>();
        if(cursor.moveToFirst()) {
            do {
                Job job= new Job();
                    job.setJobID(cursor.getInt(0));
                    job.setRequestImg(cursor.getInt(1));
                    job.setWork_type_and_location(cursor.getInt(2));
                    job.setCharity_flag(cursor.getInt(3));
                    job.setTotal(cursor.getString(4));
                    job.setProviderId(cursor.getInt(5));
                    job.setJobStatusId(cursor.getInt(6));
                    job.setTimeRepost(cursor.getLong(7));
                    job.setRepetitions(cursor.getInt(8));
                    job.setRepost(cursor.getInt(9));
                    Address address= new Address();
                    address.setAddress1(cursor.getString(10));
                    address.setZip(cursor.getString(11));
                    job.setAddress(address);
                    job.setLastChangeTime(cursor.getString(12));
                    job.setStartTime(cursor.getLong(13));
                    job.setCharityText(cursor.getString(14));
                    job.setEndTime(cursor.getLong(15));
                    // skill_level is declared LONG in the table but is read back as an int.
                    job.setPrefSkillPos(cursor.getInt(16));
                    job.setRating(cursor.getInt(17));
                    job.setOwning_user_id(cursor.getInt(18));
                    job.setOtherWork(cursor.getString(19));
                    jobs.add(job);
             } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        return jobs;
    }

    //deleting all rows from the given table
    void deleteTable(String table){
        // Removes every row but keeps the table itself. The table name is joined into the SQL
        // text, so callers pass a table constant such as FeedEntry.TABLE_USER.
        SQLiteDatabase db= getWritableDatabase();
        db.execSQL("delete from "+ table);
        db.close();
    }


    /**
     * Method to check if user is logged in
     *
     * @return boolean true is user is logged in
     */
    public boolean isUserLogin() {
        // The user counts as logged in as soon as users holds at least one row. count(*) always
        // returns exactly one row, so moveToFirst is safe to call without a check.
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT count(*) FROM " + FeedEntry.TABLE_USER, null);
        cursor.moveToFirst();
        boolean userLogged = (cursor.getInt(0) > 0);
        cursor.close();
        return userLogged;
    }


    /**
     * Method to check if the job is already in the local database
     * @return boolean true if the job is in DB
     */
    boolean isJobInDB(long jobId) {
        SQLiteDatabase database = getWritableDatabase();
        boolean jobInDB;
        // The id is quoted as text, but the key column has integer affinity, so SQLite converts
        // '42' to 42 and the comparison still finds the row.
        Cursor cursor = database.rawQuery("Select * FROM " + FeedEntry.TABLE_JOBS + " WHERE " + FeedEntry.COLUMN_ID_JOB + "=\'" + jobId + "\'", null);
        if (cursor.moveToFirst()) {
            jobInDB = true;
            cursor.close();
        }else{
            jobInDB =false;
            cursor.close();
        }
        return jobInDB;
    }



    /**
     * Refreshes the stored row of the given job
     *
     * @param job
     */
    void updateJob(Job job) {
        ContentValues values = setJobContentValues(job);
        SQLiteDatabase db = getWritableDatabase();
        // Overwrites every mapped column of the row whose _id equals the job id. If no row
        // matches, nothing changes and no row is added.
        db.update(FeedEntry.TABLE_JOBS, values, FeedEntry.COLUMN_ID_JOB + "=" + job.getJobID(), null);

    }

    //UPDATE A STRING COLUMN IN THE USER TABLE
    public void updateUserColumn(String column, String text){
        // Finds the _id of the first users row and updates only that row, so nothing is written
        // when the table is empty. The column name goes into the SQL as it is, so callers pass a
        // FeedEntry constant.
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(column,text);
        Cursor cursor=db.rawQuery("Select * FROM "+FeedEntry.TABLE_USER,null);
        if(cursor.moveToFirst()){
            db.update(FeedEntry.TABLE_USER,values,FeedEntry.COLUMN_ID+"= ?",new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
        }
        cursor.close();
        db.close();
    }
    //UPDATE AN INT COLUMN IN THE FIRST ROW OF THE GIVEN TABLE
    public void updateIntColumn(String column, int value, String tableName) {
        // tableName must have an _id column, which both tables here have. Only the first row the
        // select returns is updated.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        Cursor cursor = db.rawQuery("Select * FROM " + tableName, null);
        if (cursor.moveToFirst()) {
            db.update(tableName, values, FeedEntry.COLUMN_ID + "= ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
        }
        cursor.close();
        db.close();
    }

    /**
     * Writes latitude and longitude into the first users row. selectUser reads them back only
     * while the user type is 2.
     */
    public void updateProviderLocation(Location location){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(FeedEntry.COLUMN_LAT,location.getLatitude());
        values.put(FeedEntry.COLUMN_LNG,location.getLongitude());
        Cursor cursor=db.rawQuery("Select * FROM "+FeedEntry.TABLE_USER,null);
        if(cursor.moveToFirst()){
            db.update(FeedEntry.TABLE_USER,values,FeedEntry.COLUMN_ID+"= ?",new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
        }
        cursor.close();
        db.close();
    }

    //UPDATE AN INT COLUMN AND THE LAST CHANGE OF A JOB IN THE JOB TABLE
    void updateIntColumnJob(String column, int value, String lastChangeTime, String tableName, int jobId) {
        // Sets one int column and last_change on the row with the given jobId. The update runs
        // only when tableName holds at least one row. For example, ("job_status", 3, t, "jobs",
        // 42) sets job_status to 3 and last_change to t on row 42.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put(FeedEntry.COLUMN_LAST_CHANGE, lastChangeTime);
        Cursor cursor = db.rawQuery("Select * FROM " + tableName, null);
        if (cursor.moveToFirst()) {
            cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_ID_JOB));
            db.update(FeedEntry.TABLE_JOBS, values, FeedEntry.COLUMN_ID_JOB + "=" + "'" + jobId + "'", null);
        }
        cursor.close();
        db.close();
    }
}
