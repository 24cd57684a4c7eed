/*
 * Draws the view's bitmap clipped to a circle, framed by a shadowed border ring. onMeasure takes
 * the sizes the parent allows and stores the inner size, less the border on each side. onDraw
 * scales the current drawable's bitmap to the canvas, uses it as a shader, and paints a border
 * circle and then a smaller image circle on top. Only the inner width sets the circle's center and
 * radius. Software layer rendering is switched on so that the border paint's shadow is drawn.
 */
package com.talbeto.twit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class APGRoundedImageView extends ImageView {

        /**
         * Measured width minus the border on both sides; onDraw derives the circle's center and
         * radius from it.
         */
        private int viewWidth;
        private int viewHeight;
        private Bitmap image;
        private Paint paint;
        private Paint paintBorder;
        private BitmapShader shader;
        /**
         * Border width in pixels; it offsets the circle center and is subtracted twice from the
         * measured size.
         */
        private int borderWidth = 4;

        public APGRoundedImageView(Context context) {
            super(context);
            setup();
        }

        public APGRoundedImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        public APGRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setup();
        }

        private void setup() {
            // init paint
            paint = new Paint();
            paint.setAntiAlias(true);

            paintBorder = new Paint();
            // setBorderColor checks paintBorder for null, but paintBorder is already created here,
            // so the white color is applied.
            setBorderColor(Color.WHITE);
            paintBorder.setAntiAlias(true);
            // Shadow layers on shape drawing need a software layer, or the border shadow is not
            // drawn.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paintBorder);
            this.paintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
        }

        public void setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            this.invalidate();
        }

        public void setBorderColor(int borderColor) {
            if (paintBorder != null)
                paintBorder.setColor(borderColor);

            this.invalidate();
        }

        private void loadBitmap() {
            // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) this.getDrawable();

            // With no drawable, the previously loaded bitmap stays in use.
            if (bitmapDrawable != null)
                image = bitmapDrawable.getBitmap();
        }

        @Override
        public void onDraw(Canvas canvas) {

            loadBitmap();

            // init shader
            if (image != null) {
                // On every draw, the bitmap is rescaled to the full canvas, and CLAMP repeats the
                // edge pixels beyond it.
                shader = new BitmapShader(Bitmap.createScaledBitmap(image, canvas.getWidth(), canvas.getHeight(), false),
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);

                // For a measured width of 108 and a border of 4, viewWidth is 100 and circleCenter
                // is 50; both circles center at 54, the border circle with radius 50 and the image
                // circle with radius 46.
                int circleCenter = viewWidth / 2;

                // circleCenter is the x or y of the view's center
                // paint contains the shader that will texture the shape
                canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth,
                        ((circleCenter + borderWidth) - 4.0f), paintBorder);
                // Drawn after the border circle, so the image covers its middle and leaves a
                // 4-pixel ring.
                canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth,
                        circleCenter - 4.0f, paint);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = measureWidth(widthMeasureSpec);
            int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

            // Recomputed on every measure pass, so a later setBorderWidth only changes the circle
            // after the next layout.
            viewWidth = width - (borderWidth * 2);
            viewHeight = height - (borderWidth * 2);

            setMeasuredDimension(width, height);
        }

        private int measureWidth(int measureSpec) {
            int result = 0;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            // With no limit from the parent the width stays 0 until a limit arrives.
            if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
                // The parent has determined an exact size, or the most this view may take.
                result = specSize;
            } else {
                // Otherwise keep the last measured width.
                result = getMeasuredWidth();
            }

            return result;
        }

        private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
            int result = 0;
            int specMode = MeasureSpec.getMode(measureSpecHeight);
            int specSize = MeasureSpec.getSize(measureSpecHeight);

            if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
                // The parent has determined an exact size, or the most this view may take.
                result = specSize;
            } else {
                // Otherwise keep the last measured height, less the 2 pixels added below.
                result = getMeasuredHeight() - 2;
            }

            // Every path adds 2 pixels, so an exact 100 measures 102; the else branch subtracts 2
            // first, so the last measured height is kept as it was.
            return result + 2;
        }

}
