/*
 * Base for the app's screens. onCreate first calls the subclass's setContentView hook, which can
 * go through setContentView(int) to wrap the layout under a toolbar. It then records this activity
 * as HuanxinUtil's dialog context, registers with EventBus, and styles the status bar and toolbar
 * only while a title is kept. Resource ids are looked up by name through HuanxinUtil. onDestroy
 * cancels tagged requests, clears the dialog context and unregisters from the bus.
 */
package com.alrovan.icmp.demo.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovan.icmp.demo.bean.EventBusClose;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;
import com.alrovan.icmp.demo.huanxinutil.UnCeHandler;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.apache.cordova.LOG;

/**
 * activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {
	public Toolbar toolbar;
	/**
	 * Decides whether the status bar and toolbar get set up; only setNoTitle clears it, and that
	 * has to happen before onCreate reaches initStatusBar.
	 */
	private boolean hasTitle = true;
    private TextView titleView;
    protected InputMethodManager inputMethodManager;
    protected ImageView rightImage;
    protected RelativeLayout rightLayout;
    protected TextView rightTxt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initStatusBar and initToolBar, because setContentView(int, false) clears
		// hasTitle and the toolbar views can only be found after the layout is inflated.
		setContentView();

        // dialogContext is shared, so the most recently created activity overwrites it, and
        // onDestroy sets it back to null.
        HuanxinUtil.get().dialogContext = this;
        inputMethodManager=(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // Registration lets onEventMainThread receive EventBusClose events; onDestroy unregisters
        // so a destroyed activity gets no more events.
        EventBus.getDefault().register(this);
        initStatusBar();
        initToolBar();
	}

	/**
	 * 设置layout resource
	 */
	protected abstract void setContentView();

    /**
     * 初始化状态栏
     */
    private void initStatusBar() {
        // The value "default" gives a white status bar with dark icons, by setting the
        // light-status-bar flag.
        if (hasTitle) {
            Window win = getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setStatusBarBackgroundColor("#ffffff"); //状态栏背景色
            setStatusBarStyle("default");
        }
    }

    /**
     * 初始化工具栏
     */
    private void initToolBar() {
        if (hasTitle) {
            // These ids must exist in the toolbar layout whenever hasTitle is true, since the
            // toolbar is used right away.
            toolbar = findViewById(getId("toolbar"));
            toolbar.setTitle("");
            titleView = findViewById(getId("title"));
            rightLayout = findViewById(getId("right_layout"));
            rightImage = findViewById(getId("right_image"));
            rightTxt = findViewById(getId("right_txt"));
            setSupportActionBar(toolbar);
            // The navigation button closes the screen, running any shared-element return
            // transition first.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    supportFinishAfterTransition();
                }
            });
        }
    }

    protected void setNoTitle() {
        hasTitle = false;
    }

    /**
     * titleView is only found when hasTitle is true, so screens without a title must not call
     * this.
     */
    protected void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The image and the text share the right-hand slot, so showing one hides the other.
     */
    public void setRightImageResource(int res) {
        rightImage.setVisibility(View.VISIBLE);
        rightTxt.setVisibility(View.GONE);
        rightImage.setImageResource(res);
    }

    public void setRightText(String txt) {
        rightImage.setVisibility(View.GONE);
        rightTxt.setVisibility(View.VISIBLE);
        rightTxt.setText(txt);
    }

    public void setRightLayoutClickListener(View.OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    public RelativeLayout getRightLayout() {
        return rightLayout;
    }

    public TextView getRightTxt() {
        return rightTxt;
    }

    protected void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            v.requestFocus();
            imm.showSoftInput(v, 0);
        }
    }

    protected void hideSoftKeyboard() {
        // Skips hiding when the window's soft input mode is already the hidden state; without a
        // focused view there is no window token to hide from.
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }




    /**
     * greenrobot EventBus calls this by name on the main thread for each posted EventBusClose, so
     * one post closes every registered activity.
     */
    public void onEventMainThread(EventBusClose clo){
        finish();
    }

    public void initUncaught(){
        new UnCeHandler().init(this);
    }
    public void back(View view) {
        finish();
    }
    
    /**
     * Each of these getters resolves a resource of its kind by name through HuanxinUtil with this
     * activity as the context; for example, getId("toolbar") finds the toolbar view id.
     */
    public int getLayoutId(String id) {
        return HuanxinUtil.get().getLayoutId(this, id);
    }

    public int getDrawableId(String id) {
        return HuanxinUtil.get().getDrawableId(this, id);
    }

    public int getId(String id) {
        return HuanxinUtil.get().getId(this, id);
    }

    public int getStringId(String id) {
        return HuanxinUtil.get().getStringId(this, id);
    }

    public int getColorId(String id) {
        return HuanxinUtil.get().getColorId(this, id);
    }

    public int getAnimId(String id) {
        return HuanxinUtil.get().getAnimId(this, id);
    }


    public int getRawId(String id){
        return HuanxinUtil.get().getRawId(this,id);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Cancels HTTP requests tagged with sign 100, the same tag AbstractMvpActivity cancels.
        MyAsyncHttp.stopHttpBySign(100);
        HuanxinUtil.get().dialogContext = null;
        EventBus.getDefault().unregister(this);
	}

    /**
     * 设置状态栏背景色
     */
    private void setStatusBarBackgroundColor(final String colorPref) {
        // setStatusBarColor exists from Lollipop (API 21) on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (colorPref != null && !colorPref.isEmpty()) {
            final Window window = this.getWindow();
            // Clear flag FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Add flag FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Color.parseColor throws IllegalArgumentException for a malformed string, which is
            // logged as an error; any other failure, such as the method not being found, is only
            // logged as a warning.
            try {
                // Using reflection makes sure any 5.0+ device will work without having to compile with SDK level 21
                window.getClass().getMethod("setStatusBarColor", int.class).invoke(window, Color.parseColor(colorPref));
            } catch (IllegalArgumentException ignore) {
                LOG.e("---", "Invalid hexString argument, use f.i. '#999999'");
            } catch (Exception ignore) {
                LOG.w("---","Method window.setStatusBarColor not found for SDK level " + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * 设置状态栏字体样式(深色或浅色)
     */
    public void setStatusBarStyle(String style_new){
        // The light-status-bar flag exists from API 23 (M) on, so older devices return here
        // unchanged.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }
        if (style_new != null && !style_new.isEmpty()) {
            View decor = this.getWindow().getDecorView();
            int uiOptions = decor.getSystemUiVisibility();
            final String[] darkContentStyles = {"default"};
            final String[] lightContentStyles = {"lightcontent", "blacktranslucent", "blackopaque"};
            // Matching ignores case: "Default" sets dark icons, while "lightcontent",
            // "blacktranslucent" or "blackopaque" clear the flag for light icons, and anything
            // else only logs an error.
            if(Arrays.asList(darkContentStyles).contains(style_new.toLowerCase())){
                // OR-ing leaves the other system UI flags as they were; the AND with the
                // complement below likewise clears only this one bit.
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(uiOptions);
            } else if(Arrays.asList(lightContentStyles).contains(style_new.toLowerCase())){
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(uiOptions);
            } else {
                LOG.e("---","Invalid style, must be either 'default', 'lightcontent' or the deprecated 'blacktranslucent' and 'blackopaque'");
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every plain setContentView(int) call gets the toolbar wrapper.
        setContentView(layoutResID, true);
    }

    /**
     * 设置layout resource
     */
    protected void setContentView(int layoutResID, boolean hasTitle) {
        if (hasTitle) {
            // The root of layout_toolbar must be a LinearLayout, because the screen's own layout
            // is inflated into it as a child below the toolbar.
            LinearLayout content_main = (LinearLayout) LayoutInflater.from(this).inflate(getLayoutId("layout_toolbar"), null);
            LayoutInflater.from(this).inflate(layoutResID, content_main);
            super.setContentView(content_main);
        } else {
            // Without a title the plain layout is used and hasTitle is cleared, so onCreate then
            // skips setting up the status bar and toolbar.
            setNoTitle();
            super.setContentView(layoutResID);
        }
    }
}
