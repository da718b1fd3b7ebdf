/*
 * Activity base class that builds dial entries in code, sizing views as percentages of the full
 * physical screen. Subclasses call drawLayout to append a horizontal text row to a LinearLayout,
 * or drawBlock to append an image-over-caption tile to a GridLayout. Both measure the screen
 * through getUiParams on each call, and both add nothing and return null when the wt string has
 * two or fewer characters. Each returned layout is the container just added, looked up again by
 * its generated id.
 */
package com.cydaDex.bjSip.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

public class DirectDialUi extends AppCompatActivity{

    /**
     * Returns the display width for "WIDTH", the height for "HEIGHT", and 0 for any other key.
     */
    protected int getUiParams(String what)
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        try {
            // getRealSize on API 17 and later includes system bar areas, so results are the
            // physical panel size; older devices fall back to getSize, which excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            }
            else {
                display.getSize(size);
            }
        } catch (NoSuchMethodError e) {
            display.getSize(size);
        }
        int width = size.x;
        int height = size.y;

        int return_val=0;

        if (what.equals("WIDTH"))
            return_val=width;

        if (what.equals("HEIGHT"))
            return_val=height;

        return return_val;
    }

    protected LinearLayout drawLayout(LinearLayout LayoutCover,String wt,String what,String where)
    {
        LinearLayout LayoutElement=null;

        // wt only gates creation; its text is never shown.
        if (wt.length()>2) {

            LinearLayout.LayoutParams frameParamY=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            int widthS=getUiParams("WIDTH");

            LinearLayout Layout=new LinearLayout(this);
            Layout.setLayoutParams(frameParamY);

            // A generated id avoids clashing with ids from XML layouts and lets the row be found
            // again inside LayoutCover.
            int VIEWID = ViewCompat.generateViewId();
            Layout.setId(VIEWID);

            Layout.setOrientation(LinearLayout.HORIZONTAL);

            LayoutCover.addView(Layout);

            LayoutElement = LayoutCover.findViewById(VIEWID);

            TextView wtxt=new TextView(this);
            wtxt.setText(what);
            wtxt.setTextSize(24);
            // Integer division truncates before scaling: a 1080-pixel width gives (1080/100)*40 =
            // 10*40 = 400 pixels, not 432.
            LinearLayout.LayoutParams IFrameUP=new LinearLayout.LayoutParams((widthS/100)*40,LinearLayout.LayoutParams.WRAP_CONTENT,0f);
            wtxt.setLayoutParams(IFrameUP);
            wtxt.setTextColor(Color.WHITE);
            wtxt.setGravity(Gravity.LEFT);

            TextView wr=new TextView(this);
            wr.setText(where);
            wr.setTextSize(24);
            // The second text takes its natural width after the 40% label, so long text can run
            // past the screen edge.
            LinearLayout.LayoutParams wrt=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0f);
            wr.setLayoutParams(wrt);
            wr.setTextColor(Color.WHITE);
            wr.setGravity(Gravity.LEFT);

            LayoutElement.addView(wtxt);
            LayoutElement.addView(wr);

        }

        return LayoutElement;
    }
    /**
     * The tile is 46% of the screen wide with 2% margins on each side, 50% of the width in total,
     * and 24% of the screen high, each computed with the same truncating division.
     */
    protected LinearLayout drawBlock(GridLayout LayoutCover,String wt,String what,String where,String icon)
    {
        LinearLayout LayoutElement=null;

        if (wt.length()>2) {

            int widthS=getUiParams("WIDTH");
            int heightS=getUiParams("HEIGHT");
            Log.i("Height--",String.valueOf((heightS/100)*21));
            LinearLayout.LayoutParams framePara=new LinearLayout.LayoutParams((widthS/100)*46,(heightS/100)*24);
            framePara.setMargins((widthS/100)*2,0,(widthS/100)*2,0);

            LinearLayout Layout=new LinearLayout(this);
            Layout.setLayoutParams(framePara);

            int CVIEWID = ViewCompat.generateViewId();
            Layout.setId(CVIEWID);

            Layout.setOrientation(LinearLayout.VERTICAL);
            LayoutCover.addView(Layout);

            LayoutElement = LayoutCover.findViewById(CVIEWID);

            ImageView iv=new ImageView(this);
            // A height of 0 with weights 0.75 and 0.25 splits the tile's height, three quarters
            // for the image and one quarter for the caption.
            LinearLayout.LayoutParams PIN=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.75f);
            iv.setLayoutParams(PIN);
            iv.setBackgroundColor(Color.parseColor("#55565A"));

            int FVIEWID = ViewCompat.generateViewId();
            iv.setId(FVIEWID);

            TextView wtxt=new TextView(this);
            LinearLayout.LayoutParams SWIDTH=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.25f);
            wtxt.setLayoutParams(SWIDTH);
            // The caption shows where; what is not used here.
            wtxt.setText(where);
            wtxt.setTextSize(22);
            wtxt.setGravity(Gravity.CENTER);

            int VIEWID2 = ViewCompat.generateViewId();
            wtxt.setId(VIEWID2);

            LayoutElement.addView(iv);
            LayoutElement.addView(wtxt);

            ImageView blockImage = LayoutElement.findViewById(FVIEWID);
            // If the file cannot be decoded the bitmap is null, leaving only the grey background
            // visible.
            blockImage.setImageBitmap(getBitmapFromSDCard(icon));
        }

        return LayoutElement;
    }

    /**
     * Reads an image from an absolute file path; BitmapFactory.decodeFile returns null rather than
     * throwing for a missing or undecodable file.
     */
    private static Bitmap getBitmapFromSDCard(String fileName){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
