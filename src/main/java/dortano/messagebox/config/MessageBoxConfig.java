/*
 * Spring configuration bean holding four message-box.* properties injected at startup; the
 * handlers use the system code as this platform's identity and the business address as the base
 * URL of the message service.
 */
package dortano.messagebox.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * @功能描术 用于初始化读取配置文件中的相关项
 */
@Configuration
public class MessageBoxConfig {

	@Value("${message-box.port}")
	private Integer port;

	@Value("${message-box.sysCode}")
	private String sysCode;

	/**
	 * Endpoint names are appended directly, so this value needs a trailing slash.
	 */
	@Value("${message-box.busiAddress}")
	private String busiAddress;

	@Value("${message-box.accessTokenUrl}")
	private String accessTokenUrl;

	public Integer getPort() {
		return port;
	}

	public String getSysCode() {
		return sysCode;
	}

	public String getBusiAddress() {
		return busiAddress;
	}

	public String getAccessTokenUrl() {
		return accessTokenUrl;
	}

}
