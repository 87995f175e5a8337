/*
 * Animates a set of drawable resources falling down this layout in endless loops. setDrawables()
 * only stores the ids. startAnimation() adds one image view and one looping animator per id.
 * stopAnimation() cancels the animators and removes the views, so both are cleared together.
 */
package lorlano.app.anandGarbo

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.Random

/**
 * Drops the given drawables down the view, over and over, from startAnimation() until
 * stopAnimation().
 */
class DropAnimationView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var drawableIds = IntArray(0)
    private val animators = ArrayList<ValueAnimator>()
    private val random = Random()

    fun setDrawables(vararg drawableIds: Int) {
        this.drawableIds = drawableIds
    }

    fun startAnimation() {
        // Clearing first keeps a repeated start from stacking a second set of drops and animators.
        stopAnimation()
        // Before the first layout the view has no size yet, so the screen's is used.
        val metrics = resources.displayMetrics
        val across = if (width > 0) width else metrics.widthPixels
        val down = (if (height > 0) height else metrics.heightPixels).toFloat()
        val size = (40 * metrics.density).toInt()
        drawableIds.forEachIndexed { index, id ->
            val drop = ImageView(context)
            drop.setImageResource(id)
            // A random left edge from 0 to across - size - 1 keeps the drop inside the view.
            // Taking the max with 1 stops nextInt from throwing when the view is narrower than a
            // drop.
            drop.translationX = random.nextInt(Math.max(across - size, 1)).toFloat()
            addView(drop, LayoutParams(size, size))
            val animator = ObjectAnimator.ofFloat(drop, View.TRANSLATION_Y, -size.toFloat(), down)
            // Each fall takes a random 3000 to 5999 ms.
            animator.duration = 3000L + random.nextInt(3000)
            // This staggers only the first fall: the drop at index 3 waits 1200 ms, and its
            // repeats follow without delay.
            animator.startDelay = index * 400L
            animator.repeatCount = ValueAnimator.INFINITE
            animator.interpolator = LinearInterpolator()
            animator.start()
            animators.add(animator)
        }
    }

    fun stopAnimation() {
        animators.forEach { it.cancel() }
        animators.clear()
        removeAllViews()
    }
}
