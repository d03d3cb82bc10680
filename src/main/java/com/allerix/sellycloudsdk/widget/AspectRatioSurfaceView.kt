/*
 * setVideoSize stores the decoded size and sample aspect ratio and requests a new layout.
 * onMeasure then picks the largest box with that display aspect inside the measure spec sizes.
 */
package com.allerix.sellycloudsdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import kotlin.math.roundToInt

/**
 * A SurfaceView that keeps the video's display aspect (size times sample aspect ratio) inside
 * the space it is given. Before a video size is known it measures like a plain SurfaceView.
 */
class AspectRatioSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs) {

    private var videoWidth = 0
    private var videoHeight = 0
    private var sarNum = 1
    private var sarDen = 1

    fun setVideoSize(width: Int, height: Int, sarNum: Int, sarDen: Int) {
        videoWidth = width
        videoHeight = height
        this.sarNum = sarNum
        this.sarDen = sarDen
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // An unknown sample aspect (0 or negative) counts as square pixels.
        val sar = if (sarNum > 0 && sarDen > 0) sarNum.toDouble() / sarDen else 1.0
        val aspect = videoWidth * sar / videoHeight
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Height binds when the width has no size or is wider than height times aspect. Example:
        // 1280x720 at 1:1 in a 1000x1000 spec has aspect 1.778, and 1000 is not above 1778. So the
        // width binds, and the height is 1000 / 1.778 = 562.5, rounded to 563. Only the spec sizes
        // are read, not their modes.
        val fitsByHeight = maxWidth == 0 || (maxHeight > 0 && maxWidth > maxHeight * aspect)
        if (fitsByHeight) {
            setMeasuredDimension((maxHeight * aspect).roundToInt(), maxHeight)
        } else {
            setMeasuredDimension(maxWidth, (maxWidth / aspect).roundToInt())
        }
    }
}
