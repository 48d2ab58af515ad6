/*
 * Runs one HTTP reverse-proxy listener per instance. start binds the outflux port on a fresh NIO
 * event loop group, and each accepted connection decodes and aggregates whole HTTP requests before
 * handing them to forward. forward opens a new backend connection to hostname:intoflux on the
 * client's own event loop, rewrites the URI under path and the Host header, and sends back through
 * reply either the single response it receives or a 502. stop shuts the group down, which closes
 * the listener and its connections so isActive turns false; start can run again afterwards because
 * it builds a new group.
 */
package cn.ralrevel.proxy.netty;

import cn.ralrevel.proxy.entity.ProxyEntity;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 基于Netty的HTTP代理实例：监听外部端口，将每个请求转发到实例代理地址的内部端口
 */
@Slf4j
public class HttpProxyBootstrap {

    /**
     * 请求与响应的最大长度
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    /**
     * 唯一id
     */
    @Getter
    private final String id;
    /**
     * 代理实例名称
     */
    @Getter
    private final String name;
    /**
     * 实例代理地址
     */
    @Getter
    private final String hostname;
    /**
     * 内部端口号
     */
    @Getter
    private final Integer intoflux;
    /**
     * 内部转发映射地址
     */
    @Getter
    private final String path;
    /**
     * 外部网络端口号
     */
    @Getter
    private final Integer outflux;
    /**
     * 描述信息
     */
    @Getter
    private final String description;
    /**
     * 临时实例过期时间
     */
    @Getter
    @Setter
    private long expireTime;

    /**
     * 实例的线程组
     */
    private EventLoopGroup group;
    /**
     * 监听外部端口的服务通道
     */
    private Channel channel;

    /**
     * 由代理实例信息创建实例
     *
     * @param proxy 代理实例信息
     */
    public HttpProxyBootstrap(ProxyEntity proxy) {
        // Every field is copied once at construction, so reassigning fields on the ProxyEntity
        // later does not reach a built instance; only expireTime can change afterwards, through
        // its setter.
        this.id = proxy.getId();
        this.name = proxy.getName();
        this.hostname = proxy.getHostname();
        this.intoflux = proxy.getIntoflux();
        this.path = proxy.getPath();
        this.outflux = proxy.getOutflux();
        this.description = proxy.getDescription();
        this.expireTime = proxy.getExpireTime();
    }

    /**
     * 获取转发的完整地址
     *
     * @return 转发地址
     */
    public String getFullPath() {
        return "http://" + hostname + ":" + intoflux + path;
    }

    /**
     * 启动实例：在外部端口上监听，等待绑定完成
     *
     * @throws InterruptedException 等待绑定时被中断
     */
    public synchronized void start() throws InterruptedException {
        // A new group on each start is what lets a stopped instance be started again; it serves
        // the listener, the accepted connections and, through the client's event loop, the backend
        // connections too.
        group = new NioEventLoopGroup();
        try {
            // sync blocks until the bind on outflux finishes and rethrows its failure, for example
            // when the port is already in use.
            channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Aggregating up to MAX_CONTENT_LENGTH (64 MiB) means forward always
                            // gets a complete request with its full body; the inbound handler
                            // releases that request once channelRead0 returns.
                            ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                                    new SimpleChannelInboundHandler<FullHttpRequest>() {
                                        @Override
                                        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                                            forward(ctx.channel(), request);
                                        }
                                    });
                        }
                    }).bind(outflux).sync().channel();
        } catch (Exception e) {
            // A failed bind shuts the new group down before the exception is passed on, so no
            // event loop threads are left running.
            stop();
            throw e;
        }
    }

    /**
     * 将请求转发到内部端口，并把响应写回客户端
     *
     * @param client  客户端通道
     * @param request 客户端请求
     */
    private void forward(Channel client, FullHttpRequest request) {
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        // retainedDuplicate adds a reference so the content survives the auto-release after
        // channelRead0 while the backend connect is still pending. Example: path /api/ with uri
        // /a?x=1 becomes /api/a?x=1, and path / with uri /b becomes /b.
        FullHttpRequest proxied = request.retainedDuplicate().setUri(StrUtil.removeSuffix(path, "/") + request.uri());
        // Host names the backend address, not the outflux port the client connected to.
        proxied.headers().set(HttpHeaderNames.HOST, hostname + ":" + intoflux);
        // One backend connection per request, registered on the client's event loop, so its
        // callbacks and the writes to the client run on the same thread.
        new Bootstrap().group(client.eventLoop()).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                                new SimpleChannelInboundHandler<FullHttpResponse>() {
                                    // Set before the backend channel is closed, so channelInactive
                                    // can tell a normal close from one that came without a
                                    // response.
                                    private boolean answered;

                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
                                        answered = true;
                                        // retain offsets the release the handler makes after
                                        // channelRead0, keeping the response alive until the
                                        // client write finishes; the client connection stays open
                                        // only if both the request and the response asked for
                                        // keep-alive.
                                        reply(client, response.retain(), keepAlive && HttpUtil.isKeepAlive(response));
                                        // The backend connection carries just this one exchange.
                                        ctx.close();
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) {
                                        // Reached when the backend closes before a full response
                                        // arrives, including the close made by exceptionCaught.
                                        if (!answered) {
                                            badGateway(client);
                                        }
                                    }

                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                        log.error("代理实例{}转发错误{}", id, cause.getMessage());
                                        // Closing here triggers channelInactive, which sends the
                                        // 502 when nothing was relayed.
                                        ctx.close();
                                    }
                                });
                    }
                }).connect(hostname, intoflux).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        future.channel().writeAndFlush(proxied);
                    } else {
                        // The connect failed, so proxied was never written and its extra reference
                        // has to be dropped here.
                        proxied.release();
                        log.error("代理实例{}连接{}错误{}", id, getFullPath(), future.cause().getMessage());
                        badGateway(client);
                    }
                });
    }

    /**
     * 向客户端返回502
     *
     * @param client 客户端通道
     */
    private void badGateway(Channel client) {
        // A zero content length lets the client finish reading the body; because keep-alive is
        // false, reply then closes the client connection.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY);
        HttpUtil.setContentLength(response, 0);
        reply(client, response, false);
    }

    /**
     * 向客户端写回响应，不保持连接时写完即关闭
     *
     * @param client    客户端通道
     * @param response  响应
     * @param keepAlive 是否保持连接
     */
    private void reply(Channel client, FullHttpResponse response, boolean keepAlive) {
        if (keepAlive) {
            client.writeAndFlush(response);
        } else {
            // CLOSE closes the client channel once the write completes, whether it succeeded or
            // not.
            client.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * 实例是否在运行
     *
     * @return true为外部端口已绑定且打开
     */
    public boolean isActive() {
        // False before the first start and after stop, since shutting the group down closes the
        // listener channel.
        return ObjectUtil.isNotNull(channel) && channel.isActive();
    }

    /**
     * 停止实例：关闭外部端口上的所有连接，释放线程
     */
    public synchronized void stop() {
        if (ObjectUtil.isNotNull(group)) {
            // Zero quiet period and a two-second timeout; syncUninterruptibly waits until the
            // group has terminated.
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

}
