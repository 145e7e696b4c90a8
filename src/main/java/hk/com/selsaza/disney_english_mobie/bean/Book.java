/*
 * Holds one book's catalogue details, icon URLs, list of sub-packages and download progress, and
 * lets the whole object pass between components as a Parcel. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and SubPackage follows the same
 * pattern, nested through writeTypedList and readTypedList. Equality and hashing use only bookId,
 * so lists and sets match a book by its id whatever its progress or state.
 */
package hk.com.selsaza.disney_english_mobie.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本，由若干子包组成
 */
public class Book implements Parcelable {
	private long bookId;
	private String previewName;
	private String previewPublishCompany;
	private String previewIbsnCode;
	private String previewPublishTime;
	private String previewSize;
	private String previewIntroduce;
	private String urlIconLight;
	private String urlIconDark;
	/**
	 * Starts empty rather than null, so the Parcel constructor can fill it in place.
	 */
	private List<SubPackage> packageList = new ArrayList<SubPackage>();
	private long currLength;
	private long totalLength;
	private String savePath;
	// 0 未下载, 1 下载中, 2 暂停, 3 已完成
	private int state;
	private int downloadIndex;

	public Book() {
	}

	/**
	 * Field order here mirrors writeToParcel exactly; a new field must go in at the same position
	 * in both methods, or every later value is read misaligned.
	 */
	protected Book(Parcel in) {
		bookId = in.readLong();
		previewName = in.readString();
		previewPublishCompany = in.readString();
		previewIbsnCode = in.readString();
		previewPublishTime = in.readString();
		previewSize = in.readString();
		previewIntroduce = in.readString();
		urlIconLight = in.readString();
		urlIconDark = in.readString();
		// Fills the list created by the field initializer, building each entry with
		// SubPackage.CREATOR.
		in.readTypedList(packageList, SubPackage.CREATOR);
		currLength = in.readLong();
		totalLength = in.readLong();
		savePath = in.readString();
		state = in.readInt();
		downloadIndex = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(bookId);
		dest.writeString(previewName);
		dest.writeString(previewPublishCompany);
		dest.writeString(previewIbsnCode);
		dest.writeString(previewPublishTime);
		dest.writeString(previewSize);
		dest.writeString(previewIntroduce);
		dest.writeString(urlIconLight);
		dest.writeString(urlIconDark);
		dest.writeTypedList(packageList);
		dest.writeLong(currLength);
		dest.writeLong(totalLength);
		dest.writeString(savePath);
		dest.writeInt(state);
		dest.writeInt(downloadIndex);
	}

	/**
	 * Returns 0 because neither class writes file descriptors into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this field by its name when unparcelling, so it must stay public and static.
	 */
	public static final Creator<Book> CREATOR = new Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getPreviewName() {
		return previewName;
	}

	public void setPreviewName(String previewName) {
		this.previewName = previewName;
	}

	public String getPreviewPublishCompany() {
		return previewPublishCompany;
	}

	public void setPreviewPublishCompany(String previewPublishCompany) {
		this.previewPublishCompany = previewPublishCompany;
	}

	public String getPreviewIbsnCode() {
		return previewIbsnCode;
	}

	public void setPreviewIbsnCode(String previewIbsnCode) {
		this.previewIbsnCode = previewIbsnCode;
	}

	public String getPreviewPublishTime() {
		return previewPublishTime;
	}

	public void setPreviewPublishTime(String previewPublishTime) {
		this.previewPublishTime = previewPublishTime;
	}

	public String getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(String previewSize) {
		this.previewSize = previewSize;
	}

	public String getPreviewIntroduce() {
		return previewIntroduce;
	}

	public void setPreviewIntroduce(String previewIntroduce) {
		this.previewIntroduce = previewIntroduce;
	}

	public String getUrlIconLight() {
		return urlIconLight;
	}

	public void setUrlIconLight(String urlIconLight) {
		this.urlIconLight = urlIconLight;
	}

	public String getUrlIconDark() {
		return urlIconDark;
	}

	public void setUrlIconDark(String urlIconDark) {
		this.urlIconDark = urlIconDark;
	}

	public List<SubPackage> getPackageList() {
		return packageList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in this book.
	 */
	public void setPackageList(List<SubPackage> packageList) {
		this.packageList = packageList;
	}

	public long getCurrLength() {
		return currLength;
	}

	public void setCurrLength(long currLength) {
		this.currLength = currLength;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getDownloadIndex() {
		return downloadIndex;
	}

	public void setDownloadIndex(int downloadIndex) {
		this.downloadIndex = downloadIndex;
	}

	/**
	 * 同一本书跨进程传递后仍视为相等
	 */
	@Override
	public boolean equals(Object o) {
		// Two Books with the same id but a different state or different lengths count as equal.
		return o instanceof Book && ((Book) o).bookId == bookId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does. Example: bookId 4294967296
		// gives 4294967297 after the xor, and 1 after the cast to int.
		return (int) (bookId ^ (bookId >>> 32));
	}

	@Override
	public String toString() {
		// Shows only the id, the name and the download fields, leaving out the catalogue text, the
		// icons and the sub-packages.
		return "Book [bookId=" + bookId + ", previewName=" + previewName + ", state=" + state + ", currLength="
				+ currLength + ", totalLength=" + totalLength + ", downloadIndex=" + downloadIndex + ", savePath="
				+ savePath + "]";
	}

	/**
	 * 子包
	 */
	public static class SubPackage implements Parcelable {
		private String name;
		private String url;
		private String length;
		private String minCode;

		public SubPackage() {
		}

		/**
		 * Reads the four strings in the order writeToParcel writes them; length is carried as a
		 * string, not a number.
		 */
		protected SubPackage(Parcel in) {
			name = in.readString();
			url = in.readString();
			length = in.readString();
			minCode = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(url);
			dest.writeString(length);
			dest.writeString(minCode);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<SubPackage> CREATOR = new Creator<SubPackage>() {
			@Override
			public SubPackage createFromParcel(Parcel in) {
				return new SubPackage(in);
			}

			@Override
			public SubPackage[] newArray(int size) {
				return new SubPackage[size];
			}
		};

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getLength() {
			return length;
		}

		public void setLength(String length) {
			this.length = length;
		}

		public String getMinCode() {
			return minCode;
		}

		public void setMinCode(String minCode) {
			this.minCode = minCode;
		}
	}
}
