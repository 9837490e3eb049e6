// Stand-in for the WeChat app, which is not installed here: a Robolectric shadow of the OpenSDK (see below).
package cn.net.dorvevan.liuyao;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the WeChat app once a test sets {@link #installed}: the SDK then sees it installed,
 * and it keeps what it is sent. Until then the real SDK answers, as it does with no WeChat here.
 */
@Implements(className = WeChatShadow.SDK)
public class WeChatShadow {
	static final String SDK = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10";
	public static boolean installed;
	public static int supportApi = 0x28001000;
	public static final List<BaseReq> sent = new ArrayList<>();

	@RealObject
	private Object sdk;

	@Implementation
	protected boolean isWXAppInstalled() {
		return installed || (Boolean) Shadow.directlyOn(sdk, SDK, "isWXAppInstalled");
	}

	@Implementation
	protected boolean registerApp(String appId) {
		return installed || (Boolean) Shadow.directlyOn(sdk, SDK, "registerApp", ClassParameter.from(String.class, appId));
	}

	@Implementation
	protected int getWXAppSupportAPI() {
		return installed ? supportApi : (Integer) Shadow.directlyOn(sdk, SDK, "getWXAppSupportAPI");
	}

	@Implementation
	protected boolean sendReq(BaseReq req) {
		if (!installed) {
			return Shadow.directlyOn(sdk, SDK, "sendReq", ClassParameter.from(BaseReq.class, req));
		}
		synchronized (sent) {
			sent.add(req);
		}
		return true;
	}

	public static void reset() {
		installed = false;
		supportApi = 0x28001000;
		sent.clear();
	}
}
