/*
 * Queues reading records in memory, keeps them in a private file between runs, and posts them to a
 * server as a JSON array from a background thread. The constructor reloads the file, addRecordItem
 * and upload add to the queue, and writeRecord saves whatever is queued at that moment. A
 * successful post removes the sent records from memory only, so the file shows that removal only
 * after the next writeRecord. Every access to the queue is synchronized on the task object.
 */
package hk.com.selsaza.disney_english_mobie.task;

import android.content.Context;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.model.ReadingRecordModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传阅读记录，上传失败或无网络时缓存到文件
 */
public class UploadReadingRecordTask {
	private static final String TAG = UploadReadingRecordTask.class.getSimpleName();
	private static final String CACHE_FILE_NAME = "reading_records.dat";

	private final File mCacheFile;
	private final List<ReadingRecordModel> mRecords = new ArrayList<ReadingRecordModel>();

	@SuppressWarnings("unchecked")
	public UploadReadingRecordTask(Context context) {
		mCacheFile = new File(context.getFilesDir(), CACHE_FILE_NAME);
		// A missing file means no cached records; a corrupt or unreadable one is logged and the
		// queue starts empty.
		if (mCacheFile.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(mCacheFile));
				try {
					mRecords.addAll((List<ReadingRecordModel>) in.readObject());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "read cache:" + e);
			}
		}
	}

	public synchronized void addRecordItem(ReadingRecordModel model) {
		mRecords.add(model);
	}

	public synchronized void writeRecord() {
		try {
			mCacheFile.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mCacheFile));
			try {
				// Writes a copy, so the stream serializes a plain ArrayList snapshot, which the
				// constructor reads back as a List.
				out.writeObject(new ArrayList<ReadingRecordModel>(mRecords));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "write cache:" + e);
		}
	}

	/**
	 * 上传缓存的记录及model（可为null），返回200后才从缓存中移除
	 */
	public void upload(final String url, final ReadingRecordModel model) {
		final List<ReadingRecordModel> records;
		synchronized (this) {
			if (model != null) {
				mRecords.add(model);
			}
			// The queue is copied under the lock, so the thread sends a fixed set even while other
			// threads keep adding records.
			records = new ArrayList<ReadingRecordModel>(mRecords);
		}
		if (records.isEmpty()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					JSONArray array = new JSONArray();
					for (ReadingRecordModel record : records) {
						JSONObject obj = new JSONObject();
						obj.put("id", record.getId());
						obj.put("code", record.getCode());
						obj.put("readingComplete", record.getReadingComplete());
						obj.put("dateTime", record.getDateTime());
						array.put(obj);
					}
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);
					conn.setRequestProperty("Content-Type", "application/json");
					OutputStream os = conn.getOutputStream();
					os.write(array.toString().getBytes("UTF-8"));
					os.close();
					int code = conn.getResponseCode();
					Log.v(TAG, "upload " + records.size() + " records:" + code);
					// Only status 200 counts as delivered; any other code or an exception keeps
					// the records queued for the next upload. removeAll matches by identity, so
					// records added during the post stay in the queue.
					if (code == HttpURLConnection.HTTP_OK) {
						synchronized (UploadReadingRecordTask.this) {
							mRecords.removeAll(records);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "upload:" + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}
}
