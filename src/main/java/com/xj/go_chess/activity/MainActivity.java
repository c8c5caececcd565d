/*
 * Hosts five tab pages as fragments inside main_frameLayout, switched through radioGroup. onCreate
 * creates the five fragments in initView. setFragment then loads the tab icons, adds f1 as the
 * first page, and maps each radio button id to a position from 0 to 4 for switchFragment.
 * switchFragment hides every added fragment, adds the target on its first use, shows it, and gives
 * only the chosen tab its "_sel" icon. The class also holds status-bar helpers, one of them static
 * and also called by LogonActivity, and on resume it reveals pager4 when
 * XzyAdUtils.INSTANCE.isOpenAd() returns true.
 */
package com.xj.go_chess.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xj.go_chess.R;
import com.xj.go_chess.activity.fragment.MainFragment1;
import com.xj.go_chess.activity.fragment.MainFragment2;
import com.xj.go_chess.activity.fragment.MainFragment3;
import com.xj.go_chess.activity.fragment.MainFragment4;
import com.xj.go_chess.activity.fragment.MainFragment5;
import com.xj.go_chess.tools.XzyAdUtils;

public class MainActivity extends AppCompatActivity {
    private String TAG = "MainActivity";
    private FrameLayout frameLayout;
    public RadioGroup radioGroup;
    private RadioButton pager1, pager2, pager3, pager4, pager5;
    private MainFragment1 f1;
    private MainFragment2 f2;
    private MainFragment3 f3;
    private MainFragment4 f4;
    private MainFragment5 f5;
    /**
     * bs1 to bs5 are the selected icons and b1 to b5 the normal ones; they are loaded once in
     * setFragment and reused on every switch.
     */
    private Drawable b1, b2, b3, b4, b5, bs1, bs2, bs3, bs4, bs5;
    /**
     * Reassigned on every switch, because a FragmentTransaction can be committed only once.
     */
    private FragmentTransaction fragmentTransaction;

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTranslucentStatus(this);
        changStatusIconCollor(true);
        initView();
        setFragment();

        XzyAdUtils.INSTANCE.showTimer(this);

    }

    private void initView() {
        frameLayout = findViewById(R.id.main_frameLayout);
        radioGroup = findViewById(R.id.radioGroup);
        pager1 = findViewById(R.id.pager1);
        pager2 = findViewById(R.id.pager2);
        pager3 = findViewById(R.id.pager3);
        pager4 = findViewById(R.id.pager4);
        pager5 = findViewById(R.id.pager5);
        // Created eagerly here, so onAttachFragment finds these fields already set.
        f1 = new MainFragment1();
        f2 = new MainFragment2();
        f3 = new MainFragment3();
        f4 = new MainFragment4();
        f5 = new MainFragment5();
    }

    /**
     * 初始化布局
     */
    private void setFragment() {
        // The drawables are loaded before the listener below is registered, because switchFragment
        // reads them.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        bs1 = getResources().getDrawable(R.mipmap.main_bot_1_sel);
        bs2 = getResources().getDrawable(R.mipmap.main_bot_2_sel);
        bs3 = getResources().getDrawable(R.mipmap.main_bot_3_sel);
        bs4 = getResources().getDrawable(R.mipmap.main_bot_4_sel);
        bs5 = getResources().getDrawable(R.mipmap.main_bot_5_sel);

        b1 = getResources().getDrawable(R.mipmap.main_bot_1);
        b2 = getResources().getDrawable(R.mipmap.main_bot_2);
        b3 = getResources().getDrawable(R.mipmap.main_bot_3);
        b4 = getResources().getDrawable(R.mipmap.main_bot_4);
        b5 = getResources().getDrawable(R.mipmap.main_bot_5);
        // Only f1 is added at start; switchFragment adds each of the others the first time its tab
        // is chosen.
        fragmentTransaction.add(R.id.main_frameLayout, f1);
        fragmentTransaction.commit();

        // The listener fires only when the checked id changes, so tapping the current tab again
        // does nothing; ids not listed in the switch are ignored.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId){
                case R.id.pager1:
                    switchFragment(0);
                    break;
                case R.id.pager2:
                    switchFragment(1);
                    break;
                case R.id.pager3:
                    switchFragment(2);
                    break;
                case R.id.pager4:
                    switchFragment(3);
                    break;
                case R.id.pager5:
                    switchFragment(4);
                    break;
            }
        });

    }

    /**
     * 切换碎片
     */
    public void switchFragment(int fPosition){
        // Each call opens and commits its own transaction; a position outside 0 to 4 matches no
        // case, so the transaction is left uncommitted and nothing changes.
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        switch (fPosition){
            case 0:
                // All five icons are reset each time, so only the chosen tab, here pager1, shows
                // its selected drawable.
                pager1.setCompoundDrawablesWithIntrinsicBounds(null, bs1, null, null);
                pager2.setCompoundDrawablesWithIntrinsicBounds(null, b2, null, null);
                pager3.setCompoundDrawablesWithIntrinsicBounds(null, b3, null, null);
                pager4.setCompoundDrawablesWithIntrinsicBounds(null, b4, null, null);
                pager5.setCompoundDrawablesWithIntrinsicBounds(null, b5, null, null);
                //先隐藏所有碎片
                hideAllFragments(fragmentTransaction);
                // The isAdded check prevents a second add of the same instance, which the fragment
                // manager rejects; for example, returning to tab 0 after tab 2 only shows f1
                // again.
                if (!f1.isAdded()){
                    fragmentTransaction.add(R.id.main_frameLayout, f1);
                }
                // Shown after hideAllFragments in the same transaction, so the hide and the show
                // happen in one commit with the fade transition.
                fragmentTransaction.show(f1);
                fragmentTransaction.commit();
                break;
            case 1:
                pager1.setCompoundDrawablesWithIntrinsicBounds(null, b1, null, null);
                pager2.setCompoundDrawablesWithIntrinsicBounds(null, bs2, null, null);
                pager3.setCompoundDrawablesWithIntrinsicBounds(null, b3, null, null);
                pager4.setCompoundDrawablesWithIntrinsicBounds(null, b4, null, null);
                pager5.setCompoundDrawablesWithIntrinsicBounds(null, b5, null, null);
                hideAllFragments(fragmentTransaction);
                if (!f2.isAdded()){
                    fragmentTransaction.add(R.id.main_frameLayout, f2);
                }
                fragmentTransaction.show(f2);
                fragmentTransaction.commit();
                break;
            case 2:
                pager1.setCompoundDrawablesWithIntrinsicBounds(null, b1, null, null);
                pager2.setCompoundDrawablesWithIntrinsicBounds(null, b2, null, null);
                pager3.setCompoundDrawablesWithIntrinsicBounds(null, bs3, null, null);
                pager4.setCompoundDrawablesWithIntrinsicBounds(null, b4, null, null);
                pager5.setCompoundDrawablesWithIntrinsicBounds(null, b5, null, null);
                hideAllFragments(fragmentTransaction);
                if (!f3.isAdded()){
                    fragmentTransaction.add(R.id.main_frameLayout, f3);
                }
                fragmentTransaction.show(f3);
                fragmentTransaction.commit();
                break;
            case 3:
                pager1.setCompoundDrawablesWithIntrinsicBounds(null, b1, null, null);
                pager2.setCompoundDrawablesWithIntrinsicBounds(null, b2, null, null);
                pager3.setCompoundDrawablesWithIntrinsicBounds(null, b3, null, null);
                pager4.setCompoundDrawablesWithIntrinsicBounds(null, bs4, null, null);
                pager5.setCompoundDrawablesWithIntrinsicBounds(null, b5, null, null);
                hideAllFragments(fragmentTransaction);
                if (!f4.isAdded()){
                    fragmentTransaction.add(R.id.main_frameLayout, f4);
                }
                fragmentTransaction.show(f4);
                fragmentTransaction.commit();
                break;
            case 4:

                pager1.setCompoundDrawablesWithIntrinsicBounds(null, b1, null, null);
                pager2.setCompoundDrawablesWithIntrinsicBounds(null, b2, null, null);
                pager3.setCompoundDrawablesWithIntrinsicBounds(null, b3, null, null);
                pager4.setCompoundDrawablesWithIntrinsicBounds(null, b4, null, null);
                pager5.setCompoundDrawablesWithIntrinsicBounds(null, bs5, null, null);
                hideAllFragments(fragmentTransaction);
                if (!f5.isAdded()){
                    fragmentTransaction.add(R.id.main_frameLayout, f5);
                }
                fragmentTransaction.show(f5);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * 隐藏所有的fragment
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        // Each fragment is hidden only if it exists, is attached and is visible, so no hide is
        // queued for a fragment that switchFragment has not yet added.
        if (f1 != null && f1.isAdded() && !f1.isHidden()){
            transaction.hide(f1);
        }
        if (f2 != null && f2.isAdded() && !f2.isHidden()){
            transaction.hide(f2);
        }
        if (f3 != null && f3.isAdded() && !f3.isHidden()){
            transaction.hide(f3);
        }
        if (f4 != null && f4.isAdded() && !f4.isHidden()){
            transaction.hide(f4);
        }
        if (f5 != null && f5.isAdded() && !f5.isHidden()){
            transaction.hide(f5);
        }
    }

    /**
     * Static, so other screens pass themselves in. Clearing the translucent flag and requesting a
     * fullscreen layout lets content draw under the status bar, and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect, here
     * with a transparent color.
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public void changStatusIconCollor(boolean darkIcons) {

        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Reads the current flags and changes only the light-status-bar bit, so the layout
            // flags set by setTranslucentStatus survive; true sets the bit for dark icons, and
            // false clears it with a bitwise AND of its complement.
            int vis = decorView.getSystemUiVisibility();
            if (darkIcons) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    /**
     * The body is empty and super is not called, so the fragment manager's state is not saved; on
     * recreation the framework restores no fragments, and onCreate adds f1 again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 按类型保留已附加的fragment实例
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps an attached instance of each checked type only when its field is still null;
        // fields that initView has already set are left unchanged.
        if (f1 == null && fragment instanceof MainFragment1) {
            f1 = (MainFragment1) fragment;
        }
        if (f3 == null&& fragment instanceof MainFragment3) {
            f3 = (MainFragment3) fragment;
        }
        if (f2 == null && fragment instanceof MainFragment2) {
            f2 = (MainFragment2) fragment;
        }
        if (f4 == null && fragment instanceof MainFragment4) {
            f4 = (MainFragment4) fragment;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the only place in the class that changes pager4's visibility, and it only ever
        // makes the tab visible; nothing here hides it again.
        if (XzyAdUtils.INSTANCE.isOpenAd()) {
            pager4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
