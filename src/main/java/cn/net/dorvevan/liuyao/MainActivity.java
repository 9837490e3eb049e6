/*
 * Hosts five tabbed WebViews and switches between them from the bottom menu; each tab is tied by
 * index to one entry of webUrls and webTitle. onCreate seeds cookies from the saved "data"
 * preferences and records the first launch time, which decides whether menus 1 and 3 appear. It
 * then fires a once-a-day check-in request on a background thread, sets up every WebView through
 * initWeb, and opens tab 0 through focusMenu. webStatus and currentID are shared by focusMenu,
 * occurError, handleError and onBackPressed, and only the visible tab is swapped for the error
 * view. Pages call back into the activity through MyJSInterface.
 */
package cn.net.dorvevan.liuyao;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.dorvevan.liuyao.wxapi.Login;
import cn.net.dorvevan.liuyao.wxapi.WeixinApi;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	/**
	 * Sent to the site as the clientVersion cookie on every launch.
	 */
	private String clientVersion = BuildConfig.VERSION_NAME; //客户端版本

	private TextView winTitle, bootIcon0, bootIcon1, bootIcon2, bootIcon3, bootIcon4;
	private TextView bootTitle0, bootTitle1, bootTitle2, bootTitle3, bootTitle4;
	private TextView redDot, webError;
	private LinearLayout bootMenu1, bootMenu3;
	private RelativeLayout titleLayout;

	private WebView web0, web1, web2, web3, web4;
	private String appDomain = "www.liuyao-app.example";
	private String[] webUrls = {
			"https://" + appDomain + "/app_tool.php?mod=index&act=liuyao",
			"https://" + appDomain + "/app_study.php",
			"https://" + appDomain + "/app_zone.php",
			"https://" + appDomain + "/app_mall.php",
			"https://" + appDomain + "/app_my.php"};
	/**
	 * Load state per tab, indexed like webUrls: 0 means never loaded, 1 means loaded or loading,
	 * and -1 means the last load failed. focusMenu reloads any tab whose entry is not 1.
	 */
	private int[] webStatus = {0, 0, 0, 0, 0};
	private String[] webTitle = {"易学首页", "易学课堂", "书籍学习", "易学商城", "用户中心"};
	/**
	 * Read by occurError to decide whether a failure is shown now or only recorded for later.
	 */
	private int currentID = 0; //当前活动的是几号WebView

	/**
	 * One dialog is shared by all five WebViews, so progress callbacks from any tab can show or
	 * dismiss it.
	 */
	private Loading loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setLightMode();

		//初始化效果参数
		winTitle = findViewById(R.id.mainTitle);
		titleLayout = findViewById(R.id.titleLayout);
		bootMenu1 = findViewById(R.id.bootMenu1);
		bootMenu3 = findViewById(R.id.bootMenu3);
		webError = findViewById(R.id.webError);

		loading = new Loading(this, R.style.LoadingDialog);

		//共享数据准备
		// 获取数据
		SharedPreferences sharedWeb = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Null when no login has been saved; the daily check-in below is skipped in that case.
		final String userid = sharedWeb.getString("userid", null);
		String userkey = sharedWeb.getString("userkey", null);
		String unionid = sharedWeb.getString("unionid", null);

		//清理cookie 设置cookie
		CookieManager.getInstance().removeAllCookies(null);
		// Every cookie is removed first, so only the values set below reach the site, and they are
		// rebuilt from preferences on each launch.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(appDomain, "app=liuyao");
		cookieManager.setCookie(appDomain, "client=android");
		cookieManager.setCookie(appDomain, "clientVersion=" + clientVersion);
		cookieManager.setCookie(appDomain, "userid=" + userid);
		cookieManager.setCookie(appDomain, "userkey=" + userkey);
		cookieManager.setCookie(appDomain, "unionid=" + unionid);

		//替换状态
		Date date = new Date();
		// 0 is the default for a missing key, so it marks the very first launch.
		long firstTime = sharedWeb.getLong("FirstTime", 0);
		if (firstTime == 0) { //首次启动，记录时间
			firstTime = date.getTime();
			sharedWeb.edit().putLong("FirstTime", firstTime).commit();
		}
		// 432000000 ms is 5 × 24 × 3600 × 1000, which is five days. Until then, menus 1 and 3 keep
		// the visibility set in the layout and no appReady cookie is sent.
		if (date.getTime() - firstTime > 432000000) { //首次时间是否已超过5天
			bootMenu1.setVisibility(View.VISIBLE);
			bootMenu3.setVisibility(View.VISIBLE);
			cookieManager.setCookie(appDomain, "appReady=1"); //客户端安装准备标志，已经存在了5天
		}

		// Writes the cookies above to persistent storage before any WebView starts loading.
		cookieManager.flush(); //同步cookie

		//登录签到
		SimpleDateFormat fmt = new SimpleDateFormat();
		fmt.applyPattern("yyyyMMdd");
		// An eight-digit year-month-day string, compared as plain text with the stored loginDate.
		final String today = fmt.format(date);
		final String loginDate = sharedWeb.getString("loginDate", null);
		// loginDate is saved before the request starts, so a second launch on the same day skips
		// the check-in even while the request is still running.
		if (!(today.equals(loginDate)) && (userid != null)) { //如果今天还没签到过,而且已经登陆
			SharedPreferences.Editor editor = sharedWeb.edit();
			editor.putString("loginDate", today);
			editor.commit();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String dataUrl = "https://" + appDomain + "/appLogin.php?userid=" + userid + "&date=" + today;
						HttpUtils.getRequest(dataUrl);
					} catch (Exception e) {
						e.printStackTrace();
						// Removing the key lets the next launch try the check-in again.
						sharedWeb.edit().remove("loginDate").commit(); //签到失败，下次启动再签
					}
				}
			}).start();
		}

		// The icon font from assets is applied to the five menu icons and the red dot.
		Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");

		bootIcon0 = findViewById(R.id.bootIcon0);
		bootIcon1 = findViewById(R.id.bootIcon1);
		bootIcon2 = findViewById(R.id.bootIcon2);
		bootIcon3 = findViewById(R.id.bootIcon3);
		bootIcon4 = findViewById(R.id.bootIcon4);

		bootTitle0 = findViewById(R.id.bootTitle0);
		bootTitle1 = findViewById(R.id.bootTitle1);
		bootTitle2 = findViewById(R.id.bootTitle2);
		bootTitle3 = findViewById(R.id.bootTitle3);
		bootTitle4 = findViewById(R.id.bootTitle4);

		redDot = findViewById(R.id.redDot);

		bootIcon0.setTypeface(iconfont);
		bootIcon1.setTypeface(iconfont);
		bootIcon2.setTypeface(iconfont);
		bootIcon3.setTypeface(iconfont);
		bootIcon4.setTypeface(iconfont);
		redDot.setTypeface(iconfont);

		//WebView初始化
		web0 = findViewById(R.id.web0);
		web1 = findViewById(R.id.web1);
		web2 = findViewById(R.id.web2);
		web3 = findViewById(R.id.web3);
		web4 = findViewById(R.id.web4);

		// Each view gets its own index, so its callbacks report errors against the right webStatus
		// slot.
		initWeb(web0, 0);
		initWeb(web1, 1);
		initWeb(web2, 2);
		initWeb(web3, 3);
		initWeb(web4, 4);

		//默认打开首页
		focusMenu(0);

		//检查网络
		if (!NetworkUtil.isNetworkAvailable(this)) {
			MyToast.showToast2(getApplicationContext(), "网络不可用，请检查网络");
		}
	}

	/**
	 * Configures one WebView and binds every listener to webId rather than to currentID. This is
	 * how a failure in a hidden tab can be told apart from one in the visible tab.
	 */
	private void initWeb(final WebView wb, final int webId) {
		//WebView初始化
		WebSettings webSettings = wb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setBlockNetworkImage(false);
		webSettings.setTextZoom(100);

		//mixedContent不允许https加载http资源
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Below API 21 the platform default for mixed content is left unchanged.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		//屏蔽长按事件
		wb.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning true consumes the long press, so the WebView's own selection and
				// context menu never appear.
				return true;
			}
		});

		//下载链接交给外部应用打开
		class MWebViewDownLoadListener implements DownloadListener {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {
				// Nothing is downloaded inside the WebView; the URL goes to whichever app handles
				// ACTION_VIEW for it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		wb.setDownloadListener(new MWebViewDownLoadListener());

		wb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Matching is by substring, so any title containing one of these strings is
				// treated as a failure, for example "Error 404".
				if (title.contains("400") || title.contains("404") || title.contains("500") || title.contains("网页无法打开") || title.contains("error")) {
					occurError(webId);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100. Above 50 the shared dialog is dismissed, and at 50
				// or below it is shown again, whichever tab reports the progress.
				if (newProgress > 50) {
					loading.dismiss();
				} else {
					loading.show();
				}
			}

		});

		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API 23以上精细处理
					int errorCode = error.getErrorCode();
					// ERROR_UNKNOWN is -1 and the specific WebViewClient error codes are below it.
					// The main-frame check keeps failed images or scripts from replacing the whole
					// page.
					if (errorCode < ERROR_UNKNOWN && request.isForMainFrame()) {
						occurError(webId);
					}
				} else { //API 23以下不能精细处理
					occurError(webId);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// From API 23 the request-based overload above handles errors, so this one acts
				// only below that level and a failure is not reported twice.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //API 23以下只回调此方法
					occurError(webId);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Phone links are handed to the dialer through ACTION_VIEW.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (isAppUrl(url)) {
					view.loadUrl(url);
					return true;
				} else {
					// Any other URL, including plain http on the app host, goes to an external
					// app. If no app can take it, the exception is logged and the tap does
					// nothing. Every branch returns true, so the WebView never navigates on its
					// own.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});

		// Each view gets its own interface instance carrying its index; pages reach it as the
		// global object webviewJS.
		wb.addJavascriptInterface(new MyJSInterface(webId), "webviewJS");
	}

	//是否为本应用站点的页面
	private boolean isAppUrl(String url) {
		// True only for https URLs whose host matches appDomain, ignoring case; the path is not
		// compared.
		return NetworkUtil.isSameSite(url, "https://" + appDomain);
	}

	//各个按钮响应
	public void menu0(View view) {
		// Each of menu0 to menu4 switches to the tab with the same index.
		focusMenu(0);
	}

	public void menu1(View view) {
		focusMenu(1);
	}

	public void menu2(View view) {
		focusMenu(2);
	}

	public void menu3(View view) {
		focusMenu(3);
	}

	public void menu4(View view) {
		focusMenu(4);
		// Opening tab 4 also hides the badge that MyJSInterface.redDot shows.
		redDot.setVisibility(View.GONE); //到了个人页面就隐藏小红点
	}

	//发生错误时处理
	private void occurError(int webId) {
		if (webId != currentID) { //未显示的页面出错：只标记，切换到它时重新加载
			webStatus[webId] = -1;
			return;
		}

		//隐藏所有Web
		web0.setVisibility(View.GONE);
		web1.setVisibility(View.GONE);
		web2.setVisibility(View.GONE);
		web3.setVisibility(View.GONE);
		web4.setVisibility(View.GONE);

		//加载空白页面
		switch (currentID) {
			case 0:
				web0.loadData("", "text/html", "utf-8");
				break;
			case 1:
				web1.loadData("", "text/html", "utf-8");
				break;
			case 2:
				web2.loadData("", "text/html", "utf-8");
				break;
			case 3:
				web3.loadData("", "text/html", "utf-8");
				break;
			case 4:
				web4.loadData("", "text/html", "utf-8");
				break;
		}
		// With -1 set, focusMenu or handleError loads the real URL again; the empty data above
		// replaces the failed page in the meantime.
		webStatus[currentID] = -1; //标记为错误状态

		//显示错误页面
		webError.setVisibility(View.VISIBLE);
	}

	//切换激活菜单
	private void focusMenu(int menuId) {
		//停止动画
		loading.dismiss();

		//当前是否已经被打开过
		currentID = menuId; //激活当前页
		// Both 0 (never loaded) and -1 (failed) lead to a fresh load. For example, tab 2 that
		// failed while hidden holds -1 and is reloaded when picked.
		if (webStatus[menuId] != 1) { //未打开
			webStatus[menuId] = 1;
			switch (menuId) {
				case 0:
					web0.loadUrl(webUrls[menuId]);
					break;
				case 1:
					web1.loadUrl(webUrls[menuId]);
					break;
				case 2:
					web2.loadUrl(webUrls[menuId]);
					break;
				case 3:
					web3.loadUrl(webUrls[menuId]);
					break;
				case 4:
					web4.loadUrl(webUrls[menuId]);
					break;
			}
			webError.setVisibility(View.GONE);
		} else {
			// Tab 4 is reloaded every time it is picked again; the other tabs keep their current
			// page.
			if (menuId == 4) {
				web4.loadUrl(webUrls[menuId]); //刷新用户中心
			}
			webError.setVisibility(View.GONE);
		}

		//导航菜单过渡
		winTitle.setText(webTitle[menuId]);

		//色彩设置/焦点切换
		web0.setVisibility(View.GONE);
		web1.setVisibility(View.GONE);
		web2.setVisibility(View.GONE);
		web3.setVisibility(View.GONE);
		web4.setVisibility(View.GONE);

		web0.onPause();
		web1.onPause();
		web2.onPause();
		web3.onPause();
		web4.onPause();

		// All icons and labels are reset to grey, and only the chosen index is highlighted in the
		// switch below.
		bootIcon0.setTextColor(Color.parseColor("#444444"));
		bootIcon1.setTextColor(Color.parseColor("#444444"));
		bootIcon2.setTextColor(Color.parseColor("#444444"));
		bootIcon3.setTextColor(Color.parseColor("#444444"));
		bootIcon4.setTextColor(Color.parseColor("#444444"));

		bootTitle0.setTextColor(Color.parseColor("#444444"));
		bootTitle1.setTextColor(Color.parseColor("#444444"));
		bootTitle2.setTextColor(Color.parseColor("#444444"));
		bootTitle3.setTextColor(Color.parseColor("#444444"));
		bootTitle4.setTextColor(Color.parseColor("#444444"));

		switch (menuId) {
			case 0:
				bootIcon0.setTextColor(Color.parseColor("#2bc5c3"));
				bootTitle0.setTextColor(Color.parseColor("#2bc5c3"));
				web0.setVisibility(View.VISIBLE);
				web0.onResume();
				break;
			case 1:
				bootIcon1.setTextColor(Color.parseColor("#2bc5c3"));
				bootTitle1.setTextColor(Color.parseColor("#2bc5c3"));
				web1.setVisibility(View.VISIBLE);
				web1.onResume();
				break;
			case 2:
				bootIcon2.setTextColor(Color.parseColor("#2bc5c3"));
				bootTitle2.setTextColor(Color.parseColor("#2bc5c3"));
				web2.setVisibility(View.VISIBLE);
				web2.onResume();
				break;
			case 3:
				bootIcon3.setTextColor(Color.parseColor("#2bc5c3"));
				bootTitle3.setTextColor(Color.parseColor("#2bc5c3"));
				web3.setVisibility(View.VISIBLE);
				web3.onResume();
				break;
			case 4:
				bootIcon4.setTextColor(Color.parseColor("#2bc5c3"));
				bootTitle4.setTextColor(Color.parseColor("#2bc5c3"));
				web4.setVisibility(View.VISIBLE);
				web4.onResume();
				break;
		}
	}

	//刷新按钮
	public void handleError(View view) {
		// Called from the error view. Setting 1 before the load lets a new failure during the load
		// set -1 again through occurError.
		webStatus[currentID] = 1; //标记为已打开
		switch (currentID) {
			case 0:
				web0.loadUrl(webUrls[0]);
				// Only the current view is made visible again; occurError left the others hidden.
				web0.setVisibility(View.VISIBLE);
				break;
			case 1:
				web1.loadUrl(webUrls[1]);
				web1.setVisibility(View.VISIBLE);
				break;
			case 2:
				web2.loadUrl(webUrls[2]);
				web2.setVisibility(View.VISIBLE);
				break;
			case 3:
				web3.loadUrl(webUrls[3]);
				web3.setVisibility(View.VISIBLE);
				break;
			case 4:
				web4.loadUrl(webUrls[4]);
				web4.setVisibility(View.VISIBLE);
				break;
		}
		webError.setVisibility(View.GONE);
	}

	//状态栏着色
	private void setLightMode() {
		// Below API 23, the status bar and navigation bar keep the theme's colours.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(Color.parseColor("#f3f3f3"));
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			getWindow().setNavigationBarColor(Color.parseColor("#f3f3f3"));
		}
	}

	@Override
	public void onBackPressed() {
		// When the current tab has loaded, back sends the user to the home screen, so the activity
		// and its WebViews stay alive. After an error (-1), the default handling finishes the
		// activity.
		if (webStatus[currentID] > 0) { //已经读取过
			showDesktop();
		} else {
			super.onBackPressed();
		}
	}

	//显示桌面
	private void showDesktop() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the views are destroyed; each WebView is destroyed before
		// super.onDestroy.
		loading.dismiss();
		//Web变量摧毁
		web0.destroy();
		web1.destroy();
		web2.destroy();
		web3.destroy();
		web4.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, each of the five pages has its resumeUpdate function called, and the
		// returned values are ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				web0.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
				web1.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
				web2.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
				web3.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
				web4.evaluateJavascript("javascript:resumeUpdate()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void WXService(String kfid) {
		WeixinApi wApi = new WeixinApi(this);
		wApi.service(kfid);
	}

	private void pictureSave(String url) {
		ImageUtils.savePicture(this, url);
	}

	private void pictureShare(final String url, final int shareTo) {
		// The share helper is built with the application context because it is used from the
		// worker thread below.
		final WeixinApi wApi = new WeixinApi(getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The image is fetched off the main thread; a null result is treated as failure.
				// MyToast re-posts the failure message to the main thread.
				Bitmap image = ImageUtils.getURLimage(url);
				if (image == null) {
					MyToast.showToast(getApplicationContext(), "图片分享失败");
				} else {
					wApi.sharePicture(image, shareTo);
				}
			}
		}).start();
	}

	//js通信
	class MyJSInterface {
		private int webID = 0;

		public MyJSInterface(int webId) {
			webID = webId;
		}

		//JS通信接口 open
		@JavascriptInterface
		public void openUrl(final String url) {
			// Opens SecondaryActivity with the page-supplied URL as the "url" extra.
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SecondaryActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		//JS通信接口 clear
		@JavascriptInterface
		public void clearWeb() {
			// @JavascriptInterface methods run on a WebView background thread, so view work is
			// posted with runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clears cache, history and form data in all five views, not only the calling
					// one.
					web0.clearCache(true);
					web0.clearHistory();
					web0.clearFormData();

					web1.clearCache(true);
					web1.clearHistory();
					web1.clearFormData();

					web2.clearCache(true);
					web2.clearHistory();
					web2.clearFormData();

					web3.clearCache(true);
					web3.clearHistory();
					web3.clearFormData();

					web4.clearCache(true);
					web4.clearHistory();
					web4.clearFormData();

					MyToast.showToast(getApplicationContext(), "缓存清理成功");
				}
			});

		}

		//JS通信接口 显示小红点
		@JavascriptInterface
		public void redDot() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					redDot.setVisibility(View.VISIBLE);
					// Besides showing the badge, tab 4 is reloaded so its content matches.
					web4.reload();
				}
			});
		}

		//JS通信接口 消除小红点
		@JavascriptInterface
		public void cancelRedDot() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					redDot.setVisibility(View.GONE);
				}
			});
		}

		//JS通信接口 设置标题
		@JavascriptInterface
		public void setTitle(final String title) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					winTitle.setText(title);
				}
			});
		}

		//JS通信接口 隐藏标题
		@JavascriptInterface
		public void hideTitle() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					titleLayout.setVisibility(View.GONE);
				}
			});
		}

		//JS通信接口 显示标题
		@JavascriptInterface
		public void showTitle() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					titleLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		//JS通信接口 打开外部浏览器
		@JavascriptInterface
		public void openBrowser(String url) {
			// Opens the page-supplied URL in whichever external app handles ACTION_VIEW for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		//JS通信接口 退出登陆
		@JavascriptInterface
		public void exitLogin() {
			// Only userid and userkey are removed; unionid, FirstTime and loginDate stay stored.
			SharedPreferences sharedWeb = getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedWeb.edit();
			editor.remove("userid");
			editor.remove("userkey");
			editor.commit();

			Intent intent = new Intent();
			intent.setClass(MainActivity.this, Login.class);
			startActivity(intent);
			// Finishing this activity also runs onDestroy, which destroys all five WebViews.
			finish();
		}

		//JS通信接口 微信客服
		@JavascriptInterface
		public void serviceWX(final String kfid) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A new WeixinApi is created on each call and given kfid unchanged.
					WXService(kfid);
				}
			});
		}

		//JS通信接口 保存图片到相册
		@JavascriptInterface
		public void savePicture(final String url) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pictureSave(url);
				}
			});

		}

		//JS通信接口 分享图片到微信
		@JavascriptInterface
		public void sharePicture(final String url, final int shareTo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// shareTo is passed through to WeixinApi.sharePicture without checks.
					pictureShare(url, shareTo);
				}
			});

		}
	}

}
