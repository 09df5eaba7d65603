/*
 * Draws a scrolling waveform while recording. An offscreen bitmap holds the trace and three guide
 * lines, and each onDraw shifts the previous frame one pixel left and draws the current VoceLevel
 * samples into the rightmost column, as pixel offsets from the centre line. The strip advances
 * only while ForegroundService.isRecording is true; otherwise the last frame is redrawn.
 * onSizeChanged allocates the bitmaps and mTempPaint and sets Voice_Redrawer, so it must run
 * before the first draw, and onDraw re-invalidates itself to keep the frames coming.
 */
package com.my.leo.somniloquy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyViewVoice extends View
{

    private Bitmap mBitmap;

    private Bitmap BuffBitmap;
    private Bitmap moveBitmap;
    private Canvas mCanvas = new Canvas();
    private Paint mPaint;
    private Paint clearPaint;
    private Paint textPaint;

    private Paint mTempPaint;

    /**
     * Static flag shared by all instances of this class; when true, the next onDraw repaints a
     * black background and resets it.
     */
    static boolean Voice_Redrawer = false;

    private final String TAG = "DrawVoice";

    private float mLastX;
    private float mLastY;
    private int mWidth;
    private float mXOffset;
    /**
     * Width minus ARRAY_SIZE; only logged.
     */
    private float mMaxX;
    private float mYOffset;

    private float mHeight;

    private final int backcolor = Color.BLACK;




    public MyViewVoice(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public MyViewVoice(Context context)
    {
        super(context);
        init(context);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        BuffBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        // Replaces the shared sample array with a zeroed one of ARRAY_SIZE entries.
        VoceLevel = new float[ARRAY_SIZE ];
        // Landscape orientation is only logged; the layout math is the same either way.
        if(SleepMain.screen_landscape)
        {Log.i(TAG, "SCREEN Landscape");}
        mYOffset = h * 0.5F;
        mXOffset = w * 0.5F;
        mWidth = w ;
        mHeight = h ;
        mMaxX = w-ARRAY_SIZE;
        mLastX = w ;
        mLastY = mYOffset;
        Log.d(TAG, "TFT Width="+w);
        Log.d(TAG, "TFT High="+h);
        Log.d(TAG, "Offset=" + mYOffset);
        Log.d(TAG, "mWidth="+mWidth);
        Log.d(TAG, "mHeight="+mHeight);
        Log.d(TAG, "mMaxX=" + mMaxX);
        // mTempPaint is created here rather than in init, so guide lines can only be drawn after a
        // size change.
        mTempPaint = new Paint();
        mTempPaint.setColor(Color.WHITE);
        mTempPaint.setStrokeWidth(2);

        mCanvas.drawLine(0F, mYOffset,mWidth , mYOffset, mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2),mWidth , (mYOffset/2), mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2)+mYOffset,mWidth , (mYOffset/2)+mYOffset, mTempPaint);

        moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, (mBitmap.getWidth() - 1), mBitmap.getHeight());

        BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
        Voice_Redrawer = true;
        super.onSizeChanged(w, h, oldw, oldh);

    }
    public void Redrawer_Meter(){invalidate();

    }


    //多長的時間記錄一次dB
    final static float single_time = 0.02F;
    //一次畫滿顯示螢幕，需多少個DB
    //多少數量
    final static int ARRAY_SIZE = 50;
    final static int overlaytime = 1;
    /**
     * Static, so every instance reads the same samples, 50 per frame.
     */
    static float[] VoceLevel = new float[ARRAY_SIZE];


    private void init(Context mContext)
    {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStrokeWidth(1);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.BLACK);
        clearPaint.setStrokeWidth(1);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
            super.onDraw(canvas);

            if (Voice_Redrawer == true) {
                Voice_Redrawer = false;
                mCanvas.drawColor(Color.BLACK);
                mCanvas.drawLine(0F, mYOffset, mWidth, mYOffset, mTempPaint);
                mCanvas.drawLine(0F, (mYOffset / 2), mWidth, (mYOffset / 2), mTempPaint);
                mCanvas.drawLine(0F, (mYOffset / 2) + mYOffset, mWidth, (mYOffset / 2) + mYOffset, mTempPaint);
                moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, (mBitmap.getWidth() - 1), mBitmap.getHeight());


                mCanvas.drawText(ForegroundService.time_str, mXOffset, mYOffset / 3, textPaint);
                BuffBitmap = mergeBitmap(mBitmap, moveBitmap);

            }

            if (mBitmap != null) {
                // Only advances while recording.
                if (ForegroundService.isRecording == true) {
                    // Shifted copy of the last frame, covering all but the rightmost column.
                    moveBitmap = Bitmap.createBitmap(BuffBitmap, 1, 0, (BuffBitmap.getWidth() - 1), BuffBitmap.getHeight());
                    // Clears the rightmost column so the new segment is not drawn over the
                    // previous one.
                    mCanvas.drawRect((mBitmap.getWidth() - 1), 0, mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
                    mCanvas.drawLine(0F, mYOffset, mWidth, mYOffset, mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2), mWidth, (mYOffset / 2), mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2) + mYOffset, mWidth, (mYOffset / 2) + mYOffset, mTempPaint);
                    Draw_Wave();
                    //畫完之圖合併
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    // Drawn over mBitmap, this leaves only mBitmap's new last column visible.
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    canvas.drawText(ForegroundService.time_str, mXOffset, mYOffset / 3, textPaint);

                    // The composed frame becomes the source of the next shift.
                    BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
                } else {


                    // When not recording, the last frame stays still while the time caption is
                    // redrawn.
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    canvas.drawText(ForegroundService.time_str, mXOffset, mYOffset / 3, textPaint);
                }

            }
        invalidate();
    }


    /**
     * Draws the 50 samples as a polyline starting at x = w-1 with 0.02 px per step, so the batch
     * fills one pixel. Example: mYOffset = 300 and a sample of -40 gives y = 260, above the centre
     * line. mLastY carries over, so each batch joins the previous one.
     */
    private void Draw_Wave(){

        //將x軸移到最右方
        mLastX = mWidth -1;

        for(int i=0; i<VoceLevel.length; i++)
        {
            float y = mYOffset + VoceLevel[i];
            float newX = (mLastX  + (single_time));
            mCanvas.drawLine(mLastX, mLastY, newX,y  , mPaint);
            mLastX += single_time;
            mLastY = y;

        }
    }


    /**
     * Returns a new bitmap with the first's size and config, with the second drawn over it at the
     * origin.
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
