// Stand-in for the ActiveAndroid ORM (not served here): `new Delete().from(C).where(sql, args..).execute()`
// deletes the matching rows of C's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
