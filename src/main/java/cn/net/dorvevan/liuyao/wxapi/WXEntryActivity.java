/*
 * Receives WeChat's callbacks for auth and share requests and turns a successful auth into an app
 * login. On an OK auth reply it starts a worker thread that trades the code for an access token,
 * fetches the WeChat user profile and posts it to the app server. If the server returns a userid,
 * it stores userid, unionid, userkey and logintime in the "data" preferences, opens MainActivity
 * and finishes Login.loginActivity. Other outcomes log or toast and finish this activity.
 */
package cn.net.dorvevan.liuyao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.net.dorvevan.liuyao.HttpUtils;
import cn.net.dorvevan.liuyao.MainActivity;
import cn.net.dorvevan.liuyao.MyToast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理微信登录与分享的回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private String TAG = "LiuyaoApp";

	private IWXAPI WXapi;
	private static final int RETURN_MSG_TYPE_LOGIN = ConstantsAPI.COMMAND_SENDAUTH; // 登录
	private static final int RETURN_MSG_TYPE_SHARE = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX; // 分享

	private Handler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "WXEntry运行了.....");

		WXapi = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true);
		// handleIntent parses the SDK result from the launching intent and calls onReq or onResp
		// on this handler.
		WXapi.handleIntent(getIntent(), this);		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback when the activity is reused.
		setIntent(intent);
		WXapi.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req)
	{
		Log.d(TAG, "onReq: " + req);
		// Requests coming from WeChat are only logged, and the activity closes straight away.
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp)
	{			
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:// 用户同意
			switch (resp.getType())
			{
			case RETURN_MSG_TYPE_LOGIN:
				// The cast holds because RETURN_MSG_TYPE_LOGIN is the SendAuth command type.
				String code = ((SendAuth.Resp) resp).code;	
				final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WxData.WEIXIN_APP_ID
						+ "&secret=" + WxData.APP_SECRET
						+ "&code=" + code //
						+ "&grant_type=authorization_code";

				// Network calls run off the main thread. Failure toasts number the step that
				// failed: 4 for a null token reply or one without unionid, 2 for a null profile, 1
				// for a server reply without userid, and 3 for any JSON or other exception.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{							
							String ret = HttpUtils.getRequest(url);							
							if (ret != null)
							{

								try { 
                                    JSONObject openJsonObj = new JSONObject(ret);
									if(openJsonObj.has("unionid")){
										String unionid = openJsonObj.getString("unionid");
										String openid = openJsonObj.getString("openid");
										String access_token = openJsonObj.getString("access_token");
										String loginurl = "https://api.weixin.qq.com/sns/userinfo?access_token="
											+ access_token+"&openid="+openid;
										String WXUser = HttpUtils.getRequest(loginurl);
										
										if(WXUser != null){
									       Log.d(TAG, WXUser);
										   Map data=new HashMap();
										   data.put("WXUser",WXUser);
										   String loginRet = HttpUtils.postRequest("https://www.app-host.example/appLogin.php", data);
										   if(loginRet != ""){
											  JSONObject LoginObj = new JSONObject(loginRet);
											  // The activity is finished before the reply is
											  // inspected, so every path past this point ends with
											  // this screen closing; a status of "0" shows the
											  // server's message and stops there.
											  finish();
											  if(LoginObj.has("status")){
												String status=LoginObj.getString("status");
												String message=LoginObj.getString("message");
												if(status.equals("0")){
													finish();
													MyToast.showToast2(getApplicationContext(), message);	
													return;
												}
											  }

											  if(LoginObj.has("userid")){
												String userid=LoginObj.getString("userid");
												String userkey=LoginObj.getString("userkey");
												SharedPreferences setting = getSharedPreferences("data", MODE_PRIVATE);
												SharedPreferences.Editor editor = setting.edit();
												editor.putString("userid", userid);
												editor.putString("unionid", unionid);
												editor.putString("userkey", userkey);
												editor.putLong("logintime", System.currentTimeMillis());
												// commit writes synchronously on this worker thread,
												// before MainActivity starts; Login reads logintime
												// on its next start to pre-tick the consent box.
												editor.commit(); 

												Intent intent = new Intent();
												intent.setClass(WXEntryActivity.this, MainActivity.class);
												startActivity(intent);
												if(Login.loginActivity != null){
													Login.loginActivity.finish();
												}
											  }else{
												finish();
												MyToast.showToast2(getApplicationContext(), "登录失败1");	
												}
										   }
										}else{
											finish();
											MyToast.showToast2(getApplicationContext(), "登录失败2");	
										}
									}else{
										finish();
										MyToast.showToast2(getApplicationContext(), "登录失败4");
									}
								}catch (JSONException e) { 
									e.printStackTrace();
									finish();
									MyToast.showToast2(getApplicationContext(), "登录失败3");
								}
							}else{
								finish();
								MyToast.showToast2(getApplicationContext(), "登录失败4");
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							finish();
							MyToast.showToast2(getApplicationContext(), "登录失败3");	
						}
					}
				}).start();

				break;

			case RETURN_MSG_TYPE_SHARE:
				Log.d(TAG, "分享成功");
				finish();
				break;
			}
			break;

		// 用户取消、拒绝或请求失败
		case BaseResp.ErrCode.ERR_USER_CANCEL:
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		case BaseResp.ErrCode.ERR_COMM:
		case BaseResp.ErrCode.ERR_SENT_FAILED:

			// Cancel, denial and send errors are only logged, split by whether the failed request
			// was a share; no toast is shown.
			if (RETURN_MSG_TYPE_SHARE == resp.getType())
			{
				Log.d(TAG, "分享失败");
				

			}
			else
			{
				Log.d(TAG, "登录失败");
				
			}
			finish();
			break;

		default:
			break;
		}
	}
}
