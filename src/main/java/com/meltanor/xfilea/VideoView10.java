/*
 * A VideoView whose measured size fills whatever its parent allows, rather than following the
 * video's aspect ratio.
 */
package com.meltanor.xfilea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class VideoView10 extends VideoView {
    @Override
    public final void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        super.onMeasure(measureSpecWidth, measureSpecHeight);
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST and 0 for UNSPECIFIED,
        // replacing the size VideoView computed.
        this.setMeasuredDimension(View.getDefaultSize(0, measureSpecWidth), View.getDefaultSize(0, measureSpecHeight));
    }

    public VideoView10(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
