package unnamed;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Second half of a Flip3dView flip: when the shown face has turned edge-on, it is hidden and the
 * other face turns from edge-on back to flat. The chained listener hears the end of that half.
 */
public class FlipAnimationListener implements Animation.AnimationListener {
    private final boolean fromFront;
    private final ImageView front;
    private final ImageView back;
    private final Animation.AnimationListener chained;

    public FlipAnimationListener(boolean fromFront, ImageView front, ImageView back,
        Animation.AnimationListener chained) {
        this.fromFront = fromFront;
        this.front = front;
        this.back = back;
        this.chained = chained;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ImageView from = fromFront ? front : back;
        ImageView to = fromFront ? back : front;
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
        to.bringToFront();
        Rotate3dAnimation second = new Rotate3dAnimation(fromFront ? -90.0f : 90.0f, 0.0f,
            to.getWidth() / 2.0f, to.getHeight() / 2.0f);
        second.setDuration(animation.getDuration());
        second.setInterpolator(new AccelerateInterpolator());
        second.setAnimationListener(chained);
        to.startAnimation(second);
    }
}
