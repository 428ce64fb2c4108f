/*
 * An IOException subtype with only the two standard constructors, so any IOException handler
 * catches it.
 */
package tv.fun.appupgrade.core.exception;

import java.io.IOException;

public class RemoteIOException extends IOException{

	private static final long serialVersionUID = -3498186851485587787L;

	public RemoteIOException() {
		super();
	}

	public RemoteIOException(String detailMessage) {
		super(detailMessage);
	}
}
