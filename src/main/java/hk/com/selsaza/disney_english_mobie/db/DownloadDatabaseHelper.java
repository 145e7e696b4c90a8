/*
 * Holds the database file name, the two table names and the column names that DownloadDatabase
 * reads and writes, and creates both tables when the database is first opened. The two tables have
 * identical columns, so a record can be written to either one depending on whether its download
 * has finished.
 */
package hk.com.selsaza.disney_english_mobie.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {
	/** 数据库存储文件 */
	public static final String DB_NAME = "download_records.db";

	/** 数据表名 */
	public static final String TB_DOWNLOAD_UNFINISH = "download_unfinish";
	public static final String TB_DOWNLOAD_FINISH = "download_finish";

	/** 数据表包含的列名 */
	public static final String COLUMN_BOOKID = "book_id";// 绘本Id

	public static final String COLUMN_PREVIEW_NAME = "preview_name";// 名称
	public static final String COLUMN_PREVIEW_PUBLISH_COMPANY = "preview_publish_company";// 出版公司
	public static final String COLUMN_PREVIEW_IBSN_CODE = "preview_ibsn_code";// IBSN编码
	public static final String COLUMN_PREVIEW_PUBLISH_TIME = "preview_publish_time";// 出版时间
	public static final String COLUMN_PREVIEW_SIZE = "preview_size";// 大小
	public static final String COLUMN_PREVIEW_INTRODUE = "preview_introdue";// 简介
	public static final String COLUMN_URL_ICON_LIGHT = "url_icon_light";// 彩色Icon地址
	public static final String COLUMN_URL_ICON_DARK = "url_icon_dark";// 黑色Icon地址
	public static final String COLUMN_SUBPACKGE_NAME = "subpackge_name";// 子包名字
	public static final String COLUMN_SUBPACKGE_URL = "subpackge_url";// 子包Url
	public static final String COLUMN_SUBPACKGE_LENGTH = "subpackge_length";// 子包大小

	public static final String COLUMN_CURRENT_LENGTH = "current_length";// 当前长度
	public static final String COLUMN_TOTAL_LENGTH = "total_length";// 总长度
	public static final String COLUMN_SAVE_PATH = "save_path";// 存储路径

	/**
	 * 构造函数
	 */
	public DownloadDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The name may be a full path. DownloadDatabase passes one under the app's files
		// directory, together with version 1.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither create statement puts a primary key or unique constraint on book_id, so one row
		// per book holds only if callers pair insert and update that way. SQLite does not enforce
		// varchar lengths, and a column typed long gets numeric affinity, so ids and lengths are
		// stored as integers.
		String createUnfinishTable = "create table if not exists "
				+ TB_DOWNLOAD_UNFINISH
				+ "("
				+ COLUMN_BOOKID + " long default 0,"
				+ COLUMN_PREVIEW_NAME + " varchar(512),"
				+ COLUMN_PREVIEW_PUBLISH_COMPANY + " varchar(512),"
				+ COLUMN_PREVIEW_IBSN_CODE + " varchar(512),"
				+ COLUMN_PREVIEW_PUBLISH_TIME + " varchar(512),"
				+ COLUMN_PREVIEW_SIZE + " varchar(256),"
				+ COLUMN_PREVIEW_INTRODUE + " text,"
				+ COLUMN_URL_ICON_LIGHT + " varchar(512),"
				+ COLUMN_URL_ICON_DARK + " varchar(512),"
				+ COLUMN_SUBPACKGE_NAME + " varchar(512),"
				+ COLUMN_SUBPACKGE_URL + " varchar(4096),"
				+ COLUMN_SUBPACKGE_LENGTH + " text," + COLUMN_CURRENT_LENGTH
				+ " long default 0," + COLUMN_TOTAL_LENGTH
				+ " long default 0," + COLUMN_SAVE_PATH + " text" + ");";
		db.execSQL(createUnfinishTable);

		// The finished table repeats the unfinished schema column for column, so insert, update
		// and select build and read rows the same way for both tables.
		String createFinishTable = "create table if not exists "
				+ TB_DOWNLOAD_FINISH
				+ "("
				+ COLUMN_BOOKID + " long default 0,"
				+ COLUMN_PREVIEW_NAME + " varchar(512),"
				+ COLUMN_PREVIEW_PUBLISH_COMPANY + " varchar(512),"
				+ COLUMN_PREVIEW_IBSN_CODE + " varchar(512),"
				+ COLUMN_PREVIEW_PUBLISH_TIME + " varchar(512),"
				+ COLUMN_PREVIEW_SIZE + " varchar(256),"
				+ COLUMN_PREVIEW_INTRODUE + " text,"
				+ COLUMN_URL_ICON_LIGHT + " varchar(512),"
				+ COLUMN_URL_ICON_DARK + " varchar(512),"
				+ COLUMN_SUBPACKGE_NAME + " varchar(512),"
				+ COLUMN_SUBPACKGE_URL + " varchar(4096),"
				+ COLUMN_SUBPACKGE_LENGTH + " text," + COLUMN_CURRENT_LENGTH
				+ " long default 0," + COLUMN_TOTAL_LENGTH
				+ " long default 0," + COLUMN_SAVE_PATH + " text" + ");";
		db.execSQL(createFinishTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the two version numbers and changes no table. The helper is opened with
		// version 1, so this runs only if that number is raised.
		Log.e("",
				"onUpgrade remote database oldVersion " + oldVersion
						+ " newVersion " + newVersion);
	}
}
