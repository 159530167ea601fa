/*
 * Base for the app's screens. onCreate has the subclass set its content view. onPostCreate then
 * gives the subclass the theme's primary colour and -1 for the tint, after the subclass has
 * inflated its controls. onResume refreshes ads only when the subclass enables them, and
 * setupToolbar and createBaseOptionsMenu are helpers a subclass calls from its own setup and menu
 * code.
 */
package nl.meldatra.apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: content view, toolbar, base options menu, control colours and
 * the ad hook.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Which ad network a screen uses; "none" means no ads. */
	public static class AdConfig {
		/**
		 * Any non-null network name other than "none" shows ads; the context is not used.
		 */
		public boolean shouldShow(Context context, String network) {
			return network != null && !"none".equals(network);
		}
	}

	protected abstract void setActivityContentView();

	protected abstract String getActivityTitle();

	public abstract String[] getActivityClasses();

	/** A colour of -1 means: take it from the theme. */
	protected abstract void applyControlColors(int backgroundColor, int tintColor);

	protected abstract boolean isAdEnabled();

	/**
	 * Reached from onResume only when isAdEnabled is true; a subclass can override it to do more
	 * than resume the helper.
	 */
	public void refreshAds() {
		AdHelper.resume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has inflated its controls by now.
		applyControlColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isAdEnabled()) {
			refreshAds();
		}
	}

	/**
	 * Without a view with id toolbar in the layout, no action bar is installed here, but the
	 * activity title is still set.
	 */
	protected void setupToolbar(int titleRes) {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		setTitle(titleRes);
	}

	/**
	 * Gives the framework's default answer for the menu; the inflater is not used.
	 */
	protected boolean createBaseOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
