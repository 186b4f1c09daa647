/*
 * Holds one business message record: topic and tags, an order id, descriptors of the producing and
 * consuming side, the body, an extra property string, a remark, a numeric type and state, and
 * three time points. Jackson ignores unknown JSON keys when reading it, so extra fields in input
 * do not make deserialization fail. The class is Serializable. Three extra getters expose the Date
 * fields as java.sql.Timestamp values, built fresh from the stored Date on each call.
 */
package dortano.messagebox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/** 消息对象 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageBusi implements Serializable {
    /**
     * Fixed stream version; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    /** 主键*/
    private String id;
    /** 消息队列的Topic */
    private String topic;
    /** 消息队列的Tags */
    private String tags;
    /**业务标识Id */
    private String orderId;
    /**发送端平台类型 */
    private String producerPlatformType;
    /**发送端操作类型*/
    private String producerOperateType;
    /** 发送端操作码  */
    private String producerOperateCode;
    /**发送端操作名称 */
    private String producerOperateName;
    /** 接收端平台类型 */
    private String consumerPlatformType;
    /**接收端操作类型 */
    private String consumerOperateType;
    /** 接收端操作码 */
    private String consumerOperateCode;
    /**接收端操作名称 */
    private String consumerOperateName;
    /** 消息内容 */
    private String messageBody;
    /**消息属性*/
    private String property;
    /** 其它信息*/
    private String remark;
    /** 消息类型*/
    private int messageType;
    /** 消息的状态*/
    private int state;
    /** 发送时间*/
    private Date sendTime;
    /** 阅读时间*/
    private Date readTime;
    /** 处理时间*/
    private Date consumeTime;
    /**
     * Every field is nullable, and nothing here checks or fills in a value, so a freshly built
     * instance has all Strings and Dates null.
     */
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTopic() {
        return topic;
    }
    public void setTopic(String topic) {
        this.topic = topic;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getProducerOperateCode() {
        return producerOperateCode;
    }
    public void setProducerOperateCode(String producerOperateCode) {
        this.producerOperateCode = producerOperateCode;
    }
    public String getConsumerPlatformType() {
        return consumerPlatformType;
    }
    public void setConsumerPlatformType(String consumerPlatformType) {
        this.consumerPlatformType = consumerPlatformType;
    }
    public String getConsumerOperateCode() {
        return consumerOperateCode;
    }
    public void setConsumerOperateCode(String consumerOperateCode) {
        this.consumerOperateCode = consumerOperateCode;
    }
    public String getMessageBody() {
        return messageBody;
    }
    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    /**
     * An int defaults to 0, so a message whose type was never set or was missing from JSON reads
     * as 0 and cannot be told apart from an explicit 0.
     */
    public int getMessageType() {
        return messageType;
    }
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
    /**
     * Same default of 0 as messageType when never set; no range or allowed values are enforced
     * here.
     */
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public Date getSendTime() {
        return sendTime;
    }
    /**
     * Stores the caller's Date object itself, not a copy, so later changes the caller makes to
     * that Date show up here.
     */
    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
    /**
     * Builds a new Timestamp from the milliseconds of sendTime on each call, e.g. a Date with
     * getTime() 1000 gives a Timestamp of 1000 ms. Returns null when sendTime is unset instead of
     * throwing.
     */
    public Timestamp getSendTimeTimestamp() {
        return sendTime==null?null:new Timestamp(sendTime.getTime());
    }
    public Date getReadTime() {
        return readTime;
    }
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }
    /**
     * Same conversion as for sendTime: a null readTime gives null, and each call returns a new
     * Timestamp.
     */
    public Timestamp getReadTimeTimestamp() {
        return readTime==null?null:new Timestamp(readTime.getTime());
    }
    public Date getConsumeTime() {
        return consumeTime;
    }
    public void setConsumeTime(Date consumeTime) {
        this.consumeTime = consumeTime;
    }
    /**
     * Same conversion for consumeTime. There is no matching setter, so a consumeTimeTimestamp key
     * in incoming JSON is dropped by the ignoreUnknown setting.
     */
    public Timestamp getConsumeTimeTimestamp() {
        return consumeTime==null?null:new Timestamp(consumeTime.getTime());
    }
    public String getProducerPlatformType() {
        return producerPlatformType;
    }
    public void setProducerPlatformType(String producerPlatformType) {
        this.producerPlatformType = producerPlatformType;
    }
    public String getProducerOperateType() {
        return producerOperateType;
    }
    public void setProducerOperateType(String producerOperateType) {
        this.producerOperateType = producerOperateType;
    }
    public String getConsumerOperateType() {
        return consumerOperateType;
    }
    public void setConsumerOperateType(String consumerOperateType) {
        this.consumerOperateType = consumerOperateType;
    }
    /**
     * Kept as a raw String; nothing in this class parses or checks its content.
     */
    public String getProperty() {
        return property;
    }
    public void setProperty(String property) {
        this.property = property;
    }
    public String getProducerOperateName() {
        return producerOperateName;
    }
    public void setProducerOperateName(String producerOperateName) {
        this.producerOperateName = producerOperateName;
    }
    public String getConsumerOperateName() {
        return consumerOperateName;
    }
    public void setConsumerOperateName(String consumerOperateName) {
        this.consumerOperateName = consumerOperateName;
    }
    
    
}
