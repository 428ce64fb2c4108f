/*
 * Checked exception that carries an optional detail message and adds nothing else.
 */
package tv.fun.appupgrade.core.exception;

public class FileOverFlowException extends Exception {

  private static final long serialVersionUID = 9040335137737290193L;

  public FileOverFlowException() {
    super();
  }

  public FileOverFlowException(String message) {
    super(message);
  }

}
