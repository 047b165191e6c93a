/*
 * Implements the example remoting action. It is registered as a Spring service and marked with
 * RemotingApiAction as the implementation of ExampleService.
 */
package com.company.product.services.example;

import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExampleService.class)
public class ExampleServiceImpl implements ExampleService {

	@Override
	public String echo(String text) {
		return text;
	}

	@Override
	public List<String> upload(File[] files, CallMetadata callMetadata) {
		List<String> result = new ArrayList<>(files.length);
		for (File file : files) {
			// The name on disk can differ from the uploaded one, so callMetadata supplies the
			// original. A 2048-byte upload of report.pdf yields "report.pdf (2048 bytes)".
			result.add(callMetadata.getFileOriginalName(file) + " (" + file.length() + " bytes)");
		}
		return result;
	}

	@Override
	public File download(String text) throws IOException {
		// createTempFile picks a unique name, such as example123.txt, in the default temporary
		// directory.
		File file = File.createTempFile("example", ".txt");
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}
}
