/*
 * Each setter finds a view under mRoot by id and does nothing when there is none, or, for images,
 * when it is not an ImageView. Dimension and drawable ids are resolved through mResources, which
 * updateConfiguration swaps for the resources of the new configuration. Nothing is re-applied by
 * that swap, so the setters must be called again to take effect.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sets sizes, margins, paddings, pictures and backgrounds of the views under a root from
 * resources, looked up by view id and resource id. After updateConfiguration the resources of the
 * new configuration (orientation, screen size) are used, so a screen can re-apply its dimensions
 * when it turns without being made again.
 */
public class UiTransformer {

    private final View mRoot;
    private final Context mContext;
    /**
     * Replaced by updateConfiguration, never changed in place.
     */
    private Resources mResources;

    public UiTransformer(View root, Context context) {
        mRoot = root;
        mContext = context;
        mResources = context.getResources();
    }

    public void updateConfiguration(Configuration newConfig) {
        // The context's own resources stay as they are. Only lookups made through this object use
        // the new configuration.
        mResources = mContext.createConfigurationContext(newConfig).getResources();
    }

    private int px(int dimenId) {
        // Rounds to whole pixels, with a nonzero size giving at least 1 px.
        return mResources.getDimensionPixelSize(dimenId);
    }

    private ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        // A view with no params gets wrap_content. Any other view keeps its width and height
        // through the copy.
        ViewGroup.MarginLayoutParams mlp = lp == null
                ? new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new ViewGroup.MarginLayoutParams(lp);
        // Set on the view so that later in-place margin edits change the view's own params.
        view.setLayoutParams(mlp);
        return mlp;
    }

    private View find(int viewId) {
        return mRoot.findViewById(viewId);
    }

    public void setSize(int viewId, int widthDimenId, int heightDimenId) {
        View view = find(viewId);
        if (view != null) {
            ViewGroup.MarginLayoutParams lp = margins(view);
            lp.width = px(widthDimenId);
            lp.height = px(heightDimenId);
            // setLayoutParams requests a layout itself.
            view.setLayoutParams(lp);
        }
    }

    public void setTopMargin(int viewId, int dimenId) {
        View view = find(viewId);
        if (view != null) {
            margins(view).topMargin = px(dimenId);
            // Editing the params in place does not trigger a layout, so one is requested.
            view.requestLayout();
        }
    }

    public void setBottomMargin(int viewId, int dimenId) {
        View view = find(viewId);
        if (view != null) {
            margins(view).bottomMargin = px(dimenId);
            view.requestLayout();
        }
    }

    public void setRightMargin(int viewId, int dimenId) {
        View view = find(viewId);
        if (view != null) {
            margins(view).rightMargin = px(dimenId);
            view.requestLayout();
        }
    }

    public void setLeftPadding(int viewId, int dimenId) {
        View v = find(viewId);
        if (v != null) {
            // The other three sides are kept.
            v.setPadding(px(dimenId), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        }
    }

    public void setTopPadding(int viewId, int dimenId) {
        View v = find(viewId);
        if (v != null) {
            v.setPadding(v.getPaddingLeft(), px(dimenId), v.getPaddingRight(), v.getPaddingBottom());
        }
    }

    public void setRightPadding(int viewId, int dimenId) {
        View v = find(viewId);
        if (v != null) {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), px(dimenId), v.getPaddingBottom());
        }
    }

    public void setBottomPadding(int viewId, int dimenId) {
        View v = find(viewId);
        if (v != null) {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), px(dimenId));
        }
    }

    public void setImageResource(int viewId, int drawableId) {
        View view = find(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(mResources.getDrawable(drawableId, mContext.getTheme()));
        }
    }

    public void setImageBitmap(int viewId, int drawableId) {
        View view = find(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(BitmapFactory.decodeResource(mResources, drawableId));
        }
    }

    public void setBackground(int viewId, int drawableId) {
        View view = find(viewId);
        if (view != null) {
            view.setBackground(mResources.getDrawable(drawableId, mContext.getTheme()));
        }
    }
}
