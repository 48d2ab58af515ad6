/*
 * Holds the settings of one proxy. Lombok generates getters, chained setters and an all-args
 * constructor that checks the @NonNull fields for null. The hand-written constructors skip those
 * checks and generate a random id when none is given. Field initializers run before these
 * constructor bodies, so a constructor that does not set path or description keeps "/" or the
 * default text. The generated all-args constructor assigns every field, which overwrites both
 * defaults.
 */
package cn.ralrevel.proxy.entity;

import cn.hutool.core.util.IdUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 代理实例信息
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class ProxyEntity {

    /**
     * 唯一id
     */
    @NonNull
    private String id;
    /**
     * 代理实例名称
     */
    @NonNull
    private String name;
    /**
     * 实例代理地址
     */
    @NonNull
    private String hostname;
    /**
     * 内部端口号
     */
    @NonNull
    private Integer intoflux;
    /**
     * 内部转发映射地址
     */
    private String path = "/";
    /**
     * 外部网络端口号
     */
    @NonNull
    private Integer outflux;
    /**
     * 描述信息
     */
    private String description = "无描述信息";

    /**
     * 生成的临时实例过期时间
     */
    private long expireTime;

    /**
     * Used for temporary proxies: both id and name are random, and expireTime is an absolute
     * epoch-millisecond time. The other constructors leave it at 0.
     */
    public ProxyEntity(String hostname, Integer intoflux, Integer outflux, long expireTime) {
        this.id = IdUtil.fastSimpleUUID();
        this.name = IdUtil.fastSimpleUUID();
        this.hostname = hostname;
        this.intoflux = intoflux;
        this.outflux = outflux;
        this.expireTime = expireTime;
    }

    public ProxyEntity(String name, String hostname, Integer intoflux, Integer outflux) {
        this.id = IdUtil.fastSimpleUUID();
        this.name = name;
        this.hostname = hostname;
        this.intoflux = intoflux;
        this.outflux = outflux;
    }

    public ProxyEntity(String name, String hostname, Integer intoflux, Integer outflux, String description) {
        this.id = IdUtil.fastSimpleUUID();
        this.name = name;
        this.hostname = hostname;
        this.intoflux = intoflux;
        this.outflux = outflux;
        this.description = description;
    }

    public ProxyEntity(String name, String hostname, Integer intoflux, String path, Integer outflux, String description) {
        this.id = IdUtil.fastSimpleUUID();
        this.name = name;
        this.hostname = hostname;
        this.intoflux = intoflux;
        this.path = path;
        this.outflux = outflux;
        this.description = description;
    }

    /**
     * The only hand-written constructor that keeps a caller's id, which updateProxy needs to match
     * and replace an existing instance.
     */
    public ProxyEntity(String id, String name, String hostname, Integer intoflux, String path, Integer outflux, String description) {
        this.id = id;
        this.name = name;
        this.hostname = hostname;
        this.intoflux = intoflux;
        this.path = path;
        this.outflux = outflux;
        this.description = description;
    }

}
