/*
 * Checked exception whose only payload is an integer code, set at construction and read back with
 * getExceptionCode; it carries no message or cause.
 */
package ecr.error;

public class CodeException extends Exception {

    /** for serialize ver */
    private static final long serialVersionUID = 1046731546738105203L;
    /** exception Code */
    private int exceptionCode;

    /**
     * Constructor CodeException.
     *
     * @param code int
     */
    public CodeException(int code) {
	this.exceptionCode = code;
    }

    /**
     * get Exception Code.
     *
     * @return exceptionCode
     */
    public int getExceptionCode() {
	return this.exceptionCode;
    }
}
