package hk.com.selsaza.disney_english_mobie.aidl;

interface IUpgradeCallback {
	void onError(int errorNo);
	void onFinish(String path);
}
