/*
 * Binds settings under the xframe.redis prefix to a bean, whose one setting, kryo, defaults to
 * true.
 */
package com.bravaza.redisadmin;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = "xframe.redis")
@Data
public class XFrameRedisProperties {

    
    /**
     * 是否开启kryo
     */
    private boolean kryo = true;

}
