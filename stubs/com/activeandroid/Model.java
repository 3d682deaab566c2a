// Stand-in for the ActiveAndroid ORM (not served here): base class of a stored row. The row id
// is a transient field, so a model travels as a Serializable extra with its columns only.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private transient Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /** Inserts the row, or updates it when this object was saved or read before; returns its id. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        TableInfo info = TableInfo.of(getClass());
        if (mId == null) {
            mId = db.insertOrThrow(info.name, null, info.toValues(this));
        } else {
            db.update(info.name, info.toValues(this), info.idName + "=?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase(getClass()).delete(info.name, info.idName + "=?",
                new String[]{String.valueOf(mId)});
        mId = null;
    }
}
