/*
 * One page of the welcome pager. Its position selects an image and a title from two parallel
 * arrays. Only the last page shows a start button, which opens MainActivity if the permission
 * confirmation is stored and PermissionInstructionActivity otherwise, then finishes the host
 * activity. The slide and visibility helpers act on the page image and are meant to be called from
 * outside.
 */
package com.sl.fdq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sl.fdq.activity.MainActivity;
import com.sl.fdq.activity.PermissionInstructionActivity;
import com.sl.fdq.activity.R;
import com.sl.fdq.utils.SharePreferecnceUtils;

public class FragmentWelcome extends Fragment implements View.OnClickListener {
    /**
     * Indexes both arrays, so it must be 0 to 2; index 2 is the last page.
     */
    private int position;
    /**
     * imglist and txtlist are parallel: the same index gives the picture and the caption of one
     * page.
     */
    private int[] imglist={R.drawable.icon_welcom1,R.drawable.icon_welcom2,R.drawable.icon_welcom3};
    private int[] txtlist={R.string.title_welcom_text1,R.string.title_welcom_text2,R.string.title_welcom_text3};
    private View view = null;
    private RelativeLayout layout;
    private TextView txttitle;
    private ImageView img_four, img_close;
    private TextView btn_start;
    /**
     * Used when the system rebuilds a page; its position comes back from the arguments.
     */
    public FragmentWelcome(){
    }
    /**
     * Also stores the position in the arguments so that a page rebuilt through the no-argument
     * constructor gets it back.
     */
    public FragmentWelcome( int position) {
        this.position = position;
        Bundle args = new Bundle();
        args.putInt("position", position);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, but the child lookups below run again on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_welcome, container,false);
        }
        layout = (RelativeLayout) view.findViewById(R.id.layout_fragment);
        txttitle = (TextView) view.findViewById(R.id.txttitle);
        img_four = (ImageView) view.findViewById(R.id.imageView4);
        btn_start = (TextView) view.findViewById(R.id.btn_start);
        // The arguments win over the field; a page built with no arguments keeps position 0.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
        init(imglist[position],txtlist[position]);
        // With three pages this is true only for position 2.
        if (position == imglist.length-1) {
            btn_start.setVisibility(View.VISIBLE);
            btn_start.setOnClickListener(view -> {
                if (SharePreferecnceUtils.getPermissionConfirm()) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), PermissionInstructionActivity.class));
                }
                // Finishing the host activity keeps the welcome pages out of the back stack once
                // the user moves on.
                getActivity().finish();
            });

        }
        return view;
    }


    public void init(int res,int title) {
        img_four.setImageResource(res);
        txttitle.setText(title);
    }
    public void PlayAnimLeft(){
        // The image starts 500 px to the left (-1000/2) and slides back to its place over 500 ms.
        Animation left = new TranslateAnimation(-1000/2,0, 0, 0);
        left.setDuration(500);
        img_four.startAnimation(left);
    }
    public void PlayAnimRight(){
        // This mirrors PlayAnimLeft, starting 500 px to the right.
        Animation right = new TranslateAnimation(1000/2,0, 0, 0);
        right.setDuration(500);
        img_four.startAnimation(right);
    }
    /**
     * INVISIBLE hides the image but keeps its space in the layout.
     */
    public void miss(){ img_four.setVisibility(View.INVISIBLE);}
    public void Visible(){
        img_four.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View v) {
        // Same navigation as the start-button lambda in onCreateView, chosen by view id.
        switch (v.getId()){
            case R.id.btn_start:
                if (SharePreferecnceUtils.getPermissionConfirm()) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), PermissionInstructionActivity.class));
                }
                getActivity().finish();
                break;
        }
    }
    /**
     * Saves no state; the page position comes back from the arguments instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }


}
