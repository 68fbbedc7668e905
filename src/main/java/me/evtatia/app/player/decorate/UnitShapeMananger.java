package me.evtatia.app.player.decorate;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * The drawing units the shapes share: one paint for each text size. The sizes come from the view
 * the shapes are laid out for, so they are emptied before each doInit.
 */
public class UnitShapeMananger {
    private static final Map<Float, Paint> paints = new HashMap<>();

    /**
     * The shared anti-aliased paint of textSize, set to fill in color with centred plain text and
     * lines a tenth of the text size wide.
     */
    public static Paint getPaint(float textSize, int color) {
        Paint paint = paints.get(textSize);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paints.put(textSize, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(false);
        paint.setStrokeWidth(Math.max(1, textSize / 10));
        return paint;
    }

    public static void clearUnitShapes() {
        paints.clear();
    }
}
