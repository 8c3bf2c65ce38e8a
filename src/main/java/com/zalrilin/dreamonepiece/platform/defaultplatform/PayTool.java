/*
 * Runs in-app purchases and reports successful ones to a game server. init sets up one shared
 * GoogleBillingUtil with the listener objects, and pay stores toolId and starts a purchase for the
 * SKU at that position. When the purchase listener sees that SKU, paySuccess builds a notify JSON
 * and loadJsonData fetches the recharge config, then posts the notify JSON, purchase data and
 * signature to the url of the entry matching the native server id. Failures show a toast and reset
 * toolId. All state is static and toolId is read again when the listener fires, so a second pay
 * call before the first finishes changes which SKU is matched.
 */
package com.zalrilin.dreamonepiece.platform.defaultplatform;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalrilin.dreamonepiece.GameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTool {

    private static PayTool instance;
    private static GoogleBillingUtil googlePlayUtil;
    /**
     * Set once by the private constructor and cast to GameActivity elsewhere, so init must be
     * given a GameActivity.
     */
    public static Activity activity;
    /**
     * Position of the SKU being bought: set by pay, read by the listener and paySuccess, reset to
     * 0 on failure.
     */
    private static int toolId;
    private static String path = "http://203.0.113.10/recharge/RechargeCofig.json";
    private static MyOnPurchaseFinishedListener mOnPurchaseFinishedListener = new MyOnPurchaseFinishedListener();
    private static MyOnQueryFinishedListener mOnQueryFinishedListener = new MyOnQueryFinishedListener();
    private static MyOnStartSetupFinishedListener mOnStartSetupFinishedListener = new MyOnStartSetupFinishedListener();
	private static String priceid  ="0";
	private static SharedPreferences config;

    private PayTool(Activity activity) {
        super();
        this.activity = activity;
    }

    public static void init(Activity c) {
        // Only the first call builds the instance and the billing util; later calls, even with
        // another Activity, change nothing.
        if(instance == null) {
            instance = new PayTool(c);
            //初始化计费相关
            googlePlayUtil = GoogleBillingUtil.getInstance()
                    .setOnPurchaseFinishedListener(mOnPurchaseFinishedListener)
                    .setOnQueryFinishedListener(mOnQueryFinishedListener)
                    .setOnStartSetupFinishedListener(mOnStartSetupFinishedListener)
                    .build();
        }
    }

    public static PayTool getInstance() {
        return instance;
    }

	/**
	 * Works on a new thread; goodId and amount come from the static PayTool.toolId, with amount
	 * toolId*10, e.g. toolId 6 gives 60.
	 */
	private static void paySuccess(final int toolId, String data, String sign){
		new Thread(new Runnable(){
			@Override
			public void run() {
		Random ra =new Random();
		int i = ra.nextInt(99999999);
		// Order id from two random draws: a first draw of 12 and a second of 345 give 12*10000000
		// + 345 = 120000345. The L suffix makes the multiply run in long, so it cannot overflow
		// int.
		long j = i * 10000000L;
		j = j + ra.nextInt(99999999);
		String goodId = PayTool.toolId+""; //商品号
		String amount = PayTool.toolId*10+"";	// 充值金额
		String account = ((GameActivity) activity).getPlatformUserNickName();
		String order = String.valueOf(j); 
		// JSONObject.quote escapes and quotes the nickname; the other values sit between literal
		// quote marks, and order fills both order_id_com and order_id.
		String jsonData1 = "{\"order_id_com\":\""+order+"\","+"\"user_id\":"+"\""+((GameActivity) activity).getPlatformLoginUin()+"\","+"\"goodId\":"+"\""+goodId+"\","+"\"amount\":"+"\""+amount+"\",\"account\":"+JSONObject.quote(String.valueOf(account))+",\"order_id\":"+"\""+order+"\",\"result\":\"success\"}";
		 	loadJsonData(jsonData1,data, sign);
		};
		}).start();
	}
	
	/**
	 * Sends the three values as a UTF-8 url-encoded form and returns the body on 200, an empty
	 * string on any other status; network errors are thrown to the caller.
	 */
	public static String getReultForHttpPost(String url,String jsonData,String data, String sign) throws ClientProtocolException, IOException{    
	   //1.建立Http的Post请求    
	    HttpPost post = new HttpPost(url);   
	    List<NameValuePair> params=new ArrayList<NameValuePair>();   
	   //往请求参数里放入jsonData  
	    params.add(new BasicNameValuePair("notify_data",jsonData));   
	    params.add(new BasicNameValuePair("inapp_purchase_data",data));   
	    params.add(new BasicNameValuePair("inapp_data_signature",sign));   
	 	   
	     //2.用UrlEncodedFormEntity封装请求参数    
	     UrlEncodedFormEntity entity=new UrlEncodedFormEntity(params,HTTP.UTF_8);   
	     post.setEntity(entity);   
	    //3.建立Http客户端，并执行Post请求    
	     HttpClient client=new DefaultHttpClient();   
	     HttpResponse response=client.execute(post);   
	     String content="";   
	    if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){   
	       //4.读取响应    
	         content=EntityUtils.toString(response.getEntity(), HTTP.UTF_8);   
	 
	    }   
	     //5.返回结果   
	  return content;   
	}
	
	/**
	 * Fetches the recharge config on a new thread, with the recharge.url system property
	 * overriding path, and scans rechargeInfo. The first entry whose serverId equals
	 * Cocos2dxHelper.nativeGetServerId() gets the POST and the scan stops; with no match nothing
	 * is sent, and exceptions only print a stack trace.
	 */
	public static void loadJsonData(final String jsonData,final String data, final String sign){
		new Thread(){
			public void run() {
				try {
					URL url = new URL(System.getProperty("recharge.url", path));// 创建URL对象
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);// 设置读取超时
					conn.connect();// 开始连接网络
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						BufferedReader eventReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));  // 设置json数据的编码
				        String inputLine;  
				        String resultString = ""; 
				        while ((inputLine = eventReader.readLine()) != null) {  
				        	resultString=resultString + inputLine;  
				        }  
				        eventReader.close();
						try { 
							JSONObject jsonObject = new JSONObject(resultString);
							JSONArray jsonObjs = jsonObject.optJSONArray("rechargeInfo"); 
							for(int i =0; i<jsonObjs.length(); i++){ 
								jsonObject = jsonObjs.getJSONObject(i); 
								if(jsonObject !=null){ 
									int serverId = jsonObject.optInt("serverId"); 
									String serverUrl = jsonObject.optString("url"); 
									if(serverId == Cocos2dxHelper.nativeGetServerId()){
										getReultForHttpPost(serverUrl, jsonData, data, sign);
										return;
									}
								} 
							}
						} catch (JSONException exception) {
							exception.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Percent-encodes every &, =, ?, {, }, double quote and space in the whole string, so x?a=1
	 * becomes x%3Fa%3D1; replaceAll takes regexes, hence the escaped ?, { and }. Returns the body
	 * on 200, else an empty string.
	 */
	public static String getResultForHttpGet(String url) throws ClientProtocolException, IOException
	 {    
	String uri=""+url.replaceAll("&", "%26").replaceAll("=", "%3D").replaceAll("\\?",  "%3F").replaceAll("\\{",  "%7B").replaceAll("\\}",  "%7D").replaceAll("\"",  "%22").replaceAll(" ",  "%20");
	Log.e("uri", uri);
	    //1.建立Http的Get请求    
	    HttpGet httpGet = new HttpGet(uri);   
	 
	 
	    //3.建立Http客户端，并执行Get请求    
	     HttpClient client=new DefaultHttpClient();   
	     HttpResponse response=client.execute(httpGet);   
	     String content="";   
	 
	 
	    //4.读取响应    
	     if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){   
	         content=EntityUtils.toString(response.getEntity(), HTTP.UTF_8);   
	    }   
	     //5.返回结果    
	     return content;   
	 }
	
	
	    /**
	     * Reached from onPurchaseFail; resetting toolId to 0 makes the next success check compare
	     * against the SKU at position 0 until pay sets it again.
	     */
	    private static void payFail(int toolId) {
	        Toast.makeText(activity, "充值失败，请联系客服微信(WeChat):example_support或QQ:123456789", Toast.LENGTH_LONG).show();
			priceid = "0";
			PayTool.toolId = 0;
	    }

		/**
		 * Same as payFail with a -1 prefix on the message, reached from onPurchError.
		 */
		private static void payFail2(int toolId) {
			Toast.makeText(activity, "-1 充值失败，请联系客服微信(WeChat):example_support或QQ:123456789", Toast.LENGTH_LONG).show();
			priceid = "0";
			PayTool.toolId = 0;
			
		}

		/**
		 * toolId doubles as the SKU position in GoogleBillingUtil, and it is stored before the
		 * purchase starts because the listener reads it back to match the result.
		 */
		public static void pay(int toolId) {
				PayTool.toolId = toolId;
			priceid = "0";
			String uin = ((GameActivity) activity).getPlatformLoginUin();
	        googlePlayUtil.purchaseInApp(activity, googlePlayUtil.getItemSkuByPosition(toolId));
	    }

	    /**
	     * finish alone can leave the process running; System.exit(0) ends it right after.
	     */
	    public static void exitGame() {
	    	activity.finish();
	    	System.exit(0);
	    }

	    public static void moreGame() {}

	    //生命周期方法
	    public static void onResume() {}

	    public static void onPause() {}

	/**
	 * onPurchaseSuccess calls paySuccess once for each purchase whose SKU equals the one at the
	 * current toolId, so two matching purchases in one callback send two reports; other SKUs are
	 * ignored.
	 */
	private static class MyOnPurchaseFinishedListener implements GoogleBillingUtil.OnPurchaseFinishedListener {
        @Override
        public void onPurchaseSuccess(List<Purchase> purchases) {
            for (Purchase p : purchases) {
                if (googlePlayUtil.getItemSkuByPosition(PayTool.toolId).equals(p.getSku())) {
				String data = p.getOriginalJson();
				String sign = p.getSignature();
                    paySuccess(PayTool.toolId,data,sign);
                }
            }
        }

        @Override
        public void onPurchaseFail(int errorCode) {
            payFail(PayTool.toolId);
        }

        @Override
        public void onPurchError() {
            payFail2(PayTool.toolId);

        }
    }

    private static class MyOnQueryFinishedListener implements GoogleBillingUtil.OnQueryFinishedListener {
        @Override
        public void onQuerySuccess(List<SkuDetails> skuDetailsList) {
        }

        @Override
        public void onQueryFail(int errorCode) {
        }

        @Override
        public void onQueryError() {
        }
    }

    private static class MyOnStartSetupFinishedListener implements GoogleBillingUtil.OnStartSetupFinishedListener {
        @Override
        public void onSetupSuccess() {
        }

        @Override
        public void onSetupFail(int errorCode) {
        }

        @Override
        public void onSetupError() {
        }
    }
}
