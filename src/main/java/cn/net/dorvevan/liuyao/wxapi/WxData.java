/*
 * Holds fixed WeChat constants: the app ID that WeixinApi registers and puts into payment
 * requests, an app secret, and the scope and state strings for an authorization request.
 */
package cn.net.dorvevan.liuyao.wxapi;

/**
 * @Description: 微信信息数据
 */
public class WxData {
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";    //APPID,在微信开放平台注册
    public static final String APP_SECRET = "YOUR_APP_SECRET"; //AppSecret,登录时返回的code向网站请求获取access_token时使用
    //关于scope和state的官方说明如下。
    //应用授权作用域snsapi_base （不弹出授权页面，直接跳转，只能获取用户openid），snsapi_userinfo （弹出授权页面，可通过openid拿到昵称、性别、所在地。并且，即使在未关注的情况下，只要用户授权，也能获取其信息）
    //用于保持请求和回调的状态，授权请求后原样带回给第三方。该参数可用于防止csrf攻击（跨站请求伪造攻击），建议第三方带上该参数，可设置为简单的随机数加session进行校验
    public static final String SCOPE = "snsapi_userinfo";
    public static final String STATE = "wechat_sdk_demo_test_star";
}
