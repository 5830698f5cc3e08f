package com.torbera.JavaOne.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.TabShadows;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataResponse;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.data.UploadStatusRecord;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Asynchronous uploads kept by the app's CommManager, against the data server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class CommManagerTest
{
	private AppDriver app;

	@Before
	public void setUp() throws Exception
	{
		app = new AppDriver();
	}

	@After
	public void tearDown()
	{
		app.stop();
	}

	/** An upload the server refuses is listed as failed; once the server can apply it, a retry succeeds. */
	@Test
	public void failedUploadIsListedAndSucceedsOnRetry()
	{
		app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		CommManager comm = DataServer.Instance().getCommManager();
		// Customer 99 is not on the server yet: the update of its name is refused.
		comm.submitRequest(upload("U"));
		app.await("the failed upload", () -> !comm.getUploads(Enums.EUploadCacheState.FAILED).isEmpty());
		List<UploadStatusRecord> failed = comm.getUploads(Enums.EUploadCacheState.FAILED);
		assertEquals("No Customer 99", failed.get(0).getErrorMessage());
		assertTrue(comm.areFailedOrPendingUploads());
		assertEquals(failed.get(0).getMessageID(),
				CommManager.uploadStatusRecordsToDataTable(failed).getRow(0).getValue("US_MessageID"));

		comm.submitRequest(upload("I"));
		app.await("the insert", () -> comm.getUploads(Enums.EUploadCacheState.SUCCEEDED).size() == 1);
		comm.retryFailedUpload(failed.get(0).getCacheKey());
		app.await("the retried upload", () -> comm.getUploads(Enums.EUploadCacheState.SUCCEEDED).size() == 2);
		assertTrue(comm.getUploads(Enums.EUploadCacheState.FAILED).isEmpty());
		assertEquals(2, comm.getUploads(Enums.EUploadCacheState.SUCCEEDED).get(0).getAttemptCount());
		assertFalse(comm.areFailedOrPendingUploads());
	}

	/** A save (op) of customer 99's name on the Customer screen, as an asynchronous upload. */
	private static MessageEnvelope upload(String op)
	{
		DataServerRequest request = new DataServerRequest("mdmController.aspx", Enums.ERequestType.ASYNC_UPLOAD,
				Enums.EDataDirection.UP, Enums.EMessagePriority.UPLOAD, Enums.ECachePolicy.NO_CACHE, true, false, false,
				new EmptyCommunicable());
		request.addRequestParam("action", 101);
		request.addRequestParam("op", op);
		request.addRequestParam("CustomerID", 99);
		request.addRequestParam("10011", "Zephyr Zinc");
		return new MessageEnvelope(request, new DataResponse(request));
	}
}
