/*
 * Carries the URL for a version check between components as a Parcel.
 */
package hk.com.selsaza.disney_english_mobie.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 版本检查请求参数
 */
public class UpgradeRequest implements Parcelable {
	private String url;

	public UpgradeRequest() {
	}

	/**
	 * Reads back the one string that writeToParcel writes, so a null URL comes back as null.
	 */
	protected UpgradeRequest(Parcel in) {
		url = in.readString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
	}

	/**
	 * Android looks up CREATOR by name to rebuild the object, so it must stay public and static.
	 */
	public static final Creator<UpgradeRequest> CREATOR = new Creator<UpgradeRequest>() {
		@Override
		public UpgradeRequest createFromParcel(Parcel in) {
			return new UpgradeRequest(in);
		}

		@Override
		public UpgradeRequest[] newArray(int size) {
			return new UpgradeRequest[size];
		}
	};
}
