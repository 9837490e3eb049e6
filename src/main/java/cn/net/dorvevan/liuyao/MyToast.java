package cn.net.dorvevan.liuyao;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
	//全局变量
	public static Toast toast=null;

	public static void showToast(Context context, String txt) {
		if(toast!=null){
			toast.cancel();
		};
		toast = toast.makeText(context,txt,Toast.LENGTH_SHORT);
		toast.setText(txt);
		toast.show();
	}

	public static void showToast2(Context context, String txt) {
		if(toast!=null){
			toast.cancel();
		}
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView toastMessage = view.findViewById(R.id.toast_text);
		toastMessage.setText(txt);
		toast = toast.makeText(context,txt,Toast.LENGTH_SHORT);
		toast.setView(view);//自定义toast对象的布局
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
