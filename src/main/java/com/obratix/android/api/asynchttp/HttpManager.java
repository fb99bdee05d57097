/*
 * Runs one blocking HTTP request on a client built for that call alone and returns the body as
 * UTF-8 text. Any status other than 200 becomes an HttpException, and connection failures pass
 * through as IOException.
 */
package com.obratix.android.api.asynchttp;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Http请求，按JVM的代理设置（http.proxyHost/http.proxyPort）连接
 */
public final class HttpManager {

    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * 执行请求
     *
     * @return 响应内容
     * @throws HttpException 状态码不是200
     * @throws IOException 连接问题
     */
    public static String executeForString(final Context context, final HttpUriRequest request) throws IOException, HttpException {
        // The connect limit and the socket limit are both 15 seconds. The socket limit counts
        // silence between packets, so a slow but steady response can take longer in total.
        final RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
        final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config).build();
        try {
            final HttpResponse response = client.execute(request);
            final int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the entity is consumed even for an
            // error; the message then carries only the status and host, for example "http status
            // 503 example.org".
            final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status != 200) {
                throw new HttpException("http status " + status + " " + request.getURI().getHost());
            }
            return body;
        } finally {
            // Closing in finally releases the client whether execute, reading or the status check
            // threw.
            client.close();
        }
    }
}
