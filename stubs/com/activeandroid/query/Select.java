// Stand-in for the ActiveAndroid ORM (not served here): `new Select().from(C)[.where(..)].execute()`
// reads the rows of C's table into new C objects.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
