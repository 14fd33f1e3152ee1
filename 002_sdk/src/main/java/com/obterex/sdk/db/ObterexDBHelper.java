/*
 * Opens the SDK's local SQLite database through ORMLite at schema version 3. It creates tables for
 * the three bean classes and rebuilds some of them on upgrade. Callers reach the tables through
 * getBeanDao, which caches one Dao per simple class name in a map that close empties after the
 * parent helper closes. A column-probing helper can add missing User columns without dropping
 * data.
 */
package com.obterex.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ObterexDBHelper extends OrmLiteSqliteOpenHelper implements
        Proguard {
    private static final String TAG = ObterexDBHelper.class.getSimpleName();
    private static final String DB_NAME = "obterex.db";
    private Map<String, Dao> daos = null;
    private static final int DB_VERSION_1 = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;

    public ObterexDBHelper(Context context) {
        // The stored version is compared with 3: an older file triggers onUpgrade with newVersion
        // 3, and a fresh install runs onCreate.
        super(context, DB_NAME, null, DB_VERSION_3);
        daos = new HashMap<String, Dao>();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade reuse this method after dropping only some
            // tables, so any table still present keeps its rows.
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
            TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CenturyGame db create success");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CenturyGame db create error");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
        try {
            // Example: a version 2 database opened by this helper arrives with newVersion 3, so
            // BiBean and SocialUserBean are dropped with their rows and recreated empty, while
            // PayThroughCargo is untouched.
            if (newVersion == DB_VERSION_3) {
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(sqLiteDatabase, connectionSource);
            } else if (newVersion == DB_VERSION_4) {
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(sqLiteDatabase, connectionSource);
            } else if (newVersion == DB_VERSION_5) {
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
                onCreate(sqLiteDatabase, connectionSource);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CenturyGame db create error");
        }

    }

    /**
     * 添加列 数据库 表名称 列名称 类型
     */
    private void addColumn(SQLiteDatabase db, String table, String columnName,
                           String className) {
        Cursor cur = null;
        // Selecting an absent column throws, and that exception triggers the alter; an existing
        // column returns normally and nothing changes.
        try {
            // 查询列是否存在
            cur = db.rawQuery("select " + columnName + " from " + table
                    + " limit 0,1", new String[]{});
        } catch (Exception ex) {
            // 列不存在，加入列
            try {
                String sql = "alter table " + table + " add " + columnName
                        + " " + className;
                db.execSQL(sql);
            } catch (Exception ex1) {
                // A failed alter is ignored, so the caller cannot tell whether the column was
                // added.
                return;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * 给 User 表补充缺失的列
     */
    private void addInVersion(SQLiteDatabase sqLiteDatabase) {
        // Each call does nothing when the column already exists, so this can run repeatedly.
        addColumn(sqLiteDatabase, "User", "net", "VARCHAR");
        addColumn(sqLiteDatabase, "User", "net_id", "VARCHAR");
        addColumn(sqLiteDatabase, "User", "msg", "VARCHAR");
        addColumn(sqLiteDatabase, "User", "rcToken", "VARCHAR");
    }

    /**
     * Synchronized because the cache is a plain HashMap; each Dao is created once from the parent
     * helper and reused until close.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> clazz) throws SQLException {

        Dao<T, ID> dao = null;
        // The key is the simple class name, so a Dao cached under a name is returned for any later
        // class sharing that simple name.
        String className = clazz.getSimpleName();
        if (daos.containsKey(className)) {
            dao = (Dao<T, ID>) daos.get(className);
        } else {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
            dao = null;
        }
        // Clearing after the parent closes makes a later getBeanDao fetch new Daos instead of
        // returning ones cached before closing.
        if (daos != null) {
            daos.clear();
        }
    }

}
