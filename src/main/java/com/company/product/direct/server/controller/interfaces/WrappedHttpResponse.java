/*
 * Abstracts the response parts the controller writes: reset, headers, content type and length, the
 * body stream, flushing, and cookies with domain, secure, HttpOnly and max-age settings.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

public interface WrappedHttpResponse {

    void reset();

    void setHeader(String name, String value);
    void setContentType(String type);
    void setContentLength(long len);

    OutputStream getOutputStream() throws IOException;

    void flushBuffer() throws IOException;

    void addCookie(String name, String value, String domain, boolean secure, boolean httpOnly, Integer maxAge);
    void addHeader(String name, String value);

}
