/*
 * Contract for looking up and invoking remote actions by action and method name. A caller can
 * check exists, resolve a Method with getMethod, then pass it to dispatch with the call data.
 * Lookups are declared to throw ExtDirectSupportNoSuchSignatureException, and dispatch also
 * declares ExtDirectSupportInvocationException. The contract also exposes overall and per-method
 * metadata, batching rules, bean names, beans and type adaptors.
 */
package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.Method;
import java.util.List;

public interface RemotingSupportService {

    RemotingMetadata getMetadata();

    boolean exists(String action, String method);

    boolean isBatchingAllowed(String action, String method) throws ExtDirectSupportNoSuchSignatureException;

    String getBeanName(String action);

    Object dispatch(String action, Method method, Object data) throws ExtDirectSupportNoSuchSignatureException, ExtDirectSupportInvocationException;

    Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException;

    RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException;

    List<RuntimeTypeAdaptor> getTypeAdaptors();

    Object getBeanFor(String action);

}
