/*
 * Robolectric tests drive the app's sign-in screen, its two WeChat reply activities, a WeChat test
 * page and WeixinApi, then check what each shows, stores, opens or sends. Helpers from AppTestBase
 * build activities, return the next started intent or null, read the latest toast, let queued work
 * run and poll until a condition holds. WeChatShadow keeps every request sent to WeChat once a
 * test sets installed. AppServers answers the app's network calls, so a test that stops it sees
 * the offline path.
 */
package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.net.dorvevan.liuyao.wxapi.Login;
import cn.net.dorvevan.liuyao.wxapi.WXEntryActivity;
import cn.net.dorvevan.liuyao.wxapi.WXPayEntryActivity;
import cn.net.dorvevan.liuyao.wxapi.WeixinApi;
import cn.net.dorvevan.liuyao.wxapi.Weixin;

import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WxapiTest extends AppTestBase {

	/**
	 * Base of the terms, privacy and mobile sign-in pages; each expected URL appends a page name
	 * to it.
	 */
	private static final String TERMS = "https://www.app-host.example/app/";

	/**
	 * Throws NullPointerException when nothing was started, so it is used only where a page must
	 * have opened.
	 */
	private static String openedUrl() {
		return nextStarted().getStringExtra("url");
	}

	@Test
	public void loginTermsDialogAndAgreementGate() {
		Login login = create(Login.class);
		// Creating Login shows the terms dialog, so the latest dialog is that one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("服务条款和隐私协议提示", shadowOf(dialog).getTitle().toString());
		TextView message = dialog.findViewById(android.R.id.message);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) message.getText();
		// Spans come back in text order: the first is the service terms, the second the privacy
		// terms.
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("《服务条款》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertEquals("《隐私协议》", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
		spans[0].onClick(message);
		assertEquals(TERMS + "service.php?id=liuyao", openedUrl());
		spans[1].onClick(message);
		assertEquals(TERMS + "privacy.php?id=liuyao", openedUrl());

		CheckBox box = login.findViewById(R.id.checkBox);
		box.setChecked(true);
		// Declining unticks the box even after it was ticked, and closes the dialog; idle lets the
		// click's work run first.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(box.isChecked());
		assertFalse(dialog.isShowing());

		// With the box unticked, WeChat sign-in only toasts and mobile sign-in starts nothing.
		login.findViewById(R.id.wxLogin).performClick();
		assertEquals("请阅读并同意服务协议", toast());
		login.findViewById(R.id.mobileLogin).performClick();
		assertNull(nextStarted());

		box.setChecked(true);
		login.findViewById(R.id.mobileLogin).performClick();
		assertEquals(TERMS + "mobileLogin.php", openedUrl());
		// The box is ticked, but installed is false here, so the real SDK reports no WeChat and
		// the install prompt is toasted.
		login.findViewById(R.id.wxLogin).performClick();
		assertEquals("您还没有安装微信,请先安装微信", toast());
		login.findViewById(R.id.showAgree1).performClick();
		assertEquals(TERMS + "service.php?id=liuyao", openedUrl());
		login.findViewById(R.id.showAgree2).performClick();
		assertEquals(TERMS + "privacy.php?id=liuyao", openedUrl());
	}

	@Test
	public void storedLoginTicksTheBoxAndWxLoginNeedsANetwork() {
		WeChatShadow.installed = true;
		// A stored login time of 5 is set before the screen is built; after the terms are
		// accepted, the box is expected to be ticked.
		data().edit().putLong("logintime", 5).commit();
		Login login = create(Login.class);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(((CheckBox) login.findViewById(R.id.checkBox)).isChecked());

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		login.findViewById(R.id.wxLogin).performClick();
		assertEquals("网络不可用，请检查网络", toast());
		// Offline, the request never reaches WeChat.
		assertTrue(WeChatShadow.sent.isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		login.findViewById(R.id.wxLogin).performClick();
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatShadow.sent.get(0)).scope);
	}

	@Test
	public void loginReplyIsTradedElseToastsAndShareReplyCloses() throws Exception {
		Login login = create(Login.class);
		WXEntryActivity entry = create(WXEntryActivity.class);
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.errCode = 0;
		auth.code = "c1";
		// Code c1 goes through the stub: the token exchange yields unionid u_c1, and appLogin
		// issues a userid and userkey. The test then expects these values and a login time to be
		// stored, both activities to finish, and MainActivity to open. waitFor is used because
		// this finishes only after the network work.
		entry.onResp(auth);
		waitFor(login::isFinishing);
		assertTrue(entry.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("u_c1", data().getString("unionid", null));
		assertNotNull(data().getString("userid", null));
		assertNotNull(data().getString("userkey", null));
		assertTrue(data().getLong("logintime", 0) > 0);

		// The stub answers an empty code with error 40029; the app is expected to toast 登录失败4.
		auth.code = "";
		entry = create(WXEntryActivity.class);
		entry.onResp(auth);
		waitFor(() -> "登录失败4".equals(toast()));
		assertTrue(entry.isFinishing());

		// With the servers stopped the exchange fails as offline, giving 登录失败3, and Login stays
		// open.
		AppServers.stop();
		login = create(Login.class);
		create(WXEntryActivity.class).onResp(auth);
		waitFor(() -> "登录失败3".equals(toast()));
		assertFalse(login.isFinishing());

		// A share reply, success (0) or cancel (-2), only closes the entry.
		for (int code : new int[]{0, -2}) {
			WXEntryActivity share = create(WXEntryActivity.class);
			SendMessageToWX.Resp reply = new SendMessageToWX.Resp();
			reply.errCode = code;
			share.onResp(reply);
			assertTrue(share.isFinishing());
		}
	}

	@Test
	public void payReplyMarksSuccessElseToasts() {
		// Only code 0 sets payResult to 1 with no toast; -2 and -1 toast " 支付失败", leading space
		// included, and leave it 0. The toast reset keeps an earlier toast from counting.
		for (int code : new int[]{-2, -1, 0}) {
			ShadowToast.reset();
			WXPayEntryActivity pay = create(WXPayEntryActivity.class);
			PayResp reply = new PayResp();
			reply.errCode = code;
			pay.onResp(reply);
			assertTrue(pay.isFinishing());
			assertEquals(code == 0 ? null : " 支付失败", toast());
			assertEquals(code == 0 ? 1 : 0, SecondaryActivity.payResult);
		}
		// payResult is static, so it is put back to 0 for later tests.
		SecondaryActivity.payResult = 0;
	}

	@Test
	public void weixinTestPage() throws Exception {
		WeChatShadow.installed = true;
		Weixin page = launch(Weixin.class);
		page.findViewById(R.id.wxInstalled).performClick();
		assertEquals("微信已经安装", toast());
		for (int id : new int[]{R.id.wxLogin, R.id.shareText, R.id.shareMinigrame, R.id.shareWeb, R.id.shareImg, R.id.wxPay}) {
			page.findViewById(id).performClick();
		}
		// The six taps send in button order; waitFor covers the pay request, whose prepayId comes
		// from the stub's order.
		waitFor(() -> WeChatShadow.sent.size() == 6);
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatShadow.sent.get(0)).scope);
		assertEquals("text", ((WXTextObject) ((SendMessageToWX.Req) WeChatShadow.sent.get(1)).message.mediaObject).text);
		SendMessageToWX.Req mini = (SendMessageToWX.Req) WeChatShadow.sent.get(2);
		assertEquals("/pages/index/index", ((WXMiniProgramObject) mini.message.mediaObject).path);
		SendMessageToWX.Req web = (SendMessageToWX.Req) WeChatShadow.sent.get(3);
		assertEquals("https://www.app-host.example/tool.php", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
		// The page's thumbnail is expected to decode to a 96-pixel width.
		assertEquals(96, BitmapFactory.decodeByteArray(web.message.thumbData, 0, web.message.thumbData.length).getWidth());
		SendMessageToWX.Req img = (SendMessageToWX.Req) WeChatShadow.sent.get(4);
		assertTrue(img.message.mediaObject instanceof WXImageObject);
		assertEquals(SendMessageToWX.Req.WXSceneSession, img.scene);
		assertTrue(((PayReq) WeChatShadow.sent.get(5)).prepayId.startsWith("wx"));

		page.findViewById(R.id.postData).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		// The second request the stub logged must be the post carrying the test openid.
		assertTrue(AppServers.received.get(1).matches("POST www.app-host.example/app/post.php .*test_openid_000001.*"));
		AppServers.stop();
		// With the servers stopped, fetching the pay order fails and the failure is toasted.
		page.findViewById(R.id.wxPay).performClick();
		waitFor(() -> "支付请求失败".equals(toast()));
	}

	@Test
	public void weixinApiServiceAboveTheThreshold() {
		WeChatShadow.installed = true;
		WeixinApi api = new WeixinApi(app());
		// Building WeixinApi with WeChat reported installed shows no toast.
		assertNull(toast());
		api.service("kf1");
		assertEquals("https://work.weixin.qq.com/kfid/kf1", ((WXOpenCustomerServiceChat.Req) WeChatShadow.sent.get(0)).url);
		// The default 0x28001000 is 671092736, and with it service sends a request. Lowering the
		// level to 671090490 makes service send nothing, so the list still holds one request.
		WeChatShadow.supportApi = 671090490;
		api.service("kf2");
		assertEquals(1, WeChatShadow.sent.size());
	}
}
