/*
 * Keeps the signed-in user's token; the fixed serialVersionUID lets a saved copy be read back
 * while the class stays compatible.
 */
package hk.com.selsaza.disney_english_mobie.bean;

import java.io.Serializable;

/**
 * 登录用户，序列化保存在login_account.txt
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "User [token=" + token + "]";
	}
}
