/*
 * Parses an address string or URI into optional host, port and path-with-query parts, merges the
 * parts that are set from one address into another, and builds cache keys at different levels of
 * detail. An unset part stays null, and a port of -1 counts as unset too.
 */
package cse.common.http.options;

import cse.common.util.ParameterUtil;

import java.net.URI;

import org.springframework.util.StringUtils;

public class ClientAddress {
	// 定义不设置端口号的字段。
	public static final int UNKNOWN_PORT = -1;

	private String host = null;

	private Integer port = null;

	private String url = null;

	public static ClientAddress create(String targetAddress)
			throws IllegalArgumentException {
		if (StringUtils.isEmpty(targetAddress)) {
			return null;
		}

		// 补全协议，以便URI能解析出主机和端口。
		if (!targetAddress.contains("://")) {
			targetAddress = "unknown://" + targetAddress;
		}

		return ClientAddress.fromURI(URI.create(targetAddress));
	}

	public static ClientAddress fromURI(URI uri) {
		ClientAddress address = new ClientAddress();

		if (!StringUtils.isEmpty(uri.getHost())) {
			address.host = uri.getHost();
		}

		// URI.getPort returns -1 when no port is given, so in that case the port field stays null.
		if (uri.getPort() != UNKNOWN_PORT) {
			address.port = uri.getPort();
		}

		// The raw forms keep the escaping, so the rebuilt url means what the caller gave.
		if (!StringUtils.isEmpty(uri.getRawPath())) {
			if (StringUtils.isEmpty(uri.getRawQuery())) {
				address.url = uri.getRawPath();
			} else {
				address.url = ParameterUtil.combine("?", uri.getRawPath(), uri.getRawQuery());
			}
		}

		return address;
	}

	public static boolean hasHost(ClientAddress address) {
		return !StringUtils.isEmpty(address.getHost());
	}

	public static boolean hasPort(ClientAddress address) {
		return address.getPort() != null && address.getPort() != UNKNOWN_PORT;
	}

	public static boolean hasUrl(ClientAddress address) {
		return !StringUtils.isEmpty(address.getUrl());
	}

	/**
	 * Mutates and returns this. Only parts that are set on other overwrite this address, so
	 * existing values are kept wherever other lacks a part.
	 */
	public ClientAddress valueFrom(ClientAddress other) {
		if (!StringUtils.isEmpty(other.getHost())) {
			host = other.getHost();
		}
		if (other.getPort() != null && other.getPort() != UNKNOWN_PORT) {
			port = other.getPort();
		}
		if (!StringUtils.isEmpty(other.getUrl())) {
			url = other.getUrl();
		}
		return this;
	}

	/**
	 * True only when the host, a real port and the url are all present.
	 */
	public boolean isCompleted() {
		return !StringUtils.isEmpty(host) && port != null && port != UNKNOWN_PORT && !StringUtils.isEmpty(url);
	}

	public String getUrl() {
		return url;
	}

	public ClientAddress setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getHost() {
		return host;
	}

	public ClientAddress setHost(String host) {
		this.host = host;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public ClientAddress setPort(Integer port) {
		this.port = port;
		return this;
	}

	@Override
	public String toString() {
		// A String.format %s or %d of a null field prints "null".
		return String.format("%s:%d%s", host, port, url);
	}

	public String clientAddressKey(ClientAddressCacheDimension dimension) {
		switch (dimension) {
		case HOST:
			return host;
		case ENDPOINT:
			return String.format("%s:%d", host, port);
		// Any other dimension uses the full toString form as the key.
		default:
			return this.toString();
		}
	}
}
