/*
 * Adapts a servlet response to WrappedHttpResponse, passing each call through to the response.
 * Only addCookie does more: it builds the servlet Cookie from plain arguments.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

public class ServletWrappedHttpResponse implements WrappedHttpResponse {

    private final HttpServletResponse response;

    public ServletWrappedHttpResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void reset() {
        // Clears the buffer, the status and the headers. The servlet API throws
        // IllegalStateException if the response is already committed.
        response.reset();
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void setContentType(String type) {
        response.setContentType(type);
    }

    @Override
    public void setContentLength(long len) {
        // The long variant allows lengths beyond the int range, such as files over 2 GB.
        response.setContentLengthLong(len);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

    @Override
    public void flushBuffer() throws IOException {
        // Flushing commits the response. After this, the status and headers can no longer change,
        // and reset fails.
        response.flushBuffer();
    }

    /**
     * A null domain or maxAge leaves the Cookie default in place. That default is a host-only
     * cookie, and a max age of -1, which ends the cookie with the browser session.
     */
    @Override
    public void addCookie(String name, String value, String domain, boolean secure, boolean httpOnly, Integer maxAge) {
        Cookie cookie = new Cookie(name, value);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setSecure(secure);
        cookie.setHttpOnly(httpOnly);
        if (maxAge != null) {
            cookie.setMaxAge(maxAge);
        }
        response.addCookie(cookie);
    }

    @Override
    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }
}
