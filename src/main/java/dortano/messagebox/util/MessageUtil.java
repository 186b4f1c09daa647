/*
 * Keeps an in-memory registry of connected users and their channels. userMap maps the key
 * "sysCode-userType-userId" to a LoginUser, and channelIdMap maps each channel id to the LoginUser
 * that owns it. putUserChannel adds a channel and creates the user on first use;
 * removeChannelsById undoes it and drops the user when its last channel is gone. Both are
 * synchronized on the class, while the lookups read the ConcurrentHashMaps without locking.
 */
package dortano.messagebox.util;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dortano.messagebox.model.LoginUser;

/**
 * 消息存储工具类
 */
public final class MessageUtil {
	private static final Log log = LogFactory.getLog(MessageUtil.class);
	//用户缓存
	private static final ConcurrentHashMap<String, LoginUser> userMap = new ConcurrentHashMap<>(100);
	//Channel缓存
	private static final ConcurrentHashMap<ChannelId, LoginUser> channelIdMap = new ConcurrentHashMap<>(100);
	
	public static LoginUser getUserById(String sysCode,String userType,String userId){
		// Key example: sysCode "A", userType "1", userId "42" gives "A-1-42"; it must match
		// putUserChannel, where an int userType 1 is concatenated as "1".
		return userMap.get(sysCode+"-"+userType + "-" + userId);
	}
	
	public static LoginUser getUserByTag(String tag) {
	    // Treats the tag as a user key plus four trailing characters, e.g. "A-1-42abcd" looks up
	    // "A-1-42"; a null tag or one of four or fewer characters returns null.
	    if(null != tag && tag.length() > 4) {
	        return userMap.get(tag.substring(0,tag.length()-4));
        }else {
            return null;
        }
	}

	public static LoginUser getUserByChannelId(ChannelId channelId){
		return channelIdMap.get(channelId);
	}
	
	/**
	 * 删除长连接
	 * @param channel
	 * @return
	 */
	public static synchronized boolean removeChannelsById(Channel channel){
		// For a channel that was never registered nothing changes, and the method still returns
		// true.
		LoginUser user = channelIdMap.get(channel.id());
		if(user!=null){
			channelIdMap.remove(channel.id());
		    user.destroyChannel(channel);
		    // The user is removed only once its last channel is destroyed; with other channels
		    // open it stays in userMap.
		    if(!user.hasChannels()){
		    	userMap.remove(user.getSysCode()+"-"+user.getUserType() + "-" + user.getUserId());
		    }
		}
		return true;
	}
	
	
	/**
	 * 创建用户对象以及对应的channel
	 * @param sysCode
	 * @param userType
	 * @param userId
	 * @param channel
	 * @return
	 * @throws Exception
	 */
	public static synchronized boolean putUserChannel(String sysCode, int userType, String userId, Channel channel) throws Exception{
		// Synchronized with removeChannelsById, so two first connections for one user at the same
		// time share one LoginUser; the channel list may change while the consumer thread walks it.
		LoginUser user = userMap.get(sysCode+"-"+userType + "-" + userId);
		List<Channel> channelList = null;
		if(user == null){
			// The channel is already in the new list here, so the contains check below skips
			// adding it a second time.
			channelList = new CopyOnWriteArrayList<Channel>();
			channelList.add(channel);
			user = new LoginUser(sysCode, userType, userId, channelList);
			log.debug("user == null:" + user);
			userMap.put(sysCode+"-"+userType + "-" + userId, user);
		}else{
			 channelList = user.getChannels();
		}
		log.debug("channelList"+channelList);
		if(!channelList.contains(channel)){
			channelList.add(channel);
		}
		log.debug("user:"+user);
		// Runs on every call, so registering the same channel again simply overwrites its entry
		// with this user.
		channelIdMap.put(channel.id(), user);
		return true;
	}
	
}
