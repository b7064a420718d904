package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.io.Serializable;

/**
 * One emoticon of a set. In a message it stands as its code "[#e<set>:<index>:<name>#]"; on
 * screen as its picture, a plain coloured disc (no art ships with the app).
 */
public class Emoticon implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String setKey;
    private final int index;
    private final String name;
    private transient Drawable drawable;

    public Emoticon(String setKey, int index, String name) {
        this.setKey = setKey;
        this.index = index;
        this.name = name;
    }

    public String getCode() {
        return "[#e" + setKey + ":" + index + ":" + name + "#]";
    }

    /** The key of the set the emoticon belongs to. */
    public String getKeyword() {
        return setKey;
    }

    /** The emoticon's index in its set. */
    public int getType() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Drawable getDrawable() {
        if (drawable == null) {
            ShapeDrawable disc = new ShapeDrawable(new OvalShape());
            disc.getPaint().setColor(Color.HSVToColor(new float[] {(index * 37) % 360, 0.7f, 0.95f}));
            int size = AppGlobals.dpToPx(25.0f);
            disc.setIntrinsicWidth(size);
            disc.setIntrinsicHeight(size);
            drawable = disc;
        }
        return drawable;
    }
}
