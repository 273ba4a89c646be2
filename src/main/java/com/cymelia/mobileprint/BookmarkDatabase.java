/*
 * Stores bookmarks in one SQLite table, each with a title, a link and an auto-incremented _id, and
 * turns rows into TextTriple objects (title first, link second, id third). Every method shares the
 * static database handle and reassigns it on each call. Add and delete close it again in finally,
 * while getAllCursor leaves it open because the returned cursor still reads from it. Raising
 * databaseVersion makes onUpgrade drop the table and recreate it empty, which discards stored
 * bookmarks.
 */
package com.cymelia.mobileprint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkDatabase extends SQLiteOpenHelper {

    private static String databaseName = "bookmarks.db";

    private static int databaseVersion = 1;
    public static String TABLE_NAME = "bookmark";
    public static String idColumn = "_id";
    public static String titleColumn = "title";
    public static String linkColumn = "link";

    /**
     * Static, so every instance in the process shares and overwrites the same handle.
     */
    private static SQLiteDatabase database;

    public BookmarkDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
    }    
    

    @Override
    public synchronized void close() {

        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The column names here must match idColumn, titleColumn and linkColumn, which the queries
        // and cursorToBookmark use.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS bookmark");
            onCreate(db);
    }

   
    public boolean addBookmark(String URL, String Title) 
    {
       database = getWritableDatabase();
       boolean state = false;
        try
        {
            ContentValues values = new ContentValues();

            values.put(linkColumn, URL);
            values.put(titleColumn, Title);

            database.insert(TABLE_NAME, null, values);

           state = true;
        }
        catch(Exception e)
        {
            Logger.printStackTrace(e);
        }
        finally
        {                
            database.close();
            // Asks SQLite to free memory it no longer needs once the handle is closed.
            SQLiteDatabase.releaseMemory();
        }
        return state;
    }
    
    public Cursor getAllCursor() {
            database = getReadableDatabase();
            return database.query(TABLE_NAME, null, null, null, null, null, null, null);
    }
   
    public ArrayList<TextTriple> getBookmarks()
    {
        ArrayList<TextTriple> Bookmarks = new ArrayList<TextTriple>();
        
        Cursor allCursor = getAllCursor();

        // An empty table yields null rather than an empty list, so callers must check for null.
        if( allCursor.getCount() > 0) {
                for( int i = 0; i < allCursor.getCount();i++ )
            {
                    // A new cursor sits before the first row, so moving first on each pass reads
                    // rows 0 to count-1 in query order.
                    allCursor.moveToNext();                    
                    TextTriple cursorToBookmark = cursorToBookmark(allCursor);
                    Bookmarks.add(i,cursorToBookmark);
            }
            allCursor.close();
        }
        else {
            allCursor.close();
            Bookmarks = null;
        }
        return Bookmarks;
    }
  
    public static TextTriple cursorToBookmark(Cursor cursor)
    {
        TextTriple Bookmark = new TextTriple();
        // String.valueOf turns a NULL column into the text "null", so these fields never come back
        // as null.
        Bookmark.setSecond(String.valueOf(cursor.getString(cursor.getColumnIndex(linkColumn))));
        Bookmark.setFirst(String.valueOf(cursor.getString(cursor.getColumnIndex(titleColumn))));
        Bookmark.setThird(String.valueOf(cursor.getString(cursor.getColumnIndex(idColumn))));
        return Bookmark;
    }   
    
    public void deleteBookmark(String filename )
    {
        database = getWritableDatabase();
        try
        {
            // filename is matched against the _id column, so it must be the id string held third
            // in a TextTriple.
            database.delete( TABLE_NAME,idColumn+ "=?", new String[] {filename} );
        }
        catch(Exception e)
        {
            Logger.printStackTrace(e);
            Logger.i("bookmark", e.toString());
        }
        finally
        {                
            database.close();
            SQLiteDatabase.releaseMemory();
        }
    }

    public int updateBookmark(HashMap<String, String> data)
    {       
        database = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(titleColumn, data.get(titleColumn));
        values.put(linkColumn, data.get(linkColumn));

        // The map is read with the column names as keys. update returns the number of rows
        // changed, which is 0 when no row has that id.
        return database.update(TABLE_NAME, values, idColumn + " = ?", new String[]{data.get(idColumn)});
    }
}
