package cn.net.dorvevan.liuyao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.net.dorvevan.liuyao.MyToast;
import cn.net.dorvevan.liuyao.SecondaryActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private String TAG = "LiuyaoApp";

	private IWXAPI WXapi;

	private Handler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "WXPayEntry运行了.....");

		WXapi = WXAPIFactory.createWXAPI(this, WxData.WEIXIN_APP_ID, true);
		WXapi.handleIntent(getIntent(), this);		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		WXapi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if(resp.errCode !=0 && resp.errCode !=-2){
			MyToast.showToast2(this, " 支付失败");
		}
				
		if(resp.getType()==5){
			if(resp.errCode == 0){
				Log.d(TAG, "支付成功");
				SecondaryActivity.payResult = 1;
			}else if(resp.errCode == -2){
				Log.d(TAG, "支付取消");
				MyToast.showToast2(this, " 支付失败");

			}else{
				Log.d(TAG, "支付失败");
			}
		}
		finish();
	}

}
