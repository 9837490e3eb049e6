package cn.net.dorvevan.liuyao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/** 确认对话框 */
public class AlertDialogUtils {

	private static AlertDialogUtils instance;
	private OnDialogButtonClickListener mOnDialogButtonClickListener;

	public static AlertDialogUtils getInstance() {
		if (instance == null) {
			instance = new AlertDialogUtils();
		}
		return instance;
	}

	//buttons为2时带“不同意”按钮；message中的链接可点击
	public void showConfirmDialog(Context context, int buttons, String title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mOnDialogButtonClickListener != null) {
							mOnDialogButtonClickListener.onPositiveButtonClick((AlertDialog) dialog);
						}
					}
				});
		if (buttons == 2) {
			builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mOnDialogButtonClickListener != null) {
						mOnDialogButtonClickListener.onNegativeButtonClick((AlertDialog) dialog);
					}
				}
			});
		}
		AlertDialog dialog = builder.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setMonDialogButtonClickListener(OnDialogButtonClickListener listener) {
		mOnDialogButtonClickListener = listener;
	}

	public interface OnDialogButtonClickListener {
		void onPositiveButtonClick(AlertDialog dialog);

		void onNegativeButtonClick(AlertDialog dialog);
	}
}
