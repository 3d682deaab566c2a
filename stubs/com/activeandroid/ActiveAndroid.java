// Stand-in for the ActiveAndroid ORM (not served here): opens one SQLite database through
// android.database.sqlite. Tables are made on first use of a model class from its @Table/@Column
// annotations (the app gives no model list), with CREATE TABLE IF NOT EXISTS.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    /** The open database with the table of modelClass made; throws if initialize was not called. */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> modelClass) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(modelClass)) {
            TableInfo info = TableInfo.of(modelClass);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.name)
                    .append(" (").append(info.idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (TableInfo.ColumnField column : info.columns) {
                sql.append(", ").append(column.name).append(' ').append(column.sqlType());
                if (column.notNull) {
                    sql.append(" NOT NULL");
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
