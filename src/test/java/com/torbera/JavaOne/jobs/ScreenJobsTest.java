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
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.TabShadows;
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
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.SearchBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs J12-J19 of shared/jobs.md (screens), from the startup screen, against the data server
 * stand-in. J20 needs no test: nothing starts DashboardActivity.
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

	/** J12: the startup list shows the customers; tapping a row drills down to its form. */
	@Test
	public void j12ListDrilldown()
	{
		assertTrue(AppDriver.visibleTexts(startup).toString().contains("Bluebird Bakery"));
		BaseActivity form = app.openForm(startup, 1);
		assertEquals(101, form.getScreenConfig().getID());
		assertEquals("Bluebird Bakery", ((EditText) after(form, "Name", EditText.class)).getText().toString());
	}

	/** J13: a form refuses to save without its required Name; an edit is saved to the server and read back. */
	@Test
	public void j13FormEditAndSave()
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
	 * J13: the phone-contact adder's Save opens the contacts app; the contact added there, with the
	 * number the user picks of its two, is saved to the server.
	 */
	@Test
	public void j13PhoneContactAdder()
	{
		Robolectric.setupContentProvider(ContactAccessorTest.FakeContacts.class, ContactsContract.AUTHORITY);
		app.pickMenu(startup, "Add phone contact");
		app.await("the adder", () -> app.current().getScreenConfig().getID() == 130);
		BaseActivity adder = app.current();
		app.pickMenu(adder, "Save");
		Intent insert = app.awaitExternal();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		shadowOf(adder).receiveResult(insert, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		app.await("the numbers offered", () -> AppDriver.alert() != null);
		shadowOf(AppDriver.alert()).clickOnItem(1);
		app.await("the contact saved", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());
		String sent = DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).get(0).getUploadValues().toString();
		assertTrue(sent, sent.contains("Ada Lovelace") && sent.contains("555 0101"));
	}

	/**
	 * J13: a customer row's Mark active saves the status through the action-only form, never shown;
	 * the customer's form then shows it, and its website as a QR code.
	 */
	@Test
	public void j13QrFieldAndActionOnlyForm()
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

	/** J14: the Find tab's criteria open the results view with the matching customers only. */
	@Test
	public void j14Find()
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

	/** J15: the global search bar at the top of the startup list opens the search results for the text. */
	@Test
	public void j15GlobalSearch()
	{
		SearchBarView bar = (SearchBarView) startup.findViewById(BaseView.GLOBAL_SEARCH_ID);
		bar.mText.setText("Cedar");
		app.step();
		bar.mText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		BaseActivity results = awaitScreen(106);
		assertTrue(results instanceof GlobalSearchActivity);
		String shown = AppDriver.visibleTexts(results).toString();
		assertTrue(shown, shown.contains("Cedar Clinic"));
		assertFalse(shown, shown.contains("Acme Tools"));
	}

	/** J16: the Rep lookup opens the reps of its launch screen; the rep picked is written back to the form. */
	@Test
	public void j16Lookup()
	{
		BaseActivity form = app.openForm(startup, 0);
		labelView(form, "Rep").performClick();
		app.await("the rep list", () -> app.current() instanceof LookupSearchActivity && AppDriver.hasData(app.current()));
		BaseActivity reps = app.current();
		ListView list = (ListView) AppDriver.list(reps);
		int sam = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).contains("Sam South"))
				sam = i;
		}
		assertTrue("Sam South offered", sam >= 0);
		app.tapRow(reps, sam);
		app.await("the form again", () -> app.current() == form);
		assertTrue(((FormActivity) form).isSaveShown());
		assertTrue(AppDriver.visibleTexts(form).contains("Sam South"));
	}

	/** J17: the Tags association opens the tag list with the customer's tags chosen; a change is written back. */
	@Test
	public void j17Association()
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

	/** J18: a form's saved upload is listed under the Uploads tab's Sent view, and can be deleted there. */
	@Test
	public void j18UploadStatus()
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
		app.pickRowMenu(uploads, 0, "Delete", "COMMAND_DELETE_UPLOAD");
		app.await("the upload deleted", () -> AppDriver.list(uploads).getCount() == 0);
	}

	/** J19: the Video tab opens the video form full screen, playing the row's video URL. */
	@Test
	public void j19Video()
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
