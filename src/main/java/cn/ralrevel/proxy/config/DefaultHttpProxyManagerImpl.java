package cn.ralrevel.proxy.config;

/**
 * 默认的HttpProxyManager实现
 */
public class DefaultHttpProxyManagerImpl extends AbstractHttpProxyManager {

}
