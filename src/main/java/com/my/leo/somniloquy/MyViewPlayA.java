/*
 * Draws a scrolling waveform during playback with the same offscreen-bitmap scheme as the dB
 * strip. Each onDraw shifts the previous frame one pixel left and draws the current VoceLevel
 * samples into the rightmost column. Samples are pixel offsets from the centre line rather than a
 * 0–96 scale. The strip advances only while PlayAudio reports it is running, not paused and not
 * seeking; otherwise the last frame is shown. The current/total time caption is drawn every frame,
 * and onDraw re-invalidates itself so drawing repeats continuously.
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

public class MyViewPlayA extends View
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
     * Static and shared by all instances; when true, the next onDraw repaints a black background
     * and clears the flag.
     */
    static boolean Voice_Redrawer = false;

    private final String TAG = "DrawVoice";

    private float mLastX;
    private float mLastY;
    private int mWidth;
    private float mXOffset;
    /**
     * Width minus ARRAY_SIZE; only written and logged here.
     */
    private float mMaxX;
    private float mYOffset;

    private float mHeight;

    private final int backcolor = Color.BLACK;




    public MyViewPlayA(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public MyViewPlayA(Context context)
    {
        super(context);
        init(context);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Bitmap.createBitmap rejects non-positive sizes, so a zero-sized layout falls back to the
        // SleepMain screen dimensions.
        if( (w<=0)||(h<=0)){
            w = (int) SleepMain.TFT_Width;
            h = (int) SleepMain.TFT_Height;
        }

        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        BuffBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        VoceLevel = new float[ARRAY_SIZE ];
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
        mTempPaint = new Paint();
        mTempPaint.setColor(Color.WHITE);
        mTempPaint.setStrokeWidth(2);

        mCanvas.drawLine(0F, mYOffset,mWidth , mYOffset, mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2),mWidth , (mYOffset/2), mTempPaint);
        mCanvas.drawLine(0F, (mYOffset/2)+mYOffset,mWidth , (mYOffset/2)+mYOffset, mTempPaint);

        // Seeds the shifted copy and buffer from the blank grid so onDraw has a frame to shift on
        // its first pass.
        moveBitmap = Bitmap.createBitmap(mBitmap, 1, 0, (mBitmap.getWidth() - 1), mBitmap.getHeight());

        BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
        Voice_Redrawer = true;
        super.onSizeChanged(w, h, oldw, oldh);

    }
    /**
     * Only requests a redraw; onDraw already calls invalidate on every pass.
     */
    public void Redrawer_Meter(){invalidate();

    }


    //多長的時間記錄一次dB
    final static float single_time = 0.02F;
    //一次畫滿顯示螢幕，需多少個DB
    //多少數量
    final static int ARRAY_SIZE = 50;
    final static int overlaytime = 1;
    /**
     * Per-frame samples, static so all instances share them; init and onSizeChanged each replace
     * the array with a zeroed one of 50 entries.
     */
    static float[] VoceLevel = new float[ARRAY_SIZE];


    private void init(Context mContext)
    {
        VoceLevel = new float[ARRAY_SIZE ];
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(20);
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
                mCanvas.drawText(PlayAudio.CurentStrtime + " / " + PlayAudio.TotalStrtime, mXOffset, mYOffset / 3, textPaint);
                BuffBitmap = mergeBitmap(mBitmap, moveBitmap);

            }


            if (mBitmap != null) {
                // Advances only while playback runs, is not paused and no seek is starting.
                if (((PlayAudio.m_keep_running == true) && (PlayAudio.isPlayPause == false))&&(PlayAudio.SeekStartChange==false)) {
                    // Shifted copy of the previous frame, drawn from x = 0 over every column but
                    // the last.
                    moveBitmap = Bitmap.createBitmap(BuffBitmap, 1, 0, (BuffBitmap.getWidth() - 1), BuffBitmap.getHeight());
                    // Clears the last column to black before the guide lines and new samples are
                    // drawn there.
                    mCanvas.drawRect((mBitmap.getWidth() - 1), 0, mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
                    mCanvas.drawLine(0F, mYOffset, mWidth, mYOffset, mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2), mWidth, (mYOffset / 2), mTempPaint);
                    mCanvas.drawLine(0F, (mYOffset / 2) + mYOffset, mWidth, (mYOffset / 2) + mYOffset, mTempPaint);

                    Draw_Wave();

                    //畫完之圖合併
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    canvas.drawText(PlayAudio.CurentStrtime + " / " + PlayAudio.TotalStrtime, mXOffset, mYOffset / 3, textPaint);
                    // The composed frame feeds the next shift.
                    BuffBitmap = mergeBitmap(mBitmap, moveBitmap);
                } else {
                    // Frozen frame, with the time caption still redrawn.
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    canvas.drawText(PlayAudio.CurentStrtime + " / " + PlayAudio.TotalStrtime, mXOffset, mYOffset / 3, textPaint);
                }

            }
        invalidate();
    }


    /**
     * Draws all 50 samples at y = mYOffset + sample, stepping 0.02 px each, so the batch spans one
     * pixel from w-1 to w. Positive samples fall below the centre line. mLastY keeps the last
     * point, so the next frame's segment starts where this one ended.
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
     * Returns a new bitmap shaped like the first, with the second drawn over it at the origin.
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
