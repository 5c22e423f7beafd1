/*
 * Static helpers shared across screens for view sizing, fonts, labels, dialogs, stickers and theme
 * styling. Pixel conversions read two density values that are cached in static fields the first
 * time a context is available and never re-read afterwards. Fonts loaded from assets go into a
 * synchronized map keyed by asset path, so each path is read from assets at most once, and a path
 * that fails to load is remembered as the default typeface. The remaining methods are independent
 * and mostly read the theme state in Settings or the screen category reported by DeviceUtils.
 */
package com.selnevik.egoTimer.UI;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewHelpers {

    /**
     * -1 marks the value as not yet known; getDensity or dpToPixels fills it, whichever runs
     * first.
     */
    private static float density = -1;
    /**
     * Cached the same way as density, on the first spToPixels call.
     */
    static float scaledDensity = -1;
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    /**
     * Only the first call reads the display metrics; later calls return the cached value whatever
     * context they pass.
     */
    public static float getDensity(Context context) {
        if (density == -1) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    public static int scaleToPixels(float density, int len) {
        // Adding 0.5 before truncating rounds non-negative lengths to the nearest pixel: density
        // 1.5 and len 5 give 7.5 + 0.5 = 8.
        return (int) (len * density + 0.5f);
    }

    public static int getBackgroundResource(int i) {
        // Only indices 0 to 3 choose distinct shapes; any other index gets the same drawable as 0.
        switch (i) {
            case 0:
                return R.drawable.bg_shape_app_blue_newlight;
            case 1:
                return R.drawable.bg_shape_app_green_newlight_bb;
            case 2:
                return R.drawable.bg_shape_app_brown_newlight_bb;
            case 3:
                return R.drawable.bg_shape_app_red_newlight_bb;
            default:
                return R.drawable.bg_shape_app_blue_newlight;
        }
    }

    public static int getDisplayHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int height;
        // Newer SDKs use Display.getSize; older ones fall back to the deprecated getHeight.
        if (DeviceUtils.isSdkAtLeast17()) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
        return height;
    }

    public static int dpToPixels(Activity activity, int s) {
        if (density == -1) {
            // Shares the density cache with getDensity, so whichever source fills it first
            // supplies the value for both methods.
            density = com.selnevik.egoTimer.Helpers.DeviceUtils.getDensity(activity);
        }
        // Example: density 2 and s 50 give 100 pixels.
        return (int) (s * density + 0.5f);
    }

    public static int spToPixels(Context context, int sp) {
        if (scaledDensity == -1) {
            scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        }
        // Truncates with no rounding: sp 15 at scaledDensity 1.5 gives 22.5, which becomes 22.
        return (int) (sp * scaledDensity);
    }

    public static int getTextHeight(Context context, int textSize, Typeface typeface) {
        // textSize is treated as sp and converted to pixels before measuring.
        int pixelTextSize = spToPixels(context, textSize);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);
        paint.setTextSize(pixelTextSize);

        Rect rect = new Rect();
        // The sample mixes tall letters with descending ones, so the measured bounds span from the
        // ascender top to the descender bottom.
        String longestText = "WqpZ";
        paint.getTextBounds(longestText, 0, longestText.length(), rect);

        return rect.height();
    }

    public static Bitmap captureView(View view) {
        Bitmap bi = null;
        try {
            // The view's current size is used; if it has not been laid out and either side is 0,
            // createBitmap throws, the catch logs it and null is returned.
            int w = view.getWidth();
            int h = view.getHeight();
            Rect r = new Rect();
            int t = 0;

            r.set(0, t, w, h);
            bi = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bi); // Create a canvas we can wrap

            // Measuring and laying out again at (0,0) changes the view's own position within its
            // parent until the next layout pass.
            view.measure(View.MeasureSpec.makeMeasureSpec(r.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(r.height(), View.MeasureSpec.EXACTLY)); // Tell our layout we are exactly our normal size
            view.layout(0, 0, r.width(), r.height()); // Move our layout to the correct place
            view.draw(canvas); // Draw our layout onto the canvas
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bi;
    }

    public static Typeface loadTypeface(Context context, String path) {
        // The whole lookup and load runs under the map's lock, so concurrent callers never load
        // the same path twice.
        synchronized (typefaceCache) {
            // A cached non-null entry needs no work and falls through to the return below.
            if (typefaceCache.containsKey(path) && typefaceCache.get(path) != null) {
            } else {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
                    typefaceCache.put(path, typeface);
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Storing the fallback means later calls for a failing path return
                    // Typeface.DEFAULT straight from the cache.
                    typefaceCache.put(path, Typeface.DEFAULT); 				// tried custom typeface, not available. don't read again.
                    return Typeface.DEFAULT;
                }
            }
            return typefaceCache.get(path);
        }
    }

    public static String translateLabel(String type) {
        // A key that CommonUtils.isNotEmpty rejects becomes an empty label.
        if (!CommonUtils.isNotEmpty(type)) {
            return "";
        }
        // Outside an English locale the raw key is shown unchanged.
        if (!CommonUtils.isEnglishLocale()) {
            return type;
        }

        // "myLife" is the only key compared case-sensitively: "MYMONEY" becomes "Money", but
        // "MyLife" falls through and is returned as is.
        if (type.equals("myLife")) {
            return "My life";
        } else if (type.equalsIgnoreCase("myBeloved")) {
            return "People";
        } else if (type.equalsIgnoreCase("myMoney")) {
            return "Money";
        } else if (type.equalsIgnoreCase("myBody")) {
            return "Body";
        } else if (type.equalsIgnoreCase("myMind")) {
            return "Mind";
        } else if (type.equalsIgnoreCase("myMuscles")) {
            return "Muscles";
        } else if (type.equalsIgnoreCase("myStamina")) {
            return "Stamina";
        } else if (type.equalsIgnoreCase("myFlexibility")) {
            return "Flexibility";
        } else if (type.equalsIgnoreCase("myWeight")) {
            return "Weight";
        } else if (type.equalsIgnoreCase("Nutrition")) {
            return "Nutrition";
        } else if (type.equalsIgnoreCase("myIncome")) {
            return "Income";
        } else if (type.equalsIgnoreCase("mySavings")) {
            return "Savings";
        } else if (type.equalsIgnoreCase("myDebt")) {
            return "Debt";
        } else if (type.equalsIgnoreCase("myInvestments")) {
            return "Investments";
        } else if (type.equalsIgnoreCase("myFriends")) {
            return "Friends";
        } else if (type.equalsIgnoreCase("myPartner")) {
            return "Partner";
        } else if (type.equalsIgnoreCase("myFamily")) {
            return "Family";
        } else if (type.equalsIgnoreCase("myAttitude")) {
            return "Attitude";
        } else if (type.equalsIgnoreCase("myFears")) {
            return "Fears";
        } else if (type.equalsIgnoreCase("myAddictions")) {
            return "Addictions";
        }

        // Unknown keys are returned unchanged.
        return type;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void resizeDialog(Activity activity, Dialog dialog, boolean make3inchLarger, int width) {
        // Does nothing unless the flag is set and the screen is in the seven- or ten-inch
        // category.
        if (make3inchLarger) {
            DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSizeCategory(activity);

            if (screenSize == DeviceUtils.ScreenSize.TenInch || screenSize == DeviceUtils.ScreenSize.SevenInch) {

                int newWidth = width;
                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    // Example: width 900 on a seven-inch screen gives a dialog width of 750;
                    // ten-inch screens keep the given width.
                    newWidth = newWidth - 150;
                }

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying the current window attributes first means only the width changes.
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = newWidth;
                dialog.getWindow().setAttributes(lp);
            }

        }
    }

    public static void showProFeatureDialog(final Activity activity, String String_ID, final boolean bln_proFeatureClick) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        String message = activity.getString(R.string.GetThisFeatureWIthTheProVersion);

        ResultListener resultListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                // Confirming dismisses the dialog first and then opens the freemium screen only
                // when bln_proFeatureClick is set.
                confirmDialog.dismiss();
                if (bln_proFeatureClick) {

                    AppController appController = new AppController(activity);
                    appController.openFreemium();

                }
            }
        };

        // Cancelling follows the same rule, so a pro-feature click leads to the freemium screen
        // whether the user confirms or cancels.
        confirmDialog.setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("", "ON CANCEL");
                if (bln_proFeatureClick) {

                    AppController appController = new AppController(activity);
                    appController.openFreemium();

                }
            }
        });

        // String_ID goes to createDialog together with the pro-version message; the fourth
        // argument is passed as null.
        confirmDialog.createDialog(String_ID, message, resultListener, null);
        confirmDialog.show();
    }

    /**
     * Walks the tree depth-first and sets the typeface on every TextView it finds.
     */
    public static void applyTypefaceRecursive(Typeface typeface, View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyTypefaceRecursive(typeface, viewGroup.getChildAt(i));
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTypeface(typeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the filter bar with the list's colour, or gives it the theme's filter bar background
     * when the list has no colour.
     */
    public static void applyListColor(String rowId, String color, EgoTimerDatabase db, Activity activity,
                                      View bar, boolean useListColor) {
        // A missing bar is tolerated and leaves nothing to colour.
        if (bar == null) {
            return;
        }
        if (useListColor && CommonUtils.isNotEmpty(color)) {
            bar.setBackgroundColor(CommonUtils.parseColorNoAlpha(color));
        } else {
            bar.setBackgroundResource(Settings.getFilterBarBackground());
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View v, Drawable bg) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // View.setBackground only exists from Jelly Bean on, so earlier SDKs use the deprecated
        // setter.
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(bg);
        } else {
            v.setBackground(bg);
        }
    }

    public static void setHorizontalMargins(View view1, View view2, AppPrefs appPrefs, Activity activity) {
        // All layout changes here depend on appPrefs.isAlwaysTrue(); when it returns false, the
        // method returns without touching either view.
        boolean enabled = appPrefs.isAlwaysTrue();
        if (enabled) {
        } else {
            return;
        }

        com.selnevik.egoTimer.Helpers.DeviceUtils deviceUtils = new com.selnevik.egoTimer.Helpers.DeviceUtils(activity);
        // The margin is 160 dp on tablets and 50 dp on other devices, then converted to pixels.
        int margin = deviceUtils.isTablet() ? 160 : 50;
        margin = dpToPixels(activity, margin);
        if (view1 != null) {
            // The cast requires each non-null view to sit in a LinearLayout; other parent types
            // throw ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view1.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            view1.setLayoutParams(params);
        }
        if (view2 != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view2.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            view2.setLayoutParams(params);
        }
    }

    public static void setHorizontalPadding(View view, AppPrefs appPrefs, Activity activity) {
        boolean enabled = appPrefs.isAlwaysTrue();
        if (enabled) {
        } else {
            return;
        }

        com.selnevik.egoTimer.Helpers.DeviceUtils deviceUtils = new com.selnevik.egoTimer.Helpers.DeviceUtils(activity);
        int margin = deviceUtils.isTablet() ? 160 : 50;
        margin = dpToPixels(activity, margin);
        // Uses the same tablet and phone widths as setHorizontalMargins, applied as left and right
        // padding; top and bottom padding are kept. The view must be non-null.
        view.setPadding(margin, view.getPaddingTop(), margin, view.getPaddingBottom());
    }

    public static void applyLinkStyle(TextView textView) {
        // One fixed link colour is used for the light theme and another for every other theme.
        int linkColor = Color.parseColor("#b84343");
        if (!Settings.isLightTheme()) {
            linkColor = Color.parseColor("#e2e8fc");
        }
        applyLinkColor(textView, linkColor);
    }

    public static void applyLinkColor(TextView textView, int linkColor) {
        textView.setLinkTextColor(linkColor);
        // The colour is set first and then only web URLs are turned into links.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    public static void applyRobotoMedium(TextView textView, Context context) {
        // Uses the same asset path as getRobotoMedium, so both share one cache entry; loadTypeface
        // only uses the context to reach the assets.
        textView.setTypeface(loadTypeface(context.getApplicationContext(), "fonts/roboto_medium.ttf"));
    }

    private static void showSticker(ListPosition sticker, View viewListItem, boolean event) {

        boolean stickerAvailable = sticker != null;

        // The list item must contain both llStickerHolder and imgSticker; with no sticker the
        // holder is hidden.
        View llStickerHolder = viewListItem.findViewById(R.id.llStickerHolder);

        ImageView imgSticker = (ImageView) viewListItem.findViewById(R.id.imgSticker);
        if (stickerAvailable) {
            llStickerHolder.setVisibility(View.VISIBLE);
            // The value chosen by ListPosition.pickIndex is used as the image resource for the
            // sticker.
            int pickIndex = sticker.pickIndex(event);
            imgSticker.setImageResource(pickIndex);

            // Only an event row whose pick is -1 gets the white shape background; in every other
            // case the holder background is cleared with resource 0.
            if (event && pickIndex == -1) {
                llStickerHolder.setBackgroundResource(R.drawable.bg_shape_white_5corner);
            } else {
                llStickerHolder.setBackgroundResource(0);
            }


        } else {
            llStickerHolder.setVisibility(View.GONE);
        }
    }

    public static void showStickerFromItems(String parent, String type, EgoTimerDatabase db, Context context, View viewListItem, boolean event) {

        // Looks the sticker up through the database and context, while showStickerFromList
        // searches a list the caller already holds; both end in the same display code.
        ListPosition sticker = StickerPicker.findStickerForParent(parent, type, db, context);
        showSticker(sticker, viewListItem, event);
    }

    public static void showStickerFromList(String parent, String type, List<ListPosition> listOfPosts, View viewListItem, boolean event) {

        ListPosition sticker = StickerPicker.findStickerInList(listOfPosts, parent, type);

        showSticker(sticker, viewListItem, event);

    }

    public static void applySizedLayout(boolean makeSizeChanges, View footer, Activity activity) {
        if (makeSizeChanges && footer != null) {
            // Replaces the footer's layout parameters with a fixed 500 dp square in FrameLayout
            // parameters and also sets a 500 dp minimum height.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPixels(activity, 500), dpToPixels(activity, 500));
            footer.setLayoutParams(layoutParams);
            footer.setMinimumHeight(dpToPixels(activity, 500));
        }
    }

    public static int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width;
        // Mirrors getDisplayHeight for the x axis.
        if (DeviceUtils.isSdkAtLeast17()) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }

    /**
     * Example with a width of 1200: on a seven-inch screen a pro install gives 900 and others
     * 1050; on a ten-inch screen a pro install gives 600 and others 900; other screen categories
     * keep 1200.
     */
    public static int adjustForTablet(Activity activity, int int_Width) {
        boolean bln_pro = DeviceUtils.isProVersion(activity);
        DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSizeCategory(activity);

        if (screenSize == DeviceUtils.ScreenSize.TenInch || screenSize == DeviceUtils.ScreenSize.SevenInch) {

            if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                if (bln_pro) {
                    int_Width = int_Width - 300;
                } else {
                    int_Width = int_Width - 150;
                }
            } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {
                int_Width = bln_pro ? int_Width - 600 : int_Width - 300;
            }
        }
        return int_Width;
    }

    public static Typeface getRobotoBold(Context context) {
        // Each of these font getters goes through the shared typeface cache.
        return loadTypeface(context, "fonts/roboto_bold.ttf");
    }

    public static Typeface getRobotoMedium(Context context) {
        return loadTypeface(context, "fonts/roboto_medium.ttf");
    }

    public static Typeface getRobotoRegular(Context context) {
        return loadTypeface(context, "fonts/roboto_regular.ttf");
    }

    public static void updateActionBarShadow(Activity ctx) {
        View actionbar_shadow = ctx.findViewById(R.id.actionbar_shadow);
        if (actionbar_shadow != null) {
            // The shadow is only hidden here, on themes that are neither light nor colour; it is
            // never made visible again by this code.
            if (Settings.isLightOrColorTheme()) {
            } else {
                actionbar_shadow.setVisibility(View.GONE);
            }
        }

        View actionbar_shadow_toppart = ctx.findViewById(R.id.actionbar_shadow_toppart);
        if (actionbar_shadow_toppart != null) {
            int backgroundRes = R.drawable.gradient_topbar_shadow_newlight;
            if (Settings.isLightOrColorTheme()) {
                backgroundRes = R.drawable.gradient_topbar_shadow_newlight;
            } else if (Settings.themeId == 1) {
                backgroundRes = R.color.theme_profi_secondary_light;
            } else {
                actionbar_shadow_toppart.setBackgroundResource(R.drawable.gradient_topbar_shadow);
                // The background finally applied is the value from Settings.getMainBgColor(),
                // passed as a resource id at the line below.
                backgroundRes = Settings.getMainBgColor();
            }

            actionbar_shadow_toppart.setBackgroundResource(backgroundRes);
        }
    }

    public static void setBulletText(Activity activity, int bulletRes) {

        // The activity's layout must contain txtMyBullet, and bulletRes must be a string resource
        // id.
        TextView bulletView = (TextView) activity.findViewById(R.id.txtMyBullet);
        bulletView.setText(activity.getString(bulletRes));

    }
}
