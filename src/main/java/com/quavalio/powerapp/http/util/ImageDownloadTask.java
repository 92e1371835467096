/*
 * Gathers image addresses from the app configuration, the open/close and custom image JSON and the
 * banner list, saves each image's derived name in preferences, then downloads every address into
 * the app's files directory as a .png file. onPreExecute shows a loading dialog on the UI thread,
 * doInBackground runs downloadImages on a worker thread, and onPostExecute dismisses the dialog
 * and sends message 0 to the result handler. The preference writes happen before any download
 * starts, so they stay stored even when a download later fails.
 */
package com.quavalio.powerapp.http.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavalio.powerapp.dnddl214.MainActivity.ImageResultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageDownloadTask extends AsyncTask<String, String, Void>
{
	/**
	 * Loading dialog kept for the whole run: set in onPreExecute and dismissed in finishDownload.
	 */
	private LoadingDialog progressDialog;
	private Activity activity;
	/**
	 * Gets an empty message with what 0 once the task finishes, whether or not any image was
	 * saved.
	 */
	private ImageResultHandler resultHandler;
	
	public ImageDownloadTask(Activity activity, ImageResultHandler resultHandler)
	{
		this.activity = activity;
		this.resultHandler = resultHandler;
	}
	
	@Override
	protected void onPreExecute() 
	{
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
		}
		
		this.progressDialog = LoadingDialog.show(this.activity, "", "", true, false, null);
	}
	
	@Override
	protected Void doInBackground(String... params) 
	{
		// Errors are caught inside downloadImages, so the return value carries no result and
		// onPostExecute still runs after a failed download.
		this.downloadImages(params);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		this.finishDownload(result);
	}
	
	/**
	 * Builds the address list in a fixed order and then downloads each entry: twelve configured
	 * images, the open/close and custom images when enabled, the start logo, and up to ten
	 * banners. One outer try wraps everything, so an exception before the download loop, such as
	 * malformed custom-image JSON, skips every download, while an IOException on one address skips
	 * only that address.
	 */
	protected Void downloadImages(String... params)
	{
		PrefStore pref = new PrefStore(this.activity);
		
		try
		{			
			List<String> urlList = new ArrayList<String>();
			// These twelve entries are added even when the config value is null; null entries are
			// skipped later in the download loop.
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_MAIN_BACKGROUND_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_LEFT_MENU_TOP_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_LEFT_MENU_BOTTOM_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_RIGHT_MENU_TOP_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_RIGHT_MENU_BOTTOM_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_TOOLBAR_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_BOTTOM_TAB_IMAGE));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_LEFT_MENU_TOP_IMAGE_PRESSED));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_LEFT_MENU_BOTTOM_IMAGE_PRESSED));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_RIGHT_MENU_TOP_IMAGE_PRESSED));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_RIGHT_MENU_BOTTOM_IMAGE_PRESSED));
			urlList.add(AppConfig.configMap.get(AppConfig.KEY_TOP_TAB_BACKGROUND_IMAGE));
			
			String useOpenClose = AppConfig.configMap.get(AppConfig.KEY_USE_OPEN_CLOSE);
			// Only the exact value "Y" enables this block, and the block also covers the custom
			// images below.
			if(useOpenClose != null && useOpenClose.equals("Y"))
			{
				String openCloseImgsJson = AppConfig.configMap.get(AppConfig.KEY_OPEN_CLOSE_IMAGES);
				if(openCloseImgsJson != null)
				{
					// A parse error or missing key here is caught locally, so the custom images
					// and banners are still gathered.
					try
					{
						JSONObject jObject = new JSONObject(openCloseImgsJson);
						
						String openImgUrl = jObject.getString("url_open");
						String closeImgUrl = jObject.getString("url_close");
						
						if(openImgUrl != null && !openImgUrl.isEmpty())
						{
							urlList.add(openImgUrl);
							// The stored name is the toImageName result, without the "powerapp_"
							// prefix or ".png" suffix that the download loop may add to the file
							// name.
							pref.setString(AppConfig.PREF_OPEN_IMAGE, toImageName(openImgUrl));
						}
						
						if(closeImgUrl != null && !closeImgUrl.isEmpty())
						{
							urlList.add(closeImgUrl);
							pref.setString(AppConfig.PREF_CLOSE_IMAGE, toImageName(closeImgUrl));
						}
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				
				String customImgsJson = AppConfig.configMap.get(AppConfig.KEY_CUSTOM_IMAGES);
				if(customImgsJson != null)
				{
					// Unlike the open/close JSON, a parse error here reaches the outer catch and
					// ends the task before any download.
					JSONArray cArray = new JSONArray(customImgsJson);
					for(int i=0; i<cArray.length(); i++)
					{
						JSONObject cJObject = cArray.getJSONObject(i);
						String customName = cJObject.getString("custom_name");
						String customImgUrl = cJObject.getString("custom_img");
						
						if(customName != null)
						{
							// Only names equal to one of the twenty CUSTOM_NAME constants are
							// queued, each saved under the PREF_CUSTOM_IMAGE key with the same
							// number; any other name is ignored.
							if(customName.equals(AppConfig.CUSTOM_NAME_1))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_1, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_2))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_2, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_3))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_3, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_4))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_4, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_5))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_5, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_6))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_6, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_7))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_7, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_8))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_8, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_9))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_9, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_10))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_10, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_11))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_11, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_12))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_12, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_13))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_13, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_14))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_14, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_15))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_15, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_16))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_16, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_17))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_17, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_18))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_18, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_19))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_19, toImageName(customImgUrl));
							}
							else if(customName.equals(AppConfig.CUSTOM_NAME_20))
							{
								urlList.add(customImgUrl);
								pref.setString(AppConfig.PREF_CUSTOM_IMAGE_20, toImageName(customImgUrl));
							}
						}
					}
				}
			}
			
			// The start logo is downloaded, but no name for it is written to preferences.
			if(AppConfig.configMap.get(AppConfig.KEY_START_LOGO_IMAGE) != null)
			{
				urlList.add(AppConfig.configMap.get(AppConfig.KEY_START_LOGO_IMAGE));
			}
			
			// Banner slots 0 to 9 are checked in turn; each present banner is queued and its name
			// saved under the PREF_BANNER_IMAGE key with the same number, and an empty slot is
			// skipped.
			BannerList bannerList = BannerList.getInstance();
			BannerList.BannerItem aItem = bannerList.getBanner(0);
			if(aItem != null)
			{
				urlList.add(aItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_0, toImageName(aItem.imageUrl));
			}
			
			BannerList.BannerItem bItem = bannerList.getBanner(1);
			if(bItem != null) 
			{
				urlList.add(bItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_1, toImageName(bItem.imageUrl));
			}
			
			BannerList.BannerItem cItem = bannerList.getBanner(2);
			if(cItem != null) 
			{
				urlList.add(cItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_2, toImageName(cItem.imageUrl));
			}
			
			BannerList.BannerItem dItem = bannerList.getBanner(3);
			if(dItem != null) 
			{
				urlList.add(dItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_3, toImageName(dItem.imageUrl));
			}
			
			BannerList.BannerItem eItem = bannerList.getBanner(4);
			if(eItem != null) 
			{
				urlList.add(eItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_4, toImageName(eItem.imageUrl));
			}
			
			BannerList.BannerItem fItem = bannerList.getBanner(5);
			if(fItem != null) 
			{
				urlList.add(fItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_5, toImageName(fItem.imageUrl));
			}
			
			BannerList.BannerItem gItem = bannerList.getBanner(6);
			if(gItem != null) 
			{
				urlList.add(gItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_6, toImageName(gItem.imageUrl));
			}
			
			BannerList.BannerItem hItem = bannerList.getBanner(7);
			if(hItem != null) 
			{
				urlList.add(hItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_7, toImageName(hItem.imageUrl));
			}
			
			BannerList.BannerItem iItem = bannerList.getBanner(8);
			if(iItem != null) 
			{
				urlList.add(iItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_8, toImageName(iItem.imageUrl));
			}
			
			BannerList.BannerItem jItem = bannerList.getBanner(9);
			if(jItem != null) 
			{
				urlList.add(jItem.imageUrl);
				pref.setString(AppConfig.PREF_BANNER_IMAGE_9, toImageName(jItem.imageUrl));
			}
			
			OutputStream output = null;
			for(int i=0; i<urlList.size(); i++)
			{
				if(urlList.get(i) == null) continue;
				String url = urlList.get(i).trim();
				String fileName = this.toImageName(url);
				
				if(fileName.indexOf("powerapp_") == -1)
				{
					fileName = "powerapp_" + fileName;
				}
				
				String path = this.activity.getFilesDir() + "/" + fileName + ".png";
				
				File localFile = new File(path);
				// A name cut from between the markers can hold "/" and "..", so a file whose
				// canonical path falls outside the files directory is skipped. An IOException from
				// this check is outside the inner try and ends the whole loop.
				if(!this.isInsideDirectory(this.activity.getFilesDir(), localFile))
				{
					continue;
				}
				
				// A malformed address or a network error on one entry is an IOException caught
				// below, so the loop goes on with the next entry.
				try
				{
					// The stream is opened on the untrimmed list entry, while the file name came
					// from the trimmed one.
					InputStream input = new URL(urlList.get(i)).openStream();
					if(input != null)
					{
						output = new FileOutputStream(localFile);
						// Both streams are closed even if copying throws; any existing file at
						// this path is overwritten.
						try { this.copyStream(input, output); }
						finally { input.close(); output.close(); }
					}
				}
				catch (IOException e) { continue; }
			}
		}
		catch(Exception e) { e.printStackTrace(); } 
		
		return null;
	}
	
	private String toImageName(String imgUrl)
	{
		String result = "";
		
		imgUrl = imgUrl.trim();
    	
    	int prefix = imgUrl.indexOf("powerapp_");
    	int postfix = imgUrl.indexOf(".png");
    	
    	// Without the markers, the name runs from the last "/" or to the end of the address.
    	result = imgUrl.substring(prefix < 0 ? imgUrl.lastIndexOf("/") + 1 : prefix, postfix < 0 ? imgUrl.length() : postfix);
    	
    	return result;
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments; the trailing separator keeps
	 * a sibling such as "files2" from matching the base "files".
	 */
	private boolean isInsideDirectory(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Copies one byte per read until read returns -1, then flushes; closing both streams is left
	 * to the caller.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException
	{
		for(int b = input.read(); b != -1; b = input.read())
		{
			output.write(b);
		}
		
		output.flush();
	}
	
	/**
	 * Runs on the UI thread after the background work and notifies the handler whether or not any
	 * image was downloaded.
	 */
	protected void finishDownload(Void result)
	{
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
		}
		
		this.resultHandler.sendEmptyMessage(0);
	}
}
