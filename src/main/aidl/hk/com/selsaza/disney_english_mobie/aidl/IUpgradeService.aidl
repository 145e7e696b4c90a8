package hk.com.selsaza.disney_english_mobie.aidl;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;

interface IUpgradeService {
	void registerCallback(IUpgradeCallback cb);
	boolean download(String outputFile);
	long getDownloadedSize();
	long getTotalSize();
	void stopDownload();
	boolean isStopDownload();
}
