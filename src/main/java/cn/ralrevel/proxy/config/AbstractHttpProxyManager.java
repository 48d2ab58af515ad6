/*
 * Manages proxy instances in memory and mirrors changes to the injected engine, which holds their
 * stored form. The list holds persistent instances built from the engine's entities, and the map
 * holds temporary ones keyed by hostname and ports. Update and delete stop the matching instance,
 * change the list, then call the engine so storage follows memory. Start and stop look instances
 * up by id and act only when the active state differs. loadingProxys must run before lookups can
 * see stored proxies, and checkThread starts the loop that stops expired temporary instances.
 */
package cn.ralrevel.proxy.config;

import cn.ralrevel.proxy.engine.HttpProxyEngine;
import cn.ralrevel.proxy.entity.ProxyEntity;
import cn.ralrevel.proxy.entity.ProxyMsgEntity;
import cn.ralrevel.proxy.netty.HttpProxyBootstrap;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * HttpProxy管理功能抽象实现
 */
@Slf4j
public abstract class AbstractHttpProxyManager {

    /**
     * 代理服务引擎
     */
    @Autowired
    protected HttpProxyEngine engine;

    /**
     * 代理实例列表
     */
    private List<HttpProxyBootstrap> proxys = CollUtil.newArrayList();
    /**
     * 临时代理列表
     */
    private Map<String, HttpProxyBootstrap> temporary = new ConcurrentHashMap<>();

    /**
     * 加载代理
     */
    protected void loadingProxys() {
        // The true flag makes CollUtil.map drop null results; each stored entity is wrapped in a
        // new bootstrap, but none is started here.
        List<HttpProxyBootstrap> bootstraps = CollUtil.map(engine.loadingProxys(), HttpProxyBootstrap::new, true);
        proxys.addAll(bootstraps);
    }

    /**
     * 更新代理实例
     *
     * @param proxy 代理详细信息
     */
    public void updateProxy(ProxyEntity proxy) {
        // findOne returns the first instance with a matching id, or null when there is none.
        HttpProxyBootstrap bootstrap = CollUtil.findOne(proxys, p -> p.getId().equals(proxy.getId()));
        if (ObjectUtil.isNotEmpty(bootstrap)) {
            // The old instance is stopped before it is removed, so it is not left running with
            // nothing in the list pointing to it.
            bootstrap.stop();
            CollUtil.removeWithAddIf(proxys, p -> p.getId().equals(proxy.getId()));
            // The replacement is added but not started; callers must use startProxy to run it.
            proxys.add(new HttpProxyBootstrap(proxy));
            engine.updateProxy(proxy);
        } else {
            // An unknown id is treated as an insert, and the engine is still told about it.
            proxys.add(new HttpProxyBootstrap(proxy));
            engine.updateProxy(proxy);
        }
    }

    /**
     * 删除代理实例
     *
     * @param id 代理实例id
     */
    public void deleteProxy(String id) {
        // For an id that is not loaded, nothing is stopped and the engine is not called.
        HttpProxyBootstrap bootstrap = CollUtil.findOne(proxys, p -> p.getId().equals(id));
        if (ObjectUtil.isNotEmpty(bootstrap)) {
            bootstrap.stop();
            CollUtil.removeWithAddIf(proxys, proxy -> proxy.getId().equals(id));
            engine.deleteProxy(id);
        }
    }

    /**
     * 获取已加载的代理实例列表
     *
     * @return 已加载的代理实例列表
     */
    public List<ProxyMsgEntity> getProxys() {
        // Builds a fresh snapshot on each call, so changing the returned list does not touch the
        // managed instances.
        return CollUtil.map(this.proxys, ProxyMsgEntity::new, true);
    }

    /**
     * 通过主机名获取代理实例信息
     *
     * @param name 主机名
     * @return 代理实例信息
     */
    public ProxyMsgEntity getProxyByName(String name) {
        // Hostnames are not unique here, so only the first matching snapshot is returned, or null
        // when none matches.
        return CollUtil.findOne(getProxys(), proxy -> proxy.getHostname().equals(name));
    }

    /**
     * 通过id获取代理实例
     *
     * @param id 代理实例id
     * @return 代理实例
     */
    public HttpProxyBootstrap getProxyById(String id) {
        return CollUtil.findOne(proxys, p -> p.getId().equals(id));
    }

    /**
     * 启动代理实例
     *
     * @param ids 代理实例的id
     * @return true为启动成功
     */
    public boolean startProxy(String... ids) {
        // Stays true unless a start throws. Unknown ids and already active instances are skipped
        // and count as success, and one failure does not stop the remaining ids from being tried.
        boolean flag = true;
        for (String id : ids) {
            HttpProxyBootstrap bootstrap = CollUtil.findOne(proxys, proxy -> proxy.getId().equals(id));
            if (ObjectUtil.isNotEmpty(bootstrap)) {
                if (!bootstrap.isActive()) {
                    try {
                        bootstrap.start();
                    } catch (Exception e) {
                        flag = false;
                        log.error("代理实例{}启动错误{}", id, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 停止代理实例
     *
     * @param ids 代理实例的id
     */
    public void stopProxy(String... ids) {
        for (String id : ids) {
            HttpProxyBootstrap bootstrap = CollUtil.findOne(proxys, proxy -> proxy.getId().equals(id));
            if (ObjectUtil.isNotEmpty(bootstrap)) {
                if (bootstrap.isActive()) {
                    bootstrap.stop();
                }
            }
        }
    }

    /**
     * 启动一个临时实例（有效时间30分钟，到期自动关闭实例）
     *
     * @param hostname 代理地址
     * @param intoflux 内部端口
     * @param outflux  外部端口
     * @return 临时实例id
     */
    public String launchTemporaryProxy(String hostname, Integer intoflux, Integer outflux) {
        // The same hostname and ports always give the same key; for example, "localhost", 8080 and
        // 80 give "localhost_8080_80", so a repeat call reuses that entry.
        String id = hostname + "_" + intoflux + "_" + outflux;
        try {
            HttpProxyBootstrap httpProxyBootstrap = temporary.get(id);
            if (ObjectUtil.isNotNull(httpProxyBootstrap)) {
                // An existing entry only gets its expiry pushed to 30 minutes from now. It is not
                // started again.
                httpProxyBootstrap.setExpireTime(TimeUnit.MINUTES.toMillis(30) + System.currentTimeMillis());
            } else {
                // The temporary constructor creates a random id, so the bootstrap's own id differs
                // from the map key returned to the caller.
                httpProxyBootstrap = new HttpProxyBootstrap(new ProxyEntity(
                        hostname, intoflux, outflux, TimeUnit.MINUTES.toMillis(30) + System.currentTimeMillis()
                ));
                httpProxyBootstrap.start();
            }
            // The put happens only after start has returned, so an instance whose start throws is
            // never stored.
            temporary.put(id, httpProxyBootstrap);
            return id;
        } catch (Exception e) {
            log.error("临时代理实例{}启动错误{}", id, e.getMessage());
            throw new RuntimeException("临时代理实例" + id + "启动错误:  " + e.getMessage());
        }
    }

    /**
     * 定时停止过期的HttpProxyBootstrap实例
     */
    public void checkThread() {
        Thread expirationCheckThread = new Thread(() -> {
            while (true) {
                try {
                    // Sleeping comes before each check, so a temporary instance can outlive its 30
                    // minutes: one that expires just after a check keeps running until the next
                    // check, up to about 60 minutes in all.
                    TimeUnit.MINUTES.sleep(30);
                    long currentTime = System.currentTimeMillis();
                    // ConcurrentHashMap allows removing entries during forEach without throwing
                    // ConcurrentModificationException.
                    temporary.forEach((key, bootstrap) -> {
                        if (bootstrap.getExpireTime() <= currentTime) {
                            bootstrap.stop();
                            temporary.remove(key);
                        }
                    });
                } catch (Exception e) {
                    log.error("停止过期的HttpProxyBootstrap实例错误{}", e.getMessage());
                }
            }
        });
        // As a daemon, this endless loop does not keep the JVM from exiting.
        expirationCheckThread.setDaemon(true);
        expirationCheckThread.setName("galaxy-proxy-checkBootstrap-thread");
        expirationCheckThread.start();
    }

}
