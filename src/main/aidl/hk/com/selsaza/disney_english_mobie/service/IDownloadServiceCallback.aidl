package hk.com.selsaza.disney_english_mobie.service;

import hk.com.selsaza.disney_english_mobie.bean.Book;

interface IDownloadServiceCallback {
	void downloadServiceDowloadFinish(in Book book);
	void downloadServiceDowloadError(in Book book);
	void downloadServiceDeleteFile(in Book book);
}
