/*
 * Owns the SQLite file behind the video list. It creates one vmlist table the first time the
 * database is opened. On any schema version change it drops and recreates that table, so the
 * stored rows are lost on upgrade.
 */
package com.milavan.vmc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class VMDatabaseHelper extends SQLiteOpenHelper
{
  VMDatabaseHelper(Context context) { 

	super(context, "vm.db", null, 1); //最后一个参数是库版本号
  }

    @Override 
  public final void onCreate(SQLiteDatabase db) {

	//创建时若无数据库文件， 先create  DATABASE， 再create TABLE
	db.execSQL("CREATE TABLE vmlist (" +
	"_id INTEGER PRIMARY KEY," +
	"tag TEXT," +
	"comment TEXT," +
	"sourpath TEXT," +
	"servpath TEXT," +
	"flvpath TEXT," +
	"imgpath TEXT," +
	"viewed INTEGER," +
	"creattime REAL," +
	"validtime REAL," +
	"lastview REAL," +
	"vid REAL," +
	"pos INTEGER," +
	"status INTEGER," +
	"startsec INTEGER," +
	"endsec INTEGER" +
	");");
  }
        
  @Override 
  public final void onUpgrade(SQLiteDatabase db, int oldversion, int newversion){

	// Upgrading throws away every row. The column list below must stay in step with onCreate,
	// because both spell out the same schema.
	db.execSQL("DROP TABLE IF EXISTS vmlist");
	db.execSQL("CREATE TABLE vmlist (" +
	"_id INTEGER PRIMARY KEY," +
	"tag TEXT," +
	"comment TEXT," +
	"sourpath TEXT," +
	"servpath TEXT," +
	"flvpath TEXT," +
	"imgpath TEXT," +
	"viewed INTEGER," +
	"creattime REAL," +
	"validtime REAL," +
	"lastview REAL," +
	"vid REAL," +
	"pos INTEGER," +
	"status INTEGER," +
	"startsec INTEGER," +
	"endsec INTEGER" +
	");");
  }
}
