package resources;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's resources by name, as notifications name their views, layouts, images and texts.
 * A name that isn't found gives 0; an id that isn't found gives a null name.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    private static int getId(Context context, String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getMipmapId(Context context, String name) {
        return getId(context, name, "mipmap");
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    /**
     * A drawable, else a mipmap of that name.
     */
    public static int getImageResourceId(Context context, String name) {
        int id = getDrawableId(context, name);
        return id != 0 ? id : getMipmapId(context, name);
    }

    /**
     * The entry name of a resource id, e.g. "ic_push" for R.drawable.ic_push.
     */
    public static String resolveString(Context context, int id) {
        if (id == 0) {
            return null;
        }
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
