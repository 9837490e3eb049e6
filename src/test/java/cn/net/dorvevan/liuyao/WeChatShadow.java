package cn.net.dorvevan.liuyao;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Stands in for the WeChat app in a test: the SDK sees it installed, and it keeps what it is sent. */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
public class WeChatShadow {
	public static final List<BaseReq> sent = new ArrayList<>();
	public static int supportApi = 0x28001000;

	@Implementation
	protected boolean isWXAppInstalled() {
		return true;
	}

	@Implementation
	protected boolean registerApp(String appId) {
		return true;
	}

	@Implementation
	protected int getWXAppSupportAPI() {
		return supportApi;
	}

	@Implementation
	protected boolean sendReq(BaseReq req) {
		synchronized (sent) {
			sent.add(req);
		}
		return true;
	}

	@Resetter
	public static void reset() {
		sent.clear();
		supportApi = 0x28001000;
	}
}
