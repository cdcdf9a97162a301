// Stand-in for the app's forum server: a failed call. Thrown by a handler, it becomes
// {"ResultCode":0,"ResultMessage":message} (or the given code).
package forumstub;

public class ApiError extends RuntimeException {
	public final int code;

	public ApiError(String message) {
		this(0, message);
	}

	public ApiError(int code, String message) {
		super(message);
		this.code = code;
	}
}
