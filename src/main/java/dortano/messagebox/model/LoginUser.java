package dortano.messagebox.model;

import io.netty.channel.Channel;

import java.util.List;

/** 在线用户对象：一个用户及其打开的长连接 */
public class LoginUser {
    /** 系统code */
    private String sysCode;
    /** 用户类型 */
    private int userType;
    /** 用户Id */
    private String userId;
    /** 该用户打开的长连接 */
    private List<Channel> channels;

    public LoginUser(String sysCode, int userType, String userId, List<Channel> channels) {
        this.sysCode = sysCode;
        this.userType = userType;
        this.userId = userId;
        this.channels = channels;
    }
    public String getSysCode() {
        return sysCode;
    }
    public int getUserType() {
        return userType;
    }
    public String getUserId() {
        return userId;
    }
    public List<Channel> getChannels() {
        return channels;
    }
    /**
     * 是否还有打开的长连接
     */
    public boolean hasChannels() {
        return !channels.isEmpty();
    }
    /**
     * 删除一个长连接
     */
    public void destroyChannel(Channel channel) {
        channels.remove(channel);
    }
}
