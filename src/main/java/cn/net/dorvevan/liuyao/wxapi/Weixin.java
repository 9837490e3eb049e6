/*
 * A test screen whose public View-taking methods each exercise one WeChat or server feature:
 * install check, auth request, text, image, mini-program and webpage sharing, a form post and a
 * payment. onCreate registers the app and keeps the IWXAPI in api, so every handler can rely on it
 * being set. Share handlers build a WXMediaMessage, wrap it in a SendMessageToWX.Req aimed at a
 * chat session and send it. postData and wxPay do their network work on a new thread and report
 * through MyToast.
 */
package cn.net.dorvevan.liuyao.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.net.dorvevan.liuyao.HttpUtils;
import cn.net.dorvevan.liuyao.MyToast;
import cn.net.dorvevan.liuyao.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 微信登录、分享与数据发送的测试页面
 */
public class Weixin extends Activity {

	public static Context context;
	private String TAG = "LiuyaoApp";

	/**
	 * Created once in onCreate and shared by every handler, unlike Login, which recreates it on
	 * each tap.
	 */
	private IWXAPI api;

	private void regToWx()
	{
		//通过WXAPIFactory工厂，获取IWXApI的示例
		api = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true);
		//将应用的appid注册到微信
		api.registerApp(WxData.WEIXIN_APP_ID);

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin);
		regToWx();
		
	}
	
	public void wxInstalled(View view)
	{
		Log.d(TAG, "微信注册。。。。");
		if(api.isWXAppInstalled()) {
        Toast.makeText(getBaseContext(), "微信已经安装", Toast.LENGTH_SHORT).show();
    }else{
        Toast.makeText(getBaseContext(), "还没有安装微信", Toast.LENGTH_SHORT).show();
    }
	}

	/**
	 * Sends the same auth request as Login.wxLogin but without the consent, install or network
	 * checks; the reply still goes to WXEntryActivity, which logs the user in on success.
	 */
	public  void wxLogin(View view)
	{
		Log.d(TAG, "微信登录开始。。。。");
		//发送授权登录信息
		final SendAuth.Req req = new SendAuth.Req();
		//应用的作用域，获取个人信息
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		//发送登录
		api.sendReq(req);
	}

	public  void shareText(View view)
	{
		Log.d(TAG, "分享文本。。。。");
	// 初始化一个WXTextObject对象，填写分享的文本内容
    WXTextObject textObj = new WXTextObject();
    textObj.text = "text";

    // 用WXTextObject对象初始化一个WXMediaMessage对象
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = textObj;
    msg.description = "text";

    // 构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    // The millisecond timestamp serves as the transaction id, so two sends within the same
    // millisecond would share one.
    req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
    req.message = msg;
	req.scene = SendMessageToWX.Req.WXSceneSession;

    // 调用api接口发送数据到微信
    api.sendReq(req);
	}

	public  void shareImg(View view)
	{
		Log.d(TAG, "分享图片。。。。");
		new WeixinApi(this).sharePicture(BitmapFactory.decodeResource(getResources(), R.drawable.logo), 1);
	}


	public  void shareMinigrame(View view)
	{
		Log.d(TAG, "分享小程序。。。。");
	//初始化一个WXMiniProgramObject,填充小程序原始id和路径
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "https://www.app-host.example/tool.php"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        miniProgramObj.userName = "YOUR_MINIPROGRAM_ID";     // 小程序原始id
        miniProgramObj.path = "/pages/index/index";            //小程序页面路径
        //用WXMiniProgramObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = "六爻排盘";        // 小程序消息title
        msg.description = "您的好友向您推荐六爻排盘";        // 小程序消息desc

		// The thumbnail is the logo re-encoded as JPEG at quality 80, so a larger logo means a
		// larger thumbData byte array in the message.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
		R.drawable.logo);
        
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        msg.thumbData = baos.toByteArray();   // 小程序消息封面图片
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());  //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;   // 发送到会话
        //调用api接口发送数据到微信
        api.sendReq(req);
	}

	public  void shareWeb(View view)
	{
		Log.d(TAG, "分享网页。。。。");
		// 初始化一个WXWebpageObject对象
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = "https://www.app-host.example/tool.php";
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = "六爻排盘";
        msg.description = "您的好友分享给您一个六爻排盘链接";
        
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.logo);
        
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        msg.thumbData = baos.toByteArray();   // 网页消息缩略图

		// 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        api.sendReq(req);
	}

	//向服务器发送
	public  void postData(View view)
	{
		Log.d(TAG, "向服务器发送数据......");
        // The map is raw-typed; the data entry is a fixed JSON profile string with openid, unionid
        // and profile fields, sent to the server as sample input.
        Map data=new HashMap();
		data.put("name", "张三");
		data.put("data", "{\"openid\":\"test_openid_000001\",\"nickname\":\"张三111(字小明）\",\"sex\":0,\"language\":\"\",\"city\":\"\",\"province\":\"\",\"country\":\"\",\"headimgurl\":\"https:\\/\\/avatar.example\\/132\",\"privilege\":[],\"unionid\":\"test_unionid_000001\"}");

		// data is captured by the runnable, so it must stay effectively final.
		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
							String ret = HttpUtils.postRequest("https://www.app-host.example/app/post.php", data);
							// A null reply shows nothing; only a non-null reply toasts success,
							// and any exception toasts failure.
							if (ret != null)
							{
								Log.d(TAG, ret);
								MyToast.showToast(getApplicationContext(), "发送成功");	
							}
					}
					catch (Exception e)
					{
						Log.d(TAG, "发送失败11");
						MyToast.showToast(getApplicationContext(), "发送失败");	
					}
				}
			}).start();

	}

	public  void wxPay(View view)
	{
		final WeixinApi wxApi = new WeixinApi(this);
		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
							// Any failure lands in the catch and shows a single failure toast,
							// whether the request throws, returns nothing usable or lacks one of
							// the five fields (getString throws JSONException).
							JSONObject json = new JSONObject(HttpUtils.getRequest("https://pay.example/app/getTrade.php?app=liuyao&trade_no=test_trade_000001"));
							wxApi.pay(json.getString("prepayId"), json.getString("partnerId"), json.getString("nonceStr"), json.getString("timeStamp"), json.getString("sign"));
					}
					catch (Exception e)
					{
						MyToast.showToast(getApplicationContext(), "支付请求失败");
					}
				}
			}).start();
	}	


}
