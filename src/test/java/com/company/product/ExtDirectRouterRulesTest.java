/*
 * Checks the router's per-call rules through MockMvc: batching refusal, exception responses, sid
 * and client licensing, caller address resolution, a runtime type adaptor, debug logging and the
 * per-call context. Some tests change state on the autowired router controller or its static debug
 * mode. They restore it in finally blocks, because the Spring context, and with it those settings,
 * is shared by other tests in the same run.
 */
package com.company.product;

import static com.company.product.TestAction.call;
import static com.company.product.TestAction.router;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.company.product.controller.ExtDirectRouterController;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.util.ExtDirectUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExtDirectRouterRulesTest {

    /**
     * Message texts the router returns for refused calls; they are compared verbatim, so they must
     * match character for character.
     */
    private static final String UNLICENSED = "The API access is not licensed. Please contact support.";
    private static final String CLIENT_REFUSED = "The application your are using is not licensed. Please contact support.";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ExtDirectRouterController routerController;

    @Test
    void batchRefusesOnlyTheMethodThatDisablesBatching() throws Exception {
        // Only the call to alone, which sets disableBatching, gets an exception response. The echo
        // call in the same batch still answers "b", and the responses keep the order of the
        // request.
        mvc.perform(router(call("TestAction", "alone", "[\"a\"]", 1), call("ExampleService", "echo", "[\"b\"]", 2)))
                .andExpect(jsonPath("$[0].type").value("exception"))
                .andExpect(jsonPath("$[0].message").value("Batching is not allowed."))
                .andExpect(jsonPath("$[1].result").value("b"));
        // The same method called on its own, outside a batch, answers its result normally.
        mvc.perform(router(call("TestAction", "alone", "[\"a\"]", 3)))
                .andExpect(jsonPath("$.result").value("a"));
    }

    @Test
    void errorsAnswerExceptionResponses() throws Exception {
        // An unknown action gets an exception response whose cause is the simple name of the
        // exception class.
        mvc.perform(router(call("NoSuchAction", "echo", "[]", 1)))
                .andExpect(jsonPath("$.type").value("exception"))
                .andExpect(jsonPath("$.cause").value("ExtDirectSupportNoSuchSignatureException"));
        // An unknown method inside a batch fails only at its own index, with the message "No such
        // action or method exist.".
        mvc.perform(router(call("ExampleService", "noSuchMethod", "[]", 2), call("ExampleService", "echo", "[\"b\"]", 3)))
                .andExpect(jsonPath("$[0].type").value("exception"))
                .andExpect(jsonPath("$[0].message").value("No such action or method exist."));
        // An exception thrown by the method is answered, not propagated: the tid is kept, message
        // is the exception's message (getDescription returns getMessage), and cause is the simple
        // class name.
        mvc.perform(router(call("TestAction", "fail", "[\"broken\"]", 3)))
                .andExpect(jsonPath("$.type").value("exception"))
                .andExpect(jsonPath("$.tid").value("3"))
                .andExpect(jsonPath("$.message").value("broken"))
                .andExpect(jsonPath("$.cause").value("IllegalStateException"));
        // A truncated JSON body also gets an exception response, here with EOFException as the
        // cause.
        mvc.perform(router("{\"action\": \"TestAction\", \"method\""))
                .andExpect(jsonPath("$.type").value("exception"))
                .andExpect(jsonPath("$.cause").value("EOFException"));
        // twice takes an Integer but is sent the string "many". The failed conversion is answered
        // with a generic invalid-parameter message, not the parser's own text.
        mvc.perform(router(call("TestAction", "twice", "[\"many\"]", 4)))
                .andExpect(jsonPath("$.type").value("exception"))
                .andExpect(jsonPath("$.message").value("The parameter value is invalid. Please contact support."));
    }

    @Test
    void sidAndClientChecksRefuseUnlicensedCalls() throws Exception {
        // The sid is the MD5 of action, method and tid joined without separators, here
        // "ExampleServiceecho5". The client value old-app feeds the disallowed-client check
        // further down.
        String licensed = "{\"action\":\"ExampleService\",\"method\":\"echo\",\"data\":[\"hi\"],\"type\":\"rpc\",\"tid\":5,\"sid\":\""
                + ExtDirectUtils.md5("ExampleServiceecho5") + "\",\"client\":\"old-app\"}";
        // Enforcement is a setting on the shared controller, so the finally block turns it off
        // again and removes old-app.
        routerController.setEnforceSid(true);
        try {
            // With enforcement on, a call without any sid is refused.
            mvc.perform(router(call("ExampleService", "echo", "[\"hi\"]", 5))).andExpect(jsonPath("$.message").value(UNLICENSED));
            // Changing only tid to 6 leaves the sid computed for tid 5, so the sid no longer
            // matches and the call is refused.
            mvc.perform(router(licensed.replace("\"tid\":5", "\"tid\":6"))).andExpect(jsonPath("$.message").value(UNLICENSED));
            mvc.perform(router(licensed)).andExpect(jsonPath("$.result").value("hi"));

            // A disallowed client is refused even with a valid sid, and gets its own message;
            // removing the client restores the normal answer.
            routerController.addToDisallowedClients("old-app");
            mvc.perform(router(licensed)).andExpect(jsonPath("$.message").value(CLIENT_REFUSED));
            routerController.removeFromDisallowedClients("old-app");
            mvc.perform(router(licensed)).andExpect(jsonPath("$.result").value("hi"));
        } finally {
            routerController.setEnforceSid(false);
            routerController.removeFromDisallowedClients("old-app");
        }
    }

    @Test
    void callerAddressIsTheFirstPublicForwardedAddress() throws Exception {
        mvc.perform(router(call("TestAction", "whoCalls", "[]", 1)).header("X-Forwarded-For", "10.0.0.5, 127.0.0.1, 203.0.113.9, 198.51.100.1"))
                .andExpect(jsonPath("$.result").value("203.0.113.9"));
        // Without X-Forwarded-For, the request's remote address is used as the caller address.
        mvc.perform(router(call("TestAction", "whoCalls", "[]", 2)).with(request -> {
                    request.setRemoteAddr("192.0.2.44");
                    return request;
                }))
                .andExpect(jsonPath("$.result").value("192.0.2.44"));
    }

    @Test
    void typeAdaptorReadsParametersAndWritesResults() throws Exception {
        // TemperatureAdaptor reads "21C" as 21, warmer adds one, and the adaptor writes the result
        // as "22C". This shows the adaptor named in @RemotingApiAction is used both to read
        // parameters and to write results.
        mvc.perform(router(call("TestAction", "warmer", "[\"21C\"]", 1)))
                .andExpect(jsonPath("$.result").value("22C"));
    }

    @Test
    void debugModeLogsRequestsAndResponses(CapturedOutput output) throws Exception {
        // With debug mode off, the echoed text never reaches standard output.
        mvc.perform(router(call("ExampleService", "echo", "[\"quiet\"]", 1)));
        assertFalse(output.getOut().contains("quiet"));
        // setDebugMode is static, so it is reset in finally. With both flags true, the request and
        // the response are both logged, as the assertions below check.
        AbstractExtDirectRouterController.setDebugMode(true, true);
        try {
            mvc.perform(router(call("ExampleService", "echo", "[\"loud\"]", 2)));
        } finally {
            AbstractExtDirectRouterController.setDebugMode(false, false);
        }
        // The logged request holds the parsed call with tid as a string and no data. The logged
        // response includes the result.
        assertTrue(output.getOut().contains("Ext Direct request [{\"action\":\"ExampleService\",\"method\":\"echo\",\"tid\":\"2\",\"type\":\"rpc\"}]"), output.getOut());
        assertTrue(output.getOut().contains("Ext Direct response [{\"type\":\"rpc\",\"tid\":\"2\",\"action\":\"ExampleService\",\"method\":\"echo\",\"result\":\"loud\"}]"), output.getOut());
    }

    @Test
    void callContextHoldsTheCurrentCallOnly() throws Exception {
        mvc.perform(router(call("TestAction", "contextAddress", "[]", 1)))
                .andExpect(jsonPath("$.result").value("127.0.0.1"));
        // Once the request returns, CallContext holds no metadata on the test thread.
        assertNull(CallContext.getCallMetadata());
    }
}
