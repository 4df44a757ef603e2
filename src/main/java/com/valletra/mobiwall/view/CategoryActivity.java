/*
 * Activity that shows the rules of one category. It reads the category id from the CATEGORY_ID
 * extra and loads the Category from the Realm held by AppRuleManager. It adds a RulesFragment for
 * that category only on first creation. A menu dialog shows the category name, a description
 * chosen by language and an icon. Its two buttons act on every rule of the category through
 * AppRuleManager, and the fragment's RuleListViewModel then re-renders the list.
 */
package com.valletra.mobiwall.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Rule;

import app.cache.ResourceCache;
import app.sync.AppRuleManager;
import app.ui.RulesFragment;
import app.ui.RuleListViewModel;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.Locale;

public class CategoryActivity extends AppCompatActivity implements View.OnClickListener {
	public AppRuleManager ruleManager;
	public Category category;
	public TextView nameView;

	public AlertDialog dialog;
	public RealmList<Rule> rules;
	public RuleListViewModel lockState;
	public RulesFragment ruleFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
			this.setTheme(R.style.AppTheme_Light_full);
		} else {
			this.setTheme(R.style.AppTheme_Night_full);
		}

		setContentView(R.layout.category_activity);
		nameView = (TextView) findViewById(R.id.nameCategory);

		final Intent intent = getIntent();
		final String identifier = intent.getStringExtra("CATEGORY_ID");

		ruleManager = AppRuleManager.getInstance(this);
		final Realm realm = ruleManager.realm;
		// The lookup is exact and case-sensitive; the category it returns is handed to the
		// fragment, and its rules are read just below.
		category = realm.where(Category.class).equalTo("identifier", identifier, Case.SENSITIVE).findFirst();

		// The fragment object is built on every onCreate so that lockState and rules can be taken
		// from it, but it is attached only when there is no saved state.
		ruleFragment = new RulesFragment(identifier, nameView, category);
		lockState = ruleFragment.state;
		rules = category.getRules();

		if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
			final ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.lineraLayoutCategory);
			layout.setBackgroundColor(Color.BLACK);
		}

		// After a recreation the fragment manager restores the earlier fragment, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			final FragmentManager manager = getSupportFragmentManager();
			final FragmentTransaction transaction = manager.beginTransaction();
			final RulesFragment fragment = ruleFragment;
			transaction.add(R.id.tableLayoutRule, fragment);
			transaction.commit();
		}

		findViewById(R.id.imageBack).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		// Takes the fragment's current state object before any button is handled.
		lockState = ruleFragment.state;

		switch (view.getId()) {
			case R.id.menu:
				menuDialog(view);
				break;
			case R.id.imageBack:
				finish();
				break;
			case R.id.categoryMenuButtonLock:
				// Lock calls notifyRuleChanged for each rule id, while unlock calls
				// scheduleNotification with 0, 0 for each. Both then re-render through the view
				// model and close the menu.
				for (Rule rule: rules) {
					ruleManager.notifyRuleChanged(rule.getIdentifier());
				}
				lockState.renderRules(this);
				dialog.dismiss();
				break;
			case R.id.categoryMenuButtonUnlock:
				for (Rule rule: rules) {
					ruleManager.scheduleNotification(this, rule.getIdentifier(), 0, 0);
				}
				lockState.renderRules(this);
				dialog.dismiss();
				break;


		}
	}

	public void menuDialog(View view) {
		// The dialog view is inflated with the fragment's inflater rather than the activity's.
		LayoutInflater layoutInflater = ruleFragment.getInflater();
		final View dialogView = layoutInflater.inflate(R.layout.rule_action_menu, null);

		TextView textView = (TextView) dialogView.findViewById(R.id.categoryMenuTitle);
		textView.setText(category.getName());

		TextView descrition = (TextView) dialogView.findViewById(R.id.categoryMenuDescritpion);
		// Italian locales get the Italian description; every other language uses getDescript.
		if(Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
			descrition.setText(category.getDescript_it());
		} else {
			descrition.setText(category.getDescript());
		}

		ImageView imageView = (ImageView) dialogView.findViewById(R.id.imageCategoryMenu);
		dialogView.findViewById(R.id.categoryMenuButtonLock).setOnClickListener(this);
		dialogView.findViewById(R.id.categoryMenuButtonUnlock).setOnClickListener(this);

		final ResourceCache resourceCache = ResourceCache.getInstance(this);
		final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		// The cached file for the icon name is used if it exists; otherwise file becomes null and
		// the bundled-drawable branch runs.
		File file = resourceCache.getFile(category.getIcon());
		if (!file.exists()) {
			file = null;
		}

		if (file != null ) {
			final String filePath = file.getAbsolutePath();
			if (filePath != null && imageView != null) {
				// decodeFile returns null for an undecodable image, leaving the view empty.
				imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
				if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
					imageView.setImageTintList(
							ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
				} else {
					imageView.setImageTintList(
							ColorStateList.valueOf(ContextCompat.getColor(dialogView.getContext(), R.color.black)));
				}
			}
		} else {
			// if is not possible to load icon from file tries with pre loaded icons
			final Resources resources = getResources();
			// The name is lower-cased before it is sliced; it must be at least 10 bytes long, or
			// the array size below is negative.
			byte[] str = category.getIcon().toLowerCase().getBytes();

			// drop the first 6 and the last 4 bytes of the icon name
			final byte[] out = new byte[str.length-10];
			// For a 16-byte name, out gets 6 bytes, taken from indexes 6 through 11.
			for (int j=0; j<str.length-10; j++) {
				out[j] = str[j+6];
			}

			// getIdentifier returns 0 when no drawable has that name, and then no icon is shown
			// (getDrawable(0) would throw Resources.NotFoundException).
			final int id = resources.getIdentifier(new String(out), "drawable", getPackageName());
			imageView.setImageDrawable(id == 0 ? null : resources.getDrawable(id));
			if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
				imageView.setImageTintList(
						ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
			} else {
				imageView.setImageTintList(
						ColorStateList.valueOf(ContextCompat.getColor(dialogView.getContext(), R.color.black)));
			}
		}

		// The same builder choice as in the activity's other menus: Material from Android N,
		// AppCompat before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(view.getContext());
			builder.setView(dialogView);
			dialog = builder.show();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setView(dialogView);
			dialog = dialogBuilder.create();
			dialog.show();
		}
	}
}
