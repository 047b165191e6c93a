package com.company.product.direct.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class ExtDirectHttpUtils {

	private static final Pattern IPV4_LITERAL = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9a-fA-F.]*:[0-9a-fA-F:.]*");

	/**
	 * Returns the first address of an X-Forwarded-For value that is not private, loopback, link-local or unspecified,
	 * or null. Only address literals are judged: no name is resolved.
	 */
	public static String findNonPrivateIpAddress(String forwardedFor) {
		for (String candidate : forwardedFor.split(",")) {
			String address = candidate.trim();
			if (!IPV4_LITERAL.matcher(address).matches() && !IPV6_LITERAL.matcher(address).matches()) {
				continue;
			}
			try {
				InetAddress inet = InetAddress.getByName(address);
				boolean uniqueLocal = inet instanceof Inet6Address && (inet.getAddress()[0] & 0xfe) == 0xfc;
				if (!inet.isSiteLocalAddress() && !inet.isLoopbackAddress() && !inet.isLinkLocalAddress()
						&& !inet.isAnyLocalAddress() && !uniqueLocal) {
					return address;
				}
			} catch (UnknownHostException e) {
				// not an address
			}
		}
		return null;
	}
}
