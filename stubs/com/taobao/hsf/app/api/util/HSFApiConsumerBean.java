/*
 * Stand-in for Alibaba HSF's consumer bean (HSF is not on any registry here): only the members the
 * gateway calls. A generic call is posted as JSON to the backend stand-in (stubs/backend/backend.py)
 * at <hsf.stub.url>/hsf/<methodName>; the system property hsf.stub.url defaults to http://127.0.0.1:18080.
 * A backend that cannot be reached gives HSFServiceAddressNotFoundException, as HSF does without a provider.
 */
package com.taobao.hsf.app.api.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.taobao.hsf.exception.HSFServiceAddressNotFoundException;
import com.taobao.hsf.remoting.service.GenericService;

/**
 * An HSF consumer of one service interface, version and group.
 */
public class HSFApiConsumerBean {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private String interfaceName;

    private String version;

    private String group;

    private int clientTimeout = 3000;

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public void setGeneric(final String generic) {
        // every call of the stand-in is generic
    }

    public void setClientTimeout(final int clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public void init(final boolean sync) {
        // the stand-in connects on each call
    }

    public void destroy() {
        // nothing is held between calls
    }

    /**
     * The generic service proxy.
     *
     * @return the proxy
     */
    public Object getObject() {
        return (GenericService) this::invoke;
    }

    private Object invoke(final String methodName, final String[] parameterTypes, final Object[] args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("interfaceName", interfaceName);
        call.put("version", version);
        call.put("group", group);
        call.put("parameterTypes", parameterTypes);
        call.put("args", args);
        String url = System.getProperty("hsf.stub.url", "http://127.0.0.1:18080") + "/hsf/" + methodName;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(clientTimeout))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(call))).build();
        HttpResponse<String> response;
        try {
            response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            throw new IllegalStateException("HSF call " + interfaceName + "#" + methodName + " timed out", e);
        } catch (IOException e) {
            throw new HSFServiceAddressNotFoundException("no address for " + interfaceName + ":" + version, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HSF call " + interfaceName + "#" + methodName + " failed: " + response.body());
        }
        return GSON.fromJson(response.body(), Object.class);
    }
}
