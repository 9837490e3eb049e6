package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HelpersTest extends AppTestBase {

	@Test
	public void httpUtilsRepliesOn200ElseNullAndPostsAForm() throws Exception {
		assertEquals("好", HttpUtils.getRequest(serve("/ok", 200, "好".getBytes("UTF-8"))));
		assertNull(HttpUtils.getRequest(serve("/gone", 404, new byte[0])));

		Map<String, String> form = new LinkedHashMap<>();
		form.put("name", "张三");
		form.put("data", "{\"a\":1}&b");
		assertEquals("ok", HttpUtils.postRequest(serve("/post", 200, "ok".getBytes("UTF-8")), form));
		assertEquals("name=%E5%BC%A0%E4%B8%89&data=%7B%22a%22%3A1%7D%26b", new String(received.get(received.size() - 1), "UTF-8"));
	}

	@Test
	public void imageUtilsCropsTheTopSquareAndScalesToWidth() {
		Bitmap page = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
		page.eraseColor(0xff0000ff);
		page.setPixel(0, 299, 0xffff0000);
		Bitmap square = ImageUtils.cropBitmap(page);
		assertEquals(300, square.getWidth());
		assertEquals(300, square.getHeight());
		assertEquals(0xffff0000, square.getPixel(0, 299));
		Bitmap wide = ImageUtils.cropBitmap(Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888));
		assertEquals(200, wide.getWidth());
		assertEquals(200, wide.getHeight());

		Bitmap scaled = ImageUtils.scaleBitmap(page, 150);
		assertEquals(150, scaled.getWidth());
		assertEquals(250, scaled.getHeight());
	}
}
