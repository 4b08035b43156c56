/*
 * Adds a filter bar, one held dialog and a banner ad to subclasses. A subclass calls initFilters
 * and initAdLayout while building its view, before onActivityCreated. onActivityCreated then
 * builds the ad and restores the saved filter. Tapping the filter text or icon opens DialogFilters
 * with the current FilterItem. Its submit comes back through onFilterSubmit, and the clear button
 * resets the filter in place. Either way updateFilterButton redraws the bar from the FilterItem.
 * Only the dialog opened by openDialogFragment is held in mDialog, and it is dismissed when
 * another opens or the fragment is destroyed.
 */
package com.talrovel.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.FiltersType;
import com.talrovel.fragments.dialog.BaseDialogFragment;
import com.talrovel.fragments.dialog.DialogFilters;
import com.talrovel.fragments.dialog.DialogTutorial;
import com.talrovel.interfaces.DialogInterfaceListener;
import com.talrovel.interfaces.FiltersListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.utils.Logs;
import com.talrovel.utils.ScreenUtils;
import com.talrovel.z.views.BaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Base fragment with dialog, filter and advert support.
 */
public class DialogSupportFragment extends FragmentsManager.BkFragment implements FiltersListener, View.OnClickListener, DialogInterfaceListener {
	/**
	 * {@link android.os.Bundle} key name of saved {@link android.os.Parcelable}
	 * dialog data
	 */
	public static final String BUNDLE_DIALOG_DATA = "dialogData";

	/**
	 * {@link android.os.Bundle} key name of filter button text
	 */
	public static final String BUNDLE_FILTER_BUTTON = "keyFilterbutton";

	/**
	 * Key under which onSaveInstanceState stores mFiltersData and prepareFilterButtonIfNeeded
	 * reads it back.
	 */
	public static final String BUNDLE_FILTER_DATA = "filtersData";

	/**
	 * {@link DialogFragment} holder
	 */
	private DialogFragment mDialog;

	/**
	 * Current filter: created by initFilters with the default type when absent, replaced on submit
	 * or restore, and reset in place by resetFilters.
	 */
	private FilterItem mFiltersData;

	/**
	 * Created by prepareAds only when adLayout was found and Google services are compatible;
	 * otherwise it stays null.
	 */
	protected AdView adView;

	/**
	 * Set only by initAdLayout when adverts are enabled; while it is null, prepareAds does
	 * nothing.
	 */
	protected LinearLayout adLayout;

	private TextView mButtonOpenFilters;

	/**
	 * updateFilterButton shows exactly one of these: the clear button when a filter is enabled,
	 * the filter icon otherwise.
	 */
	private View mButtonResetFilters, mButtonOpenFiltersIco;

	/**
	 * Called by a dialog when one of its buttons is touched.
	 * 
	 * @param dialog
	 *            - Parent {@link DialogFragment} instance, that calling
	 *            listener at the moment.
	 * @param id
	 *            - identificator of action state of clicked Dialog button.
	 *            Varies from types of dialog.
	 */
	@Override
	public void buttonTouchedWithId(DialogFragment dialog, int id) {

	}

	/**
	 * Dismisses the held dialog, if any, and allows state loss because it is called from onDestroy,
	 * which can run after state is saved. Clearing the reference makes repeated calls do nothing.
	 */
	@Deprecated
	private void closeDialog() {
		if (mDialog != null) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
		}
	}

	/**
	 * Subclasses may override this to name another container; initAdLayout looks it up in their
	 * content view.
	 */
	public int getAdLayoutId() {
		return R.id.ad_layout;
	}

	/**
	 * Must run before onActivityCreated, because prepareAds reads adLayout there.
	 */
	protected void initAdLayout(View content) {
		if (Application.getInstance().showAdvert()) {
			adLayout = (LinearLayout) content.findViewById(getAdLayoutId());
		}
	}

	private void prepareAds() {

		if (adLayout == null)
			return;

		// The layout is set to wrap content before the services check, so it wraps its content
		// even when no banner gets added.
		setHeight(adLayout, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!Application.googleServicesCompatible())
			return;

		adView = new AdView(getActivity());
		// A tablet in landscape gets the fixed 320x50 dp banner; other screens get the smart
		// banner, which adapts to the width.
		if (ScreenUtils.isTabletLandscape())
			adView.setAdSize(AdSize.BANNER);
		else
			adView.setAdSize(AdSize.SMART_BANNER);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// A failed load collapses the container to zero height, so no empty strip remains.
				setHeight(adLayout, 0);
			}
		});
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adLayout.addView(adView);

		AdRequest.Builder builder = new AdRequest.Builder();
		adView.loadAd(builder.build());

		// hide the ad layout when it is narrower than a 320dp banner
		adLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Worked example: at density 2.0 the banner needs ceil(2.0 * 320) = 640 px, so a
				// 600 px wide layout is collapsed. The listener stays registered and runs on every
				// layout pass, and nothing here expands the layout again.
				int adViewWidth = adLayout.getWidth();
				DisplayMetrics dm = new DisplayMetrics();
				FragmentActivity activity = getActivity();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = (int) Math.ceil(dm.density * 320);
				if (width > adViewWidth)
					setHeight(adLayout, 0);
			}
		});
	}

	/**
	 * The view must already have layout params, that is, it must have a parent.
	 */
	private void setHeight(View v, int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.height = h;
		v.setLayoutParams(params);
	}

	/**
	 * Checks only the first count items, so count must not exceed files.size(). Example: count 3
	 * over [supported, unsupported, unsupported, unsupported] gives 2, because the fourth item is
	 * not checked.
	 */
	protected int countUnsupportedPreviews(int count, ArrayList<DownloadListItem> files) {
		int countUnsuportedPreviews = 0;

		for (int i = 0; i < count; i++) {
			FileListItem fileItem = files.get(i);
			if (!fileItem.isPreviewSupported()) {
				countUnsuportedPreviews++;
			}
		}
		return countUnsuportedPreviews;
	}

	/**
	 * Keeps the input order and returns a new list; the input list is not changed.
	 */
	protected ArrayList<FileListItem> filterPreviewable(ArrayList<DownloadListItem> files) {
		ArrayList<FileListItem> previewableFiles = new ArrayList<FileListItem>();
		for (FileListItem fileItem : files) {
			if (fileItem.isPreviewSupported()) {
				previewableFiles.add(fileItem);
			}
		}
		return previewableFiles;
	}

	/**
	 * setup filter's ui on default values
	 */
	protected void resetFilters() {
		// Needs initFilters to have run, so that the filter and its views exist.
		mFiltersData.setDefaultFilter();
		updateFilterButton(mFiltersData);
	}

	/**
	 * Returns null until initFilters or a restore has set the filter.
	 */
	public FilterItem getFilter() {
		return mFiltersData;
	}

	/**
	 * Binds the three filter views to onClick. An existing filter is kept, so rebuilding the view
	 * after a submit or restore does not reset it.
	 */
	public void initFilters(View view, int defaultFiltersType) {
		mButtonOpenFilters = (TextView) view.findViewById(R.id.filters_text);
		mButtonOpenFilters.setOnClickListener(this);
		mButtonResetFilters = view.findViewById(R.id.filters_button_clear);
		mButtonResetFilters.setOnClickListener(this);
		mButtonOpenFiltersIco = view.findViewById(R.id.filters_button_filter);
		mButtonOpenFiltersIco.setOnClickListener(this);
		if (mFiltersData == null)
			mFiltersData = new FilterItem(defaultFiltersType);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logs.d(getClass().getSimpleName() + " getArguments=" + getArguments() + " savedInstanceState=" + savedInstanceState);
		// The ad is built first, then the filter bar is restored.
		prepareAds();
		prepareFilterButtonIfNeeded(savedInstanceState);
	}

	// get saved filter button name
	private void prepareFilterButtonIfNeeded(Bundle savedInstanceState) {
		// Restores only when initFilters has already bound the views, which matches the check in
		// onSaveInstanceState.
		if (savedInstanceState != null && mButtonOpenFilters != null) {
			String buttonText = savedInstanceState.getString(BUNDLE_FILTER_BUTTON);
			// The saved text is shown first, then updateFilterButton rebuilds the text from the
			// restored filter.
			mButtonOpenFilters.setText(buttonText);
			// get filters data
			mFiltersData = savedInstanceState.getParcelable(BUNDLE_FILTER_DATA);
			updateFilterButton(mFiltersData);
		}
	}

	@Override
	public void onClick(View view) {
		// The filter text and the filter icon both open the filter dialog with the current filter
		// as its data; the clear button resets the filter.
		switch (view.getId()) {
		case R.id.filters_button_filter:
		case R.id.filters_text:
			openDialogFragment(DialogFilters.class.getName(), mFiltersData);
			break;
		case R.id.filters_button_clear:
			resetFilters();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFilterSubmit(FilterItem itemFilters) {
		// The dialog's item becomes the current filter and the bar is redrawn from it.
		mFiltersData = itemFilters;
		updateFilterButton(itemFilters);
	}

	@Override
	public void onFilterClose() {

	}

	@Override
	public void onKeyPressed(DialogFragment dialog, int keyCode, KeyEvent event) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any held dialog so it does not outlive the fragment.
		closeDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when the filter views exist, the same condition under which they are
		// restored.
		if (mButtonOpenFilters != null) {
			// save filter button text
			String string = mButtonOpenFilters.getText().toString();
			outState.putString(BUNDLE_FILTER_BUTTON, string);
			// save filters data
			outState.putParcelable(BUNDLE_FILTER_DATA, mFiltersData);
		}
	}

	/**
	 * <p>
	 * Method wrapper for dynamic dialog creation by user action.
	 * </p>
	 * <br>
	 * 
	 * @param className
	 *            - name of class, there <b><i>className.getName()</i></b> could
	 *            be used
	 * @param data
	 *            - {@link DialogFragment} data, passed to the dialog in its
	 *            arguments
	 * @return reference for created {@link DialogFragment}
	 */
	@Deprecated
	public BaseDialogFragment openDialogFragment(String className, Parcelable data) {
		// Only one dialog is held at a time, so the previous one is dismissed before the new one
		// is shown.
		closeDialog();
		Bundle extras = new Bundle();
		extras.putParcelable(DialogSupportFragment.BUNDLE_DIALOG_DATA, data);
		BaseActivity activity = (BaseActivity) getActivity();
		// Fragment.instantiate builds the dialog by class name with extras as its arguments. The
		// class must be a BaseDialogFragment with a public no-argument constructor, and the host
		// must be a BaseActivity.
		BaseDialogFragment fragment = (BaseDialogFragment) Fragment.instantiate(activity, className, extras);

		fragment.setDialogInterfaceListener(this);

		// Only the filters dialog gets this fragment as its submit listener, which routes its
		// result to onFilterSubmit. The class name is compared without regard to case.
		if (className.equalsIgnoreCase(DialogFilters.class.getName())) {
			((DialogFilters) fragment).setOnSubmitListener(this);

		}
		// Shown with no tag, so only mDialog can reach it later.
		fragment.show(activity.getSupportFragmentManager(), null);
		mDialog = fragment;
		Logs.d(getClass().getSimpleName() + " openDialogFragment for tag: " + className + " ;Put data: " + extras);
		return fragment;
	}

	/**
	 * show tutorial fragment dialogFragment
	 *
	 * @param className
	 *            class name
	 * @param data
	 *            DialogFragment data
	 * @return DialogTutorial
	 */
	public DialogTutorial showTutorialFragment(String className, Parcelable data) {
		// Unlike openDialogFragment, this reuses a dialog already tagged with className and does
		// not store it in mDialog, so closeDialog never dismisses it. A reused dialog keeps its
		// old arguments, and data reaches only a new instance.
		Bundle extras = new Bundle();
		extras.putParcelable(DialogSupportFragment.BUNDLE_DIALOG_DATA, data);
		DialogTutorial fragment = (DialogTutorial) getFragmentManager().findFragmentByTag(className);
		if (fragment == null) {
			try {
				// A new instance is built by reflection from className and given the extras;
				// errors are only printed.
				fragment = (DialogTutorial) Class.forName(className).newInstance();
				fragment.setArguments(extras);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		fragment.show(getFragmentManager(), className);

		return fragment;
	}

	/**
	 * update filters button on base or custom filter
	 *
	 * @param filterItem
	 *            filter data
	 */
	private void updateFilterButton(Parcelable filterItem) {
		// Expects a FilterItem and casts to it.
		FilterItem filterData = (FilterItem) filterItem;
		if (filterData.isFilterEnabled()) {
			mButtonResetFilters.setVisibility(View.VISIBLE);
            mButtonOpenFiltersIco.setVisibility(View.GONE);
		} else{
			mButtonResetFilters.setVisibility(View.GONE);
			mButtonOpenFiltersIco.setVisibility(View.VISIBLE);
		}

		Resources resources = getActivity().getResources();
		String filterText;
		// An account search shows a fixed label with no size range.
		if (filterData.getIsAccountSearch()) {
			filterText = resources.getString(R.string.dialog_filters_accounts );
		} else {
            // An extension filter shows the extension itself; other types show their localized
            // name.
            if (filterData.getFiltersType() == FiltersType.TYPE_EXTENSION) {
                filterText = filterData.getFileExtension();
            } else {
                filterText = filterData.getFiltersType() .getName(getActivity().getBaseContext());
            }
			// A bound of zero is unset. Examples with label X: from 5 and to 0 gives "X (<from>
			// 5MB)"; from 0 and to 10 gives "X (<to> 10MB)"; from 5 and to 10 gives "X (5MB -
			// 10MB)"; both zero adds nothing.
			if (filterData.getSizeFrom() != 0 || filterData.getSizeTo() != 0) {
				filterText += " (";
			}
			if (filterData.getSizeFrom() != 0) {
				filterText += (filterData.getSizeTo() == 0 ? resources.getString(R.string.filters_from ) + " " : "") + filterData.getSizeFrom() + "MB";
				if (filterData.getSizeTo() != 0) {
					filterText += " - ";
				}
			}
			if (filterData.getSizeTo() != 0) {
				filterText += (filterData.getSizeFrom() == 0 ? resources.getString(R.string.filters_to ) + " " : "") + filterData.getSizeTo() + "MB";
			}
			if (filterData.getSizeFrom() != 0 || filterData.getSizeTo() != 0) {
				filterText += ")";
			}
		}

		mButtonOpenFilters.setText(filterText);
	}

}
