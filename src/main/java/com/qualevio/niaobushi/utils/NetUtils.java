/*
 * Runs blocking HTTP requests with Apache HttpClient and returns the response body as a string, or
 * "" when nothing is read. Both requests send a PHPSESSID cookie read from SharedPreferences.
 * simplePost also saves the first session id the server hands out, so later calls reuse it. Each
 * call builds and shuts down its own client and blocks the calling thread until done.
 */
package com.qualevio.niaobushi.utils;

import android.content.Context;
import android.util.Log;

import com.qualevio.niaobushi.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtils {

	public static String lastURL = null;
	private final static int DEFAULT_TIMEOUT = 60 * 1000;
	public static final String TAG_SESSION_ID = "session_id";

	/**
	 * Appends device and version parameters, choosing "&" when the URL already holds a "?". For
	 * example, "a.php?route=x" gets "&device=android&version=...", while "a.php" gets
	 * "?device=android&version=...".
	 */
	public static String getParamedUrl(String url) {
		if (url.contains("?")) {
			url += "&device=android" + "&version=" + Constants.VERISON_NAME;
		} else {
			url += "?device=android" + "&version=" + Constants.VERISON_NAME;
		}

		return url;
	}

	// 发送一个阻塞的POST请求，会有一个SessionID的
	public static String simplePost(Context context, String urlStr, ArrayList<NameValuePair> params) {

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(urlStr);
		// Stays "" if any exception is caught, so callers see an empty body on failure.
		String strResult = "";

		// 添加一个session id
		String sessionID = SharedPreferencesUtil.getStrByName(TAG_SESSION_ID, context, "");
		if (sessionID.length() > 0) {
			post.setHeader("Cookie", "PHPSESSID=" + sessionID);
			Log.d(TAG_SESSION_ID, "read");
		}

		try {
			// 设置HTTP POST请求参数
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = client.execute(post);

			int rc = httpResponse.getStatusLine().getStatusCode();
			Log.d("status_code", rc + "");
			HttpEntity entity = httpResponse.getEntity();

			strResult = retrieveInputStream(entity);

			Header[] header = httpResponse.getAllHeaders();
			for (int i = 0; i < header.length; i++) {
				if (header[i].getName().equals("Set-Cookie")) {
					String value = header[i].getValue();
					if (value.contains("PHPSESSID")) {
						// For a value such as "PHPSESSID=abc; path=/", the first substring gives
						// "=abc; path=/", and the second cuts between "=" and ";" to leave "abc".
						String id = value.substring(value.indexOf("="));
						id = id.substring(1, id.indexOf(";"));

						// The id is stored only when none was sent and none is saved now, so an
						// existing session is never overwritten by a later Set-Cookie.
						if (sessionID.length() == 0 && SharedPreferencesUtil.getStrByName(TAG_SESSION_ID, context).length() == 0) {
							SharedPreferencesUtil.saveStr(TAG_SESSION_ID, id, context);
							Log.d(TAG_SESSION_ID, "POST");
						}
					}
				}
			}

			if (entity != null) {
				entity.consumeContent();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();

		return strResult;
	}

	// 单次的Get请求
	// 这个有超时判定
	public static String simpleGet(Context ctx, String urlStr) {
		urlStr = getParamedUrl(urlStr);

		String strResult = "";
		HttpGet httpget = getHttpGet(ctx, urlStr);

		// 设置超时

		HttpParams httpParams = new BasicHttpParams();
		// The client waits 10 s to connect and 20 s for reads.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpClient httpClient = new DefaultHttpClient(httpParams);

		// 添加一个session id
		String sessionID = SharedPreferencesUtil.getStrByName(TAG_SESSION_ID, ctx, "");
		if (sessionID.length() > 0) {
			httpget.setHeader("Cookie", "PHPSESSID=" + sessionID);
		}

		// Allows up to two attempts, and a null response or an IOException uses one each. If both
		// fail, the loop ends with strResult still "". A non-200 status returns "" at once without
		// retrying.
		int REDO_COUNT = 2;// 断网重连次数
		int retried_count = 0;
		while (retried_count < REDO_COUNT) {

			try {
				HttpResponse httpResponse = httpClient.execute(httpget);
				if (httpResponse == null) {
					retried_count++;
				} else {
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						strResult = "";
						break;
					}
					HttpEntity entity = httpResponse.getEntity();

					strResult = retrieveInputStream(entity);

					if (entity != null) {
						entity.consumeContent();
					}
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (retried_count == REDO_COUNT) {
					strResult = "";
					break;
				}
				retried_count++;
			}
		}

		httpClient.getConnectionManager().shutdown();
		return strResult;
	}

	// 构造一个GET请求
	private static HttpGet getHttpGet(Context ctx, String url) {
		HttpGet request = new HttpGet(url);
		return request;
	}

	/**
	 * 取得字符串形式的http body
	 */
	protected static String retrieveInputStream(HttpEntity httpEntity) throws IOException {
		if (httpEntity == null) {
			return "";
		}
		// getContentLength is -1 when the length is unknown, so a 10000-char buffer is used
		// instead. The size only sets the chunk size, because the loop keeps reading until read
		// returns nothing more.
		int length = (int) httpEntity.getContentLength();
		// 这个content长度有可能是-1
		if (length < 0) {
			length = 10000;
		}
		StringBuffer stringBuffer = new StringBuffer(length);// 确定缓冲区大小，提升性能
		// An IllegalStateException from getContent is swallowed, returning whatever was read so
		// far.
		try {
			char buffer[] = new char[length];
			InputStreamReader inputStreamReader = new InputStreamReader(httpEntity.getContent(), "UTF-8");

			int count;
			while ((count = inputStreamReader.read(buffer, 0, length)) > 0) {
				stringBuffer.append(buffer, 0, count);
			}
		} catch (IllegalStateException e) {
		}

		return stringBuffer.toString();
	}
}
