/*
 * String constants for message topics, split by blank lines into four groups; only the string
 * values matter at runtime, so altering one breaks any code that compares topics by their literal
 * text.
 */
package dortano.messagebox.constant;

/**
 * @Description 消息主题类型
 */
public class MessageTopicType {

    public static final String PRESALE_MISS_ORDER = "presaleMissOrder";//售前漏单
    /**
     * This topic and the four after it carry no description, so their meaning rests on the code
     * that uses them.
     */
    public static final String ISSUE_ORDER = "issueOrder";
    public static final String ORDER_CHECK_BACK = "orderCheckBack";
    public static final String COMPLAIN_ORDER = "complainOrder";
    public static final String TIMEOUT_ORDER = "timeoutOrder";
    public static final String ORDER_UPLOAD_CLIENT_FILE = "orderUploadClientFile";

    public static final String ORDER_REFUND = "orderRefund";//订单已退款
    public static final String ORDER_REMINDER = "orderReminder";//订单催单
    public static final String CHOOSE_TYPESET = "chooseTypeset";//正在排版的订单提醒
    public static final String SUBMIT_TYPESET = "submitTypeset";//已提交的订单提醒
    public static final String BACK_TYPESET = "backTypeset";//打回订单提醒
    public static final String CANCEL_ORDER = "cancelOrder";//消息盒子取消订单
    public static final String AFTER_ORDER = "afterOrder";//售后单通知售前
    public static final String UN_PAY_1_HOUR_ORDER = "unPay1HourOrder";
    public static final String UN_UPLOAD_1_HOUR_ORDER = "unUpload1HourOrder";

    public static final String ORDER_REFUND_TO_CUSTOMER = "orderRefundToCustomer";
    public static final String CUSTOMER_ANNOUNCEMENT = "customerAnnouncement";
    public static final String EXTRA_MONEY_ORDER_ADD_ANNOUNCEMENT = "extraMoneyOrderAddAnnouncement";
    public static final String EXTRA_MONEY_ORDER_CANCEL_ANNOUNCEMENT = "extraMoneyOrderCancelAnnouncement";
    /**
     * The value spells unUsed while the constant name differs, so search by the value when tracing
     * where this topic is sent.
     */
    public static final String UN_USERD_PRD_PRODUCT_SKU_SUPPLIER = "unUsedPrdProductSkuSupplier";

    public static final String CLOSE_ORDER = "closeOrder";
    public static final String ORDER_INFO_MODIFY = "orderInfoModify";

}
