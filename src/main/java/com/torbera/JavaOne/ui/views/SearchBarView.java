package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.Hashtable;

/**
 * Search bar: a text box with a search button. Typing is reported to the parent
 * ({@link ISearchBarParent#onTextChanged(String)}: a list filters itself, the global search asks
 * for suggestions); the search button or the keyboard's search key runs the search. The quick-find
 * bar of a list hands the text to its parent's quick find. The global search bar opens the
 * global search result screen with the text as "QuickFindQuery", or runs the quick find in place
 * when that screen is already shown. A popup bar is hidden until {@link #startSearch()}.
 */
public class SearchBarView extends RelativeLayout
{
	private static final int TEXT_ID = 1;
	private static final int BUTTON_ID = 2;

	/** The text box; its suggestions come from {@link #setAutoSuggestAdapter(ArrayAdapter)}. */
	public SearchText mText;

	private final BaseActivity activity;
	private final ISearchBarParent parent;
	private final boolean isGlobal;
	private final GlobalSearchAction globalAction;
	private ImageButton searchButton;
	private boolean allowsEmptySearch = false;
	private boolean popup = false;
	private boolean searching = false;
	private boolean settingText = false;

	public SearchBarView(BaseActivity activity, ISearchBarParent parent, int id, boolean isGlobal)
	{
		super(activity);
		this.activity = activity;
		this.parent = parent;
		this.isGlobal = isGlobal;
		if (id > 0)
		{
			setId(id);
		}
		this.globalAction = isGlobal ? new GlobalSearchAction(findGlobalSearchScreen(activity)) : null;

		searchButton = new ImageButton(activity);
		searchButton.setId(BUTTON_ID);
		searchButton.setImageResource(R.drawable.ic_btn_search);
		searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchExecuted();
			}
		});
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(searchButton, buttonParams);

		mText = new SearchText(activity);
		mText.setId(TEXT_ID);
		mText.setSingleLine(true);
		mText.setThreshold(1);
		mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (!settingText)
				{
					SearchBarView.this.parent.onTextChanged(s.toString());
				}
			}
		});
		mText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
				{
					onSearchExecuted();
					return true;
				}
				return false;
			}
		});
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textParams.addRule(RelativeLayout.LEFT_OF, BUTTON_ID);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mText, textParams);
	}

	/** The configured global search result screen, or null when there is none. */
	private static Screen findGlobalSearchScreen(BaseActivity activity)
	{
		try
		{
			Screen screen = DBConfig.getInstance().getSearchScreen();
			return (screen != null) ? screen : activity.getScreenConfig();
		}
		catch (RuntimeException e)
		{
			PyxisLog.e("Pyxis", "No global search screen: " + e);
			return activity.getScreenConfig();
		}
	}

	public void setHintText(String hint)
	{
		mText.setHint(hint);
	}

	public void setAllowsEmptySearch(boolean allows)
	{
		this.allowsEmptySearch = allows;
	}

	/** A popup bar is hidden until a search is started and hidden again when it stops. */
	public void setPopup(boolean popup)
	{
		this.popup = popup;
		if (popup && !searching)
		{
			setVisibility(View.GONE);
		}
		else if (!popup)
		{
			setVisibility(View.VISIBLE);
		}
	}

	/** Suggestions shown under the text; picking one runs the search (through the parent). */
	public void setAutoSuggestAdapter(ArrayAdapter<NameValuePair> adapter)
	{
		mText.setAdapter(adapter);
		mText.setOnItemClickListener(adapter != null ? parent : null);
	}

	/** Sets the text without reporting it to the parent as typing. */
	public void setSearchText(String text)
	{
		settingText = true;
		try
		{
			mText.setText(text);
			if (text != null)
			{
				mText.setSelection(text.length());
			}
		}
		finally
		{
			settingText = false;
		}
	}

	public boolean isSearching()
	{
		return searching;
	}

	/** Shows the bar and puts the keyboard on its text. */
	public void startSearch()
	{
		searching = true;
		setVisibility(View.VISIBLE);
		mText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Ends the search: the keyboard goes away and a popup bar is hidden. */
	public void stopSearch()
	{
		searching = false;
		mText.dismissDropDown();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
		}
		if (popup)
		{
			setVisibility(View.GONE);
		}
	}

	/** The global search target chosen on this bar (null on a quick-find bar). */
	public GlobalSearchAction getSelectedAction()
	{
		return globalAction;
	}

	/** Runs the search for the current text; empty text only where empty searches are allowed. */
	public void onSearchExecuted()
	{
		String query = mText.getText().toString().trim();
		if (query.length() == 0 && !allowsEmptySearch)
		{
			return;
		}
		mText.dismissDropDown();

		Screen target = (globalAction != null) ? globalAction.getTargetScreen() : null;
		Screen current = activity.getScreenConfig();
		if (!isGlobal || target == null || (current != null && current.getID() == target.getID()))
		{
			parent.performQuickFind(query, true);
		}
		else
		{
			Hashtable<String, String> extras = new Hashtable<String, String>();
			extras.put("QuickFindQuery", query);
			ScreenFlowManager.getInstance().navigateToNextScreen(target.getID(), 0, extras, null, false, null);
		}
		stopSearch();
	}

	public void dispose()
	{
		searching = false;
		mText.setAdapter((ArrayAdapter<NameValuePair>) null);
		mText.setOnItemClickListener(null);
		searchButton.setOnClickListener(null);
		removeAllViews();
	}

	/** A target of the global search: the screen that shows the results. */
	public static class GlobalSearchAction
	{
		private final Screen targetScreen;

		public GlobalSearchAction(Screen targetScreen)
		{
			this.targetScreen = targetScreen;
		}

		public Screen getTargetScreen()
		{
			return targetScreen;
		}

		@Override
		public String toString()
		{
			return (targetScreen != null) ? targetScreen.getMenuAlias() : "";
		}
	}

	/**
	 * The text box. A picked suggestion puts its value (not its shown name) into the box, and the
	 * search bar's parent may force the suggestion list to show with
	 * {@link #performFiltering(CharSequence, int)}.
	 */
	public static class SearchText extends AutoCompleteTextView
	{
		public SearchText(Context context)
		{
			super(context);
		}

		@Override
		protected CharSequence convertSelectionToString(Object selectedItem)
		{
			if (selectedItem instanceof NameValuePair && ((NameValuePair) selectedItem).getValue() != null)
			{
				return ((NameValuePair) selectedItem).getValue();
			}
			return super.convertSelectionToString(selectedItem);
		}

		/**
		 * The suggestions were chosen by the server for the text typed, so every one of them is
		 * shown: the list is refiltered with no prefix and then dropped down.
		 */
		@Override
		protected void performFiltering(CharSequence text, int keyCode)
		{
			if (!(getAdapter() instanceof Filterable))
			{
				return;
			}
			((Filterable) getAdapter()).getFilter().filter(null, new Filter.FilterListener()
			{
				@Override
				public void onFilterComplete(int count)
				{
					if (count > 0 && getWindowToken() != null && isShown())
					{
						showDropDown();
					}
				}
			});
		}

		@Override
		public boolean enoughToFilter()
		{
			return getAdapter() != null && super.enoughToFilter();
		}
	}
}
