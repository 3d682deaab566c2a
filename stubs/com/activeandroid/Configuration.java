// Stand-in for the ActiveAndroid ORM (not served here): the database name and version to open.
package com.activeandroid;

import android.content.Context;

public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    public static class Builder {
        private final Context context;
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        /**
         * Unlike ActiveAndroid, unset values are not read from the AA_DB_NAME and AA_DB_VERSION
         * manifest meta-data; they stay Application.db and 1.
         */
        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
