/*
 * Keeps one saved login (user, password and status) as the row with id 0 of the oa_login table.
 * The constructor opens the database and creates the table, so every other method can use db at
 * once. login inserts or rewrites that row with status "1", updateLoginStatus sets its status to
 * "0", and getLogin reads it back. loginOut instead opens the H5 MainActivity to log out there.
 */
package com.alrovan.module.login;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OALogin {

    private static final String TAG = "Login";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER = "user";
    public static final String COLUMN_PW = "pw";
    public static final String COLUMN_STATUS = "status";

    private static final String TABLE_NAME = "oa_login";
    /**
     * Opened once in the constructor and kept for the object's lifetime.
     */
    private SQLiteDatabase db = null;

    public static final String[] TABLE_COLUMNS = {COLUMN_ID, COLUMN_USER,
            COLUMN_PW, COLUMN_STATUS};


    public OALogin(Context context) {
        getDb(context);
    }


    public void login(String user, String pw) {

        OaLgoin data = query();
        // Example: stored ("a","x","0") and login("a","x"): the status is not "1", so the row is
        // rewritten with status "1". Same user and password with status "1": nothing is written.
        if (data == null) {
            insert(user, pw);
        } else if (!data.getName().equals(user) || !data.getPw().equals(pw) || !"1".equals(data.getStatus())) {
            //本次登录帐户信息不同于上次登录信息，或上次已登出，所以更新数据库
            update(user, pw);

        }

    }


    /**
     * Marks the saved login as logged out while keeping user and password; with no id 0 row
     * nothing changes.
     */
    public void updateLoginStatus() {
        ContentValues values = new ContentValues();
        values.put(OALogin.COLUMN_STATUS, "0");
        db.update(TABLE_NAME, values,
                OALogin.COLUMN_ID + " = ?",
                new String[]{"0",});
    }


    /**
     * 切换到h5页面执行登出操作
     *
     * @param ctx
     */
    public void loginOut(Context ctx) {
        Class mainActivity = null;
        try {
            // Fixed class name, not built from the package; the intent carries action=logOut for
            // that activity to act on.
            mainActivity = Class.forName("com.alrovan.mobile.oa.shengjing.h5.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ctx, mainActivity);
        intent.putExtra("action", "logOut");
        ctx.startActivity(intent);
    }

    public OaLgoin getLogin() {

        return query();
    }


    private void getDb(Context context) {
        if (db == null) {
            // The table is created right after opening because DBHelper.onCreate creates nothing.
            db = new DBHelper(context).getWritableDatabase();
            createLoginTable();
        }
    }

    private void createLoginTable() {
        String CREATE_TABLE_LOGIN = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ( "
                + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_USER
                + " TEXT,"
                + COLUMN_PW
                + " TEXT, "
                + COLUMN_STATUS + " TEXT)";
        db.execSQL(CREATE_TABLE_LOGIN);
    }


    private void update(String user, String pw) {

        ContentValues values = new ContentValues();
        // Writing id 0 again keeps the key unchanged; when no row has id 0, nothing is written.
        values.put(COLUMN_ID, "0");
        values.put(COLUMN_USER, user);
        values.put(COLUMN_PW, pw);
        values.put(COLUMN_STATUS, "1");
        // 更新第一行的数据，也就是跟新登录的表
        db.update(TABLE_NAME, values,
                COLUMN_ID + " = ?",
                new String[]{"0",});

    }


    private OaLgoin query() {
        OaLgoin result = null;
        Cursor cursor = db.query(TABLE_NAME, TABLE_COLUMNS, COLUMN_ID + " = ?",
                new String[]{"0",}, null, null, null);
        try {
            // id is the primary key, so at most one row matches; null is returned when none does.
            while (cursor != null && cursor.moveToNext()) {
                result = new OaLgoin();
                result.setId(cursor.getString(cursor
                        .getColumnIndex(COLUMN_ID)));
                result.setName(cursor.getString(cursor
                        .getColumnIndex(COLUMN_USER)));
                result.setPw(cursor.getString(cursor
                        .getColumnIndex(COLUMN_PW)));
                result.setStatus(cursor.getString(cursor
                        .getColumnIndex(COLUMN_STATUS)));
            }
        } catch (SQLException ex) {
            Log.e(TAG, "queryData exception", ex);
        } finally {
            // Closed in finally so the cursor is released on error too.
            if (cursor != null) cursor.close();
        }

        return result;
    }


    private void insert(String user, String pw) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, "0");
        values.put(COLUMN_USER, user);
        values.put(COLUMN_PW, pw);
        values.put(COLUMN_STATUS, "1");
        // 第一次打开，插入第一行数据
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

    }


    /**
     * Holder for one row, with every column kept as a string.
     */
    public class OaLgoin {
        private String id;
        private String name;
        private String pw;
        private String status;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPw() {
            return pw;
        }

        public void setPw(String pw) {
            this.pw = pw;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

}
