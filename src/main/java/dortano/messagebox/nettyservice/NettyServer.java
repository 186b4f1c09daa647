/*
 * Starts a Netty HTTP server on a background thread once Spring has built this component,
 * listening on the port from MessageBoxConfig. Spring sets the config through the setter into a
 * static field, because the server is run on a second instance created inside init, not on the
 * Spring bean. Setter injection happens before @PostConstruct, so the port is known when the
 * thread starts. Each accepted connection gets a pipeline of HTTP codec, aggregator, chunked
 * writer and idle detector ahead of MessageChannelHandler. The thread blocks until the server
 * channel closes, then shuts down both event loop groups.
 */
package dortano.messagebox.nettyservice;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import dortano.messagebox.config.MessageBoxConfig;
import dortano.messagebox.handler.MessageChannelHandler;

@Component
public class NettyServer {
	private static final Log log = LogFactory.getLog(NettyServer.class);
	private static MessageBoxConfig config;
	/**
	 * Holds the instance whose startServer runs; volatile so the double-checked lock below sees a
	 * fully built object.
	 */
	private static volatile NettyServer nettyServer;
    private NettyServer() {

    }
    
    @Autowired
    public void setMessageBoxConfig(MessageBoxConfig config ){
    	NettyServer.config = config;
    }

    @PostConstruct
    private void init() {
        // A call that finds nettyServer already set starts no thread and no server.
        if(nettyServer == null) {
            synchronized (NettyServer.class){
                if(nettyServer == null) {
                    nettyServer = new NettyServer();
                }
            }

            // startServer blocks on closeFuture().sync(), so running it here instead would hold up
            // the Spring startup that called init.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NettyServer.nettyServer.startServer();
                    } catch (Exception e) {
                        // Errors are only logged, so a server that fails to start does not stop
                        // the rest of the application.
                        log.error(e);
                    }
                }
            }).start();
        }
    }

    private void startServer() throws Exception {
        // In Netty the boss group accepts connections and the work group handles I/O on accepted
        // channels.
        EventLoopGroup boss = new NioEventLoopGroup();
        EventLoopGroup work = new NioEventLoopGroup();
        try {
        	// SO_BACKLOG 1024 sizes the server socket's queue of pending connections; SO_KEEPALIVE
        	// applies to each accepted child socket.
        	ServerBootstrap bootstrap = new ServerBootstrap().group(boss, work).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
			            protected void initChannel(SocketChannel socketChannel) throws Exception {
			                socketChannel.pipeline().addLast(new HttpServerCodec());//HTTP编解码器
			                // Joins a request's parts into one full request, with content capped
			                // at 65536 bytes.
			                socketChannel.pipeline().addLast(new HttpObjectAggregator(65536));//将多个消息转换成单一的消息对象
			                socketChannel.pipeline().addLast(new ChunkedWriteHandler());//支持异步发送大的码流（例如大的文件传输），但不占用过多的内存，防止java内存溢出
			                // Fires an IdleStateEvent after 30 s without reads, 90 s without
			                // writes or 120 s without either; it does not close the channel, and
			                // later handlers receive the event.
			                socketChannel.pipeline().addLast(new IdleStateHandler(30, 90, 120, TimeUnit.SECONDS));
			                socketChannel.pipeline().addLast(new MessageChannelHandler());//处理服务器端的http请求的处理逻辑
			            }
			        })
			        .option(ChannelOption.SO_BACKLOG, 1024)
			        .childOption(ChannelOption.SO_KEEPALIVE, true);
            log.info("【服务器启动成功========端口："+config.getPort()+"】");
            // sync() waits for the bind to finish and throws if it fails, which lands in the catch
            // below.
            Channel channel = bootstrap.bind(config.getPort()).sync().channel();
            // Blocks this thread until the server channel is closed, keeping both groups in use
            // until then.
            channel.closeFuture().sync();
        }catch (Exception e){
        	log.error(e);
        } finally {
            // Runs after the channel closes or on any failure, so the event loop threads are
            // released either way.
            boss.shutdownGracefully();
            work.shutdownGracefully();
        }
    }
}
