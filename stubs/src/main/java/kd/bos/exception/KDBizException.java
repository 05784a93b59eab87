// Part of the stand-in for the host platform (not the real host).
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("BizException", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
