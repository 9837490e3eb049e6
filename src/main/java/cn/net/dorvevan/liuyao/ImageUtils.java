package cn.net.dorvevan.liuyao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 图片工具 */
public class ImageUtils {

	//下载网络图片，任何失败都返回null
	public static Bitmap getURLimage(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = conn.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//后台下载图片并保存到相册，完成后提示结果
	public static void savePicture(Context context, final String url) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean saved = saveToPictures(appContext, getURLimage(url));
				MyToast.showToast(appContext, saved ? "图片已保存到相册" : "图片保存失败"); //MyToast自行转到主线程
			}
		}).start();
	}

	private static boolean saveToPictures(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(dir, "liuyao_" + System.currentTimeMillis() + ".jpg");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
		return true;
	}

	//从顶部截取正方形，边长取宽高中较小的
	public static Bitmap cropBitmap(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, side, side);
	}

	//按比例缩放到指定宽度
	public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
		int height = Math.round((float) bitmap.getHeight() * size / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, size, height, true);
	}
}
