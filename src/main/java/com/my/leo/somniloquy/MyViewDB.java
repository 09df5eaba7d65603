/*
 * Draws a scrolling sound-level strip. An offscreen RGB_565 bitmap holds the trace and three white
 * guide lines. Each onDraw shifts the previous frame one pixel left and paints the newest DBLevel
 * samples into the rightmost column, on a 0–96 scale with 96 at the top edge and 0 at the bottom.
 * onSizeChanged must run before drawing, because it allocates the bitmaps and mTempPaint and sets
 * Voice_Redrawer so the first onDraw paints the background. The background colour, the caption and
 * whether the strip advances come from static ForegroundService flags, and onDraw re-invalidates
 * itself, so the trace moves one pixel per frame.
 */
package com.my.leo.somniloquy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyViewDB extends View
{
    /**
     * Offscreen bitmap behind mCanvas; its rightmost column receives each new wave segment.
     */
    private Bitmap mBitmap;
    /**
     * Previous composed frame; the next onDraw crops it one pixel left to build moveBitmap.
     */
    private Bitmap BuffBitmap;
    /**
     * Columns 1..w-1 of a source bitmap, drawn at x = 0 so it covers everything except the last
     * column.
     */
    private Bitmap moveBitmap;

    private Canvas mCanvas = new Canvas();
    private Paint mPaint;
    private Paint clearPaint;
    private Paint textPaint;
    private Paint textPaint1;
    private Paint linePaint;
    private Paint linePaint2;
    private Paint mTempPaint;

    /**
     * Static flag shared by all instances; when true, the next onDraw repaints the background and
     * guide lines, then clears the flag.
     */
    static boolean Voice_Redrawer = false;

    private float mLastX;
    private float mLastY;
    private int mWidth;
    private float mXOffset;
    private float mYOffset;

    private float mHeight;

    private final int backcolor = Color.BLACK;

    private String t1address;
    private String t2address;
    private String t3address;

    /**
     * Levels on the 0–96 scale read by Draw_Wave; onSizeChanged replaces it with a zeroed array of
     * ARRAY_SIZE entries, which is 1 / 0.5 = 2.
     */
    static float[] DBLevel = new float[2];


    //多長的時間記錄一次dB
    final static float single_time = 0.5F;
    //一次畫滿顯示螢幕，需多少個DB
    //多少數量
    final static int ARRAY_SIZE = (int)(1F / single_time);
    final static int overlaytime = 1;



//=======================================================================

    public MyViewDB(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout editor skips init, so the paints are only created when running on a device.
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public MyViewDB(Context context)
    {
        super(context);
        init(context);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {


        // Both bitmaps are rebuilt on every size change; RGB_565 has no alpha, so every layer
        // composited later is opaque.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        BuffBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        DBLevel = new float[ARRAY_SIZE ];
        mYOffset = h * 0.5F;
        mXOffset = w * 0.5F;
        mWidth = w ;
        mHeight = h ;
        mLastX = w ;
        mLastY = mYOffset;

        // Views narrower than 320 px get smaller caption text, overriding the 30 set in init.
        if (mWidth < 320)
            textPaint.setTextSize(23);
        else
            textPaint.setTextSize(30);

        // Threshold line height: level L maps to y = h - L*h/96, e.g. h = 480 and L = 60 gives y =
        // 180.
        dbY = mHeight - (AudioSettings.dblevel * mHeight / 96F);
        float address = 0;
        // Finds the first whole level whose y reaches the centre line, for use as that line's
        // label; with y = h - i*h/96 the three loops give 48, 72 and 24 for the h/2, h/4 and 3h/4
        // lines.
        for (int i = 1; i <=  96; i++)
        {
            address = (mHeight - (i * mHeight / 96F));
            if (address <= mYOffset)
            {
                address = i;
                break;
            }
        }
        t1address = " "+ (int) address;
        for (int i = 1; i <=  96; i++)
        {
            address = (mHeight - (i * mHeight / 96F));
            if (address <= (mYOffset/2))
            {
                address = i;
                break;
            }
        }
        t2address = " "+ (int) address;

        for (int i = 1; i <=  96; i++)
        {
            address = (mHeight - (i * mHeight / 96F));
            if (address <= ((mYOffset/2)+mYOffset))
            {
                address = i;
                break;
            }
        }
        t3address = " "+ (int) address;

        // mTempPaint is created here, not in init, so guide lines can only be drawn after a size
        // change.
        mTempPaint = new Paint();
        mTempPaint.setColor(Color.WHITE);
        mTempPaint.setStrokeWidth(2);

        mCanvas.drawLine(0F, mYOffset,mWidth , mYOffset, mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2),mWidth , (mYOffset/2), mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2)+mYOffset,mWidth , (mYOffset/2)+mYOffset, mTempPaint);

        // Seeds moveBitmap and BuffBitmap from the empty grid so onDraw has a frame to shift on
        // its first pass.
        moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, (mBitmap.getWidth() - 1), mBitmap.getHeight());
        BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
        Voice_Redrawer = true;
        super.onSizeChanged(w, h, oldw, oldh);

    }
    /**
     * Only requests a redraw; onDraw already invalidates on every pass.
     */
    public void Redrawer_Meter(){invalidate();

    }



    private void init(Context mContext)
    {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.CYAN);
        textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint1.setColor(Color.WHITE);
        textPaint1.setTextSize(20);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint1.setTextAlign(Paint.Align.LEFT);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(5);
        linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint2.setColor(Color.MAGENTA);
        linePaint2.setStrokeWidth(5);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(3);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.BLACK);
        clearPaint.setStrokeWidth(1);
    }

    float dbY;



    /**
     * Each frame can repaint the background, then does one of three things: shows the pending
     * text, advances the strip one pixel, or redraws the frozen last frame. Any exception is
     * swallowed, and the closing invalidate schedules the next frame.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        try {

            if (Voice_Redrawer == true)
            {
                    // The background follows service state: orange while recording, with
                    // clearPaint also orange so cleared columns match, and black otherwise; in the
                    // pending state the grey fill goes to the screen canvas, so mBitmap keeps its
                    // old content under the new guide lines.
                    Voice_Redrawer = false;
                if (ForegroundService.isRecording) {
                    textPaint.setColor(Color.RED);

                    mCanvas.drawColor(Color.rgb(255, 165, 0));
                    clearPaint.setColor(Color.rgb(255, 165, 0));
                } else if (ForegroundService.isRecordPend) {
                    textPaint.setColor(Color.CYAN);
                    canvas.drawColor(Color.DKGRAY);
                } else {
                    clearPaint.setColor(Color.BLACK);
                    textPaint.setColor(Color.CYAN);
                    mCanvas.drawColor(Color.BLACK);
                }

                mCanvas.drawLine(0F, mYOffset, mWidth, mYOffset, mTempPaint);
                mCanvas.drawLine(0F, (mYOffset / 2), mWidth, (mYOffset / 2), mTempPaint);
                mCanvas.drawLine(0F, (mYOffset / 2) + mYOffset, mWidth, (mYOffset / 2) + mYOffset, mTempPaint);
                // Rebuilds the shifted copy and buffer from the freshly painted background, so the
                // old trace is dropped.
                moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, (mBitmap.getWidth() - 1), mBitmap.getHeight());
                BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
            }

            // In the pending state only a grey screen with donw_ConStr centred is shown, and the
            // strip does not advance.
            if (ForegroundService.isRecordPend) {
                canvas.drawColor(Color.DKGRAY);
                canvas.drawText(ForegroundService.donw_ConStr, mXOffset, mYOffset, textPaint);
            } else if (mBitmap != null) {
                if (ForegroundService.isShowDB || ForegroundService.isRecording) {
                    dbY = mHeight - (AudioSettings.dblevel * mHeight / 96F);
                    // Shift step: the previous frame without its first column, to be drawn from x
                    // = 0.
                    moveBitmap = Bitmap.createBitmap(BuffBitmap, 1, 0, (BuffBitmap.getWidth() - 1), BuffBitmap.getHeight());
                    //消除後面繪製的
                    mCanvas.drawRect((mBitmap.getWidth() - 1), 0, mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
                    // Guide lines are redrawn so the just-cleared last column keeps its grid
                    // pixels.
                    mCanvas.drawLine(0F, mYOffset, mWidth, mYOffset, mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2), mWidth, (mYOffset / 2), mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2) + mYOffset, mWidth, (mYOffset / 2) + mYOffset, mTempPaint);
                    Draw_Wave();

                    //畫完之圖合併
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    // moveBitmap covers columns 0..w-2, so only mBitmap's last column, the new
                    // segment, shows through.
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    canvas.drawLine(0F, dbY, mWidth, dbY, linePaint);
                    if (ForegroundService.isRecording) {
                        canvas.drawText(ForegroundService.time_str, mXOffset, mYOffset / 3, textPaint);
                    } else {
                        canvas.drawText(SleepMain.dB_Str, mXOffset, mYOffset / 3, textPaint);
                    }
                    // Each label sits 5 px above its guide line at x = 10.
                    canvas.drawText("" + t1address, 10, mYOffset - 5, textPaint1);
                    canvas.drawText("" + t2address, 10, (mYOffset / 2) - 5, textPaint1);
                    canvas.drawText("" + t3address, 10, (mYOffset / 2) + mYOffset - 5, textPaint1);
                    // The composed frame becomes the source for the next shift, so each frame
                    // moves the trace one more pixel left.
                    BuffBitmap = mergeBitmap(mBitmap, moveBitmap);

                } else {


                    // When neither showing dB nor recording, the last frame is redrawn unchanged.
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                }
            }
        } catch (Exception e) {
        }

        invalidate();

    }

    /**
     * Draws the DBLevel samples as a polyline from x = w-1, advancing single_time px per sample; 2
     * samples at 0.5 px span exactly one pixel. mLastY carries over from the previous frame so the
     * segment joins the old trace. The segment is magenta when SleepMain.smoothRec_Cnt is
     * positive, otherwise green. Example: h = 400 and a level of 48 gives y = 200.
     */
    private void Draw_Wave()
    {

        //將x軸移到最右方
        mLastX = mWidth - 1;

        try{
        for (int i = 0; i < DBLevel.length; i++)
        {

            float y = (mHeight - (DBLevel[i] * mHeight / 96F));

            float newX = (mLastX + (single_time));
            if (SleepMain.smoothRec_Cnt > 0) {
                mCanvas.drawLine(mLastX, mLastY, newX, y, linePaint2);
            }else{
                mCanvas.drawLine(mLastX, mLastY, newX, y, mPaint);
            }

            mLastX += (single_time);
            mLastY = y;

        }
            }catch (Exception e){}

    }


    /**
     * Returns a new bitmap with the size and config of the first, with the second drawn over it at
     * the origin.
     */
    private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap)
    {
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, 0, 0, null);
        return bitmap;
    }
}
