package com.company.product.direct.util.serialization;

import com.google.gson.TypeAdapterFactory;

/** A type adaptor named in @RemotingApiAction(typeAdaptors = ...), registered with the router's Gson. */
public interface RuntimeTypeAdaptor extends TypeAdapterFactory {
}
