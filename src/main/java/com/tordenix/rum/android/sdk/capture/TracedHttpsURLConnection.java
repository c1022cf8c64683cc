/*
 * Wraps an HTTPS connection so that a caller holding an HttpsURLConnection still goes through
 * traced behaviour. The constructor builds a TracedHttpURLConnection around the same delegate, and
 * every URLConnection and HttpURLConnection method is forwarded to that wrapper. The TLS methods
 * and getErrorStream skip the wrapper and act on the delegate, so traced and delegate share one
 * underlying connection and must stay paired. Settings made through this object reach the delegate
 * only as far as traced passes them on, because none of the overridden setters touch this object's
 * own inherited fields.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.sampling.ResourceFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS form of TracedHttpURLConnection: HTTP calls go through the traced wrapper, so recording
 * stays in one place; TLS calls and the error stream go straight to the delegate.
 */
public class TracedHttpsURLConnection extends HttpsURLConnection {

    /**
     * The real connection. The TLS methods and getErrorStream read it directly, bypassing traced,
     * so both paths end at this one instance.
     */
    public final HttpsURLConnection delegate;
    /**
     * Built from the same delegate and filter and handles every HTTP-level call, so requests made
     * through this class follow the same path as plain HTTP ones. The filter goes to traced
     * unchanged, and this class never reads it.
     */
    public final TracedHttpURLConnection traced;

    public TracedHttpsURLConnection(HttpsURLConnection delegate, ResourceFilter filter) {
        // The superclass constructor needs a URL, so the delegate's URL at this moment is passed.
        // getURL below answers from traced instead, so callers never see this copy.
        super(delegate.getURL());
        this.delegate = delegate;
        this.traced = new TracedHttpURLConnection(delegate, filter);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        traced.addRequestProperty(field, newValue);
    }

    @Override
    public void connect() throws IOException {
        // Goes through traced like every HTTP call. TLS settings such as the hostname verifier and
        // socket factory bypass traced, so they must be set on this object before this call.
        traced.connect();
    }

    @Override
    public void disconnect() {
        traced.disconnect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return traced.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return traced.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        return traced.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        return traced.getContent(types);
    }

    @Override
    public String getContentEncoding() {
        return traced.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return traced.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return traced.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return traced.getContentType();
    }

    @Override
    public long getDate() {
        return traced.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return traced.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return traced.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return traced.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return traced.getExpiration();
    }

    @Override
    public String getHeaderField(String key) {
        return traced.getHeaderField(key);
    }

    @Override
    public String getHeaderField(int pos) {
        return traced.getHeaderField(pos);
    }

    @Override
    public String getHeaderFieldKey(int position) {
        return traced.getHeaderFieldKey(position);
    }

    @Override
    public long getHeaderFieldLong(String field, long defaultValue) {
        return traced.getHeaderFieldLong(field, defaultValue);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return traced.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return traced.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The response body is read through traced, but the error body is not (see
        // getErrorStream), so reading a failed request's body skips the wrapper.
        return traced.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return traced.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return traced.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The request body is written through traced's stream; as with any HttpURLConnection,
        // setDoOutput(true) must come first.
        return traced.getOutputStream();
    }

    @Override
    public Permission getPermission() throws IOException {
        return traced.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return traced.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return traced.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return traced.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return traced.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        return traced.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return traced.getResponseMessage();
    }

    @Override
    public URL getURL() {
        return traced.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return traced.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        traced.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // As with any HttpURLConnection, the streaming mode has to be chosen before connecting;
        // here the value reaches only traced.
        traced.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        traced.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        traced.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        traced.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        traced.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        traced.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        traced.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        traced.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        traced.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        traced.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Nothing is caught here, so any ProtocolException that traced throws reaches the caller
        // unchanged.
        traced.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        traced.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        traced.setUseCaches(newValue);
    }

    @Override
    public boolean usingProxy() {
        return traced.usingProxy();
    }

    @Override
    public InputStream getErrorStream() {
        // This is the only HTTP-level method not routed through traced; the error body comes
        // straight from the delegate, so nothing traced does when a body is read applies to it.
        return delegate.getErrorStream();
    }

    @Override
    public String getCipherSuite() {
        // From here on, the HTTPS-only methods read and change the delegate directly, so they
        // report on the same connection that traced was built around.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // Before the delegate has connected, the delegate's own rule for this call applies, not
        // anything in traced.
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // Verification happens while the connection is set up, so the verifier must be set before
        // connect; traced is not involved.
        delegate.setHostnameVerifier(verifier);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // This follows the same timing rule as the hostname verifier, because the factory is used
        // when the socket is created.
        delegate.setSSLSocketFactory(factory);
    }
}
