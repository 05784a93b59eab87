// Part of the stand-in for the host platform (not the real host).
package kd.bos.exception;

/** The message is the error code's message formatted with the arguments; a trailing Throwable argument becomes the cause. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause != null ? cause : lastThrowable(args));
        this.errorCode = code;
        this.args = args;
    }

    private static Throwable lastThrowable(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String message(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
