package com.obvevio.android.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obvevio.android.AppConfig;
import com.obvevio.android.AppTest;
import com.obvevio.android.api.KeyStatusRequest;
import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResendConfEmailRequest;
import com.obvevio.android.api.request.GetUserIdRequest;
import com.obvevio.android.api.response.ApiResponse;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's transport to its server: the service path with its callback and broadcast, and the async path. */
public class RESTAPIServiceTest extends AppTest {

  /**
   * Both lookups run at once; the second asks for an address the server has never seen.
   */
  @Test
  public void requestsGetTheServersAnswer() throws Exception {
    String annId = server.addUser(A, PASSWORD, "Ann Lee", false);

    AtomicReference<JSONObject> known = new AtomicReference<>();
    AtomicReference<JSONObject> unknown = new AtomicReference<>();
    RESTAPIService.sendWithCallback(app, new GetUserIdRequest(A), known::set);
    RESTAPIService.sendWithCallback(app, new GetUserIdRequest("nobody@b.example"), unknown::set);
    // Waits up to 2000 ms, until both callbacks have fired.
    settle(2000, () -> known.get() != null && unknown.get() != null);
    assertEquals(annId, known.get().getString("userId"));
    // An unknown user still reaches the callback, as the server's JSON with a non-zero status.
    assertEquals(-21, unknown.get().getInt("status"));

    // The listener is registered before the send, so the broadcast cannot be missed.
    List<Intent> broadcasts = localBroadcasts("ACTION_RESEND_CONFIRMATION_EMAIL_RESPONSE");
    RESTAPIService.send(app, new ResendConfEmailRequest(A));
    settle(2000, () -> !broadcasts.isEmpty());
    assertEquals(0, broadcasts.get(0).getIntExtra("EXTRA_RESPONSE_STATUS", -1));
    // The last mail in the server's outbox must be the confirmation mail this request triggered.
    assertEquals("confirmation", server.outbox().get(server.outbox().size() - 1).kind());

    // Listening to both actions makes any extra broadcast show up in the count below.
    List<Intent> webCreds = localBroadcasts("ACTION_DELETE_WEBLOCK_CREDENTIAL_RESPONSE", "ACTION_GET_ALL_WEB_CREDS_RESPONSE");
    RESTAPIService.send(app, new DeleteWeblockCredential());
    settle(2000, () -> !webCreds.isEmpty());
    assertEquals(1, webCreds.size());
    assertEquals("ACTION_DELETE_WEBLOCK_CREDENTIAL_RESPONSE", webCreds.get(0).getAction());

    AtomicReference<JSONObject> async = new AtomicReference<>();
    RESTAPIService.sendRequestAsync(app, new GetUserIdRequest(A), async::set);
    await(() -> async.get() != null);
    assertEquals(annId, async.get().getString("userId"));
  }

  @Test
  public void keyStatusAsksForTheNamedKey() throws Exception {
    pairedK1("Ann's key");
    List<Intent> seen = localBroadcasts("ACTION_KEY_STATUS_RESPONSE");
    RESTAPIService.send(app, new KeyStatusRequest(K1_SERIAL));
    settle(2000, () -> !seen.isEmpty());
    assertEquals(21, seen.get(0).getIntExtra("EXTRA_RESPONSE_STATUS", 0));
  }

  /** A path the app handles though no screen sends it yet. */
  public static class DeleteWeblockCredential implements ApiRequest<ApiResponse> {
    @Override
    public HttpMethod getHttpMethod() {
      return HttpMethod.POST;
    }

    @Override
    public String getPath() {
      return "/api/delete-weblock-credential";
    }
  }

  @Test
  public void replyWithoutLengthIsReadToItsEnd() throws Exception {
    // Frees the port so a server on the same host and port can take its place.
    server.stop();
    HttpsServer chunked = HttpsServer.create(new InetSocketAddress("api.vaultly.example", AppConfig.API_PORT), 0);
    chunked.setHttpsConfigurator(new HttpsConfigurator(server.sslContext()));
    chunked.createContext("/", ex -> {
      // A length of 0 makes HttpServer send the body chunked, with no Content-Length, so the
      // client must read until the stream ends.
      ex.sendResponseHeaders(200, 0); // chunked
      try (OutputStream out = ex.getResponseBody()) {
        out.write("{\"status\":0,\"userId\":\"u-1\"}".getBytes());
      }
    });
    chunked.start();
    try {
      assertEquals("u-1", RESTAPIService.sendRequest(new GetUserIdRequest(A)).getString("userId"));
    } finally {
      // The stop delay is 0, so the port is released at once.
      chunked.stop(0);
    }
  }
}
