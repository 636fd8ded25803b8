/*
 * A checked exception for errors from the signing interface, carrying an integer code that is -1
 * when the caller gives none.
 */
package lbht.signature.exception;

/**
 * @Description 签约手接口异常
 **/
public class QYSException extends Exception {

    private int code;

    public QYSException(String msg) {
        super(msg);
        code = -1;
    }

    public QYSException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
