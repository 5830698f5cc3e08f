package com.torbera.JavaOne.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.TabShadows;
import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.ui.CardSorter;
import com.torbera.JavaOne.ui.HorizontalListView;
import com.torbera.JavaOne.ui.PyxisMapView;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.AssociationListActivity;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.ContactAccessorTest;
import com.torbera.JavaOne.ui.activity.FindActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.GlobalSearchActivity;
import com.torbera.JavaOne.ui.activity.LookupSearchActivity;
import com.torbera.JavaOne.ui.activity.UploadStatusActivity;
import com.torbera.JavaOne.ui.activity.VideoActivity;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.controls.AsyncImageView;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.GraphImageView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.ui.views.PyxisStaticMapView;
import com.torbera.JavaOne.ui.views.SearchBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen jobs, from the startup screen, against the data server stand-in. The dashboard
 * activity needs no test: nothing starts DashboardActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class ScreenJobsTest
{
	private AppDriver app;
	private BaseActivity startup;

	@Before
	public void setUp() throws Exception
	{
		app = new AppDriver();
		startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
	}

	@After
	public void tearDown()
	{
		app.stop();
	}


	private BaseActivity awaitScreen(int screenID)
	{
		app.await("screen " + screenID, () -> app.current().getScreenConfig() != null
				&& app.current().getScreenConfig().getID() == screenID && AppDriver.hasData(app.current()));
		return app.current();
	}

	/** The view the user reads or fills after the label with this text (a form's control row). */
	static View after(Activity activity, String label, Class<? extends View> type)
	{
		boolean seen = false;
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (!v.isShown())
				continue;
			if (seen && type.isInstance(v))
				return v;
			seen |= v instanceof TextView && label.contentEquals(((TextView) v).getText());
		}
		throw new AssertionError("no " + type.getSimpleName() + " after '" + label + "' on " + activity);
	}

	static String textAfter(Activity activity, String label)
	{
		return ((TextView) after(activity, label, EditText.class)).getText().toString();
	}

	/** The control row (label and value) with this label. */
	static View labelView(Activity activity, String label)
	{
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (v.isShown() && v instanceof TextView && label.contentEquals(((TextView) v).getText()))
				return (View) v.getParent();
		}
		throw new AssertionError("no '" + label + "' on " + activity);
	}

	/** Whether an image view under root shows a picture (a bitmap). */
	static boolean showsPicture(View root)
	{
		return AppDriver.views(root).stream().anyMatch(v -> v.isShown() && v instanceof ImageView
				&& ((ImageView) v).getDrawable() instanceof BitmapDrawable);
	}

	/** The position of the first item of the activity's list that shows this text, or -1 (also while no list shows). */
	static int position(Activity activity, String text)
	{
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			for (int i = 0; v instanceof AdapterView && v.isShown() && i < ((AdapterView<?>) v).getCount(); i++) {
				if (String.valueOf(((AdapterView<?>) v).getItemAtPosition(i)).contains(text))
					return i;
			}
		}
		return -1;
	}

	/** The startup list shows the customers with their pictures, More adds the next page; tapping a row drills
	 * down to its form. */
	@Test
	public void listDrilldown()
	{
		assertTrue(AppDriver.visibleTexts(startup).toString().contains("Bluebird Bakery"));
		assertTrue("the customers' pictures", showsPicture(AppDriver.list(startup)));
		assertEquals(-1, position(startup, "Yellowstone Yarns"));
		app.pickMenu(startup, "More");
		app.await("the next page", () -> position(startup, "Yellowstone Yarns") > 0);
		BaseActivity form = app.openForm(startup, 1);
		assertEquals(101, form.getScreenConfig().getID());
		assertEquals("Bluebird Bakery", ((EditText) after(form, "Name", EditText.class)).getText().toString());
		assertTrue("the customer's picture", showsPicture(form.getWindow().getDecorView()));
	}

	/**
	 * The Stores menu item opens the stores as a grid with its header row; the Rows, Strip and
	 * Cards tabs show them read-only as exploding rows, a horizontal strip and a card sorter, and a
	 * tap on a row, on the strip or on the front card opens its store.
	 */
	@Test
	public void listVariants()
	{
		app.pickMenu(startup, "Stores");
		BaseActivity stores = awaitScreen(120);
		assertTrue(AppDriver.visibleTexts(stores).containsAll(Arrays.asList("Store", "City", "Harbor Store", "Seattle")));
		String[] tabs = { "Rows", "Strip", "Cards" };
		Class<?>[] lists = { ListGridView.ExpandableListView.class, HorizontalListView.class, CardSorter.class };
		for (int i = 0; i < tabs.length; i++) {
			AppDriver.tab(stores, tabs[i]).performClick();
			Class<? extends View> list = lists[i].asSubclass(View.class);
			app.await(tabs[i], () -> !shown(stores, list).isEmpty() && AppDriver.visibleTexts(stores).contains("Plaza Store"));
			assertTrue("the stores shown read-only", AppDriver.views(AppDriver.list(stores)).stream().noneMatch(v -> v instanceof EditText));
			openStore(stores, "Harbor Store");
		}
	}

	/** Taps the first store of the stores' list shown (a carousel's or card sorter's front one): its form opens with its name; Back returns to the stores. */
	private void openStore(BaseActivity stores, String name)
	{
		AdapterView<?> list = AppDriver.list(stores);
		app.tapRow(stores, list instanceof CardSorter ? list.getSelectedItemPosition() : 0);
		BaseActivity store = awaitScreen(121);
		assertTrue(AppDriver.visibleTexts(store).contains(name));
		app.back(store);
		app.await("the stores", () -> app.current() == stores);
	}

	/**
	 * The Carousel and Chart tabs show the pictures the stand-in serves (a tap on the carousel's
	 * front picture opens its store); the Map tab puts the
	 * stores on a map, and a store's form shows its position on a static map.
	 */
	@Test
	public void picturesAndMaps()
	{
		app.pickMenu(startup, "Stores");
		BaseActivity stores = awaitScreen(120);
		AppDriver.tab(stores, "Carousel").performClick();
		app.await("the stores' pictures", () -> shown(stores, AsyncImageView.class).size() == 3
				&& shown(stores, AsyncImageView.class).stream().allMatch(v -> v.getDrawable() != null));
		AsyncImageView first = shown(stores, AsyncImageView.class).get(0);
		assertEquals("Harbor Store", first.getDataRow().getValue("StoreName"));
		assertEquals("the caption", "Harbor Store", first.getDataRow().valueAtColumn("CarouselName"));
		assertEquals(96, first.getDrawable().getIntrinsicWidth());
		openStore(stores, "Harbor Store");

		AppDriver.tab(stores, "Chart").performClick();
		app.await("the chart", () -> !shown(stores, GraphImageView.class).isEmpty() && shown(stores, GraphImageView.class).get(0).getDrawable() != null);

		AppDriver.tab(stores, "Map").performClick();
		app.await("the map", () -> !shown(stores, PyxisMapView.class).isEmpty() && shown(stores, PyxisMapView.class).get(0).getTable() != null);
		DataTable onMap = shown(stores, PyxisMapView.class).get(0).getTable();
		assertEquals(16, onMap.getRowCount());
		assertEquals("41.8781", onMap.getColumnValue("Latitude", 1));

		AppDriver.tab(stores, "Grid").performClick();
		app.tapRow(stores, 1);
		app.await("the store's map", () -> app.current().getScreenConfig().getID() == 121 && !shown(app.current(), PyxisStaticMapView.class).isEmpty()
				&& shown(app.current(), PyxisStaticMapView.class).get(0).getDataTableAdapter().getCount() > 0);
		DataTableAdapter onStaticMap = shown(app.current(), PyxisStaticMapView.class).get(0).getDataTableAdapter();
		assertEquals(1, onStaticMap.getCount());
		assertEquals("47.6062", onStaticMap.getItem(0).getValue("Latitude"));
	}

	/** The views of this type the user sees on the activity. */
	static <T extends View> List<T> shown(Activity activity, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (v.isShown() && type.isInstance(v))
				found.add(type.cast(v));
		}
		return found;
	}

	/** A form refuses to save without its required Name; an edit is saved to the server and read back. */
	@Test
	public void formEditAndSave()
	{
		BaseActivity form = app.openForm(startup, 1);
		EditText name = (EditText) after(form, "Name", EditText.class);
		EditText city = (EditText) after(form, "City", EditText.class);
		name.setText("");
		app.pickMenu(form, "Save");
		assertTrue("a required-field message", AppDriver.alert() != null);
		app.answer(android.content.DialogInterface.BUTTON_POSITIVE);

		name.setText("Bluebird Bakery");
		city.setText("Lakeview");
		app.pickMenu(form, "Save");
		app.await("the save", () -> form.isFinishing() || !((FormActivity) form).isSaveShown());

		app.pickMenu(startup, "Refresh");
		app.await("the list read again", () -> AppDriver.visibleTexts(ScreenFlowManager.getInstance().getGNBActivity()).contains("Lakeview"));
	}

	/**
	 * A save made without a network is queued: the form says so and closes, and the action-only
	 * Mark active says so too; the upload goes once the network is back.
	 */
	@Test
	public void offlineSaveQueued()
	{
		BaseActivity form = app.openForm(startup, 1);
		NetworkInfo network = app.setNetwork(null);
		((EditText) after(form, "City", EditText.class)).setText("Harbor");
		app.pickMenu(form, "Save");
		app.await("the form closed", () -> form.isFinishing());
		assertEquals("Saved. It is sent when the connection is back.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		app.pickRowMenu(startup, 2, "Mark active");
		app.await("the action-only form's queued save told", () -> "Saved. It is sent when the connection is back.".equals(ShadowToast.getTextOfLatestToast()));
		app.setNetwork(network);
		app.await("the upload sent", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());
	}

	/**
	 * The phone-contact adder's Save opens the contacts app; the contact added there, with the
	 * number the user picks of its two, is saved to the server.
	 */
	@Test
	public void phoneContactAdder()
	{
		app.pickMenu(startup, "Add phone contact");
		app.await("the adder", () -> app.current().getScreenConfig().getID() == 130);
		BaseActivity adder = app.current();
		app.pickMenu(adder, "Save");
		Intent insert = app.awaitExternal();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// With no contact to be found the adder only says so.
		shadowOf(adder).receiveResult(insert, Activity.RESULT_OK, new Intent());
		assertEquals("The contact does not exist.", ShadowToast.getTextOfLatestToast());
		Robolectric.setupContentProvider(ContactAccessorTest.FakeContacts.class, ContactsContract.AUTHORITY);
		app.pickMenu(adder, "Save");
		insert = app.awaitExternal();
		shadowOf(adder).receiveResult(insert, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		app.await("the numbers offered", () -> AppDriver.alert() != null);
		shadowOf(AppDriver.alert()).clickOnItem(1);
		app.await("the contact saved", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());
		String sent = DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).get(0).getUploadValues().toString();
		assertTrue(sent, sent.contains("Ada Lovelace") && sent.contains("555 0101"));
	}

	/**
	 * A customer row's Mark active saves the status through the action-only form, never shown;
	 * the customer's form then shows it, and its website as a QR code.
	 */
	@Test
	public void qrFieldAndActionOnlyForm()
	{
		int shown = app.activities.size();
		app.pickRowMenu(startup, 1, "Mark active");
		app.await("the status saved", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());
		assertEquals("no screen shown for the action", shown, app.activities.size());
		BaseActivity form = app.openForm(startup, 1);
		assertTrue(AppDriver.visibleTexts(form).contains("Active"));
		FormControl code = ((FormView) form.getRootBaseView()).getCurrentDataView().getFormControlById(13010);
		assertEquals("www.bluebird.example", code.getValue());
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.getInnerControl()).getDrawable()).getBitmap();
		assertTrue("the code drawn (no default image is set)", qr != null && qr.getWidth() == qr.getHeight());
	}

	/** The Find tab's criteria open the results view with the matching customers only. */
	@Test
	public void find()
	{
		ScreenFlowManager.getInstance().navigateToNextScreen(103, 1030, null, null, false, null);
		app.await("the find screen", () -> app.current() instanceof FindActivity);
		BaseActivity find = app.current();
		((EditText) after(find, "Name", EditText.class)).setText("Acme");
		app.pickMenu(find, "Find");
		app.await("the results", () -> app.current().getCurrentViewID() == 1001 && AppDriver.hasData(app.current()));
		String shown = AppDriver.visibleTexts(app.current()).toString();
		assertTrue(shown, shown.contains("Acme Tools"));
		assertFalse(shown, shown.contains("Bluebird Bakery"));
	}

	/** The global search bar at the top of the startup list suggests names and opens the search results for the text. */
	@Test
	public void globalSearch()
	{
		SearchBarView bar = (SearchBarView) startup.findViewById(BaseView.GLOBAL_SEARCH_ID);
		bar.mText.setText("Ced");
		app.await("the suggestions", () -> bar.mText.getAdapter() != null && bar.mText.getAdapter().getCount() > 0);
		assertEquals("Cedar Clinic", String.valueOf(bar.mText.getAdapter().getItem(0)));
		bar.mText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		BaseActivity results = awaitScreen(106);
		assertTrue(results instanceof GlobalSearchActivity);
		String shown = AppDriver.visibleTexts(results).toString();
		assertTrue(shown, shown.contains("Cedar Clinic"));
		assertFalse(shown, shown.contains("Acme Tools"));
	}

	/** The Rep lookup opens the reps of its launch screen, which quick find narrows; the rep picked is written back to the form. */
	@Test
	public void lookup()
	{
		BaseActivity form = app.openForm(startup, 0);
		labelView(form, "Rep").performClick();
		app.await("the rep list", () -> app.current() instanceof LookupSearchActivity && AppDriver.hasData(app.current()));
		BaseActivity reps = app.current();
		assertTrue("Robin North offered", position(reps, "Robin North") >= 0);
		SearchBarView bar = (SearchBarView) AppDriver.views(reps.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof SearchBarView && ((SearchBarView) v).getSelectedAction() == null).findFirst().get();
		bar.mText.setText("Sam");
		bar.onSearchExecuted();
		app.await("the reps found", () -> position(reps, "Sam South") >= 0 && position(reps, "Robin North") < 0);
		app.tapRow(reps, position(reps, "Sam South"));
		app.await("the form again", () -> app.current() == form);
		assertTrue(((FormActivity) form).isSaveShown());
		assertTrue(AppDriver.visibleTexts(form).contains("Sam South"));
	}

	/** The Tags association opens the tag list with the customer's tags chosen; a change is written back. */
	@Test
	public void association()
	{
		BaseActivity form = app.openForm(startup, 0);
		labelView(form, "Tags").performClick();
		app.await("the tag list", () -> app.current() instanceof AssociationListActivity && AppDriver.hasData(app.current()));
		BaseActivity tags = app.current();
		ListView list = (ListView) AppDriver.list(tags);
		assertEquals(2, list.getCheckedItemCount());
		app.tapRow(tags, 2);
		app.pickMenu(tags, "Save");
		app.await("the form again", () -> app.current() == form);
		assertTrue(AppDriver.visibleTexts(form).toString().contains("Wholesale"));
	}

	/** A form's saved upload is listed under the Uploads tab's Sent view, and can be deleted there. */
	@Test
	public void uploadStatus()
	{
		BaseActivity form = app.openForm(startup, 1);
		((EditText) after(form, "City", EditText.class)).setText("Lakeview");
		app.pickMenu(form, "Save");
		app.await("the upload sent", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());

		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Uploads").performClick();
		app.await("the Uploads screen", () -> app.current() instanceof UploadStatusActivity);
		BaseActivity uploads = app.current();
		AppDriver.tab(uploads, "Sent").performClick();
		app.await("the sent upload", () -> AppDriver.list(uploads).getCount() == 1);
		assertFalse("no server URL shown", AppDriver.visibleTexts(uploads).toString().contains("mdmController.aspx"));
		app.pickRowMenu(uploads, 0, "Delete", "COMMAND_DELETE_UPLOAD");
		app.await("the upload deleted", () -> AppDriver.list(uploads).getCount() == 0);
	}

	/** The Video tab opens the video form full screen, playing the row's video URL. */
	@Test
	public void video()
	{
		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Video").performClick();
		app.await("the video", () -> app.current() instanceof VideoActivity && shadowOf(video(app.current())).getVideoURIString() != null);
		assertTrue(shadowOf(video(app.current())).getVideoURIString().endsWith("/videos/tour.mp4"));
	}

	static VideoView video(Activity activity)
	{
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (v instanceof VideoView)
				return (VideoView) v;
		}
		throw new AssertionError("no video on " + activity);
	}
}
