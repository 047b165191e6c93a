/*
 * Serves the API descriptor on GET /c/api by passing the Spring model and a wrapped servlet
 * response to the inherited handleGetIndex. The view name it returns is matched by the
 * BeanNameViewResolver in Application to a view bean that writes the model's "response" entry.
 */
package com.company.product.controller;

import com.company.product.direct.server.controller.AbstractExtDirectApiController;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpResponse;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class ExtDirectApiController extends AbstractExtDirectApiController {

    @GetMapping("/c/api")
    public String index(Model model, HttpServletResponse response) {
        // ServletWrappedHttpResponse adapts the servlet response to the WrappedHttpResponse
        // interface that the inherited code takes.
        return handleGetIndex(model, new ServletWrappedHttpResponse(response));
    }
}
