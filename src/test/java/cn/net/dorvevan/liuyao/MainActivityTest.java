package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.net.dorvevan.liuyao.wxapi.Login;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private static final String HOST = "https://www.liuyao-app.example/";
	private static final int[] WEBS = {R.id.web0, R.id.web1, R.id.web2, R.id.web3, R.id.web4};

	private MainActivity start() {
		return launch(MainActivity.class);
	}

	private static WebView web(MainActivity activity, int i) {
		return activity.findViewById(WEBS[i]);
	}

	private static MainActivity.MyJSInterface js(MainActivity activity) {
		return (MainActivity.MyJSInterface) bridge(web(activity, 0));
	}

	private static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString();
	}

	@Test
	public void startSetsCookiesAndLoadsTheHomeTab() {
		data().edit().putString("userid", "u7").putString("userkey", "k7").putString("unionid", "n7").commit();
		MainActivity activity = start();

		assertEquals("易学首页", title(activity));
		assertEquals(HOST + "app_tool.php?mod=index&act=liuyao", shadowOf(web(activity, 0)).getLastLoadedUrl());
		assertShown(web(activity, 0));
		assertGone(web(activity, 1));
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(activity, 4).getSettings().getMixedContentMode());
		String cookies = CookieManager.getInstance().getCookie("www.liuyao-app.example");
		for (String c : new String[]{"app=liuyao", "client=android", "clientVersion=1.0.2", "userid=u7", "userkey=k7", "unionid=n7"}) {
			assertTrue(cookies, cookies.contains(c));
		}
		assertNull(toast());
	}

	@Test
	public void startWithoutNetworkToasts() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals("网络不可用，请检查网络", toast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void tabsLoadOnceShowTitleAndHighlight() {
		MainActivity activity = start();
		String[] urls = {null, "app_study.php", "app_zone.php", "app_mall.php", "app_my.php"};
		String[] titles = {null, "易学课堂", "书籍学习", "易学商城", "用户中心"};
		int[] menus = {0, R.id.bootMenu1, R.id.bootMenu2, R.id.bootMenu3, R.id.bootMenu4};
		int[] titleViews = {0, R.id.bootTitle1, R.id.bootTitle2, R.id.bootTitle3, R.id.bootTitle4};
		for (int i = 1; i < 5; i++) {
			activity.findViewById(menus[i]).performClick();
			assertEquals(HOST + urls[i], shadowOf(web(activity, i)).getLastLoadedUrl());
			assertEquals(titles[i], title(activity));
			assertShown(web(activity, i));
			assertEquals(Color.parseColor("#2bc5c3"), ((TextView) activity.findViewById(titleViews[i])).getCurrentTextColor());
		}
		// 已打开的页不再加载，用户中心每次重新加载并隐藏小红点
		web(activity, 2).loadUrl(HOST + "other");
		web(activity, 4).loadUrl(HOST + "other");
		js(activity).redDot();
		activity.findViewById(R.id.bootMenu2).performClick();
		assertEquals(HOST + "other", shadowOf(web(activity, 2)).getLastLoadedUrl());
		assertShown(activity.findViewById(R.id.redDot));
		activity.findViewById(R.id.bootMenu4).performClick();
		assertEquals(HOST + "app_my.php", shadowOf(web(activity, 4)).getLastLoadedUrl());
		assertGone(activity.findViewById(R.id.redDot));
		activity.findViewById(R.id.bootMenu0).performClick();
		assertEquals("易学首页", title(activity));
	}

	@Test
	public void tabsOneAndThreeWaitFiveDaysFromTheFirstStart() {
		long before = System.currentTimeMillis();
		MainActivity first = start();
		assertGone(first.findViewById(R.id.bootMenu1));
		assertGone(first.findViewById(R.id.bootMenu3));
		long firstTime = data().getLong("FirstTime", 0);
		assertTrue(firstTime >= before);
		assertFalse(CookieManager.getInstance().getCookie("www.liuyao-app.example").contains("appReady=1"));

		start();
		assertEquals(firstTime, data().getLong("FirstTime", 0));

		data().edit().putLong("FirstTime", before - 6 * 24 * 3600 * 1000L).commit();
		MainActivity later = start();
		assertShown(later.findViewById(R.id.bootMenu1));
		assertShown(later.findViewById(R.id.bootMenu3));
		assertTrue(CookieManager.getInstance().getCookie("www.liuyao-app.example").contains("appReady=1"));
	}

	@Test
	public void dailySignInOnlyWhenLoggedInAndOnceADay() throws Exception {
		start();
		assertNull(data().getString("loginDate", null));

		data().edit().putString("userid", "u7").putString("loginDate", "20000101").commit();
		start();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(today, data().getString("loginDate", null));
		waitFor(() -> AppServers.received.size() == 1);
		start();
		Thread.sleep(300);
		assertEquals(Arrays.asList("GET www.liuyao-app.example/appLogin.php?userid=u7&date=" + today), AppServers.received);
	}

	@Test
	public void errorTitlesAndCodesShowTheErrorViewWhichReloads() {
		MainActivity activity = start();
		WebView web0 = web(activity, 0);
		View webError = activity.findViewById(R.id.webError);
		pageTitle(web0, "六爻排盘");
		loadError(web0, -1, true);
		loadError(web0, -2, false);
		assertGone(webError);

		for (String bad : new String[]{"400 Bad Request", "404", "500", "网页无法打开", "error"}) {
			pageTitle(web0, bad);
			assertEquals(bad, View.VISIBLE, webError.getVisibility());
			assertGone(web0);
			webError.performClick();
			assertGone(webError);
		}
		assertShown(web0);
		assertEquals(HOST + "app_tool.php?mod=index&act=liuyao", shadowOf(web0).getLastLoadedUrl());
		loadError(web0, -2, true);
		assertShown(webError);

		// 出错后返回键关闭页面，而不是回到桌面
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksAndDownloads() {
		MainActivity activity = start();
		WebView web0 = web(activity, 0);
		assertTrue(follow(web0, "tel:10086"));
		assertEquals("tel:10086", nextStarted().getDataString());

		assertTrue(follow(web0, HOST + "app_book.php"));
		assertEquals(HOST + "app_book.php", shadowOf(web0).getLastLoadedUrl());
		assertNull(nextStarted());

		for (String outside : new String[]{"https://other.example/a", "http://www.liuyao-app.example/a"}) {
			assertTrue(follow(web0, outside));
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(outside, intent.getDataString());
		}

		shadowOf(web0).getDownloadListener().onDownloadStart(HOST + "a.pdf", "", "", "application/pdf", 1);
		assertEquals(HOST + "a.pdf", nextStarted().getDataString());
	}

	@Test
	public void bridgeScreenCalls() {
		MainActivity activity = start();
		MainActivity.MyJSInterface js = js(activity);

		js.openUrl(HOST + "a.php");
		Intent open = nextStarted();
		assertEquals(SecondaryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(HOST + "a.php", open.getStringExtra("url"));

		js.clearWeb();
		assertEquals("缓存清理成功", toast());
		assertTrue(shadowOf(web(activity, 3)).wasClearCacheCalled());

		int reloads = shadowOf(web(activity, 4)).getReloadInvocations();
		js.redDot();
		assertShown(activity.findViewById(R.id.redDot));
		assertEquals(reloads + 1, shadowOf(web(activity, 4)).getReloadInvocations());
		js.cancelRedDot();
		assertGone(activity.findViewById(R.id.redDot));

		js.setTitle("排盘");
		assertEquals("排盘", title(activity));
		js.hideTitle();
		assertGone(activity.findViewById(R.id.titleLayout));
		js.showTitle();
		assertShown(activity.findViewById(R.id.titleLayout));

		js.openBrowser("https://other.example/");
		assertEquals("https://other.example/", nextStarted().getDataString());

		js.serviceWX("kf1");
		assertEquals("微信尚未安装，请先安装微信", toast());

		data().edit().putString("userid", "u7").putString("userkey", "k7").putString("unionid", "n7").commit();
		js.exitLogin();
		assertNull(data().getString("userid", null));
		assertNull(data().getString("userkey", null));
		assertEquals("n7", data().getString("unionid", null));
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgePictures() throws Exception {
		MainActivity activity = start();
		String image = serveLogo();
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		js(activity).savePicture(image);
		waitFor(() -> "图片已保存到相册".equals(toast()));
		assertTrue(pictures.listFiles()[0].length() > 0);

		WeChatShadow.installed = true;
		js(activity).sharePicture(image, 2);
		waitFor(() -> WeChatShadow.sent.size() == 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WeChatShadow.sent.get(0)).scene);
		WeChatShadow.installed = false;
		js(activity).sharePicture(image, 1);
		assertEquals("微信尚未安装，请先安装微信", toast());
		js(activity).sharePicture(serve("/gone.png", 404, new byte[0]), 1);
		waitFor(() -> "图片分享失败".equals(toast()));
	}

	@Test
	public void backGoesHomeAndResumeUpdatesEveryPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		for (int i = 0; i < 5; i++) {
			assertTrue(scripts(web(activity, i)).contains("javascript:resumeUpdate()"));
			scripts(web(activity, i)).clear();
		}
		controller.pause().resume();
		for (int i = 0; i < 5; i++) {
			assertEquals(1, scripts(web(activity, i)).size());
		}

		activity.onBackPressed();
		Intent home = nextStarted();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}
}
