/*
 * Manages one SQLite table, assetsInfo, holding fileName, filePath, MD5 and fileSize for each
 * file, with rows matched by filePath. getInstance() returns one shared object. setDataBase()
 * stores the database and creates the table, so it must come before any other call.
 * insertOrUpdateOneItem looks the path up with searchOneItem, then updates an existing row or
 * inserts a new one.
 */
package com.cyviren.rgx;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Built with new in getInstance and used only as a holder for the database handle.
 */
public class dataBaseManager extends Activity{

	public SQLiteDatabase db;
	private static dataBaseManager instance = null;
	
	private dataBaseManager()
	{
		
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static dataBaseManager getInstance()
	{   
		if (null == instance) 
		{
			instance = new dataBaseManager();
		}
		return instance;
	}	
	
	public void setDataBase(SQLiteDatabase db)
	{
		this.db = db;
		open();
	}
	/**
	 * Reports whether a database is set. "if not exists" makes repeated calls leave the table as
	 * it is.
	 */
	public boolean open()
	{
		if(db != null)
		{
			db.execSQL("CREATE TABLE if not exists assetsInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, fileName VARCHAR, filePath VARCHAR,MD5 VARCHAR,fileSize int)");
		}
		if(db != null){
			return true;
		}else{
			return false;
		}
	}
	public boolean close()
	{
		if(db != null){
			db.close();
			db = null;
		}
		return true;
	}
	public boolean insertOneItem(dbItem item)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("fileName", item.fileName);
        initialValues.put("filePath", item.filePath);
        initialValues.put("MD5", item.MD5);
        initialValues.put("fileSize", item.fileSize);
        long id = db.insert("assetsInfo", null, initialValues);
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        if (id == -1) {
        	return false;
        } else {
        	return true;
        }
	}
	public boolean deleteOneItem(dbItem item)
	{
		// Removes every row whose filePath matches the item.
		long i = db.delete("assetsInfo", "filePath=?", new String[]{item.filePath});
		 if (i == -1) {
			 return false;
	        } else {
	        	return true;
	        }
	}
	
	public boolean insertOrUpdateOneItem(dbItem item)
	{
		dbItem tmp = searchOneItem(item);
		// searchOneItem returns an empty dbItem when no row matches, so a null filePath means the
		// path is absent.
		if (tmp.filePath != null) {
			return updateOneItem(item);
		}else {
			return insertOneItem(item);
		}
	}
	
	public boolean updateOneItem(dbItem item)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("fileName", item.fileName);
        initialValues.put("filePath", item.filePath);
        initialValues.put("MD5", item.MD5);
        initialValues.put("fileSize", item.fileSize);
        // Every row with this filePath receives the new values.
        long i = db.update("assetsInfo", initialValues, "filePath=?", new String[]{item.filePath});
		if (i == -1) {
			return false;
		} else {
			return true;
		}
	}
	public dbItem searchOneItem(dbItem item)
	{
		String[] str = new String[]{"fileName","filePath","MD5","fileSize"};
		Cursor cursor = db.query("assetsInfo", str, "filePath=?", new String[]{item.filePath}, null, null, null, null);
		//根据存入的类型来取值
		dbItem ret = new dbItem(); 
		// If several rows share one path, the fields come from the last row read.
		while (cursor.moveToNext()) { 
			ret.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			ret.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			ret.MD5 = cursor.getString(cursor.getColumnIndex("MD5"));
			ret.fileSize = cursor.getInt(cursor.getColumnIndex("fileSize"));
		}

		cursor.close();
		return ret;
	}
}
