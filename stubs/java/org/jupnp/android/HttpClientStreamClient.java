package org.jupnp.android;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the HTTP client of the Android part of the UPnP library: the JDK's HttpClient
 * sends jupnp's outgoing stream requests, which for a renderer are the GENA event NOTIFYs to
 * subscribed control points. Headers the JDK client sets itself are left to it.
 */
class HttpClientStreamClient implements StreamClient<StreamClientConfiguration> {

    /**
     * The JDK HttpClient refuses these restricted header names with an IllegalArgumentException,
     * so they are dropped and the JDK writes its own Connection, Host and Content-Length.
     */
    private static final List<String> CLIENT_HEADERS =
            Arrays.asList("connection", "content-length", "expect", "host", "upgrade");

    private final StreamClientConfiguration configuration;
    private final HttpClient client;

    HttpClientStreamClient(ExecutorService executorService) {
        configuration = new AbstractStreamClientConfiguration(executorService) {
        };
        client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(configuration.getTimeoutSeconds()))
                .build();
    }

    @Override
    public StreamResponseMessage sendRequest(StreamRequestMessage requestMessage) throws InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(requestMessage.getUri())
                .timeout(Duration.ofSeconds(configuration.getTimeoutSeconds()));
        for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
            if (!CLIENT_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                for (String value : header.getValue()) {
                    request.header(header.getKey(), value);
                }
            }
        }
        request.method(requestMessage.getOperation().getHttpMethodName(), requestMessage.hasBody()
                ? HttpRequest.BodyPublishers.ofByteArray(requestMessage.getBodyBytes())
                : HttpRequest.BodyPublishers.noBody());
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            UpnpResponse.Status status = UpnpResponse.Status.getByStatusCode(response.statusCode());
            StreamResponseMessage responseMessage = new StreamResponseMessage(new UpnpResponse(
                    response.statusCode(), status != null ? status.getStatusMsg() : ""));
            responseMessage.setHeaders(new UpnpHeaders(response.headers().map()));
            byte[] body = response.body();
            if (body.length > 0 && responseMessage.isContentTypeMissingOrText()) {
                responseMessage.setBodyCharacters(body);
            } else if (body.length > 0) {
                responseMessage.setBody(UpnpMessage.BodyType.BYTES, body);
            }
            return responseMessage;
        } catch (IOException e) {
            // An I/O failure, a refused connection or an HttpTimeoutException for example, reaches
            // the caller as null rather than as an exception.
            return null;
        }
    }

    /**
     * Empty: the HttpClient is never shut down here.
     */
    @Override
    public void stop() {
    }

    @Override
    public StreamClientConfiguration getConfiguration() {
        return configuration;
    }
}
