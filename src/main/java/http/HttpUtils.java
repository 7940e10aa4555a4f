/*
 * Static helpers shared by the screens: form POST with a string result, saved-login persistence,
 * input checks, parsing of server replies, bitmap/base64 conversion and package version lookup.
 * Callers read network failures as the plain reply "404" instead of catching exceptions.
 */
package http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * 网络请求与公用工具：POST请求、保存登录信息、号码与字符校验、头像base64转换、版本号
 */
public class HttpUtils {

	// /UTF-8编码整串
	public static String toURLEncoded(String str) {
		try {
			// Encodes the whole string, so separators get escaped too: "a|b c" becomes "a%7Cb+c".
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			// On an encoding failure the caller gets an empty body, not an exception.
			return "";
		}
	}

	// /POST发送，失败（无网络、超时、错误状态）一律返回含"404"的串
	public static String sentPostMethod(String url, String charset, String body, Context context, int timeout) {
		// context is not read here, so callers such as AppTest.page may pass null.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The timeout, in milliseconds, applies separately to connecting and to reading, so
			// one call can wait about twice as long.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream os = conn.getOutputStream();
			// A null body is sent as an empty POST.
			os.write((body == null ? "" : body).getBytes(charset));
			os.close();
			// Every status other than 200, redirects included, collapses to "404", so callers
			// can't tell a server reply from a transport error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "404";
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The reply is decoded with the same charset the request body was encoded in.
			return bos.toString(charset);
		} catch (Exception e) {
			return "404";
		}
	}

	// /保存登录信息，键名与MainActivity读取的一致；usernamex/passwordx供登录页预填
	public static void saveLoginInfo(Context context, String username, String password, String yhlx, String yhname,
			String yhphoto, String yhweixin, String yhqq, String yhemail, String yhyn, String logintime,
			String jgtime, String jgtimex) {
		// commit writes synchronously, so a screen started right after this call already reads the
		// new values.
		SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		// The username and password are also copied to usernamex/passwordx, which ZiMe's logout
		// leaves in place.
		editor.putString("usernamex", username);
		editor.putString("passwordx", password);
		editor.putString("yhlx", yhlx);
		editor.putString("yhname", yhname);
		editor.putString("yhphoto", yhphoto);
		editor.putString("yhweixin", yhweixin);
		editor.putString("yhqq", yhqq);
		editor.putString("yhemail", yhemail);
		editor.putString("yhyn", yhyn);
		editor.putString("logintime", logintime);
		editor.putString("jgtime", jgtime);
		editor.putString("jgtimex", jgtimex);
		editor.commit();
	}

	// /11位大陆手机号
	public static boolean isMobile(String str) {
		// The whole string must match: "13800000000" passes, while "+8613800000000" or a 10-digit
		// number fails.
		return Pattern.matches("1[3-9]\\d{9}", str);
	}

	// /含有会破坏"|"分隔请求或页面的字符
	public static boolean isExCharx(String str) {
		// find searches anywhere in the string, so one such character is enough; an empty string
		// returns false.
		return Pattern.compile("[|<>'\"\\\\]").matcher(str).find();
	}

	// /取start之后到下一个end之前的内容，缺任一则返回""
	public static String getstr(String str, String start, String end) {
		// getstr("a&id=7&x", "id=", "&") finds "id=" at 2, starts at 5, ends at the "&" at 6 and
		// returns "7".
		int begin = str.indexOf(start);
		if (begin < 0) {
			return "";
		}
		begin = begin + start.length();
		// The search for end starts after start, so an end occurring earlier in the string is
		// ignored.
		int finish = str.indexOf(end, begin);
		if (finish < 0) {
			return "";
		}
		return str.substring(begin, finish);
	}

	public static Bitmap base64ToBitmap(String base64) {
		// Bad base64 makes Base64.decode throw IllegalArgumentException; bytes that aren't an
		// image make decodeByteArray return null.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG at quality 100 drops any alpha channel. NO_WRAP keeps the result on one line, so it
		// fits in a "|"-separated form.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	// /msgurl的回复"新版本|包名|下载地址|紧急|待审文章数|待审评论数|待审用户数"，版本为点分数字
	public static boolean isMsgReply(String str) {
		// "2.1|pkg|url|1|3|0|5" matches. Package, link and urgent flag may be empty, but the last
		// three fields must be digits. (?s) lets any trailing text, newlines included, follow.
		return Pattern.matches("(?s)\\d+(\\.\\d+)*(\\|[^|]*){3}(\\|\\d+){3}.*", str);
	}

	// /点分版本逐段按数字比较，缺的段算0："1.10"新于"1.9"，"2.0"新于"1.0.1"；大于0即a较新
	public static int compareVersion(String a, String b) {
		// Each segment goes through Integer.parseInt, so "1.0b" throws NumberFormatException.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			// "1.10" vs "1.9": 1-1 is 0, then 10-9 is 1, returned as is. Callers should test the
			// sign, not compare with 1.
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public static int getVersionCode(Context context) throws Exception {
		// Throws when the package can't be found, which is why both version getters declare
		// Exception.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getVersionName(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null and false; a network that is still connecting also gives
		// false.
		return info != null && info.isConnected();
	}
}
