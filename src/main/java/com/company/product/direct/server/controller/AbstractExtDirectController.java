/*
 * Gives controller subclasses a shared, stateless helper that hands a response to HttpHeaderUtils
 * for its default security headers.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;

public abstract class AbstractExtDirectController {
    /**
     * Add default security headers to response.
     */
    protected void addSecurityHeaders(final AddHeaderAware response) {
        // Delegates entirely, so the response only needs to implement AddHeaderAware.
        HttpHeaderUtils.addDefaultSecurityHeaders(response);
    }
}
