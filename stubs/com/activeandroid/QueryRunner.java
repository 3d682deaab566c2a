// Stand-in for the ActiveAndroid ORM (not served here): runs the queries built in
// com.activeandroid.query against the database, with values as parameters.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class QueryRunner {
    private QueryRunner() {
    }

    public static int delete(Class<? extends Model> type, String where, String[] args) {
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        return db.delete(TableInfo.of(type).name, where, args);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> select(Class<? extends Model> type, String where, String[] args) {
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        TableInfo info = TableInfo.of(type);
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(info.name, null, where, args, null, null, null);
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndex(info.idName);
            while (cursor.moveToNext()) {
                // Each row becomes a new object here, whereas ActiveAndroid first returns the
                // cached object it already holds for that id.
                Model model = constructor.newInstance();
                info.fill(model, cursor);
                model.setId(cursor.getLong(idIndex));
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }
}
