/*
 * Carries one HTTP request: URL, optional body, method, content type, optional callback and a done
 * flag starting false.
 */
package unnamed;

public final class HttpRequest {
	public String url;
	public byte[] body;
	public HttpCallback callback;
	public String method;
	public String contentType;
	
	public boolean done;
	
	public HttpRequest(String url, byte[] data, String method, String contentType) {
		this.url = url;
		this.body = data;
		this.callback = null;
		
		this.method = method;
		this.contentType = contentType;
		
		this.done = false;
	}
	
	/**
	 * Builds a bodyless GET whose result goes to the callback.
	 */
	public HttpRequest(String url, HttpCallback cb) {
		this.url = url;
		this.body = null;
		this.callback = cb;
		
		this.method = "GET";
		this.contentType = null;
		
		done = false;
	}
}
