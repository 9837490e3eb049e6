/*
 * Shows the login screen: a consent checkbox plus a terms-and-privacy dialog whose two tappable
 * spans open the terms pages in SecondaryActivity. Both login buttons refuse to go on until the
 * box is checked. The WeChat path registers the app, checks that WeChat is installed and the
 * network is up, shows a loading dialog and sends an auth request. WXEntryActivity handles the
 * reply and uses the static loginActivity to close this screen on success. The checkbox starts
 * ticked when the shared "data" preferences hold a logintime written by an earlier successful
 * login.
 */
package cn.net.dorvevan.liuyao.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.net.dorvevan.liuyao.AlertDialogUtils;
import cn.net.dorvevan.liuyao.Loading;
import cn.net.dorvevan.liuyao.MyToast;
import cn.net.dorvevan.liuyao.NetworkUtil;
import cn.net.dorvevan.liuyao.R;
import cn.net.dorvevan.liuyao.SecondaryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class Login extends Activity {
	public static Context context;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance;
	 * WXEntryActivity finishes it after a successful login, so Back does not return here.
	 */
	public static Activity loginActivity;

	private String TAG = "LiuyaoApp";
    /**
     * Null until regToWx runs, which happens on each wxLogin tap that passes the consent check.
     */
    private IWXAPI api;
	private void regToWx()
	{
		//通过WXAPIFactory工厂，获取IWXApI的示例
		api = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true);
		//将应用的appid注册到微信
		api.registerApp(WxData.WEIXIN_APP_ID);

	}

	private CheckBox agreeCheckBox;
	private Loading loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		agreeCheckBox = findViewById(R.id.checkBox);
		loading = new Loading(this, R.style.LoadingDialog);
		loginActivity = this;
		
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
	    long logintime = settings.getLong("logintime", 0);
	    // A stored logintime above 0 means a past login; a fresh install reads the default 0 and
	    // leaves the box unchecked.
	    if (logintime>0) {
	    	agreeCheckBox.setSelected(true);
		    agreeCheckBox.setChecked(true);
		} 

		String str1 = "欢迎您使用本应用，我们根据相关法律制定了用户《服务条款》和《隐私协议》，请您在点击同意之前仔细阅读，并充分理解相关条款。我们将严格按照上述协议为您提供服务，保护您的信息安全。";
		SpannableStringBuilder spannable1 = new SpannableStringBuilder(str1);
		//设置协议跳转信息
		// 设置需要跳转页面字符串的字体颜色等
		ClickableSpan clickableSpan1 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				goService();
			}
			// 更改字体颜色
			@Override
			public void updateDrawState(TextPaint ds) {
				//添加高亮字体
				ds.setColor(Color.parseColor("#3072F6"));//设置文件颜色
				ds.setUnderlineText(false);//去掉下划线
			}
		};
		ClickableSpan clickableSpan2 = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						goPrivacy();

					}
					// 更改字体颜色
					@Override
					public void updateDrawState(TextPaint ds) {
						//添加高亮字体
						ds.setColor(Color.parseColor("#3072F6"));//设置文件颜色
						ds.setUnderlineText(false);//去掉下划线
					}
				};			
		// Offsets are char indices into str1, with the end exclusive, so any edit to the text
		// shifts which characters the two spans cover.
		spannable1.setSpan(clickableSpan1,22,28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//第二个参数是起始为止，第三个参数结束位置
		spannable1.setSpan(clickableSpan2,29,35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		//显示协议信息对话框
		AlertDialogUtils instance = AlertDialogUtils.getInstance();
		instance.showConfirmDialog(Login.this, 2, "服务条款和隐私协议提示", spannable1);
		// Declining the dialog unticks the box, so a user who declines must tick it again before
		// either login button works.
		instance.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
		
			@Override
			public void onPositiveButtonClick(AlertDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onNegativeButtonClick(AlertDialog dialog) {
				agreeCheckBox.setChecked(false);
				dialog.dismiss();
				
			}
		});
	}

	/**
	 * Order matters: consent, then install check, then network check. Loading is shown only when
	 * the request is about to go out, and onResume hides it again when the user comes back from
	 * WeChat.
	 */
	public  void wxLogin(View view)
	{
		if(!agreeCheckBox.isChecked()) {
	    		MyToast.showToast2(getApplicationContext(), "请阅读并同意服务协议");	
	    		return;
	       }

		regToWx();	
		if(api.isWXAppInstalled()) {
		if(!NetworkUtil.isNetworkAvailable(this)){
			MyToast.showToast2(getApplicationContext(), "网络不可用，请检查网络");
				return;
		}
		loading.show();
		Log.d(TAG, "微信登录开始。。。。");
		//发送授权登录信息
		final SendAuth.Req req = new SendAuth.Req();
		//应用的作用域，获取个人信息
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		//发送登录
		api.sendReq(req);
	}else{
        Toast.makeText(getBaseContext(), "您还没有安装微信,请先安装微信", Toast.LENGTH_SHORT).show();
    }

	}

	public  void mobileLogin(View view)
	{
		if(!agreeCheckBox.isChecked()) {
	    		MyToast.showToast2(getApplicationContext(), "请阅读并同意服务协议");	
	    		return;
	       }

		Intent intent = new Intent();
		intent.setClass(Login.this, SecondaryActivity.class);
		intent.putExtra("url", "https://www.app-host.example/app/mobileLogin.php");
		startActivity(intent);
		

	}	

	public void showAgree1(View view){
		goService();
	}

	public void showAgree2(View view){
		goPrivacy();
	}

	public void goService(){
		Intent intent = new Intent();
		intent.setClass(Login.this, SecondaryActivity.class);
		intent.putExtra("url", "https://www.app-host.example/app/service.php?id=liuyao");
		startActivity(intent);
	}

	public void goPrivacy(){
		Intent intent = new Intent();
		intent.setClass(Login.this, SecondaryActivity.class);
		intent.putExtra("url", "https://www.app-host.example/app/privacy.php?id=liuyao");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loading.dismiss();
	}

	@Override
	protected void onDestroy() {
		loading.dismiss();
		// A newer Login instance may already have replaced the static field; clearing only our own
		// reference keeps that one reachable for WXEntryActivity.
		if (loginActivity == this) {
			loginActivity = null;
		}
		super.onDestroy();
	}
}
