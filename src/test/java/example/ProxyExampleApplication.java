/*
 * Starts the Spring context and takes the proxy manager from it, then registers and starts one
 * proxy built from the command-line arguments, prints each listed proxy, and blocks the main
 * thread.
 */
package example;

import cn.ralrevel.proxy.config.AbstractHttpProxyManager;
import cn.ralrevel.proxy.entity.ProxyEntity;
import cn.ralrevel.proxy.entity.ProxyMsgEntity;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：启动一个代理实例，把外部端口的请求转发到 hostname:intoflux
 */
@SpringBootApplication
public class ProxyExampleApplication {

    /**
     * 启动示例
     *
     * @param args hostname intoflux outflux [path]
     * @throws InterruptedException 等待时被中断
     */
    public static void main(String[] args) throws InterruptedException {
        AbstractHttpProxyManager manager = SpringApplication.run(ProxyExampleApplication.class, args)
                .getBean(AbstractHttpProxyManager.class);
        // args[1] is intoflux and args[2] is outflux; path falls back to / when no fourth argument
        // is given.
        ProxyEntity proxy = new ProxyEntity("example", args[0], Integer.valueOf(args[1]),
                args.length > 3 ? args[3] : "/", Integer.valueOf(args[2]), "示例代理");
        manager.updateProxy(proxy);
        manager.startProxy(proxy.getId());
        for (ProxyMsgEntity msg : manager.getProxys()) {
            System.out.println(msg.getName() + " " + msg.getUrl() + " " + msg.getOutflux() + " " + msg.isActive());
        }
        // A thread joining itself never returns, so main stays blocked while the proxy serves.
        Thread.currentThread().join();
    }

}
