/*
 * Shows one short toast at a time through a shared static slot: every call cancels the previous
 * toast before showing its own. Calls made from other threads are re-posted to the main looper.
 * showToast uses the standard look, while showToast2 inflates R.layout.toast and centres it.
 */
package cn.net.dorvevan.liuyao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
	//全局变量
	public static Toast toast=null;

	public static void showToast(final Context context, final String txt) {
		if(Looper.myLooper() != Looper.getMainLooper()){ //子线程中调用时转到主线程显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showToast(context, txt);
				}
			});
			return;
		}
		// Cancelling first keeps quick successive messages from queuing behind each other.
		if(toast!=null){
			toast.cancel();
		};
		toast = Toast.makeText(context,txt,Toast.LENGTH_SHORT);
		toast.setText(txt);
		toast.show();
	}

	public static void showToast2(final Context context, final String txt) {
		if(Looper.myLooper() != Looper.getMainLooper()){ //子线程中调用时转到主线程显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showToast2(context, txt);
				}
			});
			return;
		}
		if(toast!=null){
			toast.cancel();
		}
		// The custom layout replaces the default view, and toast_text holds the message.
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView toastMessage = view.findViewById(R.id.toast_text);
		toastMessage.setText(txt);
		toast = Toast.makeText(context,txt,Toast.LENGTH_SHORT);
		toast.setView(view);//自定义toast对象的布局
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
