/*
 * Static helpers that add fixed security headers through AddHeaderAware. addDefaultSecurityHeaders
 * bundles the transport and XSS headers, and callers add the CSP header separately.
 */
package com.company.product.direct.server.util.web;

public class HttpHeaderUtils {

    /** The transport and XSS headers, without the CSP. */
    public static void addDefaultSecurityHeaders(AddHeaderAware response) {
        addStrictTransportSecurityHeader(response);
        addXssProtectionHeaders(response);
    }

    public static void addStrictContentSecurityPolicyHeader(AddHeaderAware response) {
        // default-src 'none' blocks loading any resource, and frame-ancestors 'none' stops the
        // answer from being shown in a frame.
        response.addHeader("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'");
    }

    public static void addStrictTransportSecurityHeader(AddHeaderAware response) {
        // 31536000 seconds is 365 days. includeSubDomains extends the HTTPS-only rule to every
        // subdomain.
        response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
    }

    public static void addXssProtectionHeaders(AddHeaderAware response) {
        response.addHeader("X-XSS-Protection", "1; mode=block");
        // nosniff stops browsers from guessing a content type other than the declared one.
        response.addHeader("X-Content-Type-Options", "nosniff");
    }
}
