package dortano.messagebox.model;

/** 执行结果 */
public class MessageResult {
    /** 是否成功 */
    private boolean success;
    /** 结果信息 */
    private String message;

    private MessageResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
    public static MessageResult succeed(String message) {
        return new MessageResult(true, message);
    }
    public static MessageResult failed(String message) {
        return new MessageResult(false, message);
    }
    public boolean isSuccess() {
        return success;
    }
    public String getMessage() {
        return message;
    }
}
