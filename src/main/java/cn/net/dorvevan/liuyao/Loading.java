package cn.net.dorvevan.liuyao;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** 加载指示器：屏幕中间的转圈 */
public class Loading extends Dialog {

	public Loading(Context context, int theme) {
		super(context, theme);
		setContentView(new ProgressBar(context));
	}
}
