package opl.tnt.donate.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * pxFromDp/dpFromPx read the display density on every call. pxToDp/dpToPx cache densityDpi / 160
 * on first use, so a device at 480 dpi gives 3.0.
 */
public class MetricConversion
{
	private static float pixelsPerOneDp;
	private static boolean isInitialised = false;
	private static Float density = null;

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param c
	 *            Context to get resources and device specific display metrics
	 * @param dp
	 *            A value in dp (density independent pixels)
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float pxFromDp(final Context c, float dp)
	{
		return dp * c.getResources().getDisplayMetrics().density;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 *
	 * @param c
	 *            Context to get resources and device specific display metrics
	 * @param px
	 *            A value in px (pixels)
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float dpFromPx(final Context c, float px)
	{
		return px / c.getResources().getDisplayMetrics().density;
	}

	/**
	 * Get device density
	 * @param c Context
	 * @return Device density as DPI value (dots per inch).
	 */
	public static int getDeviceDensity(final Context c) {
		return c.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Blocks instantiation, including through reflection.
	 */
	private MetricConversion() {
		throw new AssertionError();
	}

	private static void initialise(final Context c) {
		// 160 dpi is the 1 dp = 1 px baseline. The value is computed once and never refreshed,
		// even if a later context reports a different density.
		pixelsPerOneDp = c.getResources().getDisplayMetrics().densityDpi / 160f;
		isInitialised = true;
	}

	/**
	 * Convert px to dp.
	 * @param px A value in px (pixels) unit.
	 * @param c Context to get resources and device specific display metrics.
	 * @return A float value to represent dp equivalent to px value.
	 */
	public static float pxToDp(final Context c, float px) {
		if (!isInitialised) {
			initialise(c);
		}
		return px / pixelsPerOneDp;
	}

	/**
	 * Convert dp to px.
	 * @param dp A value in dp (density independent pixels) unit.
	 * @param c Context to get resources and device specific display metrics.
	 * @return A float value to represent px equivalent to dp depending on device density.
	 */
	public static float dpToPx(final Context c, float dp) {
		if (!isInitialised) {
			initialise(c);
		}
		return dp * pixelsPerOneDp;
	}

    /**
     * Cached after the first call, so later calls ignore their context.
     */
    public static float getDisplayDensity(final Context c) {
		if (density != null) {
			return density;
		} else {
			density = c.getResources().getDisplayMetrics().density;
			return density;
		}
	}

	/**
	 * Dynamically set margins for a View.
	 * @param context Current Context.
	 * @param layoutParams Layout params to update (must be {@link ViewGroup.MarginLayoutParams}).
	 * @param leftDp Left margin (in dp).
	 * @param topDp Top margin (in dp).
	 * @param rightDp Right margin (in dp).
	 * @param bottomDp Bottom margin (in dp)
	 * @param view View that receives these layout params.
	 */
	public static void setViewMargins(Context context, ViewGroup.LayoutParams layoutParams, int leftDp, int topDp, int rightDp, int bottomDp, View view) {
		// layoutParams must be a MarginLayoutParams or the cast throws ClassCastException. Adding
		// 0.5 before the int cast rounds non-negative margins to the nearest pixel: 3 dp at 1.5
		// gives 4.5 + 0.5, which becomes 5 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		int leftPx = (int) (leftDp * scale + 0.5f);
		int topPx = (int) (topDp * scale + 0.5f);
		int rightPx = (int) (rightDp * scale + 0.5f);
		int bottomPx = (int) (bottomDp * scale + 0.5f);
		((ViewGroup.MarginLayoutParams) layoutParams).setMargins(leftPx, topPx, rightPx, bottomPx);
		view.setLayoutParams(layoutParams);
	}

}
