package com.company.product;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.BeanNameViewResolver;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /** Resolves the views below by their bean names, whatever the client accepts. */
    @Bean
    public BeanNameViewResolver viewResolver() {
        BeanNameViewResolver resolver = new BeanNameViewResolver();
        resolver.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return resolver;
    }

    /** The API descriptor script that a page loads with a script tag. */
    @Bean
    public View stubJs() {
        return responseView("text/javascript;charset=UTF-8");
    }

    /** The router's JSON answer. */
    @Bean
    public View stub() {
        return responseView("application/json;charset=UTF-8");
    }

    private static View responseView(String contentType) {
        return (model, request, response) -> {
            response.setContentType(contentType);
            response.getWriter().write(String.valueOf(model.get("response")));
        };
    }
}
