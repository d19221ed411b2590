/*
 * Hosts the location screen and fills its lay_loc container with either the Baidu or the Google
 * map fragment, chosen from the map type stored through MMKVUtils.
 */
package com.sl.fdq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.sl.fdq.activity.R;
import com.sl.fdq.base.Constants;
import com.sl.fdq.utils.MMKVUtils;

public class FragmentLocation extends Fragment {

    private View view;
    private FragmentActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // 避免多次从xml中加载布局文件
        if (view == null) {
            // Inflated once and cached, but initUI still runs on each call, so every view creation
            // installs a fresh map fragment.
            view = inflater.inflate(R.layout.fragment_blank, container, false);
            mActivity = getActivity();
        }

        initUI();

        return view;
    }

    private void initUI() {

        int mapType = MMKVUtils.getInstance().getMapType();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Any map type other than Baidu selects Google.
        transaction.replace(R.id.lay_loc, mapType == Constants.MAP_BAIDU ? new FragmentBaiduMapLoc() : new FragmentGoogleMapLoc());
        // Allows the commit even after state is saved, at the cost that the swap can be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }
}
