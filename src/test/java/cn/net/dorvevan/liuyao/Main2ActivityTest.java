package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Main2ActivityTest extends AppTestBase {

	private static final String BASE = "https://www.app-host.example/appIndex.php?android=1.9";

	private Main2Activity activity;
	private WebView web;

	private void start() {
		activity = launch(Main2Activity.class);
		web = activity.findViewById(R.id.webview);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.mainTitle1)).getText().toString();
	}

	@Test
	public void startLoadsTheBasePageWithItsTitleAndTheLoadingDialog() {
		start();
		assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		assertTrue(ShadowDialog.getLatestDialog() instanceof Loading);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pageTitle(web, "六爻排盘");
		assertEquals("六爻排盘", title());
	}

	@Test
	public void errorsShowErrorViewWhichGoesBackOrReloads() {
		start();
		View errorTV = activity.findViewById(R.id.errorTV);
		loadError(web, -1, true);
		loadError(web, -2, false);
		assertGone(errorTV);
		pageTitle(web, "404 Not Found");
		assertShown(errorTV);
		assertGone(web);
		assertEquals("热卜", title());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertGone(web);

		errorTV.performClick();
		assertGone(errorTV);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		loadError(web, -6, true);
		assertShown(errorTV);
		shadowOf(web).setCanGoBack(true);
		errorTV.performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// 出错时返回键关闭页面
		pageTitle(web, "error");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksDownloadsFullScreenVideoAndOrientation() {
		start();
		assertTrue(follow(web, "tel:10086"));
		assertEquals("tel:10086", nextStarted().getDataString());
		assertTrue(follow(web, BASE + "&p=2"));
		assertEquals(BASE + "&p=2", shadowOf(web).getLastLoadedUrl());
		assertNull(nextStarted());
		assertTrue(follow(web, "https://other.example/a"));
		assertEquals("https://other.example/a", nextStarted().getDataString());
		shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/a.apk", "", "", "", 1);
		assertEquals("https://other.example/a.apk", nextStarted().getDataString());

		View video = new View(activity);
		boolean[] hidden = {false};
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(activity.findViewById(R.id.mainLayout1), video.getParent());
		assertGone(web);
		assertGone(activity.findViewById(R.id.titleLayout1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		chrome.onHideCustomView();
		assertNull(video.getParent());
		assertTrue(hidden[0]);
		assertShown(web);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		Configuration config = new Configuration();
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(config);
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(config);
		flags = activity.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
	}

	@Test
	public void bridgeAndBack() {
		start();
		Main2Activity.MyJSInterface js = (Main2Activity.MyJSInterface) bridge(web);
		js.openUrl("https://www.app-host.example/a.php");
		Intent open = nextStarted();
		assertEquals(SecondaryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("https://www.app-host.example/a.php", open.getStringExtra("url"));
		js.clearWeb();
		assertEquals("缓存清理成功", toast());
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		js.setTitle("排盘");
		assertEquals("排盘", title());
		js.hideTitle();
		assertGone(activity.findViewById(R.id.titleLayout1));
		js.showTitle();
		assertShown(activity.findViewById(R.id.titleLayout1));
		js.openBrowser("https://other.example/");
		assertEquals("https://other.example/", nextStarted().getDataString());

		activity.onBackPressed();
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}
}
