/*
 * Unit checks of the helpers, without a Spring context: the MD5 helper, the forwarded-address
 * filter, and method lookup across a class hierarchy. The nested Annotated, Base and Bean types
 * place one annotated method on an interface and another on a superclass.
 */
package com.company.product.direct.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.util.clazz.ClassUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ExtDirectRulesTest {

    interface Annotated {
        @RemotingApiMethod
        String fromInterface(String text);
    }

    static class Base {
        @RemotingApiMethod
        public String fromSuperclass() {
            return "base";
        }
    }

    static class Bean extends Base implements Annotated {
        @Override
        public String fromInterface(String text) {
            return text;
        }
    }

    @Test
    void md5IsLowerCaseHex() {
        // Pins lower-case hex output for the input "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ExtDirectUtils.md5("abc"));
    }

    @Test
    void findsFirstPublicForwardedAddress() {
        assertEquals("8.8.4.4", ExtDirectHttpUtils.findNonPrivateIpAddress("10.1.2.3, 127.0.0.1, 192.168.0.7, 8.8.4.4, 1.1.1.1"));
        // fd00::1 is unique-local (first byte masked with 0xfe gives 0xfc), ::1 is loopback and
        // fe80::1 is link-local, so 2001:db8::1 is returned.
        assertEquals("2001:db8::1", ExtDirectHttpUtils.findNonPrivateIpAddress("fd00::1, ::1, fe80::1, 2001:db8::1"));
        // "unknown" matches neither literal pattern, so it is skipped without a name lookup; the
        // other entries are site-local, link-local and unspecified, which leaves null.
        assertNull(ExtDirectHttpUtils.findNonPrivateIpAddress("172.16.0.1, 169.254.1.1, 0.0.0.0, unknown"));
    }

    @Test
    void findsAnnotatedMethodsOnInterfaceAndSuperclass() {
        // Bean's own override of fromInterface has no annotation. The two counted methods are
        // Annotated.fromInterface and Base.fromSuperclass, so interface methods must be collected
        // as well.
        assertEquals(2, Arrays.stream(ClassUtils.getAllMethods(Bean.class))
                .filter(method -> method.isAnnotationPresent(RemotingApiMethod.class)).count());
        Method method = ClassUtils.findMethod(Bean.class, "fromSuperclass", new Class[0]);
        assertNotNull(method);
        // The method is found even though Bean does not declare it, and it reports Base as its
        // declaring class.
        assertEquals(Base.class, method.getDeclaringClass());
    }
}
