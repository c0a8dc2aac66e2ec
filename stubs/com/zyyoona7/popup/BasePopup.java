// Stands in for EasyPopup's BasePopup (a PopupWindow builder; not served by any registry): holds the
// settings, builds the PopupWindow on apply(), shows it placed against an anchor view, optionally
// dimming the anchor's window behind it.
package com.zyyoona7.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopup<T extends BasePopup<T>> {
    private Context context;
    private View contentView;
    private int layoutId;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean focusable = true;
    private boolean outsideEnable = true;
    private boolean dimEnable;
    private float dimValue = 0.7f;
    private PopupWindow popupWindow;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setContext(Context context) {
        this.context = context;
        return self();
    }

    public T setContentView(int layoutId) {
        this.layoutId = layoutId;
        this.contentView = null;
        return self();
    }

    public T setContentView(Context context, int layoutId) {
        return setContext(context).setContentView(layoutId);
    }

    public T setWidth(int width) {
        this.width = width;
        return self();
    }

    public T setHeight(int height) {
        this.height = height;
        return self();
    }

    public T setFocusable(boolean focusable) {
        this.focusable = focusable;
        return self();
    }

    /** Focusable and dismissed by a touch outside. */
    public T setFocusAndOutsideEnable(boolean enable) {
        this.outsideEnable = enable;
        return setFocusable(enable);
    }

    public T setBackgroundDimEnable(boolean enable) {
        this.dimEnable = enable;
        return self();
    }

    public T setDimValue(float dimValue) {
        this.dimValue = dimValue;
        return self();
    }

    protected abstract void initAttributes();

    protected abstract void initViews(View view, T popup);

    /** Builds the window; the popup is ready to show afterwards. */
    public T apply() {
        initAttributes(); // as in EasyPopup: sets the content view and attributes before they are used
        if (contentView == null && layoutId != 0) contentView = LayoutInflater.from(context).inflate(layoutId, null);
        popupWindow = new PopupWindow(contentView, width, height, focusable);
        popupWindow.setOutsideTouchable(outsideEnable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews(contentView, self());
        return self();
    }

    public <V extends View> V findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * vertical: 0 centre on the anchor, 1 above, 2 below, 3 top edges aligned, 4 bottom edges
     * aligned; horizontal: 0 centre, 1 left of it, 2 right of it, 3 left edges aligned, 4 right
     * edges aligned.
     */
    public void showAtAnchorView(View anchor, int vertical, int horizontal) {
        if (popupWindow == null) apply();
        int w = width > 0 ? width : width == ViewGroup.LayoutParams.MATCH_PARENT ? anchor.getRootView().getWidth() : -1;
        int h = height > 0 ? height : height == ViewGroup.LayoutParams.MATCH_PARENT ? anchor.getRootView().getHeight() : -1;
        contentView.measure(w < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                h < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        w = contentView.getMeasuredWidth();
        h = contentView.getMeasuredHeight();
        int aw = anchor.getWidth(), ah = anchor.getHeight();
        int[] ys = {-(ah + h) / 2, -(ah + h), 0, -ah, -h};
        int[] xs = {(aw - w) / 2, -w, aw, 0, aw - w};
        if (dimEnable) {
            ViewGroup root = (ViewGroup) anchor.getRootView();
            ColorDrawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, root.getWidth(), root.getHeight());
            dim.setAlpha((int) (255 * dimValue));
            root.getOverlay().add(dim);
            popupWindow.setOnDismissListener(() -> root.getOverlay().remove(dim));
        }
        popupWindow.showAsDropDown(anchor, xs[horizontal], ys[vertical]);
    }

    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }
}
