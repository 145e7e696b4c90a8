/*
 * Stores and reloads book download records in a SQLite database with one table for finished
 * downloads and one for unfinished ones, picked in every method by the isFinish flag. getInstance
 * hands out one shared object. Its insert, update, delete and select are synchronized on that
 * object, so calls from different threads run one at a time. A book's sub-packages are flattened
 * into three '|'-joined text columns (names, urls, lengths) on write, and select splits them back
 * into SubPackage objects.
 */
package hk.com.selsaza.disney_english_mobie.db;

import static hk.com.selsaza.disney_english_mobie.db.DownloadDatabaseHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.bean.Book.SubPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现对数据库download_records.db的线程安全操作
 */
public final class DownloadDatabase {
	// 确保线程安全，做成单例的拉~
	private static DownloadDatabase instance;
	private DownloadDatabaseHelper dbHelper;
	private Context contex;

	/**
	 * Only the first caller's context builds the shared object, and later contexts are ignored.
	 * Because the method is static and synchronized, two threads cannot both see null and create
	 * two copies.
	 */
	public synchronized static DownloadDatabase getInstance(Context contex) {
		if (instance == null) {
			instance = new DownloadDatabase(contex);
		}
		return instance;
	}

	public DownloadDatabase(Context contex) {
		this.contex = contex;
		// Passing an absolute path instead of a bare name puts the file under the app's files
		// directory. Version 1 is the number the helper's onCreate and onUpgrade are judged
		// against.
		dbHelper = new DownloadDatabaseHelper(this.contex, contex.getFilesDir()
				+ "/" + DownloadDatabaseHelper.DB_NAME, null, 1);
	}

	/**
	 * Writes one new row and returns the row id from SQLiteDatabase.insert, or -1 if the insert
	 * fails. Nothing checks for an existing row with the same book id, so calling it twice for a
	 * book gives two rows.
	 */
	public synchronized long insert(Book book, boolean isFinish) {
		ContentValues values = new ContentValues();

		values.put(COLUMN_BOOKID, book.getBookId());
		values.put(COLUMN_PREVIEW_NAME, book.getPreviewName());
		values.put(COLUMN_PREVIEW_PUBLISH_COMPANY,
				book.getPreviewPublishCompany());
		values.put(COLUMN_PREVIEW_IBSN_CODE, book.getPreviewIbsnCode());
		values.put(COLUMN_PREVIEW_PUBLISH_TIME, book.getPreviewPublishTime());
		values.put(COLUMN_PREVIEW_SIZE, book.getPreviewSize());
		values.put(COLUMN_PREVIEW_INTRODUE, book.getPreviewIntroduce());
		values.put(COLUMN_URL_ICON_LIGHT, book.getUrlIconLight());
		values.put(COLUMN_URL_ICON_DARK, book.getUrlIconDark());

		// Joins names with '|' and puts no separator after the last one: a, b, c become "a|b|c",
		// and an empty list becomes "", which select reads back as no sub-packages. No value may
		// contain '|' itself, or select would split it into extra entries.
		StringBuffer strNames = new StringBuffer();
		int size = book.getPackageList().size();
		for (int i = 0; i < size; i++) {
			strNames.append(book.getPackageList().get(i).getName());
			if (i < (size - 1))
				strNames.append("|");
		}
		values.put(COLUMN_SUBPACKGE_NAME, strNames.toString());

		// Urls and lengths are joined in the same order, so position i in all three columns
		// belongs to the same sub-package.
		StringBuffer strUrls = new StringBuffer();
		size = book.getPackageList().size();
		for (int i = 0; i < size; i++) {
			strUrls.append(book.getPackageList().get(i).getUrl());
			if (i < (size - 1))
				strUrls.append("|");
		}
		values.put(COLUMN_SUBPACKGE_URL, strUrls.toString());

		StringBuffer strLengths = new StringBuffer();
		size = book.getPackageList().size();
		for (int i = 0; i < size; i++) {
			strLengths.append(book.getPackageList().get(i).getLength());
			if (i < (size - 1))
				strLengths.append("|");
		}
		values.put(COLUMN_SUBPACKGE_LENGTH, strLengths.toString());

		values.put(COLUMN_CURRENT_LENGTH, book.getCurrLength());
		values.put(COLUMN_TOTAL_LENGTH, book.getTotalLength());
		values.put(COLUMN_SAVE_PATH, book.getSavePath());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// true picks the finished table and false the unfinished one, the same choice as in every
		// other method.
		return db.insert(isFinish == true ? TB_DOWNLOAD_FINISH
				: TB_DOWNLOAD_UNFINISH, null, values);
	}

	/**
	 * Removes every row in the chosen table with this book's id and returns how many were removed,
	 * 0 if none matched.
	 */
	public synchronized int delete(Book book, boolean isFinish) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(isFinish == true ? TB_DOWNLOAD_FINISH
				: TB_DOWNLOAD_UNFINISH, COLUMN_BOOKID + "="
				+ book.getBookId(), null);
	}

	/**
	 * Overwrites all columns of the rows with this book id, rebuilding the sub-package columns as
	 * insert does. It returns the number of rows changed, and 0 means no row exists yet, so insert
	 * is needed instead.
	 */
	public synchronized int update(Book book, boolean isFinish) {
		ContentValues values = new ContentValues();

		values.put(COLUMN_BOOKID, book.getBookId());
		values.put(COLUMN_PREVIEW_NAME, book.getPreviewName());
		values.put(COLUMN_PREVIEW_PUBLISH_COMPANY,
				book.getPreviewPublishCompany());
		values.put(COLUMN_PREVIEW_IBSN_CODE, book.getPreviewIbsnCode());
		values.put(COLUMN_PREVIEW_PUBLISH_TIME, book.getPreviewPublishTime());
		values.put(COLUMN_PREVIEW_SIZE, book.getPreviewSize());
		values.put(COLUMN_PREVIEW_INTRODUE, book.getPreviewIntroduce());
		values.put(COLUMN_URL_ICON_LIGHT, book.getUrlIconLight());
		values.put(COLUMN_URL_ICON_DARK, book.getUrlIconDark());

		StringBuffer strNames = new StringBuffer();
		int size = book.getPackageList().size();
		for (int i = 0; i < size; i++) {
			strNames.append(book.getPackageList().get(i).getName());
			if (i < (size - 1))
				strNames.append("|");
		}
		values.put(COLUMN_SUBPACKGE_NAME, strNames.toString());

		StringBuffer strUrls = new StringBuffer();
		for (int i = 0; i < size; i++) {
			strUrls.append(book.getPackageList().get(i).getUrl());
			if (i < (size - 1))
				strUrls.append("|");
		}
		values.put(COLUMN_SUBPACKGE_URL, strUrls.toString());

		StringBuffer strLengths = new StringBuffer();
		for (int i = 0; i < size; i++) {
			strLengths.append(book.getPackageList().get(i).getLength());
			if (i < (size - 1))
				strLengths.append("|");
		}
		values.put(COLUMN_SUBPACKGE_LENGTH, strLengths.toString());

		values.put(COLUMN_CURRENT_LENGTH, book.getCurrLength());
		values.put(COLUMN_TOTAL_LENGTH, book.getTotalLength());
		values.put(COLUMN_SAVE_PATH, book.getSavePath());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(isFinish == true ? TB_DOWNLOAD_FINISH
				: TB_DOWNLOAD_UNFINISH, values, COLUMN_BOOKID + "="
				+ book.getBookId(), null);
	}

	/**
	 * A null book leaves the selection null, which returns every row of the chosen table.
	 * Otherwise only rows with that book id are returned. The cursor is closed before returning.
	 */
	public synchronized List<Book> select(Book book, boolean isFinish) {

		List<Book> books = new ArrayList<Book>();

		String selection = book == null ? null : COLUMN_BOOKID + "="
				+ book.getBookId();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(isFinish == true ? TB_DOWNLOAD_FINISH
				: TB_DOWNLOAD_UNFINISH, null, selection, null, null, null, null);
		// The loop runs getCount times and steps one row forward at the end of each pass, so an
		// empty result gives an empty list.
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			long bookId = cursor.getLong(cursor.getColumnIndex(COLUMN_BOOKID));
			String previewName = cursor.getString(cursor
					.getColumnIndex(COLUMN_PREVIEW_NAME));
			String previewPublishCompany = cursor
					.getString(cursor
							.getColumnIndex(COLUMN_PREVIEW_PUBLISH_COMPANY));
			String previewIbsnCode = cursor.getString(cursor
					.getColumnIndex(COLUMN_PREVIEW_IBSN_CODE));
			String previewPublishTime = cursor.getString(cursor
					.getColumnIndex(COLUMN_PREVIEW_PUBLISH_TIME));
			String previewSize = cursor.getString(cursor
					.getColumnIndex(COLUMN_PREVIEW_SIZE));
			String previewIntroduce = cursor.getString(cursor
					.getColumnIndex(COLUMN_PREVIEW_INTRODUE));
			String urlIconLight = cursor.getString(cursor
					.getColumnIndex(COLUMN_URL_ICON_LIGHT));
			String urlIconDark = cursor.getString(cursor
					.getColumnIndex(COLUMN_URL_ICON_DARK));

			String subpackageName = cursor.getString(cursor
					.getColumnIndex(COLUMN_SUBPACKGE_NAME));
			// An empty column is a book saved with no sub-packages. Empty entries, trailing ones
			// too, are kept, so the three columns split into lists of the same size.
			String[] subpackageNameArr = subpackageName.isEmpty() ? new String[0] : subpackageName.split("\\|", -1);
			List<String> subpackageNames = new ArrayList<String>();
			for (String str : subpackageNameArr) {
				subpackageNames.add(str);
			}

			String subpackageUrl = cursor.getString(cursor
					.getColumnIndex(COLUMN_SUBPACKGE_URL));
			String[] packageUrlArr = subpackageUrl.split("\\|", -1);
			List<String> subpackageUrls = new ArrayList<String>();
			for (String str : packageUrlArr) {
				subpackageUrls.add(str);
			}

			String subpackageLength = cursor.getString(cursor
					.getColumnIndex(COLUMN_SUBPACKGE_LENGTH));
			String[] packageLengthArr = subpackageLength.split("\\|", -1);
			List<String> subpackageLengths = new ArrayList<String>();
			for (String str : packageLengthArr) {
				subpackageLengths.add(str);
			}

			long currLength = cursor.getLong(cursor
					.getColumnIndex(COLUMN_CURRENT_LENGTH));
			long totalLength = cursor.getLong(cursor
					.getColumnIndex(COLUMN_TOTAL_LENGTH));
			String savePath = cursor.getString(cursor
					.getColumnIndex(COLUMN_SAVE_PATH));

			Book item = new Book();
			item.setBookId(bookId);
			item.setPreviewName(previewName);
			item.setPreviewPublishCompany(previewPublishCompany);
			item.setPreviewIbsnCode(previewIbsnCode);
			item.setPreviewPublishTime(previewPublishTime);
			item.setPreviewSize(previewSize);
			item.setPreviewIntroduce(previewIntroduce);
			item.setUrlIconLight(urlIconLight);
			item.setUrlIconDark(urlIconDark);

			List<SubPackage> packageList = new ArrayList<SubPackage>();
			// The number of names decides how many sub-packages are built. For example, names
			// "a|b", urls "u1|u2" and lengths "10|20" give (a, u1, 10) and (b, u2, 20). The url
			// and length lists need at least as many entries as the names list.
			for (int j = 0; j < subpackageNames.size(); j++) {
				SubPackage tmp = new SubPackage();
				tmp.setLength(subpackageLengths.get(j));
				tmp.setUrl(subpackageUrls.get(j));
				tmp.setName(subpackageNames.get(j));
				// No column stores this value, so every rebuilt sub-package gets "0".
				tmp.setMinCode("0");
				packageList.add(tmp);
			}

			item.setPackageList(packageList);
			item.setCurrLength(currLength);
			item.setTotalLength(totalLength);
			item.setSavePath(savePath);

			books.add(item);

			cursor.moveToNext();
		}
		cursor.close();

		return books;
	}

	/**
	 * Closes the database the helper opened. The shared instance is not reset, so getInstance
	 * keeps returning this object.
	 */
	public void close() {
		this.dbHelper.close();
	}

}
