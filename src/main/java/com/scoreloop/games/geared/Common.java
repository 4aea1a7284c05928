/*
 * Derives a portrait logical screen size from an Activity's display, capped at 480 wide, and
 * stores it in static fields that the getters and loadBitmap read. setDisplaySize must run first:
 * until then the size getters return zero, getDisplayRect returns null, and loadBitmap picks the
 * smallest-width asset folder.
 */
package com.scoreloop.games.geared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Display;

import java.io.IOException;
import java.io.InputStream;

public class Common {
    public static final String LOG_TAG = "GEARED";
    
    public static final int NORMAL_WIDTH = 320;
    public static final int NORMAL_HEIGHT = 480;
    public static final int MAX_WIDTH = 480;
    public static final int MAX_HEIGHT = 854;
    public static final int MENU_BOTTOM_OFFSET = 50;
    public static final int MENU_TOP_OFFSET = 20;
    public static final int MENU_HORIZONTAL_OFFSET = 15;
    
    private static float displayScale;
    private static int displayWidth;
    private static int displayHeight;
    private static int displayRealWidth;
    private static int displayRealHeight;
    private static Rect displayRect;
    private static float displayDensity;
    
    private Common() {}
    
    /**
     * Screens wider than MAX_WIDTH are scaled down to it, with the height scaled by the same
     * factor, and displayRect centres the logical screen in real pixels. Example: a 720x1280
     * display gives scale 1.5 and a logical size of 480x853; round(853*1.5) is 1280, so there is
     * no surplus and the rect is (0,0,720,1280).
     */
    public static void setDisplaySize(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        
        // Min and max make the size portrait whichever way round the display reports it.
        displayRealWidth = Math.min(d.getWidth(), d.getHeight());
        displayRealHeight = Math.max(d.getWidth(), d.getHeight());
        
        displayDensity = activity.getResources().getDisplayMetrics().density;
        
        if (displayRealWidth > MAX_WIDTH) {   
            
            displayScale = displayRealWidth / (float)MAX_WIDTH;
            if (Math.abs(displayScale - 1) > 0.001f) {
                displayWidth = MAX_WIDTH;
                displayHeight = Math.round(displayRealHeight / displayScale);
            } else {
                displayWidth = displayRealWidth;
                displayHeight = displayRealHeight;
                displayScale = 1;
            }
            
            // Rounding the height can leave spare real pixels, and half of them go on each side.
            int horizontalSurplus = displayRealWidth - Math.round(displayWidth * displayScale);
            int verticalSurplus = displayRealHeight - Math.round(displayHeight * displayScale);
            
            displayRect = new Rect(horizontalSurplus / 2, verticalSurplus / 2, displayRealWidth - horizontalSurplus / 2, displayRealHeight - verticalSurplus / 2);
        } else {   
            displayScale = 1;
            displayWidth = displayRealWidth;
            displayHeight = displayRealHeight;
            
            displayRect = new Rect(0, 0, displayWidth, displayHeight);
        }
    }
    
    public static int getAdWidth() {
        return displayRealWidth;
    }
    
    public static int getAdHeight() {
        // Converts 48 density-independent pixels to pixels, e.g. 72 at density 1.5.
        return (int)(48 * displayDensity);
    }
    
    public static Rect getDisplayRect() {
        return displayRect;
    }
    
    public static float getDisplayScale() {
        return displayScale;
    }
    
    public static int getDisplayWidth() {
        return displayWidth;
    }
    
    public static int getDisplayHeight() {
        return displayHeight;
    }
    
    /**
     * Scales in proportion to the 320 baseline, e.g. width 480 turns 20 into 30; multiplying
     * before dividing limits integer truncation.
     */
    public static int getScaledSize(int size) {
        return (displayWidth * size) / NORMAL_WIDTH;
    }
    
    public static Bitmap loadBitmap(Context context, String file) {
        Bitmap b;
        
        StringBuilder sb = new StringBuilder();
        // Picks the folder by logical width: up to 240 uses hi, up to 360 uses giant, and anything
        // wider uses double_hi.
        if (displayWidth <= 240) {
            sb.append("hi");
        } else if (displayWidth <= 360) {
            sb.append("giant");
        } else {
            sb.append("double_hi");
        }
        sb.append("/");
        sb.append(file);
        
        try {
            InputStream is = context.getAssets().open(sb.toString());
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        // RGB_565 uses 16 bits per pixel and has no alpha channel; the copy is immutable because
        // its second argument is false.
        if ((file.equals("background_tile.png") || file.equals("hud_padding_top.png")
                || file.equals("hud_padding_top_title.png"))
                && (b.getConfig() != Bitmap.Config.RGB_565)) {
            b = b.copy(Bitmap.Config.RGB_565, false);
        }
        
        return b;
    }
    
}
