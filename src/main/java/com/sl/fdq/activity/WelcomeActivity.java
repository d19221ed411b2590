/*
 * Builds a ViewPager in code with three FragmentWelcome pages, each created with its own position.
 */
package com.sl.fdq.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sl.fdq.fragment.FragmentWelcome;

/**
 * The launcher: pages through the three welcome pages; the last one's start button goes on.
 */
public class WelcomeActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        // A FragmentPagerAdapter tags its fragments by the container id, so the pager needs one;
        // generateViewId supplies an id that does not clash with generated ones.
        pager.setId(View.generateViewId());
        // With this behavior, pages off screen are started but not resumed, so only the visible
        // page is resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return new FragmentWelcome(position);
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        setContentView(pager);
    }
}
