package com.company.product.services.example;

import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The example action, called as Remoting.ExampleService. */
public interface ExampleService {

	@RemotingApiMethod
	String echo(String text);

	/** Returns each uploaded file's original name with its size. */
	@RemotingApiMethod
	List<String> upload(File[] files, CallMetadata callMetadata);

	/** Returns a temporary file holding the text, deleted once it is sent. */
	@RemotingApiMethod(killFile = true)
	File download(String text) throws IOException;
}
