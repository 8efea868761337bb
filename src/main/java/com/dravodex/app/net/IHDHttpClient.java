/*
 * Static front end over one shared AsyncHttpClient that sends app requests to APP_BASE_URL and
 * file downloads to DOWNLOAD_HTTP_URL, joining each caller's relative path onto the base. JSON
 * posts serialise the object to a UTF-8 string body sent as application/json. The JSON and upload
 * methods set the timeout on the shared client before sending, so whatever was set last also
 * applies to later plain get, post and download calls, which set none.
 */
package com.dravodex.app.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class IHDHttpClient {
	// The library hands every request the client's one context, in which a request keeps its
	// connection; two requests at once then read each other's, and one fails when the other has
	// let its connection go. Each request gets a context of its own over the shared one.
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// BasicHttpContext wraps the shared context as its parent, so attributes a request
			// sets stay in its own context while lookups it cannot satisfy still fall through to
			// the shared one.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	public final static  String APP_BASE_URL ="https://app.shopapp.example:9201";
	public final static  String DOWNLOAD_HTTP_URL ="http://fs.shopapp.example:6201/shopapp";
	public final static  String IMAGE_DOWNLOAD_HTTP_URL = "http://fs.shopapp.example:6201/shopapp";
	public final static  String APP_VER_UPDATE_URL = "http://www.shopapp.example/appdown/shopapp.apk"; // android client update url
	public  final static  String APP_CONTEXT = "/shopapp";
	/**
	 * These service paths are relative: passing USERSERVICE to post sends to APP_BASE_URL followed
	 * by "/shopapp/UserService".
	 */
	public  final static  String USERSERVICE = APP_CONTEXT+"/UserService";
	public  final static  String PRODUCTSERVICE = APP_CONTEXT+"/ProductService";
	public  final static  String ORDERSERVICE = APP_CONTEXT+"/OrderService";
	public  final static  String RECEIVEADDRSERVICE = APP_CONTEXT+"/ReceiveaddrService";
	public  final static  String VOICESERVICE = APP_CONTEXT+"/VoiceService";
	public  final static  String VOICESERVICEMULTI = APP_CONTEXT+"/VoiceServiceMulti";
	public  final static  String SHOPSERVICE = APP_CONTEXT+"/ShopService";
	public  final static  String LOGINSERVICE = APP_CONTEXT+"/LoginService";
 
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// No timeout is set here, so the request runs with whatever value the last JSON or upload
		// call left on the shared client.
		client.get(getAppUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAppUrl(url), params, responseHandler);  
	}	
	public static void postJson(Context context,String url, JSONObject jsParams,ResponseHandlerInterface responseHandler) {
		StringEntity entity = null;
		try {
			// A null jsParams throws NullPointerException here, before any request is made.
			entity = new StringEntity(jsParams.toString(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Set on the shared client rather than per request, so 20000 ms stays in force for later
		// calls until another method changes it.
		client.setTimeout(20000);
		client.post(context,getAppUrl(url),null, entity,  "application/json", responseHandler);

	}
	public static void postJsonTimeout(Context context,String url, JSONObject jsParams,int time,ResponseHandlerInterface responseHandler) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsParams.toString(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The timeout never drops below 10000 ms: 5000 gives 10000, 10000 takes the else branch
		// and gives 10000, and 30000 gives 30000.
		if(time>10000){
			client.setTimeout(time);
		}else{
			client.setTimeout(10000);
		}
		client.post(context,getAppUrl(url),null, entity,  "application/json", responseHandler);
	}	
	public static void UploadFile(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		// The longer upload timeout stays on the shared client after this call, just as the JSON
		// timeouts do.
		client.setTimeout(40000);
		client.post(getAppUrl(url), params, responseHandler);
	}
	
	public static void downloadFile(String url, BinaryHttpResponseHandler binaryHttpResponseHandler) {
		// Downloads go to the file host base, not APP_BASE_URL.
		client.get(getFileUrl(url), binaryHttpResponseHandler);
	}

	private static String getAppUrl(String relativeUrl) {
		// Plain concatenation with no separator, so relativeUrl must begin with "/"; a null path
		// appends the text "null".
		return APP_BASE_URL + relativeUrl;
	}

	private static String getFileUrl(String relativeUrl) {
		return DOWNLOAD_HTTP_URL + relativeUrl;
	}
}
