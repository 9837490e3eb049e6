/*
 * Wraps the WeChat open SDK so the app can share into WeChat, open a customer-service chat and
 * start a payment. The constructor creates and registers one IWXAPI with the app ID from WxData,
 * and every other method builds a request and passes it to that instance through sendReq. The
 * sharing methods turn a Bitmap into JPEG bytes or take text, wrap it in a WXMediaMessage inside a
 * SendMessageToWX.Req, and choose the chat or timeline scene. The context is kept in a static
 * field that all instances share.
 */
package cn.net.dorvevan.liuyao.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.net.dorvevan.liuyao.ImageUtils;
import cn.net.dorvevan.liuyao.MyToast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

//微信开发api
public class WeixinApi {
	private String TAG = "Redstar";
	public static Context context;
	private IWXAPI api;
	
	public WeixinApi(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(context, WxData.WEIXIN_APP_ID, true);
		api.registerApp(WxData.WEIXIN_APP_ID);

		// A missing WeChat only triggers a toast; the object is still built and later calls still
		// reach sendReq.
		if (!api.isWXAppInstalled()) {
			MyToast.showToast(context, "微信尚未安装，请先安装微信");
		}
	}

	// 小程序分享
	public void shareMiniProgram(String title, String desc, String url, Bitmap bitmap, String userName) {
        // 对url进行编码
		String encodedUrl = Uri.encode(url);
        // 裁剪后的位图
        bitmap = ImageUtils.cropBitmap(bitmap);

		//实例化WXMiniProgramObject对象
		WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
		//这里填写原始id，原始ID在微信公众平台(MP)-设置-基本设置那里
		//1.是否使用正态小程序(0)/测试(1)/体验(2)
		wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
		wxMiniProgramObject.userName = userName;
		wxMiniProgramObject.webpageUrl = url; //兼容低版本的网页链接
		// The raw url goes into webpageUrl, but the path gets the encoded form so its own ?, = and
		// & cannot split the path's query, e.g. "a?b=1&c=2" becomes "a%3Fb%3D1%26c%3D2".
		wxMiniProgramObject.path = "/pages/show/index?url=" + encodedUrl;// 微信小程序显示网页内容
		WXMediaMessage msg = new WXMediaMessage(wxMiniProgramObject);
		msg.title = title;
		msg.description = desc;

        //转换
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The thumbnail is only cropped, not scaled as in shareWeb, and is compressed at JPEG
        // quality 70.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
        msg.thumbData = output.toByteArray();

        // 分享到微信
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the current time in milliseconds, so two requests sent in the same
		// millisecond get the same id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession; //表示发送给朋友，WXSceneTimeline表示分享到朋友圈
		api.sendReq(req);
	}

	public void shareWeb(int mode, String title, String desc, String url, Bitmap bitmap) {
		// 剪切大小
		bitmap = ImageUtils.cropBitmap(bitmap);
		// The image is cropped first and then passed with 300 to scaleBitmap; the JPEG below uses
		// quality 50, lower than in the other sharing methods.
		bitmap = ImageUtils.scaleBitmap(bitmap, 300);

		// 微信消息封装
		WXWebpageObject webpageObject = new WXWebpageObject();
		webpageObject.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpageObject);
		msg.title = title;
		msg.description = desc;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
		msg.thumbData = output.toByteArray();

		// 分享到微信
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Only mode 1 sends to a chat; any other value, such as 0 or 2, shares to the timeline.
		req.scene = (mode == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
		api.sendReq(req);
	}
	public void shareText(String content) {
		//初始化一个WXTextObject对象，填写分享的文本内容
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;

		//用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The same text also fills the message description.
		msg.description = content;

		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;

		//调用api接口发送数据到微信
		api.sendReq(req);
	}
	public void sharePicture(Bitmap bitmap, int mode) {
		//初始化 WXImageObject 和 WXMediaMessage 对象
		WXImageObject imgObj = new WXImageObject();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole bitmap is sent as image data at quality 70, without cropping or scaling.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		imgObj.imageData = baos.toByteArray();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = (mode == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
		api.sendReq(req);
	}
	public void service(String id) {
		// The request is sent only when the installed WeChat's supported API level is above this
		// constant; otherwise the method does nothing and gives no feedback.
		if (api.getWXAppSupportAPI() > Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {    //注意微信版本
			WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
			req.corpId = "YOUR_CORP_ID";
			// The customer-service link is the fixed base URL with the given id appended.
			req.url = "https://work.weixin.qq.com/kfid/" + id;      //客服URL
			api.sendReq(req);
		}
	}
	public void pay(String prepayId, String partnerId, String nonceStr, String timeStamp, String sign) {
		//开启微信支付
		PayReq payRequest = new PayReq();
		// The app ID must be the one registered in the constructor. The other values come from the
		// caller's prepay order, and sign must match them.
		payRequest.appId = WxData.WEIXIN_APP_ID;
		payRequest.prepayId = prepayId;// 预支付订单号
		payRequest.partnerId = partnerId;// 商户号
		payRequest.nonceStr = nonceStr;// 随机串
		// The package field is always the fixed literal "Sign=WXPay".
		payRequest.packageValue = "Sign=WXPay";
		payRequest.timeStamp = timeStamp;// 时间戳
		payRequest.sign = sign;
		api.sendReq(payRequest);
	}
}
