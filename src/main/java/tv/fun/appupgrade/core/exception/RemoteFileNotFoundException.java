/*
 * A FileNotFoundException subtype with only the two standard constructors, so any handler for
 * FileNotFoundException or IOException also catches it.
 */
package tv.fun.appupgrade.core.exception;

import java.io.FileNotFoundException;

public class RemoteFileNotFoundException extends FileNotFoundException {

	private static final long serialVersionUID = -1367456618461486557L;

	public RemoteFileNotFoundException(){
		super();
	}
	
	public RemoteFileNotFoundException(String detailMessage){
		super(detailMessage);
	}
}
