package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.services.direct.ApiMetadataHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

/**
 * Base class for Ext Direct Api controllers
 */
public abstract class AbstractExtDirectApiController extends AbstractExtDirectController {
    @Autowired
    private ApiMetadataHolder apiMetadataHolder;

    /**
     * Provides the api stub view with the serialized api metadata
     */
    protected String handleGetIndex(final Model model, final WrappedHttpResponse response) {
        addSecurityHeaders(response::addHeader);
        model.addAttribute("response", apiMetadataHolder.getSerializedMetadata());
        return "stubJs";
    }
}
