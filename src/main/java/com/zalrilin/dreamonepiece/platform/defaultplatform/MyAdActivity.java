/*
 * Shows a full-screen image ad over the game. The constructor builds a hidden overlay with an
 * image and a close button, then starts loadJsonData on a background thread. loadJsonData
 * downloads an ad list, syncs each entry into the AdsInfo table by version, picks a random entry
 * with a nonzero version, stores its url in appPkg and passes its image name to loadImg. loadImg
 * reads the image from the cache directory or downloads it there, then posts message 88 with the
 * bitmap to GameActivity.handler. setImageBitmap makes the overlay visible and posts message 99
 * ten seconds later; adsImg and adsLayout are static, so every instance shares them.
 */
package com.zalrilin.dreamonepiece.platform.defaultplatform;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.casual.mmorpg.onepiece.R;
import com.zalrilin.dreamonepiece.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdActivity{

	/**
	 * Opened writable once in the constructor and then used from the loadJsonData worker thread.
	 */
	private MyDatabaseHelper dbHelper;
	private SQLiteDatabase adsDb;
	public static ImageView adsImg;
	/**
	 * Package passed to launchAppDetail when the image is tapped; loadJsonData replaces it with
	 * the chosen ad's url field.
	 */
	private static String appPkg = "com.hua.game.onepiece";
	public static FrameLayout adsLayout;
	public Activity activity;
	/**
	 * Default ad list address, used unless the ads.url system property is set.
	 */
	private static String path = "http://203.0.113.10/ads/adsjson_mxhzw.json";
	/**
	 * The overlay is attached to the activity before loadJsonData starts and stays GONE, so
	 * nothing shows until setImageBitmap makes it visible.
	 */
	public MyAdActivity(Activity activity){
		dbHelper  = new MyDatabaseHelper(activity, "ads.db", null, 1);
		adsDb  = dbHelper.getWritableDatabase();
		adsLayout = new FrameLayout(activity);
		this.activity = activity;
		FrameLayout.LayoutParams lpf = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
		adsImg = new ImageView(activity);
		adsImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reads appPkg at tap time, so it uses whatever value loadJsonData stored last.
				launchAppDetail(GameActivity.getContext(), appPkg);
			}		
		});
		adsLayout.addView(adsImg,lpf);
	    Button closeBtn = new Button(activity);
	    closeBtn.setBackgroundResource(R.drawable.adsclose);
	    closeBtn.setText("关闭");
	    closeBtn.setOnClickListener(new OnClickListener(){
	    		@Override
				public void onClick(View v) {
					removeAdsLayout();
				}		
	    });
	    FrameLayout.LayoutParams lpc = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);  
	    // Added after the image, so the button draws on top of it in the top-left corner.
	    lpc.gravity = Gravity.LEFT | Gravity.TOP;
	    adsLayout.addView(closeBtn,lpc);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
		activity.addContentView(adsLayout, lp);
		adsLayout.setVisibility(View.GONE);
		loadJsonData();
	}
	
	/**
	 * 移除广告界面
	 */
	public void removeAdsLayout(){
		// Detaches the overlay from its parent and clears the static field, so later calls return
		// at once without touching the view.
		if(adsLayout == null)
			return;
		
		ViewGroup adPage = (ViewGroup)adsLayout.getParent();
		if(adPage != null){
			adPage.removeView(adsLayout);
		}else{
			Log.e("ERROE", "ViewGroup Is Null");
		}
		adsLayout = null;
	}
	
	public void setImageBitmap(Bitmap bitmap){
		adsImg.setAdjustViewBounds(true);  
		// FIT_XY stretches the bitmap to fill the full-screen image view whatever its aspect
		// ratio.
		adsImg.setScaleType(ScaleType.FIT_XY);
		adsImg.setImageBitmap(bitmap);
		adsLayout.setVisibility(View.VISIBLE);
		/**
		 * 10秒倒计时
		 *
		 */
		final Timer t = new Timer();
		// One-shot timer: after 10000 ms it sends what 99 to GameActivity.handler and cancels
		// itself, which ends the timer's thread.
		t.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    	Message message = GameActivity.handler.obtainMessage();
		        message.what = 99;
		        GameActivity.handler.sendMessage(message);
		        t.cancel();
		    }
		}, 10000);
	}
	
	/**
		 * 进入软件详情
		 */
		public static void launchAppDetail(Context ctx, final String pkgName)
			{
			// Any failure to start the activity, such as no app handling the market URI, is caught
			// and ignored, so a tap may do nothing.
			try
				{
				if (TextUtils.isEmpty(pkgName))
					return;
				Uri uri = Uri.parse("market://details?id=" + pkgName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.android.vending");
				// Needed because ctx is a plain Context, not necessarily an Activity, and starting
				// an activity from a non-activity context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
			catch (Exception e)
				{
			}
		}
		
	/**
	 * Runs all network, JSON and database work on a new thread; any exception ends it with only a
	 * stack trace, leaving the overlay hidden.
	 */
	public void loadJsonData(){
		new Thread(){
			public void run() {
				try {
					URL url = new URL(System.getProperty("ads.url", path));// 创建URL对象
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
				        	// readLine strips line breaks, so the lines are joined with no
				        	// separator before parsing.
				        	resultString=resultString + inputLine;  
				        }  
				        eventReader.close();
						try { 
							JSONObject jsonObject = new JSONObject(resultString);
							int isShowAds = jsonObject.optInt("isShowAds");
							String imgPath = jsonObject.optString("imgPath");
							// isShowAds missing or 0 stops here, before any database sync or image
							// load.
							if(isShowAds == 0)
								return;
							// Keeps the server's entries in order; the random pick below uses
							// these values, not the stored rows.
							Vector<AdsInfo> vector = new Vector<AdsInfo>();
							JSONArray jsonObjs = jsonObject.optJSONArray("adsInfo"); 
							for(int i =0; i<jsonObjs.length(); i++){ 
								jsonObject = jsonObjs.getJSONObject(i); 
								if(jsonObject !=null){ 
									int adsId = jsonObject.optInt("adsId"); 
									String name = jsonObject.optString("name"); 
									String imgName = jsonObject.optString("imgName"); 
									int ver =  jsonObject.optInt("ver"); 
									String adsUrl =  jsonObject.optString("url"); 
									vector.add(new AdsInfo(adsId,name,imgName,ver,adsUrl));
									// adsId is the table's primary key, so at most one row
									// matches.
									Cursor cursor = adsDb.query("AdsInfo", null, "adsId=?", new String[]{""+adsId}, null, null, null);
									boolean exists = false;
									while(cursor.moveToNext()){
										int sqlAdsid = cursor.getInt(cursor.getColumnIndex("adsId"));
										String sqlName = cursor.getString(cursor.getColumnIndex("name"));
										String sqlImgName = cursor.getString(cursor.getColumnIndex("imgName"));
										String sqlUrl = cursor.getString(cursor.getColumnIndex("url"));
										int sqlVer = cursor.getInt(cursor.getColumnIndex("ver"));
										// Server ver 0 keeps the stored row but sets its ver to 0.
										// A lower stored ver, e.g. 2 against 3, becomes 3 and
										// takes the server url, keeps the stored name and imgName,
										// and has addImg re-download the stored imgName. An equal
										// or higher stored ver leaves the row unchanged.
										if(ver == 0){
											ContentValues values = new ContentValues();
											values.put("adsId", sqlAdsid);
											values.put("name", sqlName);
											values.put("imgName", sqlImgName);
											values.put("ver", 0);
											values.put("url", sqlUrl);
											adsDb.update("AdsInfo", values, "adsId=?", new String[]{String.valueOf(sqlAdsid)});
										}else if(sqlVer<ver){
											ContentValues values = new ContentValues();
											values.put("adsId", sqlAdsid);
											values.put("name", sqlName);
											values.put("imgName", sqlImgName);
											values.put("ver", ver);
											values.put("url", adsUrl);
											adsDb.update("AdsInfo", values, "adsId=?", new String[]{String.valueOf(sqlAdsid)});
											addImg(imgPath, sqlImgName);
										}
										exists = true;
									}
									cursor.close();
									// A new adsId is inserted with every field from the server,
									// with no image prefetch.
									if(exists == false){
										ContentValues values = new ContentValues();
										values.put("adsId", adsId);
										values.put("name", name);
										values.put("imgName", imgName);
										values.put("ver", ver);
										values.put("url", adsUrl);
										adsDb.insert("AdsInfo", null, values);
									}
								} 
							}
							int count = 0;
							int index = 0;
							Random rand = new Random();
							// Tests up to 20 random indexes for an entry whose ver is not 0; the
							// 21st draw returns with no ad, e.g. when every entry has ver 0.
							do{
								index = rand.nextInt(vector.size());
								count++;
								if(count>20){
									return;
								}
							}while(index<0 || index>=vector.size() || vector.get(index).getVer() == 0);
							// The url field doubles as the package name opened by the image tap.
							appPkg = vector.get(index).getUrl();
							loadImg(imgPath, vector.get(index).getImgName());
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
	 * Canonical paths resolve .. and symlinks before the prefix check, so only files strictly
	 * inside the cache directory come back; a.png gives <cache>/a.png, while ../a.png resolves
	 * outside it and gives null.
	 */
	private File resolveCacheFile(String imgName){
		try {
			File base = activity.getCacheDir().getCanonicalFile();
			File file = new File(base, imgName).getCanonicalFile();
			if(file.getPath().startsWith(base.getPath() + File.separator)){
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A cached file is decoded on the calling thread; otherwise a new thread downloads it into the
	 * cache first and then posts the same what 88 message. A non-OK response posts nothing.
	 */
	public void loadImg(final String path, final String imgName){
		// A name that resolves outside the cache directory stops here, so no file is read or
		// written.
		final File fileImg = resolveCacheFile(imgName);
		if(fileImg == null)
			return;
		if(fileImg.exists()){ //本地存在,直接加载本地
			GameActivity.handler.obtainMessage(88, BitmapFactory.decodeFile(fileImg.getAbsolutePath())).sendToTarget();//调用系统方法,根据指定文件转bitmap,交给主线程显示
		}else{ //本地没有,去网络加载
			new Thread(){
				public void run() {
					String urlPath = path+"/"+imgName;
					try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");//设置请求方式
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);//设置读取超时
					conn.connect();//开始连接网
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();////请求成功流获取到服务器的数据
						FileOutputStream fos = new FileOutputStream(fileImg);//声明一个文件输出流
						byte[] bytes = new byte[1024];//读取流用,1K缓冲区临时存放数据
						int len = -1;
						try {
						while((len=in.read(bytes))!=-1){
							fos.write(bytes, 0, len);//临时存
						}
						} catch (IOException e) {
							fileImg.delete();//下载中断,删掉不完整的图片
							throw e;
						} finally {
						// Closed in finally so both streams are released whether the copy finished
						// or failed.
						fos.close();
						in.close();
						}
						// Decoding runs only after fos is closed, so the whole file is on disk.
						Bitmap bitmap =	BitmapFactory.decodeFile(fileImg.getAbsolutePath());//图像,本地文件中,全路径的文件名称
						Message message = GameActivity.handler.obtainMessage();
						message.obj = bitmap;
						message.what = 88;
						GameActivity.handler.sendMessage(message);
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	
	/**
	 * Same download as loadImg but posts no message: it only overwrites the cached file, for an ad
	 * whose version went up.
	 */
	public void addImg(final String path, final String imgName){
		final File fileImg = resolveCacheFile(imgName);
		if(fileImg == null)
			return;
			new Thread(){
				public void run() {
					String urlPath = path+"/"+imgName;
					try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");//设置请求方式
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);//设置读取超时
					conn.connect();//开始连接网
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();////请求成功流获取到服务器的数据
						FileOutputStream fos = new FileOutputStream(fileImg);//声明一个文件输出流
						byte[] bytes = new byte[1024];//读取流用,1K缓冲区临时存放数据
						int len = -1;
						try {
						while((len=in.read(bytes))!=-1){
							fos.write(bytes, 0, len);//临时存
						}
						} catch (IOException e) {
							fileImg.delete();//下载中断,删掉不完整的图片
							throw e;
						} finally {
						fos.close();
						in.close();
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
	}
}
