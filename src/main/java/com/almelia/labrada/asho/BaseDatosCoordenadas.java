/*
 * Opens a local SQLite database whose file, when first created, gets one table with a single text
 * column of coordinates; callers choose the file name and version.
 */
package com.almelia.labrada.asho;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatosCoordenadas extends SQLiteOpenHelper {

    public BaseDatosCoordenadas(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Miscoordenadas (coor TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
