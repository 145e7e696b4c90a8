/*
 * Collects static helpers and two instance methods. The static helpers check phone numbers by
 * regular expression, post toasts through a shared Handler, and save or load a User by Java
 * serialization to a file. The instance methods are reached through the lazily created singleton:
 * one reads a server's Date header, and one hands image loading to a single shared loader. The
 * static parts share no state except the toast Handler and the last Context passed to showToast.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Tools {

	private static Tools instance;
	
	private Tools(){}
	
	/**
	 * synchronized makes concurrent first calls build only one instance.
	 */
	public static synchronized Tools getInstance(){
		if (instance == null) {
			instance = new Tools();
		}
		return instance;
	}
	
	/**
	 * Accepts a string that matches either the mainland 11-digit pattern or the Hong Kong 8-digit
	 * pattern.
	 */
	public static boolean isPhoneLegal(String str)throws PatternSyntaxException { 
	    return isChinaPhoneLegal(str) || isHKPhoneLegal(str);
	 }
	
	public static boolean isChinaPhoneLegal(String str)throws PatternSyntaxException { 
	    // A three-digit prefix from the listed ranges plus exactly eight more digits, 11 in total:
	    // a string starting 147 or 170 passes, while one starting 140 or 154 fails.
	    String regExp = "^((13[0-9])|(15[0-35-9])|(18[0235-9])|(17[0-8])|(147))\\d{8}$"; 
	    Pattern p = Pattern.compile(regExp); 
	    Matcher m = p.matcher(str); 
	    return m.matches(); 
	 } 
	 
	public static boolean isHKPhoneLegal(String str)throws PatternSyntaxException { 
	    // Exactly eight digits whose first is 5, 6, 8 or 9; a country code, spaces or dashes make
	    // it fail.
	    String regExp = "^(5|6|8|9)\\d{7}$"; 
	    Pattern p = Pattern.compile(regExp); 
	    Matcher m = p.matcher(str); 
	    return m.matches(); 
	 } 
	
	private static Context context;
	/**
	 * Created without a Looper argument, so messages are handled on the looper of the thread that
	 * loads this class, while sendMessage may be called from any thread.
	 */
	private static Handler handlerToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = (String) msg.obj;
			Toast.makeText(context, msgStr, Toast.LENGTH_LONG).show();
		}
	};
	
	public static void showToast(Context ctx, String str) {
		// The context is stored statically and read only when the message is handled, so a second
		// call before that replaces the context used for the earlier toast too.
		context = ctx;
		Message msg = handlerToast.obtainMessage();
		msg.obj = str;
		handlerToast.sendMessage(msg);
	}
	
	/**
	 * Returns null when the file is missing or unreadable, or when its content cannot be read back
	 * as an object; a stored object that is not a User escapes as ClassCastException.
	 */
	public static User readUser(File serializeFile) {
		 //反序列化
        ObjectInputStream oin = null;
        FileInputStream fin = null;
		try {
			fin = new FileInputStream(serializeFile);
			oin = new ObjectInputStream (fin);
			return (User) oin.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return null;
		} catch (OptionalDataException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			 // 关闭文件流
            try {
				// Streams are closed in reverse order of opening; the null checks cover a failure
				// before either stream was created.
				if (oin != null) {
					oin.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the file's content with the serialized user; failures are only printed, so the
	 * caller gets no signal that the write failed.
	 */
	public static void writeUser(User user, File file) {
		 //序列化
        ObjectOutputStream oo = null;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream (file);
                oo = new ObjectOutputStream(fout);
                oo.writeObject(user);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭文件流
            try {
				if (oo != null) {
					oo.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Opens a connection and formats the response's Date header in the device's default time zone;
	 * returns null on a malformed URL or an I/O failure.
	 */
	public String getWebsiteDatetime(String webUrl){
        try {
            URL url = new URL(webUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            // getDate returns 0 when the header is absent, which formats as the epoch instead of
            // giving null.
            long lastModified = conn.getDate();
            Date date = new Date(lastModified);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
            return format.format(date);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(getClass().getName(), e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(getClass().getName(), e.getMessage());
        }
        return null;
    }
	
	private AsynImageLoader imageLoader;
	/**
	 * The loader is created on first use and then reused; its callback is replaced on every call,
	 * so only the most recently passed callback is registered.
	 */
	public void loadImage(ImageView imageView, String url, int defaultRes, AsynImageLoader.ImageLoadCallback callback){
		if (imageLoader == null) {
			imageLoader = new AsynImageLoader();
		}
		imageLoader.setImageLoadCallback(callback);
		imageLoader.showImageAsyn(imageView, url, defaultRes);
	}
}
