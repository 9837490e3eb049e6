package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.net.dorvevan.liuyao.wxapi.Login;
import cn.net.dorvevan.liuyao.wxapi.WxData;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class SecondaryActivityTest extends AppTestBase {

	private static final String PAGE = "https://www.app-host.example/app_page.php?id=1";

	private ActivityController<SecondaryActivity> controller;
	private SecondaryActivity activity;
	private WebView web;
	private SecondaryActivity.MyJSInterface js;

	private void start() {
		controller = Robolectric.buildActivity(SecondaryActivity.class, new Intent(app(), SecondaryActivity.class).putExtra("url", PAGE)).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.secondWebview);
		js = (SecondaryActivity.MyJSInterface) bridge(web);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.secondTitle)).getText().toString();
	}

	private String lastScript() {
		List<String> scripts = scripts(web);
		return scripts.get(scripts.size() - 1);
	}

	@Test
	public void startShowsTitlesWithoutWwwAndBackGoesErrorHistoryThenClose() {
		start();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		assertTrue(follow(web, PAGE + "&p=2"));
		assertEquals(PAGE + "&p=2", shadowOf(web).getLastLoadedUrl());
		assertTrue(follow(web, "https://other.example/a"));
		assertEquals("https://other.example/a", nextStarted().getDataString());
		pageTitle(web, "六爻排盘");
		assertEquals("六爻排盘", title());
		pageTitle(web, "www.app-host.example/app_page.php");
		assertEquals("六爻排盘", title());

		View errorTV = activity.findViewById(R.id.errorTV2);
		pageTitle(web, "500 Internal Server Error");
		assertShown(errorTV);
		assertGone(web);
		assertEquals("返回", title());
		shadowOf(web).setCanGoBack(true);
		activity.onBackPressed();
		assertGone(errorTV);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		activity.findViewById(R.id.backButton).performClick();
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		activity.findViewById(R.id.backButton).performClick();
		assertTrue(activity.isFinishing());
	}

	/** The WebView provider's reading of a chooser's result, which Robolectric lacks. */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class ChooserResult {
		@Implementation
		protected static Uri[] parseResult(int resultCode, Intent data) {
			return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
		}
	}

	@Test
	@Config(shadows = ChooserResult.class)
	public void errorCodesErrorViewTapFileChooserAndFullScreen() {
		start();
		View errorTV = activity.findViewById(R.id.errorTV2);
		loadError(web, -1, true);
		loadError(web, -2, false);
		assertGone(errorTV);
		loadError(web, -8, true);
		assertShown(errorTV);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertGone(web);
		errorTV.performClick();
		assertTrue(activity.isFinishing());

		start();
		Uri[][] chosen = {null};
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return pick; }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		}));
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri file = Uri.parse("content://files/voice.amr");
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(Arrays.asList(file), Arrays.asList(chosen[0]));

		View video = new View(activity);
		shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
		assertEquals(activity.findViewById(R.id.secondLayout), video.getParent());
		assertGone(activity.findViewById(R.id.secondTitleLayout));
		shadowOf(web).getWebChromeClient().onHideCustomView();
		assertNull(video.getParent());
		assertShown(web);
	}

	@Test
	public void bridgePagesAndLogins() throws Exception {
		Login login = create(Login.class);
		start();
		js.openUrl("https://www.app-host.example/b.php");
		assertEquals("https://www.app-host.example/b.php", nextStarted().getStringExtra("url"));
		Thread bridgeThread = new Thread(() -> js.setTitle("排盘"));
		bridgeThread.start();
		bridgeThread.join();
		idle();
		assertEquals("排盘", title());
		js.clearWeb();
		assertEquals("缓存清理成功", toast());
		assertTrue(shadowOf(web).wasClearCacheCalled());
		js.openBrowser("https://other.example/");
		assertEquals("https://other.example/", nextStarted().getDataString());

		js.mobileLogin("u7", "n7", "k7");
		assertEquals("u7 n7 k7", data().getString("userid", null) + " " + data().getString("unionid", null) + " " + data().getString("userkey", null));
		assertTrue(data().getLong("logintime", 0) > 0);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());

		js.exitLogin();
		assertNull(data().getString("userid", null));
		assertNull(data().getString("userkey", null));
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		start();
		js.home();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void compassReportsEachSensorChange() {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(magnetic);
		start();
		js.openCompass();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{-20, 0, -40}).build());
		assertEquals("javascript:compassChange(90.0)", lastScript());
	}

	@Test
	public void locationAsksPermissionThenReportsLastOrNextFixElseOffersSettings() {
		start();
		js.location();
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		nextStarted();

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		js.location();
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals("javascript:setLocation(31.5,121.25)", lastScript());

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		scripts(web).clear();
		js.location();
		assertEquals("javascript:setLocation(31.5,121.25)", lastScript());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		js.location();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("未开启位置信息，是否前往开启？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void voiceRecordUploadAndPlay() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		start();
		js.voiceRecordReady();
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.RECORD_AUDIO));
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		js.voiceRecordReady();
		assertEquals("javascript:voiceRecordready()", lastScript());

		js.voiceRecordStart();
		waitFor(() -> Boolean.TRUE.equals(ReflectionHelpers.getField(activity, "recordStatus")));
		js.voiceRecordStop();
		File voice = new File((String) ReflectionHelpers.getField(activity, "voiceFileName"));
		try (FileOutputStream out = new FileOutputStream(voice)) {
			out.write("AMR-voice".getBytes("UTF-8"));
		}
		js.voiceUpload(serve("/upload.php", 200, "v1.amr".getBytes("UTF-8")));
		waitFor(() -> scripts(web).contains("javascript:voiceUploadOk('v1.amr')"));
		waitFor(() -> !voice.exists());
		assertTrue(new String(received.get(0), "UTF-8").contains("AMR-voice"));

		js.playVoice(serve("/voice.amr", 200, "AMR".getBytes("UTF-8")));
		waitFor(() -> scripts(web).contains("javascript:voicePlayReady()"));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return scripts(web).contains("javascript:voicePlayStop()");
		});
		js.stopVoice();

		js.playVoice(serve("/missing.amr", 404, new byte[0]));
		waitFor(() -> "语音加载失败".equals(toast()));

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		js.voiceUpload(serve("/upload2.php", 200, new byte[0]));
		assertEquals("网络上传失败", toast());
	}

	@Test
	public void shareWXSendsTheSnapshotAsMiniProgramWebOrPicture() {
		WeChatShadow.installed = true;
		start();
		idle();
		js.shareWX(1, 1, "gh_mini", "标题", "描述");
		js.shareWX(2, 1, "", "标题", "描述");
		js.shareWX(2, 2, "", "标题", "描述");
		js.shareWX(3, 2, "", "", "");
		assertEquals(4, WeChatShadow.sent.size());
		SendMessageToWX.Req mini = (SendMessageToWX.Req) WeChatShadow.sent.get(0);
		WXMiniProgramObject program = (WXMiniProgramObject) mini.message.mediaObject;
		assertEquals("gh_mini", program.userName);
		assertEquals("/pages/show/index?url=" + Uri.encode("https://www.app-host.example/page.php?id=1"), program.path);
		assertEquals("标题", mini.message.title);
		assertNotNull(mini.message.thumbData);
		assertEquals(SendMessageToWX.Req.WXSceneSession, mini.scene);
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WeChatShadow.sent.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		Bitmap thumb = BitmapFactory.decodeByteArray(chat.message.thumbData, 0, chat.message.thumbData.length);
		assertEquals(300, thumb.getWidth());
		assertEquals(300, thumb.getHeight());
		assertEquals("https://www.app-host.example/page.php?id=1", ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WeChatShadow.sent.get(2)).scene);
		SendMessageToWX.Req picture = (SendMessageToWX.Req) WeChatShadow.sent.get(3);
		assertTrue(((WXImageObject) picture.message.mediaObject).imageData.length > 0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, picture.scene);
	}

	@Test
	public void payWXHandsTheOrderToWeChatAndPayOkFollowsOnlyAPaidResult() throws Exception {
		WeChatShadow.installed = true;
		start();
		js.payWX("");
		waitFor(() -> "参数错误".equals(toast()));
		js.payWX("T1");
		waitFor(() -> WeChatShadow.sent.size() == 1);
		PayReq pay = (PayReq) WeChatShadow.sent.get(0);
		assertTrue(String.join(" ", pay.appId, pay.prepayId, pay.partnerId, pay.nonceStr, pay.timeStamp, pay.packageValue, pay.sign)
				.matches(WxData.WEIXIN_APP_ID + " wx\\w{28} 1000000001 \\p{XDigit}{32} \\d+ Sign=WXPay \\p{XDigit}{32}"));

		controller.pause().resume();
		assertFalse(scripts(web).contains("javascript:payOk()"));
		SecondaryActivity.payResult = 1;
		controller.pause().resume();
		assertTrue(scripts(web).contains("javascript:payOk()"));
		assertEquals(0, SecondaryActivity.payResult);
	}

	@Test
	public void bridgeServicePicturesAndParentUpdate() throws Exception {
		start();
		String image = serveLogo();
		WeChatShadow.installed = true;
		js.sharePicture(image, 1);
		waitFor(() -> WeChatShadow.sent.size() == 1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WeChatShadow.sent.get(0)).scene);
		WeChatShadow.installed = false;
		js.sharePicture(image, 1);
		assertEquals("微信尚未安装，请先安装微信", toast());
		js.sharePicture(serve("/none.png", 404, new byte[0]), 1);
		waitFor(() -> "图片分享失败".equals(toast()));
		js.serviceWX("kf1");
		assertEquals("微信尚未安装，请先安装微信", toast());
		js.savePicture(serve("/none2.png", 404, new byte[0]));
		waitFor(() -> "图片保存失败".equals(toast()));

		ActivityController<SecondaryActivity> parent = controller;
		WebView parentWeb = web;
		parent.pause();
		start();
		js.parentUpdate(5);
		controller.pause();
		parent.resume();
		assertEquals("javascript:resumeUpdate(5)", scripts(parentWeb).get(scripts(parentWeb).size() - 1));
		assertEquals(0, SecondaryActivity.resumeUpdate);
	}
}
