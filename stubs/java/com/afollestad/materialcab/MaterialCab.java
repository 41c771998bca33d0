/*
 * Stand-in for MaterialCab of the material-cab library (0.1.x), whose served versions are
 * Kotlin/AndroidX only. A contextual action bar: a Toolbar shown over the screen's own toolbar in
 * place of the view with the attacher id (R.id.cab_stub). Only the members the app calls are here.
 *
 * The attacher may be a ViewStub (replaced on the first start by a Toolbar that takes the stub's
 * id, layout params and place in the parent), that Toolbar itself on later starts, or any other
 * ViewGroup (a Toolbar is added into it once). Every MaterialCab built on the same id therefore
 * shows its title and menu on the same bar.
 */
package com.afollestad.materialcab;

import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

public class MaterialCab {

    public interface Callback {
        boolean onCabCreated(MaterialCab cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(MaterialCab cab);
    }

    private final AppCompatActivity activity;
    private final int attacherId;
    private String title;
    private int menuRes;
    private int popupTheme;
    private int contentInsetStartRes;
    private int backgroundColorRes;
    private int closeDrawableRes;
    private Toolbar toolbar;
    private Callback callback;
    private boolean active;

    public MaterialCab(AppCompatActivity activity, @IdRes int attacherId) {
        this.activity = activity;
        this.attacherId = attacherId;
    }

    public MaterialCab setTitle(String title) {
        this.title = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
        return this;
    }

    public MaterialCab setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public MaterialCab setPopupMenuTheme(int themeRes) {
        this.popupTheme = themeRes;
        return this;
    }

    public MaterialCab setContentInsetStartRes(int dimenRes) {
        this.contentInsetStartRes = dimenRes;
        return this;
    }

    public MaterialCab setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public MaterialCab setCloseDrawableRes(int drawableRes) {
        this.closeDrawableRes = drawableRes;
        return this;
    }

    /**
     * Shows the bar with this cab's title, colours and menu, and routes its clicks here: the close
     * icon to finish(), menu items to the callback. The return value of onCabCreated is not used.
     */
    public MaterialCab start(Callback callback) {
        this.callback = callback;
        toolbar = attach();
        toolbar.setTitle(title);
        if (popupTheme != 0) {
            toolbar.setPopupTheme(popupTheme);
        }
        if (contentInsetStartRes != 0) {
            toolbar.setContentInsetsRelative(
                    activity.getResources().getDimensionPixelSize(contentInsetStartRes),
                    toolbar.getContentInsetEnd());
        }
        if (backgroundColorRes != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        }
        if (closeDrawableRes != 0) {
            toolbar.setNavigationIcon(closeDrawableRes);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return MaterialCab.this.callback.onCabItemClicked(item);
            }
        });
        active = true;
        callback.onCabCreated(this, toolbar.getMenu());
        toolbar.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Closes the bar; does nothing if this cab is not showing. onCabFinished runs before the bar is
     * hidden, so a cab that the callback starts on the same bar (a selection listener hearing 0)
     * ends hidden as well.
     */
    public void finish() {
        if (!active) {
            return;
        }
        active = false;
        callback.onCabFinished(this);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * The bar for attacherId: the Toolbar an earlier cab made, or a new one in place of the stub.
     */
    private Toolbar attach() {
        View attacher = activity.findViewById(attacherId);
        if (attacher == null) {
            throw new IllegalStateException("MaterialCab: no view with the attacher id in the layout");
        }
        if (attacher instanceof Toolbar) {
            return (Toolbar) attacher;
        }
        if (attacher instanceof ViewStub) {
            ViewStub stub = (ViewStub) attacher;
            ViewGroup parent = (ViewGroup) stub.getParent();
            int index = parent.indexOfChild(stub);
            Toolbar bar = newToolbar();
            bar.setId(stub.getId());
            parent.removeViewInLayout(stub);
            ViewGroup.LayoutParams params = stub.getLayoutParams();
            if (params != null) {
                parent.addView(bar, index, params);
            } else {
                parent.addView(bar, index);
            }
            return bar;
        }
        ViewGroup group = (ViewGroup) attacher;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Toolbar) {
                return (Toolbar) group.getChildAt(i);
            }
        }
        Toolbar bar = newToolbar();
        group.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    /**
     * Light title and icons, as on an action bar over the primary colour.
     */
    private Toolbar newToolbar() {
        return new Toolbar(new ContextThemeWrapper(activity,
                android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
    }
}
