/*
 * Holds one reading record, which UploadReadingRecordTask both caches by Java serialization and
 * sends as JSON with these four fields. It keeps Object's identity equality, so two records with
 * equal fields stay distinct.
 */
package hk.com.selsaza.disney_english_mobie.model;

import java.io.Serializable;

/**
 * 阅读记录
 */
public class ReadingRecordModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private int code;
	private int readingComplete;
	private String dateTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getReadingComplete() {
		return readingComplete;
	}

	public void setReadingComplete(int readingComplete) {
		this.readingComplete = readingComplete;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
