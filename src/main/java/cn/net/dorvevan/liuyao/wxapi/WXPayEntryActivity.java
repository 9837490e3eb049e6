/*
 * Receives WeChat payment callbacks. It sets SecondaryActivity.payResult to 1 on a successful
 * payment, shows a failure toast otherwise and finishes after each response.
 */
package cn.net.dorvevan.liuyao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.net.dorvevan.liuyao.MyToast;
import cn.net.dorvevan.liuyao.SecondaryActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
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
		// For a pay response, every non-success yields exactly one toast: a cancel skips this one
		// and gets the toast in the cancel branch below, while any other error gets it here.
		if(resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL){
			MyToast.showToast2(this, " 支付失败");
		}
				
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
				Log.d(TAG, "支付成功");
				// Only a successful pay response sets this, and nothing here resets it.
				SecondaryActivity.payResult = 1;
			}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				Log.d(TAG, "支付取消");
				MyToast.showToast2(this, " 支付失败");

			}else{
				Log.d(TAG, "支付失败");
			}
		}
		finish();
	}

}
