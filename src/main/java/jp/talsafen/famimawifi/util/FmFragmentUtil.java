/*
 * Adds fragments over the activity's content view, each as its own back-stack entry, so the back
 * key removes the most recent one. addFragment uses the manager passed at construction. The
 * welcome screen uses the BaseActivity's own manager and is added only while
 * BusinessUtil.isWelcomeShowFlag is false.
 */
package jp.talsafen.famimawifi.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.talsafen.famimawifi.ui.BaseActivity;
import jp.talsafen.famimawifi.ui.FMWelcomeFragment;

public class FmFragmentUtil {
    private FragmentManager fm;
    public FmFragmentUtil(FragmentManager fm) {
        this.fm = fm;
    }

    /**
     * フラグメントを追加ロジック
     * @param fragment
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.add(android.R.id.content, fragment);
        ft.commit();
    }

    public void showWelcomeFragment(Context context) {
        BaseActivity baseActivity = (BaseActivity) context;
        if(BusinessUtil.isWelcomeShowFlag == false) {
            FMWelcomeFragment fmWelcomeFragment = new FMWelcomeFragment();
            FragmentTransaction fts = baseActivity.fm.beginTransaction();
            fts.addToBackStack(null);
            // Tagged with the class's simple name so the welcome fragment can be found by tag
            // later.
            fts.add(android.R.id.content, fmWelcomeFragment,
                    FMWelcomeFragment.class.getSimpleName());
            fts.commit();
        }
    }
}
