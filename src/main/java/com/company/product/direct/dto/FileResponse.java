package com.company.product.direct.dto;

import java.io.File;

/** A file returned by a remote method that wants to learn how its sending ended. */
public class FileResponse extends File {

	public FileResponse(String pathname) {
		super(pathname);
	}

	/**
	 * Called once the router has sent the file (success) and, for a killFile method, deleted it (deleted).
	 */
	public void complete(boolean success, boolean deleted) {
		// no-op
	}
}
