/*
 * Builds the video player's control icons. Most buttons take an embedded image via
 * EmbededBitmapDrawableUtil and centre it over a circular backdrop from
 * getLayeredDrawableWithDrawable: 36 dp buttons get a thick white ring on a dim fill, while 28 dp
 * toggles get a thin ring that vanishes entirely when round is false. The close button is drawn
 * purely from shapes, and the button background comes from a nine-patch image. All sizes pass
 * through DipUtils, so its scale should be initialised first.
 */
package com.elbelor.sdk.ui.view.drawable;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;

import com.elbelor.sdk.util.DipUtils;

public final class VideoPlayerDrawableUtils {
    public static Drawable getLaunchButtonDrawable(Context context) {
        // Returned as loaded, with no circular backdrop.
        return EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_launch");
    }

    public static Drawable getGetAppButtonDrawable(Context context) {
        return EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_getapp");
    }

    public static Drawable getLaunchBigButtonDrawable(Context context) {
        // 36 dp is the outer diameter of the circle; at a scale of 2 this is 72 px.
        int size = DipUtils.convertDipToPixel(36);
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_launch"), size, true, false);
    }

    public static Drawable getGetAppBigButtonDrawable(Context context) {
        int size = DipUtils.convertDipToPixel(36);
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_getapp"), size, true, false);
    }

    public static Drawable getReplayButtonDrawable(Context context) {
        int size = DipUtils.convertDipToPixel(36);
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_replay_small"), size, true, false);
    }

    public static Drawable getPlayButtonDrawable(Context context) {
        int size = DipUtils.convertDipToPixel(36);
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_play_small"), size, true, false);
    }

    public static Drawable getPauseButtonDrawable(Context context) {
        int size = DipUtils.convertDipToPixel(36);
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_pause_small"), size, true, false);
    }

    public static Drawable getMuteOffButtonDrawable(Context context, boolean round) {
        int size = DipUtils.convertDipToPixel(28);
        Drawable d = EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_volume_on");

        // round is inverted into transparent: a non-round button keeps only the icon, with fill
        // and ring drawn fully transparent.
        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(d, size, false, !round);
    }

    public static Drawable getMuteOnButtonDrawable(Context context, boolean round) {
        int size = DipUtils.convertDipToPixel(28);
        Drawable d = EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_volume_off");

        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(d, size, false, !round);
    }

    /**
     * Draws an X over an oval of the given size; width and height are already pixels, unlike the
     * dp sizes used by the other builders.
     */
    public static Drawable getCloseButtonDrawable(int width, int height, boolean round) {
        float strokeWidth = DipUtils.convertDipToPixel(2);

        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(height);
        oval.setIntrinsicWidth(width);
        oval.setBounds(new Rect(0, 0, width, height));
        oval.getPaint().setStyle(Paint.Style.FILL);

        if (round) {
            // 0xcc alpha gives a mostly opaque white disc behind the cross; otherwise the disc is
            // invisible and only the cross shows.
            oval.getPaint().setColor(0xccffffff);
        } else {
            oval.getPaint().setColor(0x00000000);
        }

        // Both diagonals stop 7 dp from each edge, 14 px at scale 2, so the cross sits inside the
        // circle.
        int inset = DipUtils.convertDipToPixel(7);

        Path leftDiagonalPath = new Path();
        leftDiagonalPath.moveTo(inset, inset);
        leftDiagonalPath.lineTo(width - inset, height - inset);
        // The PathShape's standard size equals the drawable size, so path coordinates map
        // one-to-one to pixels at that size and scale with the bounds otherwise.
        final ShapeDrawable leftDiagonal = new ShapeDrawable(new PathShape(leftDiagonalPath, width, height));

        leftDiagonal.getPaint().setStrokeWidth(strokeWidth);
        leftDiagonal.getPaint().setStyle(Paint.Style.STROKE);
        leftDiagonal.getPaint().setColor(0xff666666);

        Path rightDiagonalPath = new Path();
        rightDiagonalPath.moveTo(width - inset, inset);
        rightDiagonalPath.lineTo(inset, height - inset);
        final ShapeDrawable rightDiagonal = new ShapeDrawable(new PathShape(rightDiagonalPath, width, height));

        rightDiagonal.getPaint().setStrokeWidth(strokeWidth);
        rightDiagonal.getPaint().setStyle(Paint.Style.STROKE);
        rightDiagonal.getPaint().setColor(0xff666666);

        // Layers draw in array order: the disc first, then the two strokes on top of it.
        Drawable[] layers = new Drawable[] { oval, leftDiagonal, rightDiagonal };

        return new LayerDrawable(layers);
    }

    public static Drawable getExpandButtonDrawable(Context context, boolean round) {
        int size = DipUtils.convertDipToPixel(28);
        Drawable d = EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_fullscreen");

        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(d, size, false, !round);
    }

    public static Drawable getCollapseButtonDrawable(Context context, boolean round) {
        int size = DipUtils.convertDipToPixel(28);
        Drawable d = EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_fullscreen_exit");

        return VideoPlayerDrawableUtils.getLayeredDrawableWithDrawable(d, size, false, !round);
    }

    public static Drawable getButtonBackgroundDrawable(Context context) {
        // The ".9" suffix sends the embedded fallback down the nine-patch path so the background
        // can stretch.
        return EmbededBitmapDrawableUtil.getEmbededDrawable(context, "sdk_video_button.9");
    }

    /**
     * Stacks three layers: a filled circle, a ring stroked over it, and the icon. thick picks a 2
     * dp ring instead of 1 dp; transparent sets both circle colours to zero alpha so only the icon
     * is visible.
     */
    private static Drawable getLayeredDrawableWithDrawable(Drawable d, int size, boolean thick, boolean transparent) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(size);
        oval.setIntrinsicWidth(size);
        oval.setBounds(new Rect(0, 0, size, size));
        oval.getPaint().setStyle(Paint.Style.FILL);

        if (transparent) {
            oval.getPaint().setColor(0x00000000);
        } else {
            // 0x40 alpha is about a quarter-opacity black, dimming whatever is behind the icon.
            oval.getPaint().setColor(0x40000000);
        }

        ShapeDrawable ring = new ShapeDrawable(new OvalShape());
        ring.setIntrinsicHeight(size);
        ring.setIntrinsicWidth(size);
        ring.setBounds(new Rect(0, 0, size, size));
        ring.getPaint().setStyle(Paint.Style.STROKE);
        ring.getPaint().setStrokeWidth(DipUtils.convertDipToPixel(thick ? 2 : 1));

        if (transparent) {
            ring.getPaint().setColor(0x00000000);
        } else {
            ring.getPaint().setColor(0xffffffff);
        }

        // Centring offsets: for a 72 px circle and a 48 px icon, inset and top are both 12,
        // leaving a 48×48 slot in the middle.
        int inset = (size - d.getIntrinsicWidth()) / 2;

        int top = (size - d.getIntrinsicHeight()) / 2;

        d.setBounds(inset, top, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        Drawable[] layers = new Drawable[] { oval, ring, d };

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // LayerDrawable recomputes the icon's bounds from these four insets whenever its own
        // bounds change, so this is what keeps the icon centred.
        layerDrawable.setLayerInset(2, inset, top, inset, top);

        return layerDrawable;
    }
}
