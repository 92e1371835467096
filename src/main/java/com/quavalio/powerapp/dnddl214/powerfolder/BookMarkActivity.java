/*
 * Shows stored bookmarks as a paged list, lets the user select and delete them, and shares one
 * through a hidden web page or a separate sharing screen. onCreate builds the views and the hidden
 * share page, then loadBookmarks reads rows from the push database into the list the adapter
 * shows, and onScroll asks for the next page when the list end comes into view. The Edit,
 * select-all, Delete and Complete buttons all go through onClick, which uses each item's read flag
 * as its selection mark. Share clicks from the adapter open a popup whose entries call share with
 * a numeric target code.
 */
package com.quavalio.powerapp.dnddl214.powerfolder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.dnddl214.MainActivity;
import com.quavalio.powerapp.dnddl214.R;
import com.quavalio.powerapp.dnddl214.ShareActivity;
import com.quavalio.powerapp.database.PushDatabase;
import com.quavalio.powerapp.database.PushItem;
import com.quavalio.powerapp.http.util.AppConfig;
import com.quavalio.powerapp.http.util.AppUtils;
import com.quavalio.powerapp.http.util.CryptoUtil;
import com.quavalio.powerapp.http.util.FontUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BookMarkActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private Context					context;
	private ListView				listView;
	private TextView				editTv;
	private TextView				allCheckTv;
	private TextView				completeTv;
	private TextView				deleteTv;
	private TextView				closeTv;
	private BookmarkAdapter			adapter;
	private ArrayList<PushItem>		bookmarks;
	private PushDatabase			db;
	private Cursor					cursor;
	private boolean					allChecked	= false;
	private boolean					loading;
	/**
	 * Running total of rows read; every non-empty load adds to it and nothing in this class resets
	 * it.
	 */
	private int						loadedCount	= 0;
	/**
	 * Offset for the next page. A refresh that finds rows resets it to 0, and every non-empty load
	 * then adds 10, so two loads of 10 rows leave it at 20.
	 */
	private int						nextOffset	= 0;
	/**
	 * Row count of the last non-empty load. onScroll zeroes it before asking for a page, so a page
	 * that returns no rows leaves it at 0 and paging stops.
	 */
	private int						lastCount	= 0;

	private BookmarkAdapter.ShareListener	shareListener;
	private WebView					shareWebView;

	/**
	 * Receives the results of the share scripts and hands them to handleResult, which does nothing
	 * with them.
	 */
	private ValueCallback<String>	jsCallback	= new ValueCallback<String>() {
													public void handleResult(String result) {
													}

													@Override
													public void onReceiveValue(String result) {
														handleResult(result);
													};
												};

	@SuppressWarnings("deprecation")
	private void initViews() {
		TextView titleTv = (TextView) findViewById(R.id.bookmarkActivity_titleTv);
		titleTv.setText(AppUtils.getLocalizedString(context, R.string.bookmarkActivity_titleTxt));

		TextView tvEmptyMessage = (TextView) findViewById(R.id.bookmarkActivity_tvEmptyMessage);
		tvEmptyMessage.setText(AppUtils.getLocalizedString(context, R.string.bookmarkActivity_emptyTxt));

		listView = (ListView) findViewById(R.id.bookmarkActivity_listView);
		// The activity listens to scrolling so that onScroll can load further pages.
		listView.setOnScrollListener(this);

		editTv = (TextView) findViewById(R.id.bookmarkActivity_tvEdit);
		editTv.setOnClickListener(this);

		allCheckTv = (TextView) findViewById(R.id.bookmarkActivity_tvAllCheck);
		allCheckTv.setOnClickListener(this);

		deleteTv = (TextView) findViewById(R.id.bookmarkActivity_tvDelete);
		deleteTv.setOnClickListener(this);

		completeTv = (TextView) findViewById(R.id.bookmarkActivity_tvComplete);
		completeTv.setOnClickListener(this);

		closeTv = (TextView) findViewById(R.id.bookmarkActivity_tvClose);
		closeTv.setOnClickListener(this);

		shareWebView = (WebView) findViewById(R.id.bookmarkActivity_share_webview);
		// The user agent is set before the share page loads so that the page's requests already
		// carry the device suffix.
		setUserAgent();
		shareWebView.getSettings().setJavaScriptEnabled(true);
		shareWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("intent:")) {
					int start = url.indexOf("#Intent;");
					// Without the "#Intent;" marker the WebView loads the URL itself.
					if (start < 0) {
						return false;
					}
					String scheme = url.substring("intent:".length(), start);
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)));
					}
					catch (ActivityNotFoundException exception) {
						start = start + "#Intent;".length();
						int end = url.indexOf(";end;");
						if (end < 0)
							end = url.length();
						String packageName = url.substring(start, end).replaceAll("package=", "");
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}

					return true;
				}

				try {
					// URLs outside AppConfig.BASE_URL open through an external VIEW intent. URLs
					// under it are also reported as handled, so the WebView never navigates away
					// from the share page.
					if (url.indexOf(AppConfig.BASE_URL) == -1) {

						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}

					return true;
				}
				catch (Exception ex) {
					// When starting the activity throws, the two scheme prefixes checked here lead
					// to the store page of their app. Any other URL returns false and is loaded by
					// the WebView.
					if (url.startsWith("kakaolink")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
					}
					else if (url.startsWith("kakaostory")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story")));
					}
					else {
						return false;
					}
				}
				return true;
			}
		});

		shareWebView.setWebChromeClient(new WebChromeClient() {
		});

		// Loaded once. The share scripts in share call functions of this page, so types 0 and 1
		// depend on it having loaded.
		shareWebView.loadUrl(AppConfig.BASE_URL + "m/share.html");
		// The adapter receives this listener in loadBookmarks, so initViews must run before the
		// first load, as onCreate does.
		shareListener = new BookmarkAdapter.ShareListener() {
			@Override
			public void onShareClick(final PushItem item, View v) {
				View shareView = LayoutInflater.from(context).inflate(R.layout.share_view, null);
				final PopupWindow shareWindow = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				shareWindow.setBackgroundDrawable(new ColorDrawable(0));
				int[] location = new int[2];
				v.getLocationInWindow(location);

				// The popup is placed at the clicked view's window x and 42 dp above its top; at
				// 320 dpi that is 84 px above.
				shareWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - (int) dpToPx(42));
				LinearLayout kakao_linear = (LinearLayout) shareView.findViewById(R.id.kakao_linear);
				LinearLayout story_linear = (LinearLayout) shareView.findViewById(R.id.story_linear);
				LinearLayout facebook_linear = (LinearLayout) shareView.findViewById(R.id.facebook_linear);
				LinearLayout tw_linear = (LinearLayout) shareView.findViewById(R.id.tw_linear);
				LinearLayout insta_linear = (LinearLayout) shareView.findViewById(R.id.insta_linear);

				// An entry is hidden when its config value is the string "false". Each key must be
				// present in configMap, because equals is called on its value directly.
				if (AppConfig.configMap.get(AppConfig.KAKAO_SHARE_ENABLED).equals("false"))
					kakao_linear.setVisibility(View.GONE);

				if (AppConfig.configMap.get(AppConfig.FACEBOOK_SHARE_ENABLED).equals("false"))
					facebook_linear.setVisibility(View.GONE);
				if (AppConfig.configMap.get(AppConfig.TWITTER_SHARE_ENABLED).equals("false"))
					tw_linear.setVisibility(View.GONE);

				if (AppConfig.configMap.get(AppConfig.STORY_SHARE_ENABLED).equals("false"))
					story_linear.setVisibility(View.GONE);

				if (AppConfig.configMap.get(AppConfig.INSTAGRAM_SHARE_ENABLED).equals("false"))
					insta_linear.setVisibility(View.GONE);

				// The first entry is also hidden when its app key is empty, since share type 0
				// passes that key to the page script.
				if (AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY).isEmpty())
					kakao_linear.setVisibility(View.GONE);

				// The codes 0 to 4 given to share select its branch.
				kakao_linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 0);
					}

				});

				story_linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 1);
					}

				});

				facebook_linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 2);
					}
				});

				tw_linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 3);
					}

				});
				insta_linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 4);
					}
				});

			}
		};
	}

	private float dpToPx(float n) {
		// Converts dp to px by densityDpi / 160; at 480 dpi, 42 dp becomes 126 px.
		return n * (getResources().getDisplayMetrics().densityDpi / 160.0f);
	}

	/**
	 * The item's title serves as subject and text, its message as the shared URL, and its image
	 * URL as the picture. Types 0 and 1 run a script in the share WebView, while 2 and 3 open
	 * ShareActivity with a web share address in the "url" extra.
	 */
	private void share(PushItem item, int type) {

		String subject = item.getTitle();
		String text = item.getTitle() + "\n";
		String title = item.getTitle() + "\n";
		String img_url = item.getImageUrl();
		String url = item.getMessage();

		AppUtils.log(AppUtils.LogLevel.ERROR, "mShareURL :" + url);
		AppUtils.log(AppUtils.LogLevel.ERROR, "mShareImg :" + img_url);
		String evaluateScript = null;

		if (type == 0) {

			// A non-empty image URL selects the image script, otherwise the text script. Both pass
			// the app key, the encoded title with its newline, the encoded subject, and the URL
			// twice.
			if (img_url != null && !img_url.isEmpty()) {

				String encoded_text = title;

				String encoded_title = subject;
				// If encoding fails, the raw strings are used.
				try {
					encoded_text = URLEncoder.encode(title, "UTF-8");
					encoded_title = URLEncoder.encode(subject, "UTF-8");

				}
				catch (Exception ex) {
					ex.printStackTrace();
					encoded_title = subject;
					encoded_text = title;
				}
				// The values sit inside single-quoted script literals. URLEncoder turns a quote
				// into %27, and escapeJsString escapes the URLs, so no value can close a literal
				// early. Width and height are fixed at 200.
				evaluateScript = "javascript:sendToImg('" + AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY) + "','" + encoded_text + "','" + encoded_title + "','" + escapeJsString(img_url) + "','" + 200 + "','" + 200
						+ "','" + escapeJsString(url) + "','" + escapeJsString(url) + "')";
			}
			else {
				String encoded_text = title;

				String encoded_title = subject;
				try {
					encoded_text = URLEncoder.encode(title, "UTF-8");
					encoded_title = URLEncoder.encode(subject, "UTF-8");
				}
				catch (Exception ex) {
					ex.printStackTrace();
					encoded_title = subject;
					encoded_text = title;
				}

				evaluateScript = "javascript:sendToText('" + AppConfig.configMap.get(AppConfig.KAKAO_APP_KEY) + "','" + encoded_text + "','" + encoded_title + "','" + escapeJsString(url) + "','" + escapeJsString(url) + "')";

			}
			AppUtils.evaluateScript(shareWebView, evaluateScript, jsCallback);
		}
		else if (type == 1) {

			// The story script gets the encoded subject in three slots, with the URL first and the
			// image URL last.
			String encoded_text = subject;
			String encoded_title = subject;
			String encoded_content = subject;
			try {
				encoded_text = URLEncoder.encode(subject, "UTF-8");
				encoded_title = URLEncoder.encode(subject, "UTF-8");
				encoded_content = URLEncoder.encode(subject, "UTF-8");
			}
			catch (Exception ex) {
				ex.printStackTrace();
				encoded_title = subject;
				encoded_content = subject;
				encoded_text = subject;
			}

			evaluateScript = "javascript:send_kakao_story('" + escapeJsString(url) + "','" + encoded_text + "','" + encoded_title + "','" + encoded_content + "','" + escapeJsString(img_url) + "')";

			AppUtils.evaluateScript(shareWebView, evaluateScript, jsCallback);
		}
		else if (type == 2) {
			try {
				Intent intent = new Intent(context, ShareActivity.class);
				// The URL is encoded once as the u parameter of the sharer address.
				intent.putExtra("url", "https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(url, "UTF-8"));
				startActivity(intent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (type == 3) {
			try {
				String encoded_title = text;
				String encoded_url = url;

				// Below KITKAT the text and URL are encoded once; from KITKAT on they are encoded
				// twice. The trailing newline becomes %0A on the first pass and %250A on the
				// second.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					encoded_title = URLEncoder.encode(text, "UTF-8");
					encoded_url = URLEncoder.encode(url, "UTF-8");
				}
				else {
					encoded_title = URLEncoder.encode(URLEncoder.encode(text, "UTF-8"), "UTF-8");
					encoded_url = URLEncoder.encode(URLEncoder.encode(url, "UTF-8"), "UTF-8");
				}
				// The encoded URL follows the encoded text inside the one text parameter.
				evaluateScript = "https://www.twitter.com/share?text=" + encoded_title + encoded_url;
				Intent intent = new Intent(context, ShareActivity.class);
				intent.putExtra("url", evaluateScript);
				startActivity(intent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.:/?=&,;@!*()~".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Edit mode shows select-all, Delete and Complete, and normal mode shows Edit and Close. The
	 * adapter is then redrawn so that rows show or hide their selection marks.
	 */
	private void setEditMode(boolean isEdit) {
		if (isEdit) {
			editTv.setVisibility(View.GONE);
			allCheckTv.setVisibility(View.VISIBLE);
			deleteTv.setVisibility(View.VISIBLE);
			completeTv.setVisibility(View.VISIBLE);
			closeTv.setVisibility(View.GONE);
		}
		else {
			editTv.setVisibility(View.VISIBLE);
			allCheckTv.setVisibility(View.GONE);
			deleteTv.setVisibility(View.GONE);
			completeTv.setVisibility(View.GONE);
			closeTv.setVisibility(View.VISIBLE);
		}
		adapter.setEditMode(isEdit);
		adapter.notifyDataSetChanged();
	}
	/**
	 * The device suffix and marker are appended only when the user agent does not already end with
	 * the marker, so repeated calls do not stack them.
	 */
	private void setUserAgent() {
		String userAgent = shareWebView.getSettings().getUserAgentString();
		AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent before: " + shareWebView.getSettings().getUserAgentString());
		if (userAgent.endsWith(";powerapp_build_20160615; mallapp")) {
			AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent : " + shareWebView.getSettings().getUserAgentString());
		}
		else {
			shareWebView.getSettings().setUserAgentString(userAgent + ";" + buildUserAgentSuffix() + ";powerapp_build_20160615; mallapp");
			AppUtils.log(AppUtils.LogLevel.ERROR, "User-Agent after: " + shareWebView.getSettings().getUserAgentString());
		}
	}
	/**
	 * Encrypts the device id with CryptoUtil. Any of the listed exceptions is printed and leaves
	 * the id empty, which gives an empty suffix; line breaks are removed so the value stays on one
	 * header line.
	 */
	private String buildUserAgentSuffix() {
		String deviceId = "";
		try {
			deviceId = CryptoUtil.encrypt(AppUtils.getDeviceId(this), "ENCRYPTION_KEY_PLACEHOLDER");
		}
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		catch (BadPaddingException e) {
			e.printStackTrace();
		}
		String uniqueID = "";

		if (!deviceId.isEmpty()) {
			uniqueID = "PowerApp_" + deviceId;
		}

		return uniqueID.replace("\n", "");
	}
	/**
	 * Must run after initViews, which assigns the five button fields.
	 */
	private void initFonts() {
		Typeface typeface = FontUtils.getTypeface(context, FontUtils.FontType.TITLE_FONT);
		editTv.setTypeface(typeface);
		allCheckTv.setTypeface(typeface);
		completeTv.setTypeface(typeface);
		deleteTv.setTypeface(typeface);
		closeTv.setTypeface(typeface);
	}

	/**
	 * loading stays true for the whole call, so onScroll cannot start a second load while this one
	 * runs.
	 */
	public void loadBookmarks(int offset, boolean isRefresh) {
		loading = true;
		// The list and adapter are created once on the first call and reused afterwards, with new
		// rows added to the same list.
		if (adapter == null) {
			bookmarks = new ArrayList<PushItem>();
			adapter = new BookmarkAdapter(context, bookmarks, shareListener);
			listView.setAdapter(adapter);
		}

		// A fresh database is opened on every load and closed with its cursor; the delete handler
		// reopens this instance.
		db = new PushDatabase(this);
		db.open();
		cursor = null;
		cursor = db.queryBookmarks(offset);

		int count = cursor.getCount();

		// An empty refresh clears the list and shows the empty message. An empty paging load
		// leaves the list and offsets unchanged.
		if (count == 0) {
			if (isRefresh) {
				bookmarks.clear();
				listView.setVisibility(View.GONE);
				TextView tvEmptyMessage = (TextView) findViewById(R.id.bookmarkActivity_tvEmptyMessage);
				tvEmptyMessage.setVisibility(View.VISIBLE);
			}
			db.close();
		}
		else {
			// A refresh that finds rows restarts paging from offset 0 with an empty list.
			if (isRefresh) {
				nextOffset = 0;
				if (bookmarks != null && bookmarks.size() > 0)
					bookmarks.clear();
			}
			TextView tvEmptyMessage = (TextView) findViewById(R.id.bookmarkActivity_tvEmptyMessage);
			tvEmptyMessage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// Each row becomes a PushItem: bookmark_title becomes the title, bookmark_url the
			// message that share uses as the URL, and bookmark_imgurl the image URL.
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				String title = cursor.getString(cursor.getColumnIndex("bookmark_title"));
				String message = cursor.getString(cursor.getColumnIndex("bookmark_url"));
				String imageUrel = cursor.getString(cursor.getColumnIndex("bookmark_imgurl"));

				PushItem bookmarkItem = new PushItem();
				bookmarkItem.setId(id);
				bookmarkItem.setTitle(title);
				bookmarkItem.setMessage(message);
				bookmarkItem.setImageUrl(imageUrel);
				bookmarks.add(bookmarkItem);
			}

			loadedCount = loadedCount + count;
			db.close();
			adapter.setItems(bookmarks);
			lastCount = count;
			// The offset grows by a fixed 10, whatever count is.
			nextOffset = nextOffset + 10;
		}
		cursor.close();
		// Clicking Complete after every load, deletes included, leaves edit mode and clears all
		// selections.
		completeTv.performClick();
		loading = false;
	}

	/**
	 * Loads the URL into MainActivity's static WebView, so that WebView must exist, then closes
	 * this screen.
	 */
	public void openUrl(String url) {
		MainActivity.mainWebView.loadUrl(url);
		finish();
	}

	@Override
	public void onClick(View v) {
		Toast toast;
		switch (v.getId()) {
			case R.id.bookmarkActivity_tvEdit:
				// Edit mode is refused with a toast while there are no bookmarks.
				if (bookmarks == null || bookmarks.size() == 0) {
					toast = Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.bookmarkActivity_emptyTxt), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				setEditMode(true);
				break;

			case R.id.bookmarkActivity_tvAllCheck:
				// Select-all flips allChecked, swaps the checkbox icon, and copies the new state
				// into every item's read flag, which serves as the selection mark.
				allChecked = !allChecked;
				if (allChecked)
					((TextView) findViewById(R.id.bookmarkActivity_tvAllCheck)).setText(R.string.fontAwesome_selectedCheckSquare);
				else
					((TextView) findViewById(R.id.bookmarkActivity_tvAllCheck)).setText(R.string.fontAwesome_emptySquare);

				for (int i = 0; i < bookmarks.size(); i++)
					bookmarks.get(i).setRead(allChecked);

				adapter.notifyDataSetChanged();
				break;

			case R.id.bookmarkActivity_tvDelete:
				// Collects the ids of items whose read flag is set, and shows a toast instead when
				// none are set.
				ArrayList<Integer> bookmarkIds = new ArrayList<Integer>();
				PushItem bookmark;
				int count = bookmarks.size();
				for (int i = 0; i < count; i++) {
					bookmark = bookmarks.get(i);
					if (bookmark.isRead())
						bookmarkIds.add(bookmark.getId());
				}

				count = bookmarkIds.size();
				if (count == 0) {
					toast = Toast.makeText(context, AppUtils.getLocalizedString(context, R.string.bookmarkActivity_selectDeleteTxt), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				// Reopens the instance that the last load created, deletes each selected id, then
				// reloads from offset 0 as a refresh.
				db.open();
				for (int i = 0; i < count; i++)
					db.deleteBookmark(bookmarkIds.get(i));
				db.close();
				Toast.makeText(context, count + AppUtils.getLocalizedString(context, R.string.bookmarkActivity_deleteCompleteTxt), Toast.LENGTH_SHORT).show();
				loadBookmarks(0, true);
				break;

			case R.id.bookmarkActivity_tvComplete:
				setEditMode(false);
				// allChecked is set to true so that the select-all click below flips it to false,
				// unchecking every item and showing the empty square.
				allChecked = true;
				allCheckTv.performClick();
				break;

			case R.id.bookmarkActivity_tvClose:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powerfolder_activity_bookmark);
		context = this;
		initViews();
		initFonts();
		loadBookmarks(0, true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading)
			return;

		// Fires when the last item is visible; with 10 items, 6 visible and the first at 4, 10 - 6
		// <= 4 holds.
		if (totalItemCount != 0 && totalItemCount - visibleItemCount <= firstVisibleItem) {
			// A first page of 7 rows leaves nextOffset at 10, more than 7, so no further page is
			// requested.
			if (bookmarks == null || nextOffset > bookmarks.size())
				return;

			// Zeroing lastCount first keeps repeated scroll callbacks from requesting the same
			// page again.
			if (nextOffset > 0 && lastCount > 0) {
				lastCount = 0;
				loadBookmarks(nextOffset, false);
			}
		}
	}
}
