/*
 * Sets up the proxy beans. The default manager and engine are registered only when the application
 * defines none of its own. The httpProxyLoad bean exists for its side effects: it loads stored
 * proxies into the manager and then starts the expiry thread.
 */
package cn.ralrevel.proxy.config;

import cn.ralrevel.proxy.engine.HttpProxyEngine;
import cn.ralrevel.proxy.entity.ProxyEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Pair;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 代理服务自动配置
 */
@Configuration
public class HttpProxyAutoConfigure {

    @Bean(name = "httpProxyManager")
    @ConditionalOnMissingBean(value = AbstractHttpProxyManager.class)
    public AbstractHttpProxyManager getHttpProxyManager() {
        return new DefaultHttpProxyManagerImpl();
    }

    @Bean(name = "httpProxyEngine")
    @ConditionalOnMissingBean(value = HttpProxyEngine.class)
    public HttpProxyEngine getHttpProxyEngine() {
        // The fallback engine stores nothing. It loads an empty list and ignores updates and
        // deletes, so proxies exist only in memory until restart.
        return new HttpProxyEngine() {
            @Override
            public List<ProxyEntity> loadingProxys() {
                return CollUtil.newArrayList();
            }

            @Override
            public void updateProxy(ProxyEntity proxyEntity) {

            }

            @Override
            public void deleteProxy(String id) {

            }
        };
    }

    @Bean(name = "httpProxyLoad")
    public Pair<String, String> load(AbstractHttpProxyManager manager) {
        // Spring injects the manager with its engine already autowired. Loading comes before the
        // expiry thread starts.
        manager.loadingProxys();
        manager.checkThread();
        return null;
    }

}
