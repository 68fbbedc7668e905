/*
 * Holds one shared instance that caches the default display's metrics. The metrics are filled only
 * by the first setContext call with a non-null context; later calls are ignored. Until that call,
 * the width, height, density and text-size methods read an empty DisplayMetrics. The
 * text-measuring helpers are static and do not need the cached metrics.
 */
package me.evtatia.app.player.uitls;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMeasureHelper {

	private Context context;
	private DisplayMetrics dm = new DisplayMetrics();
	private static ScreenMeasureHelper instance;

	protected ScreenMeasureHelper() {

	}

	public static ScreenMeasureHelper getInstance() {
		if (instance == null)
			synchronized (ScreenMeasureHelper.class) {
				if (instance == null)
					instance = new ScreenMeasureHelper();
			}
		return instance;
	}

	public float getDensity() {
		return dm.density;
	}

	public ScreenMeasureHelper setContext(Context context) {
		// The first non-null context wins, so the metrics are loaded once; the fields are then
		// never refreshed.
		if (this.context != null || context == null)
			return instance;
		this.context = context;
		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(dm);
		return instance;
	}

	public int getScreenWidth() {
		// Returns the smaller side, so the value does not change with orientation.
		return dm.widthPixels <= dm.heightPixels ? dm.widthPixels : dm.heightPixels;
	}

	public int getScreenHeight() {
		// Returns the larger side.
		return dm.widthPixels >= dm.heightPixels ? dm.widthPixels : dm.heightPixels;
	}

	/**
	 * 获取指定文本的宽度，单位像素Pixel
	 * 
	 * @param paint
	 * @param str
	 * @return
	 */
	public static float getTextWidth(Paint paint, String str) {
		if (TextUtils.isEmpty(str))
			return 0.0f;
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		return Math.abs(rect.right - rect.left);
	}

	public static float getTextHeight(Paint paint, String str) {
		if (TextUtils.isEmpty(str))
			return 0.0f;
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		return Math.abs(rect.top - rect.bottom);
	}

	/**
	 * 四舍五入，保留How位小数
	 * 
	 * @param dight
	 * @param How
	 *            保留的小数位数 eg：3.45d, 1
	 * @return
	 */
	public float forDight(double dight, int How) {
		// For (3.45, 1): 34.5 rounds to 35, and 35 / 10 gives 3.5.
		dight = Math.round(Math.pow(10, How) * dight) / Math.pow(10, How);
		return (float) dight;
	}

	/**
	 * 按小数点后一位四舍五入后取整
	 * 
	 * @param dight
	 * @return
	 */
	public int forDight(double dight) {
		// Rounds to one decimal, then truncates: 2.96 → 3.0 → 3, but 2.94 → 2.9 → 2.
		return (int) forDight(dight, 1);
	}

	/**
	 * 返回占设备宽0.06的文字大小
	 * 
	 * @return
	 */
	public float getFresherTextSize() {
		// Uses the shorter side; with a 1080 px short side this gives 64.8.
		return getScreenWidth() * 0.06f;
	}

}
