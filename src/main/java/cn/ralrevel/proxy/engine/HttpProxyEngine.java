package cn.ralrevel.proxy.engine;

import cn.ralrevel.proxy.entity.ProxyEntity;

import java.util.List;

/**
 * 代理实例管理引擎(加载、更新、删除)
 */
public interface HttpProxyEngine {

    /**
     * 加载代理
     *
     * @return 代理信息列表
     */
    List<ProxyEntity> loadingProxys();

    /**
     * 新增/更新一个代理
     *
     * @param proxy 代理实例信息
     */
    void updateProxy(ProxyEntity proxy);

    /**
     * 根据id删除代理实例
     *
     * @param id 代理实例id
     */
    void deleteProxy(String id);

}
