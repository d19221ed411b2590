/*
 * Shows one of five help ScrollViews, chosen by the default locale's language code. zh, nl, fr and
 * pt each get their own layout, and every other language falls back to us_lay. The language is
 * read once in onCreate, and exactly one layout is made visible in each branch. onResume
 * relaunches a pending alert Intent, the same way DoubleClickAcitivity does.
 */
package com.sl.fdq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.sl.fdq.UILApplication;
import com.sl.fdq.utils.NotificationUtil;

import java.util.Locale;

public class HelpActivity extends Activity {

	private ImageView all_return_back;
	private ScrollView lay_us, lay_zh,lay_hl,lay_fa,lay_ptpt;
	private SharedPreferences share;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		this.share = super.getSharedPreferences(
				"flyjiang_microcontroller", Context.MODE_PRIVATE);
		this.edit = this.share.edit();
		// Commits page=1, the same value DoubleClickAcitivity writes.
		this.edit.putInt("page", 1).commit();
			lay_us = (ScrollView) findViewById(R.id.us_lay);
			lay_zh = (ScrollView) findViewById(R.id.zh_lay);
		lay_hl= (ScrollView) findViewById(R.id.hl_lay);
		lay_fa=(ScrollView) findViewById(R.id.french_lay);
		lay_ptpt= (ScrollView) findViewById(R.id.ptpt_lay);
		// Only the language part is compared: zh_TW gives "zh" and shows zh_lay, pt_BR and pt_PT
		// both show ptpt_lay, and es falls to us_lay.
		String language = Locale.getDefault().getLanguage();
			if (language.equals("zh")) {
				lay_zh.setVisibility(View.VISIBLE);
				lay_us.setVisibility(View.GONE);
			lay_hl.setVisibility(View.GONE);
			lay_fa.setVisibility(View.GONE);
			lay_ptpt.setVisibility(View.GONE);
			} else if(language.equals("nl")){
				lay_zh.setVisibility(View.GONE);
				lay_us.setVisibility(View.GONE);
			lay_hl.setVisibility(View.VISIBLE);
			lay_fa.setVisibility(View.GONE);
			lay_ptpt.setVisibility(View.GONE);

		}else if(language.equals("fr")){
			lay_zh.setVisibility(View.GONE);
			lay_us.setVisibility(View.GONE);
			lay_hl.setVisibility(View.GONE);
			lay_fa.setVisibility(View.VISIBLE);
				lay_ptpt.setVisibility(View.GONE);
		}else if(language.equals("pt")){
				lay_zh.setVisibility(View.GONE);
				lay_us.setVisibility(View.GONE);
				lay_hl.setVisibility(View.GONE);
				lay_fa.setVisibility(View.GONE);
				lay_ptpt.setVisibility(View.VISIBLE);
			}else {
				lay_zh.setVisibility(View.GONE);
				lay_us.setVisibility(View.VISIBLE);
				lay_hl.setVisibility(View.GONE);
			lay_fa.setVisibility(View.GONE);
			lay_ptpt.setVisibility(View.GONE);
		}
			// The back arrow only finishes; nothing is saved here.
			all_return_back = (ImageView) findViewById(R.id.all_return_back);
			all_return_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the app's dialog flag is set, this restarts the stored alert Intent and cancels
		// its notification by the stored id.
		if(UILApplication.getInstance().isDialogShow()) {
			startActivity(UILApplication.getInstance().getIntent());
			NotificationUtil.cancleNotification(this, UILApplication.getInstance().getNotifyId());
		}
	}
}
