/*
 * Holds a display copy of one running or stopped instance. All values are read once from the
 * bootstrap when the copy is built, so later starts and stops are not reflected. The protocol is
 * always "http", and the url comes from the bootstrap's full path.
 */
package cn.ralrevel.proxy.entity;

import cn.ralrevel.proxy.netty.HttpProxyBootstrap;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 代理实例展示信息
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProxyMsgEntity {

    private String id;

    private String name;

    private String hostname;

    private Integer intoflux;

    private String path;

    private Integer outflux;

    private String description;

    private String protocol;

    private String url;

    private boolean active;

    /**
     * Builds one snapshot per bootstrap for the manager's listing methods.
     */
    public ProxyMsgEntity(HttpProxyBootstrap bootstrap){
        this.id = bootstrap.getId();
        this.name = bootstrap.getName();
        this.hostname = bootstrap.getHostname();
        this.intoflux = bootstrap.getIntoflux();
        this.path = bootstrap.getPath();
        this.outflux = bootstrap.getOutflux();
        this.description = bootstrap.getDescription();
        this.protocol = "http";
        this.url = bootstrap.getFullPath();
        this.active = bootstrap.isActive();
    }

}
