package com.torbera.JavaOne.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataRequestTest.LoopbackServer;
import com.torbera.JavaOne.data.DataRequestTest.Requestor;
import com.torbera.JavaOne.data.DataResponse;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.data.UploadStatusRecord;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Asynchronous uploads kept by the CommManager, against a server on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommManagerTest
{
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception
	{
		server = LoopbackServer.startAndUse();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void failedUploadIsListedAndSucceedsOnRetry() throws Exception
	{
		CommManager comm = new CommManager();
		comm.start();
		server.reply(200, "<mpData><s><c>5</c><d>Record locked</d></s></mpData>");
		Requestor requestor = new Requestor();
		DataServerRequest request = new DataServerRequest("mdmController.aspx", Enums.ERequestType.ASYNC_UPLOAD,
				Enums.EDataDirection.UP, Enums.EMessagePriority.UPLOAD, Enums.ECachePolicy.NO_CACHE, true, false, false, requestor);
		request.addRequestParam("op", "U");
		request.addRequestParam("Name", "Acme");
		comm.submitRequest(new MessageEnvelope(request, new DataResponse(request)));
		assertFalse(requestor.await());

		assertEquals("POST", server.method);
		assertTrue(server.form, server.form.contains("Name=Acme") && server.form.contains("op=U"));
		List<UploadStatusRecord> failed = comm.getUploads(Enums.EUploadCacheState.FAILED);
		assertEquals(1, failed.size());
		assertEquals("Record locked", failed.get(0).getErrorMessage());
		assertTrue(comm.areFailedOrPendingUploads());
		assertEquals(failed.get(0).getMessageID(),
				CommManager.uploadStatusRecordsToDataTable(failed).getRow(0).getValue("US_MessageID"));

		server.reply(200, "<mpData><s><c>0</c></s><h><c ln=\"Msg\" dn=\"Msg\" w=\"R\" dt=\"String\"/></h><b rc=\"1\"><r><c0>Saved</c0></r></b></mpData>");
		requestor.reset();
		comm.retryFailedUpload(failed.get(0).getCacheKey());
		assertTrue(requestor.await());
		List<UploadStatusRecord> succeeded = comm.getUploads(Enums.EUploadCacheState.SUCCEEDED);
		assertEquals(1, succeeded.size());
		assertEquals(2, succeeded.get(0).getAttemptCount());
		assertTrue(comm.getUploads(Enums.EUploadCacheState.FAILED).isEmpty());
		assertFalse(comm.areFailedOrPendingUploads());
	}
}
