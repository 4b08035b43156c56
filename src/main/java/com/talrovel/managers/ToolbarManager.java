/*
 * Wires an activity's toolbar, navigation drawer and a search bar drawn over the toolbar, and
 * gives the activity hooks to forward its menu, back and stop callbacks to. The constructor looks
 * up the views by id and configures the action bar only when both the drawer and the toolbar
 * exist. Menu contents come from state stored by setActions or showSearchButton, which invalidate
 * the options menu so onCreateOptionsMenu rebuilds it. The search item opens the search layout,
 * and the keyboard's search action starts SearchActivity with the typed phrase. Whether search is
 * open is read from the layout's visibility, and fixedSearchBar decides whether back closes the
 * bar or goes to the activity.
 */
package com.talrovel.managers;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talrovel.R;
import com.talrovel.activities.SearchActivity;
import com.talrovel.z.views.BaseActivity;

public class ToolbarManager {
   
    public interface ActionModeListener {
        void startedActionMode(ActionMode actionMode);

        void closedActionMode(ActionMode actionMode);

        void actionSelected(ActionMode actionMode, int idSelectedMenu);
    }

    public interface ActionsListener {
        void actionSelected(int idSelectedMenu);
    }

    /**
     * Item id of the search entry added in onCreateOptionsMenu; onOptionsItemSelected routes any
     * item with this id to search instead of to the actions listener.
     */
    private static final int ACTION_SEARCH = 1;
    private BaseActivity activity;
    private Toolbar toolbar;
    private View toolbarLogo;
    private DrawerLayout drawerLayout;
    private View searchLayout;
    private EditText editText;
    private View editTextClearButton;
    private ViewGroup toolbarLayout;
    /**
     * When true, onCreateOptionsMenu appends the search icon after the inflated menu.
     */
    private boolean showSearch;
    /**
     * Overwritten on every openSearch call; when true, back presses and onStop leave the bar open
     * and the back icon defers to the activity.
     */
    private boolean fixedSearchBar;
    private ActionsListener actionsListener;
    /**
     * Menu resource to inflate; null makes onCreateOptionsMenu clear the menu, so only the
     * optional search item remains.
     */
    private Integer menuId = null;

 
    /**
     * Views are looked up in the activity's current content, so its layout must already be set.
     * Any of them may be null when the layout lacks that id, and the setup that uses them runs
     * only if the drawer and toolbar were found.
     */
    public ToolbarManager(BaseActivity activity) {
        showSearch=false;
        fixedSearchBar=false;
        this.activity = activity;

        toolbar = (Toolbar) activity.findViewById(R.id.base_toolbar);
        toolbarLogo = activity.findViewById(R.id.base_toolbar_logo);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.base_drawer_layout);
        searchLayout = activity.findViewById(R.id.base_toolbar_search_layout);
        editText = (EditText) activity.findViewById(R.id.base_toolbar_search_text);
        editTextClearButton = activity.findViewById(R.id.base_toolbar_cancel_icon);
        toolbarLayout = (ViewGroup) activity.findViewById(R.id.base_toolbar_layout);

        if (drawerLayout != null && toolbar != null) {
            setUpActionBar();
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts that complex dimension to pixels
     * using the current display metrics.
     */
    private int getActionbarHeight() {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
    }

    /**
     * Centre x and full radius of the circular reveal. Dividing before multiplying truncates, e.g.
     * width 1085 gives 108 * 9 = 972.
     */
    private int getRevealAnimWidth() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        return (width / 10) * 9;
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimen, in which case no padding is
     * added.
     */
    private int getStatusBarHeight() {
        Resources r = activity.getResources();
        int id = r.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return r.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Hides the keyboard before leaving the screen. Only a null Editable is skipped, so an empty
     * phrase is still sent under the "search_phrase" extra.
     */
    private void informSearchListener() {
        this.activity.closeKeyboard();
        Editable searchPhras = editText.getText();
        if (searchPhras != null) {
            Intent intent = new Intent(this.activity, SearchActivity.class);
            intent.putExtra("search_phrase",searchPhras.toString());
            activity.startActivity(intent);
        }
    }

    private void searchPressed() {
        openSearch();
    }

    /**
     * The toolbar must be installed as the support action bar before getSupportActionBar can
     * return it; if that still yields null, none of the listeners or status bar adjustments below
     * are applied.
     */
    private void setUpActionBar() {
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);

        // Sets the clear button for text already in the field, since the watcher only reacts to
        // later edits.
        updateClearButton(editText.getText());
        
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateClearButton(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // With a dismissable bar the back icon just hides search; with a fixed bar search is the
        // screen's purpose, so the press goes to the activity.
        activity.findViewById(R.id.base_toolbar_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fixedSearchBar) {
                    closeSearch();
                } else {
                    activity.onBackPressed();
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME search action is consumed; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
                    informSearchListener();
                    return true;
                }
                return false;
            }
        });

        // From API 21 the status bar is made translucent so content draws under it, and the
        // toolbar container is padded by the status bar height and grown by the same amount, e.g.
        // 63 px status bar plus 147 px action bar gives a 210 px container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int statusBarHeight = getStatusBarHeight();
            toolbarLayout.setPadding(0, statusBarHeight, 0, 0);

            ViewGroup.LayoutParams lp = toolbarLayout.getLayoutParams();
            lp.height = statusBarHeight + getActionbarHeight();
            toolbarLayout.setLayoutParams(lp);
        }
    }

    /**
     * INVISIBLE keeps the button's space so the field does not shift. Clearing the text fires the
     * watcher with empty text, which hides the button again.
     */
    private void updateClearButton(CharSequence text){
        if (text != null && text.length() > 0) {
            editTextClearButton.setVisibility(View.VISIBLE);
           editTextClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
        } else {
            editTextClearButton.setVisibility(View.INVISIBLE);
            editTextClearButton.setOnClickListener(null);
        }

    }

    /**
     * showSearch is left as it was, so a search icon enabled earlier survives.
     */
    public void clearActions(){
        actionsListener = null;
        menuId = null;
        activity.supportInvalidateOptionsMenu();
    }

    public void closeSearch() {
        closeSearch(true);
    }

    /**
     * No-op when search is not visible. The animated path shrinks the reveal from radius cx to 0
     * around (cx, 50) and hides the layout only when the animation ends, so searchOpened stays
     * true until then.
     */
    public void closeSearch(boolean animated) {
        if(!searchOpened()){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animated) {
            int cx = getRevealAnimWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, 50, cx, 0);

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    searchLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            anim.start();
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    public String getSearchText() {
        return editText.getText().toString();
    }

    public void hideActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Returns true when the press was consumed by closing search; the activity should run its own
     * back handling only on false.
     */
    public boolean onBackPressed() {
        if (!fixedSearchBar && searchOpened()) {
            closeSearch();
            return true;
        }
        return false;
    }

    /**
     * Returning true always lets the menu be displayed, even when it ends up empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
      
     if(menuId != null) activity.getMenuInflater().inflate(menuId, menu);
       else menu.clear();
        if (showSearch) {
            menu.add(Menu.NONE, ACTION_SEARCH, activity.getResources().getInteger(R.integer.order_menu_search), R.string.hint_search)
                    .setIcon(R.drawable.ic_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * Reports every item as handled, including when no listener is set.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == ACTION_SEARCH) {
            searchPressed();
        }else {
            if(actionsListener != null) actionsListener.actionSelected(item.getItemId());
        }
        return true;
    }

    /**
     * Hides a dismissable bar without animation so it is closed when the activity returns.
     */
    public void onStop() {
        if (!fixedSearchBar) {
            closeSearch(false); 
        }
    }

    public void openSearch() {
        openSearch("", true, false);
    }

    /**
     * Mode and text are updated even when the bar is already open, so a second call replaces the
     * phrase without re-animating. The reveal grows from radius 0 to cx around (cx, 50), and the
     * layout is made visible before the animator starts so the reveal has something to show.
     */
    public void openSearch(String phrase, boolean animated, boolean fixedBar) {
        fixedSearchBar = fixedBar;
        editText.setText(phrase);
        if(searchOpened()){
            return;
        }
        if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = getRevealAnimWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, 50, 0, cx);
            searchLayout.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the layout is missing, which makes the open and close methods no-ops.
     */
    public boolean searchOpened() {
        return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Invalidation makes the framework call onCreateOptionsMenu again, which the activity has to
     * forward here for the new menu to appear.
     */
    public void setActions(Integer menu, boolean showSearch,ActionsListener listener){
        actionsListener = listener;
        menuId = menu;
        this.showSearch = showSearch;
        activity.supportInvalidateOptionsMenu();
    }

    public void setTitle(int title) {
        setTitle(activity.getString(title));
    }

    /**
     * Hides the logo whenever a title is set; both views are null-checked because the layout may
     * lack them.
     */
    public void setTitle(CharSequence title) {

        if (toolbarLogo != null) {
            toolbarLogo.setVisibility(View.GONE);
        }

        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void showSearchButton() {
        setActions(null,true,null);
    }

    /**
     * Returns null when the toolbar or listener is missing. The drawer is locked while the action
     * mode is active and unlocked on destroy, and onPrepareActionMode returns false to report the
     * menu unchanged.
     */
    public ActionMode startActionMode(final int actionMenuId, final ActionModeListener listener) {
        if (toolbar != null && listener != null) {
            return toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(actionMenuId, menu);
                    activity.lockDrawerMenu();
                    listener.startedActionMode(mode);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    listener.actionSelected(mode, item.getItemId());
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    activity.unlockDrawerMenu();
                    listener.closedActionMode(mode);
                }
            });
        }
        return null;
    }

}
