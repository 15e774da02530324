/*
 * Result of one request: either an error code alone, with httpCode 0 and null body and content
 * type, or an HTTP status with its body.
 */
package httplib;

public class HttpResult {

	public final int resultCode;
	public final int httpCode;
	public final String contentType;
	public final byte[] body;

	/**
	 * Returns 0 for every status, so results built from a response carry resultCode 0.
	 */
	private static int toCode(int httpCode) {
		return 0; 
	}

	public HttpResult(int errorCode) {
		this.resultCode = errorCode;
		this.httpCode = 0;
		this.contentType = null;
		this.body = null;
	}

	/**
	 * Gives an empty array rather than null.
	 */
	public byte[] getContentTypeBytes() {

		if (IoUtils.isEmpty(contentType))
			return new byte[0];
		else
			return contentType.getBytes();
	}

	public HttpResult(int httpCode, byte[] body) {
		this.resultCode = toCode(httpCode);
		this.httpCode = httpCode;
		this.contentType = null;
		this.body = body;
	}

	public HttpResult(int httpCode, String contentType, byte[] body) {
		this.resultCode = toCode(httpCode);
		this.httpCode = httpCode;
		this.contentType = contentType;
		this.body = body;
	}
}
